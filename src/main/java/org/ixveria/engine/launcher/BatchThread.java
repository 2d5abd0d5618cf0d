/*
 * Runs one batch workflow on a background thread and chooses its path by
 * Helper.CURRENT_SERVER_TYPE. On a master or slave it either runs the engine in this process or,
 * for a non-Snowflake job that was not started as a driver, writes a bash launch script into a
 * fresh GUID directory, runs it and exits the JVM. For any other server type it copies the batch
 * and its dependent job files to a remote server over SSH and starts it there as a slave driver.
 * It reads static state prepared by RunBatch and reports completion through isDone.
 */
package org.ixveria.engine.launcher;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.control.EngineState;
import org.ixveria.engine.metadata.InitMode;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroServerType;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.ShellObject;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

public class BatchThread extends Thread
{
	String fileName = "";
	String batchTypeCode = "ONREQ";
	boolean isProcessRunning = false;
	boolean isError = false;
	/**
	 * Holds the engine created by RUNPROGRAM; it stays null on the paths that write a launch
	 * script or forward the batch to a remote server.
	 */
	EngineState batch = null;
	boolean cleanConnections = true;
	/**
	 * Set true when run() finishes, including on failure; RunBatch polls it from another thread,
	 * which is why it is volatile.
	 */
	public volatile boolean isDone = false;

	public BatchThread(String file_name, String type_code, boolean clean_connections)
	{
		fileName = file_name;
		batchTypeCode = type_code;
		cleanConnections = clean_connections;
	}

	/**
	 * Runs the engine only when initializeEngine succeeds for the file and type code; otherwise it
	 * sets isError and returns without running anything.
	 */
	void RUNPROGRAM()
	{
		Helper.stdInfo("*************** Running on: ["+Helper.getHostName()+"], Mode: [" + Helper.CURRENT_SERVER_TYPE.toString() + "] ***************");
		batch = new EngineState();
		if (batch.initializeEngine(fileName, batchTypeCode)) 
		{
			isProcessRunning = true;
			// runEngine runs on this thread, so isDone stays false until it returns.
			batch.runEngine();
		} else
			isError = true;
	}

