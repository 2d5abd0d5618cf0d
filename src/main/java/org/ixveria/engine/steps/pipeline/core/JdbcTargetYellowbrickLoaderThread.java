/*
 * Runs the bulk-load shell command for one file, as a parallel node of JdbcTargetYellowbrick. If
 * the file is missing but a .gz copy exists, such as one left by silentAction, it runs gunzip
 * first. It builds the command with per-file log and bad file paths, and deletes the file and the
 * log directory after success. When an exception occurs, it sets the step's issue and halt flags,
 * writes each log file to the step log and returns FAILED.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

public class JdbcTargetYellowbrickLoaderThread extends ParallelNode 
{
	File file = null;
	int maxConsole = 100;		
	public boolean isSilent = false;		
	JdbcTargetYellowbrick step = null;	
	public long rowCount = 0;
	File loadFile = null;
	

	public JdbcTargetYellowbrickLoaderThread(JdbcTargetYellowbrick baseStep, String aliasName, File loadFile)
	{
		super(baseStep, aliasName);	
		step = baseStep;
		this.loadFile = loadFile;
	}
	
	boolean isCompressed = false;
	String fileSize = "0 Bytes";
	@Override
	public MaestroState execute() 
	{			
		// There is one log directory per node alias, and mkdir creates only the last level of the
		// path.
		File logDir = new File(PG.MAESTRO_LOAD_LOG_DIR + "/" + Helper.getProperName(alias));
		if(!logDir.exists())
		{
			logDir.mkdir();
		}				
		String logFile = logDir.getAbsolutePath() + "/" + loadFile.getName() + ".log";
		String badFile = logDir.getAbsolutePath() + "/" + loadFile.getName() + ".bad";
		
		String ybloadCommand = step.getLoadCommand(loadFile, logFile, badFile).replace("$LOGDIR", logDir.getAbsolutePath()); 
		
		// Taken before any gunzip; length is 0 for a missing file, so it is measured again after
		// the load.
		fileSize = FileUtils.byteCountToDisplaySize(loadFile.length()); 
		
		try 
		{			
			info("YBLoad Stage [running] --> " + loadFile.getName());

			// The command already uses the uncompressed name, which gunzip restores from name.gz.
			if(!loadFile.exists()) {
				File gzipFile = new File(loadFile.getAbsolutePath() + ".gz");				
				if(gzipFile.exists()) {
					//Decompress the queued file
					Helper.runLocalShellSilent("gunzip " + gzipFile.getAbsolutePath());
					isCompressed = true;
				}else {
					step.dbLogError("Compressed file does not exist: " + gzipFile.getName());
					return MaestroState.FAILED;
				}
			}

			// Running the actual YBLOAD here			
			if(!isSilent)
			{
				
				// Success here means only that the script call returned without throwing.
				Helper.runLocalShellSilentScript(step,ybloadCommand);
				fileSize = FileUtils.byteCountToDisplaySize(new File(loadFile.getAbsolutePath()).length()); 				 
				
				if(isCompressed)
				{					
					 info("YBLoad [De-Queued] successful with size: " + fileSize);
				}else {					
					info("YBLoad [Immediate] successful with size: " + fileSize);					
				}
				
				if(loadFile.exists()) loadFile.delete();
				if(logDir.exists()) Helper.deleteFolder(logDir);
				return MaestroState.COMPLETE;
			}else {
				Helper.runLocalShellSilentScript(step,ybloadCommand);
				if(loadFile.exists()) loadFile.delete();
				if(logDir.exists()) Helper.deleteFolder(logDir);
				return MaestroState.COMPLETE;				
			}					
		}catch(Exception e) {
			try {
			step.dbLogError(ybloadCommand, e);
			}catch(Exception esc) {
			}
		}
		finally {
			clean();
		}
		
		// Reached only after an exception, because both branches above return.
		dbLogError("YBLoad Command Failed: " + ybloadCommand);
		dbLogError("Logfile: " + logFile);
		dbLogError("Badfile: " + badFile);
		
		//Printing Logfiles 
		step.hasParallelLoadIssues = true;
		step.haltRequested = true;
		try {
			if(logDir.exists())
			{
				File[] files = logDir.listFiles();
				for(File f : files)
				{
					step.dbLogError("Trace: loadFileDiscover [" + f.getName() + "]\n" + FileUtils.readFileToString(f, Charset.defaultCharset()));
				}
				
				Helper.deleteFolder(logDir);
			}
		}catch(Exception e) {
			
		}
		return MaestroState.FAILED;
	}	
	
	void clean() {
		
	}		
		
	//Compresses the load file when the node could not be started
	@Override public boolean silentAction() {		
		try {			
			// Files whose names already end in .gz are left unchanged, and true is returned unless
			// gzip throws.
			if(loadFile.exists() && !loadFile.getName().endsWith(".gz"))
			{
				Helper.runLocalShellSilent("gzip " + loadFile.getAbsolutePath());
			}
			return true;
		}catch(Exception e) {
			e.printStackTrace();			
		}
		return false;
	}
	
	
}
