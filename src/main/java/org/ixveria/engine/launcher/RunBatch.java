/*
 * Acts as the command-line entry point: it parses launcher options into static fields on RunBatch
 * and Helper, checks that the batch file exists, then starts a BatchThread and waits for it.
 * BatchThread reads batchF, jobLauncherInfo and isDriverBatch from here, so main must set batchF
 * before RunBatchNowWait builds jobLauncherInfo. A halt request seen while waiting makes the
 * process exit with status 127.
 */
package org.ixveria.engine.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.ixveria.engine.core.control.EngineState;
import org.ixveria.engine.metadata.JobLauncherInfo;
import org.ixveria.engine.metadata.MaestroServerType;
import org.ixveria.share.Helper;
import org.ixveria.share.Printer;

public class RunBatch
{
	public static boolean isServiceMode = false;
	public static File batchF = null;
	public static String launchFileContent = null;
	public static JobLauncherInfo jobLauncherInfo = null;
	public static boolean isDriverBatch = false;
	public static boolean isRecoveryBatch = false;
	public static BatchThread batchRunner = null;
	/**
	 * Holds the distinct --depends values in first-seen order; duplicates are dropped.
	 */
	public static List<String> jars = new ArrayList<String>();

	/**
	 * Blocks until the batch thread sets isDone or the halt counter passes its limit.
	 */
	public static void RunBatchNowWait(String fileName, String batchTypeCode) throws Exception
	{
		// polls every 500 ms; gives up after more than 120 halt requests
		int haltCounter = 0;
		try
		{
			// A failed JobLauncherInfo load is ignored and leaves jobLauncherInfo null, which
			// sends BatchThread into its error path on a master or slave.
			jobLauncherInfo = new JobLauncherInfo(batchF);
		} catch (Exception e11)
		{}
		batchRunner = new BatchThread(fileName, batchTypeCode, true);
		batchRunner.start();
		while (true)
		{
			if (batchRunner.isDone == true)
				break;
			Helper.sleepMilliSeconds(500);
			if (Helper.isHaltRequested(EngineState.haltFile))
			{
				haltCounter++;
				Helper.stdInfo("Terminate attempt [" + haltCounter + "]");
			}

			// Example: a halt file seen on every poll reaches 121 after about 60.5 seconds, and
			// waiting stops even if the thread is still running.
			if (haltCounter > 120)
				break;
		}

		Helper.cleanHaltResource(EngineState.haltFile);

		// A single halt request is enough to make the exit status 127, whatever the batch result.
		if (haltCounter > 0)
		{
			System.exit(127);
		}
	}

	public static void main(String[] args)
	{
		Printer.println("Starting ELTMaestro " + Helper.APPVERSION);
		Helper.SET_JVM_PROPERTIES();
		// Resets java.util.logging and turns the global logger off, which silences libraries that
		// log through it.
		LogManager.getLogManager().reset();
		Logger globalLogger = Logger.getLogger("global");
		globalLogger.setLevel(Level.OFF);
		isServiceMode = false;
		String batchFile = "";
		String batchTypeCode = "ONREQ";
		// Options that take a value read args[i + 1] and the loop does not skip it, so each value
		// is also tested as an option on the next pass.
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			if (Helper.match(arg, "--maestro-driver"))
				isDriverBatch = true;
			else if (Helper.match(arg, "--batch"))
				batchFile = args[i + 1];

			else if (Helper.match(arg, "--depends"))
			{
				String dependency = args[i + 1].trim();
				if (!jars.contains(dependency))
					jars.add(dependency);
			} else if (Helper.match(arg, "-batch"))
				batchFile = args[i + 1];
			else if (Helper.match(arg, "-b"))
				batchFile = args[i + 1];
			else if (Helper.match(arg, "--type"))
				batchTypeCode = args[i + 1].toUpperCase().trim();
			else if (Helper.match(arg, "--persistent"))
				Helper.isPresistentBatch = true;
			else if (Helper.match(arg, "--delay"))
				Helper.persistencyDelaySeconds = Integer.parseInt(args[i + 1]);
			else if (Helper.match(arg, "--server"))
			{
				Helper.RUNTIME_SERVER_NAME = args[i + 1];

				// The names master, current, local and localhost make this process run the batch
				// as MASTER; any other name makes it forward the batch to that server.
				if (Helper.match(Helper.RUNTIME_SERVER_NAME, "master") || Helper.match(Helper.RUNTIME_SERVER_NAME, "current") || Helper.match(Helper.RUNTIME_SERVER_NAME, "local") || Helper.match(Helper.RUNTIME_SERVER_NAME, "localhost"))
					Helper.CURRENT_SERVER_TYPE = MaestroServerType.MASTER;
				else
					Helper.CURRENT_SERVER_TYPE = MaestroServerType.ORCHESTRATOR;
			} else if (Helper.match(arg, "--slave"))
				Helper.CURRENT_SERVER_TYPE = MaestroServerType.SLAVE;
			else if (Helper.match(arg, "--preview"))
			{
				// A count that getPositiveNumber does not report above zero falls back to 5000
				// rows; for example, --preview 200 caps each cache at 200.
				if (Helper.getPositiveNumber(args[i + 1]) > 0)
				{
					Helper.isDataPreviewMode = true;
					Helper.maxDataPreviewRows = Helper.getPositiveNumber(args[i + 1]);
				} else
				{
					Helper.isDataPreviewMode = true;
					Helper.maxDataPreviewRows = 5000;
				}
				Helper.stdInfo("Launcher","Data preview set to max " + Helper.maxDataPreviewRows + " record(s) per cache");
			}

		}

		// With no batch file given, the program only logs an error and returns without calling
		// System.exit.
		if (batchFile.length() == 0)
		{
			Helper.stdErr("Launcher","Batch file not specified");
		} else
		{
			batchF = new File(batchFile);
			if (!batchF.exists())
			{
				Helper.stdErr("Launcher","File does not exist (" + batchFile + ")");
				System.exit(127);
			}

			try
			{
				RunBatchNowWait(batchFile, batchTypeCode);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