	public void run()
	{
		try
		{

			// is master/slave
			if (Helper.CURRENT_SERVER_TYPE == MaestroServerType.MASTER || Helper.CURRENT_SERVER_TYPE == MaestroServerType.SLAVE)
			{
				// A driver process, such as the one the remote script below starts, runs the
				// engine directly instead of writing another launch script.
				if (RunBatch.isDriverBatch)
				{
					Helper.stdInfo("Launcher","Command driver is [ON] for workflow type: " + RunBatch.jobLauncherInfo.JOB_TYPE);
					RUNPROGRAM();
				} else
				{
					if (RunBatch.jobLauncherInfo.initialized)
					{
						Helper.stdInfo("Launcher","Checking command driver");

						// snowflake jobs are not launched through bash
						if (RunBatch.jobLauncherInfo.JOB_TYPE != JobTypes.SNOWFLAKE)
						{
							// CLEAN TEMP FOLDER
							try
							{
								// the marker file's timestamp serves as the current time
								String tmpFileName = "/tmp/current_time.txt";
								File baseDir = new File(Helper.getEnvironmentValue("MAESTRO_TMP_DIR"));
								File tmpFile1 = new File(tmpFileName);
								if (tmpFile1.exists())
									tmpFile1.delete();
								tmpFile1.createNewFile();
								File tmpFile2 = new File(tmpFileName);
								// Only entries whose names start with the job type and contain the
								// job name are candidates, which matches the TYPE.NAME.GUID
								// directories created below.
								for (File f : baseDir.listFiles())
								{
									if (f.getName().startsWith(RunBatch.jobLauncherInfo.JOB_TYPE.toString()) && f.getName().contains(RunBatch.jobLauncherInfo.JOB_NAME))
									{
										long delta = 86400000; // 24hrs in milliseconds
										// Example: a directory modified 25 hours before the marker
										// gives 90,000,000 ms, which is above 86,400,000, so it is
										// deleted; one modified 23 hours before is kept.
										if (tmpFile2.lastModified() - f.lastModified() > delta)
											FileUtils.deleteDirectory(f);
									}
								}
							} catch (Exception e)
							{
								// Cleanup failures are ignored, including a MAESTRO_TMP_DIR that
								// cannot be listed, so the launch still goes ahead.
								;
							}

							// ELTM GUID
							File ELTM_GUID_DIR = new File(Helper.getEnvironmentValue("MAESTRO_TMP_DIR") + "/" + RunBatch.jobLauncherInfo.JOB_TYPE.toString() + "." + RunBatch.jobLauncherInfo.JOB_NAME + "." + Helper.getGuid());
							ELTM_GUID_DIR.mkdir();
							File LAUNCH_FILE = new File(ELTM_GUID_DIR.getAbsolutePath() + "/" + RunBatch.jobLauncherInfo.JOB_NAME + ".sh");
							String LAUNCH_COMMAND = "bash " + LAUNCH_FILE;
							// Only the literal tokens $JOB_NAME and $ELTM_GUID_DIR are
							// substituted; the rest of the configured command passes through
							// unchanged.
							String LAUNCH_FILE_CONTENT = RunBatch.jobLauncherInfo.LAUNCH_COMMAND.replace("$JOB_NAME", RunBatch.jobLauncherInfo.JOB_NAME).replace("$ELTM_GUID_DIR", ELTM_GUID_DIR.getAbsolutePath());
							Helper.stdInfo("Content:\n" + LAUNCH_FILE_CONTENT);
							FileUtils.writeStringToFile(LAUNCH_FILE, LAUNCH_FILE_CONTENT, Charset.defaultCharset());
							// RUN THE COMMAND
							Helper.executeLocalShellGetOutput(LAUNCH_COMMAND);
							Helper.stdInfo("Sleeping 2 seconds");
							Helper.sleepSeconds(2);
							Helper.stdInfo("Launcher","Closing command driver");
							// Exiting inside the try means the finally block below does not run on
							// this path, and RunBatch's wait loop never gets control back.
							System.exit(0);
						} else
						{
							Helper.stdInfo("Launcher","Command driver is [OFF] for workflow type: " + RunBatch.jobLauncherInfo.JOB_TYPE);
							RUNPROGRAM();
						}
					} else
					{
						Helper.stdErr("Cannot initialize launcher");
						// Without an initialized launcher the process stops with status 127 and
						// runs no engine.
						System.exit(127);
					}
				}

			} else
			// is launcher program
			{
				Helper.programInitMode = InitMode.ABC;
				Helper.startServices();

				// Doubling single quotes lets the name sit inside the SQL string literals below;
				// both queries compare names case-insensitively.
				String serverName = Helper.RUNTIME_SERVER_NAME.trim().replace("'", "''");
				String slaveHost = PG.getJdbcQueryValueString("select server_address from t_maestro_servers where lower(server_name)=lower('" + serverName + "')");
				// Only rows with is_master=false match, so the SSH connection always comes from a
				// non-master server entry.
				String slave_ssh_name = PG.getJdbcQueryValueString("select server_ssh_connection_name from t_maestro_servers where is_master=false and upper(server_name)=upper('" + serverName + "')");
				Helper.stdInfo("*************** Run Mode: [" + Helper.CURRENT_SERVER_TYPE.toString() + "], Calling:  [" + slaveHost + "] ***************");
				Helper.stdInfo("Slave SSH: " + slave_ssh_name);
				Helper.programInitMode = InitMode.ABC;
				SSHConnection sshSlave = Helper.getSSHConnection(slave_ssh_name);

				// Sources the remote environment file and echoes the deployed-files directory; the
				// first word of the output becomes the copy target.
				ShellObject shellObject = sshSlave.execShell(null, ". ~/.env_integrator\necho $MAESTRO_DEPLOYED_FILES_DIR", false);
				String slave_directory = shellObject.getFirstWord();

				List<File> jobFiles = new ArrayList<File>();
				// Add dependent batch files
				for (String jName : Helper.getDependentJobs(RunBatch.batchF.getName()))
				{
					File jFile = new File(PG.MAESTRO_DEPLOYED_FILES_DIR + "/" + jName);
					if (jFile.exists())
						jobFiles.add(jFile);
				}

				// add batch file itself
				jobFiles.add(new File(PG.MAESTRO_DEPLOYED_FILES_DIR + "/" + RunBatch.batchF.getName()));
				Helper.stdInfo("Copying: " + RunBatch.batchF.getName() + ", into slave directory: " + slave_directory + ", with total files: "+ jobFiles.size());
				sshSlave.putFiles(jobFiles, slave_directory);

				String script = ". ~/.env_integrator";
				// The trailing & backgrounds the java process on the slave, so this call returns
				// without waiting for the workflow to finish; --maestro-driver runs the batch in that
				// process, so its console log is the batch's.
				script += "\njava -jar $MAESTRO_JAR_FILE --slave --maestro-driver --batch $MAESTRO_DEPLOYED_FILES_DIR/" + RunBatch.batchF.getName() + " 1>$MAESTRO_CONSOLE_LOG_DIR/" + RunBatch.batchF.getName() + ".log 2>&1 &";
				sshSlave.execShell(null, script, true);
				Helper.stdInfo("*************** Workflow has been sent to [" + slaveHost + "] ***************");
				Helper.stdInfo("Command sent");
				isError = false;
			}
		} catch (Exception e)
		{
			// Any failure marks the thread as errored and done; the finally block still runs
			// afterwards.
			e.printStackTrace();
			isError = true;
			isDone = true;
		} finally
		{
			// A slave copies its console log file to the master's console log directory, so the
			// master ends up with the log of the remotely started run.
			if (Helper.CURRENT_SERVER_TYPE == MaestroServerType.SLAVE)
			{
				try
				{
					String master_ssh_name = PG.getJdbcQueryValueString("select server_ssh_connection_name from t_maestro_servers where is_master=true");
					SSHConnection sshMaster = Helper.getSSHConnection(master_ssh_name);
					ShellObject shellObject = sshMaster.execShell(null, ". ~/.env_integrator\necho $MAESTRO_CONSOLE_LOG_DIR", false);
					String master_log_dir = shellObject.getFirstWord();
					List<File> files = new ArrayList<File>();
					files.add(new File(PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + RunBatch.batchF.getName() + ".log"));
					sshMaster.putFiles(files, master_log_dir);
				} catch (Exception e3)
				{
					e3.printStackTrace();
				}
			}
			try
			{
				// Services are stopped on every path that reaches here, even when the log copy
				// above failed.
				Helper.stopServices();
			} catch (Exception e2)
			{
				e2.printStackTrace();
			}
			isDone = true;
		}
		isDone = true;
	}

}
