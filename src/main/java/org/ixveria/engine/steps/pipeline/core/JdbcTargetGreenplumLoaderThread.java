/*
 * Loads one staged file into Greenplum as a parallel worker. execute makes a log directory for the
 * alias and starts a gpfdist port. If the plain file is missing, it gunzips the file's .gz copy.
 * It then drops and recreates an external table named after the file, runs the step's insert query
 * and keeps the returned row count. On success the file and log directory are deleted. On an
 * exception the table is still dropped, the parent step is flagged to halt, the log files are
 * copied to its error log and FAILED is returned.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class JdbcTargetGreenplumLoaderThread extends ParallelNode
{
	File file=null;
	int max_console=100;
	
	public boolean isSilent=false;
	JdbcTargetGreenplum step=null;

	/**
	 * Holds the value returned by the insert execute; it stays 0 when the load fails before the
	 * insert.
	 */
	public long rowCount=0;
	File loadFile=null;
		
	public JdbcTargetGreenplumLoaderThread(JdbcTargetGreenplum base_step,String alias_name,File load_file)
	{
		super(base_step,alias_name);
		step=base_step;
		loadFile=load_file;
	}
	
	boolean isCompressed=false;
	/**
	 * Kept as a field so the finally block drops the same "ext_" table that the try block created.
	 */
	String extTableName="";
	
	@Override
	public MaestroState execute()
	{
		JdbcConnection jc=null;
		
		File logDir=new File(PG.MAESTRO_LOAD_LOG_DIR+"/"+Helper.getProperName(alias));
		if(!logDir.exists())logDir.mkdir();
		
		String extQuery="";
		String insertQuery="";

		try
		{
			extTableName="ext_"+Helper.getProperAttributeName(loadFile.getName());

			info("Gpfdist Stage [running] --> "+loadFile.getName());
			info("Gpfdist port start return code ["+Helper.startGpfDistPort(step, PG.MAESTRO_TMP_DIR, Integer.parseInt(step.getVarData("$GPFDISTPORT")))+"]");

			// A missing plain file is expected to exist as a .gz copy, such as one left by
			// silentAction. It is unzipped in place so the external table can read it.
			if(!loadFile.exists())
			{
				File gzipFile=new File(loadFile.getAbsolutePath()+".gz");
				if(!gzipFile.exists())
				{
					step.dbLogError("Compressed file does not exist: "+gzipFile.getName());
					return MaestroState.FAILED;
				}
				Helper.runLocalShellSilent("gunzip "+gzipFile.getAbsolutePath());
				isCompressed=true;
			}

			extQuery=step.getExtTableQuery(extTableName,loadFile);
			insertQuery=step.getInsertQuery(extTableName);

			jc=PG.jdbcConnectionManager.getJdbcConnection(step.connection);
			
			// A failed pre-drop is only printed, so an external table that does not exist yet does
			// not stop the load.
			try
			{
				String dropQuery=step.getVarData("$QUERY_DROP_EXTERNAL_TABLE").replace("$TARGET", step.tmpDatabase+"."+step.tmpSchema+"."+extTableName);
				jc.execute(step.tmpDatabase, dropQuery);
			}
			catch(Exception xx)
			{
				xx.printStackTrace();
			}
			
			if(!isSilent)
			{
				jc.execute(step.tmpDatabase,extQuery);
				rowCount=jc.execute(step.tmpDatabase,insertQuery);					
				if(loadFile.exists())loadFile.delete();
				if(logDir.exists())Helper.deleteFolder(logDir);
				return MaestroState.COMPLETE;
			}
			else
			{
				jc.execute(step.tmpDatabase,extQuery);
				rowCount=jc.execute(step.tmpDatabase,insertQuery);
				if(loadFile.exists())loadFile.delete();
				if(logDir.exists())Helper.deleteFolder(logDir);
				return MaestroState.COMPLETE;
			}
		}
		catch(Exception e)
		{
			try
			{
				step.dbLogErrorSQL(extQuery,e.toString());
			}
			catch(Exception e1)
			{
			}
		}
		finally
		{
			// Finally also runs on success, so every attempt drops its external table and unlocks
			// the connection.
			if(jc!=null)
			{
				try
				{
					String dropQuery=step.getVarData("$QUERY_DROP_EXTERNAL_TABLE").replace("$TARGET", step.tmpDatabase+"."+step.tmpSchema+"."+extTableName);
					jc.execute(step.tmpDatabase, dropQuery);
				}
				catch(Exception xx)
				{
					xx.printStackTrace();
				}
				
				Helper.unlock(jc);
			}
			clean();
		}
		// Reached only after an exception was caught, because every other path returns inside the
		// try block.
		dbLogError("SQL Query Failed: "+extQuery);
		step.hasParallelLoadIssues=true;
		step.haltRequested=true;
		try
		{
			if(logDir.exists())
			{
				File[] files=logDir.listFiles();
				for(File f:files)
				{
					step.dbLogError("Trace: loadFileDiscover ["+f.getName()+"]\n"+FileUtils.readFileToString(f,Charset.defaultCharset()));
				}
				Helper.deleteFolder(logDir);
			}
		}
		catch(Exception e)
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
		try
		{
			// Names already ending in ".gz" are skipped so a file is not compressed twice.
			// execute's .gz fallback later restores the plain file.
			if(loadFile.exists() && !loadFile.getName().endsWith(".gz"))
			{
				Helper.runLocalShellSilent("gzip "+loadFile.getAbsolutePath());
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
