/*
 * Loads one staged file into ClickHouse by running the shell command that the step builds, with
 * its output directed to a per-alias log directory. silentAction gzips a waiting file, and execute
 * gunzips it again when the plain file is missing. On success it deletes the file and log
 * directory. On failure it logs every log file and flags the shared step with
 * hasParallelLoadIssues and haltRequested.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

public class JdbcTargetClickhouseLoaderThread extends ParallelNode
{
	File file = null;
	int max_console = 100;

	JdbcTargetClickhouse step = null;
	public boolean isSilent = false;
	public long rowCount = 0;

	File loadFile = null;

	public JdbcTargetClickhouseLoaderThread(JdbcTargetClickhouse base_step, String alias_name, File load_file)
	{
		super(base_step, alias_name);
		step = base_step;
		loadFile = load_file;
	}

	boolean isCompressed = false;
	String fileSize = "0 Bytes";

	@Override
	public MaestroState execute()
	{

		// mkdir creates only the last directory level. The "$LOGDIR" placeholder in the command is
		// replaced with this directory's absolute path.
		File logDir = new File(PG.MAESTRO_LOAD_LOG_DIR + "/" + Helper.getProperName(alias));
		if (!logDir.exists()) logDir.mkdir();
		String loadCommand = step.getLoadCommand(loadFile).replace("$LOGDIR", logDir.getAbsolutePath());
		// Measured before any decompression; File.length gives 0 for a missing file, so the
		// non-silent branch measures again.
		fileSize = FileUtils.byteCountToDisplaySize(loadFile.length());
		

		try
		{
			info("CHLoad Stage [running] --> " + loadFile.getName());
			if (!loadFile.exists())
			{
				File gzipFile = new File(loadFile.getAbsolutePath() + ".gz");
				if (!gzipFile.exists())
				{
					step.dbLogError("Compressed file does not exist: " + gzipFile.getName());
					return MaestroState.FAILED;
				}
				Helper.runLocalShellSilent("gunzip " + gzipFile.getAbsolutePath());
				isCompressed = true;
			}

			// The silent branch runs the same command and cleanup but logs no success message.
			if (!isSilent)
			{
				fileSize = FileUtils.byteCountToDisplaySize(new File(loadFile.getAbsolutePath()).length());
				if (Helper.executeLocalShell(step, loadCommand))
				{
					if (isCompressed)
					{
						info("CHLoad [De-Queued] successful with size: " + fileSize);
					}
					else
					{
						info("CHLoad [Immediate] successful with size: " + fileSize);
					}
					
					
					// The file and logs are removed only on success, so after a failure both stay
					// on disk for the trace below.
					if (loadFile.exists()) loadFile.delete();
					if (logDir.exists()) Helper.deleteFolder(logDir);
	
					return MaestroState.COMPLETE;
				}
			}
			else
			{
				if (Helper.executeLocalShell(step, loadCommand))
				{
					if (loadFile.exists()) loadFile.delete();
					if (logDir.exists()) Helper.deleteFolder(logDir);

					return MaestroState.COMPLETE;
				}
			}
		} catch (Exception e)
		{
			// After logging, control falls through to the failure handling below. A false return
			// from executeLocalShell reaches that same path.
			try
			{
				step.dbLogErrorSQL(loadCommand, e.toString());
			} catch (Exception e1)
			{
			}
		}
		finally
		{
			clean();
		}		

		dbLogError("Load Failed: " + loadCommand);
		step.hasParallelLoadIssues = true;
		step.haltRequested = true;
		try
		{
			if (logDir.exists())
			{
				File[] files = logDir.listFiles();
				for (File f : files)
				{
					step.dbLogError("Trace: loadFileDiscover [" + f.getName() + "]\n" + 
							FileUtils.readFileToString(f, Charset.defaultCharset()));
				}
				Helper.deleteFolder(logDir);
			}
		} catch (Exception e)
		{
		}
		
		return MaestroState.FAILED;
	}

	void clean()
	{
	}

	@Override
	public boolean silentAction()
	{
		// compress the pending load file
		try
		{
			// Names that already end in .gz are skipped, so repeated calls do not compress the
			// file twice.
			if (loadFile.exists() && !loadFile.getName().endsWith(".gz"))
			{
				Helper.runLocalShellSilent("gzip " + loadFile.getAbsolutePath());
			}
	
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

}
