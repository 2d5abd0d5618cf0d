/*
 * Loads files into a warehouse by running a configured shell load command once per file, each into
 * its own newly created table, and then folds every later table into the first one. Files come
 * either from an Sftp step, reached through the upstream GeneralSQLTransformer, or from a local
 * directory listed with a glob pattern. When key columns exist, folding deletes matching keys
 * before inserting; otherwise it simply appends. outputMeta ends up pointing at the first table,
 * or at a decoding view, and runCleanup later drops every table recorded in tablesList.
 * initializeDerivative must run before executeDerivative because it creates the lists both of them
 * use.
 */
package org.ixveria.engine.steps.yellowbrick.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.steps.common.global.Sftp;
import org.ixveria.engine.steps.general.core.GeneralSQLTransformer;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class YBFileLoader extends BaseStep 
{
	/**
	 * Read from the step detail; enableDeltaLoad is overwritten in executeDerivative from the key
	 * columns, so its configured value never reaches the load.
	 */
	boolean isOnstage, isSFTP,isLocal, enableDeltaLoad;
	boolean isDeleteLocalFile=false;
	String localDir, localFilePattern;
	/**
	 * Template for the shell command, with the placeholders $YBHOST, $YBPORT, $YBUSER,
	 * $YBDATABASE, $TARGET, $FILENAME, $LOGFILE and $BADFILE.
	 */
	public String ybLoadCommand="";	
	JdbcConnection jdbcConnection = null;
	/**
	 * Tables created by this step, in creation order; index 0 receives all merged rows and becomes
	 * the output, and runCleanup drops every entry.
	 */
	List<String> tablesList = null;
	List<File> localFilesList=null;	
	/**
	 * Absolute paths of the files handled in the current run; each source branch clears it before
	 * filling it.
	 */
	List<String> sourceFilePaths = new ArrayList<String>();
	boolean  isEncoded=false;
	/**
	 * Two statements joined by semicolons; getMergeQueryList fills the placeholders and splits
	 * them apart so each runs as its own query.
	 */
	String mergeQuery="DELETE FROM $TARGET WHERE ($KEY_COLUMNS) IN (SELECT $KEY_COLUMNS FROM $SOURCE);"
			+ "\nINSERT INTO $TARGET($COLUMNS) SELECT $COLUMNS FROM $SOURCE;";
	String finalView=null;
	public YBFileLoader(String step_type,int step_id, String step_name, Element step_element, Job job_input) 
	{	super(step_type,step_id,  step_name,  step_element, job_input);	}
	/**
	 * Resolves variables in the directory, pattern and command through getVarData, then always
	 * returns true.
	 */
	public boolean initializeDerivative()
	{	
		tablesList 		= new ArrayList<String>(); 
		localFilesList 	= new ArrayList<File>();
		isOnstage	 	= Helper.isTrue(getValue("isOnstage",stepDetailElement));
		isSFTP			= Helper.isTrue(getValue("isSFTP",stepDetailElement));
		isLocal			= Helper.isTrue(getValue("isLocal",stepDetailElement));
		enableDeltaLoad	= Helper.isTrue(getValue("enableDeltaLoad",stepDetailElement));
		isDeleteLocalFile= Helper.isTrue(getValue("isDeleteLocalFile",stepDetailElement));
		localDir=getVarData(getValue("localDir",stepDetailElement));
		localFilePattern=getVarData(getValue("localFilePattern",stepDetailElement));
		ybLoadCommand=getVarData(getValue("ybLoadCommand",stepDetailElement));
	
		return true;
	}
	public MaestroState executeDerivative()
	{
		try
		{
			// Onstage steps finish without opening a connection, and runCleanup likewise returns
			// early for them.
			if(isOnstage)
			{	
				dbLogInfo("Onstage Passthrough..");
				return MaestroState.COMPLETE;
			}
			jdbcConnection = getMppConnection();
			outputMeta.catalogName=jdbcConnection.mppCatalog;
			outputMeta.schemaName= jdbcConnection.mppSchema;
			
			// Delta mode depends only on whether outputMeta has key columns, whatever the
			// configuration says.
			if(outputMeta.getKeyColumnsCommaCSV_QUOTED()!=null)
				enableDeltaLoad=true;
			else
				enableDeltaLoad=false;
            
			
			
			   String tempTableName=""; 

			String FILE_MODIFIED ="";
			String FILE_CREATED="";

		   
			
			if(isSFTP)
			{	
				Sftp sftp = null;
				// Expects this step's source to be a GeneralSQLTransformer whose own source is the
				// Sftp step; any other chain throws a ClassCastException, which the outer catch
				// turns into FAILED.
				GeneralSQLTransformer trans= (GeneralSQLTransformer)this.getSourceStep1();
				sftp=(Sftp)(trans.getSourceStep1());
				
				
				sourceFilePaths.clear();
			
				

				
				for(File f: sftp.getSftpOutputFiles() )
				{
					
					if(f.isDirectory()) continue;
					sourceFilePaths.add(f.getAbsolutePath());
					
					// Setting tableOrViewName makes getTablePath resolve to this file's new table,
					// both for the CREATE statement and for $TARGET.
					tempTableName=getGuidName();
					tablesList.add(tempTableName);
					outputMeta.tableOrViewName=tempTableName;
					
					// A failed CREATE stops the run, but tables already added to tablesList stay
					// listed so runCleanup still drops them.
					if(!jdbcConnection.executeQuery(this,outputMeta.catalogName,getCreateStatement(outputMeta.getTablePath())))
						return MaestroState.FAILED;
				
					
					LOCALFILE=f.getAbsolutePath();
					
		               ///getting file modified and file creation system time 
					
					
						try
						{
							java.nio.file.attribute.BasicFileAttributes attributes = null;
							Path filePath = f.toPath();
							// If the attributes cannot be read, the error is only logged and the
							// load goes ahead.
							attributes = Files.readAttributes(filePath,java.nio.file.attribute.BasicFileAttributes.class);
							long created = attributes.creationTime().to(java.util.concurrent.TimeUnit.MILLISECONDS);
							long modified = attributes.lastModifiedTime().to(java.util.concurrent.TimeUnit.MILLISECONDS);
							
							FILE_CREATED = sdf.format(created);
							FILE_MODIFIED = sdf.format(modified);
						}
						catch (IOException exception) {
							
							dbLogError("Cannot get file modified time");;
						}
                   	
					    // creating bad and log file
					   File logFile = new File(PG.MAESTRO_LOAD_LOG_DIR+"/tmp_"+job.batchRunNumber+"_"+Helper.getProperName(f.getName())+".log");
    				   // Both paths sit in MAESTRO_LOAD_LOG_DIR and differ only by extension; the
    				   // loader writes to them through $LOGFILE and $BADFILE.
    				   File badFile = new File(PG.MAESTRO_LOAD_LOG_DIR+"/tmp_"+job.batchRunNumber+"_"+Helper.getProperName(f.getName())+".bad");
	


					// Double quotes in the table path are escaped so a quoted identifier survives
					// inside a double-quoted shell argument, and the file path is single-quoted;
					// for example /in/it's.csv becomes '/in/it'\''s.csv'.
					String load_command_shell=
                            getVarData(ybLoadCommand).
                            replace("$YBHOST",Helper.getEnvironmentValue("YBHOST")).
                            replace("$YBPORT",Helper.getEnvironmentValue("YBPORT")).
                            replace("$YBUSER",Helper.getEnvironmentValue("YBUSER")).
                            replace("$YBDATABASE",jdbcConnection.mppCatalog).
                            replace("$TARGET",outputMeta.getTablePath().replace("\"", "\\\"")).
                            replace("$FILENAME",shellQuote(LOCALFILE)).
            				   replace("$LOGFILE",logFile.getAbsolutePath()).
            				   replace("$BADFILE", badFile.getAbsolutePath());
                   
        		// Stops at the first failed file; its bad file is logged only when it holds more
        		// than 5 bytes, and both the log and bad files are kept for inspection.
        		if(!Helper.executeLocalShell(this,load_command_shell))
        		{
        			dbLogError("Load failed..");
        			if(badFile.exists())
        			{
        				dbLogError("BadFile: "+badFile.getAbsolutePath());
        				if(badFile.length()>5)
        						dbLogError("Bad Data:\n"+FileUtils.readFileToString(badFile, Charset.defaultCharset()));
        			}
        			return MaestroState.FAILED;
        		}
        		else
				{
       			// After a successful load both helper files are removed.
       			if(logFile.exists())logFile.delete();
    	       		if(badFile.exists())badFile.delete();
				}
				}
				
			}	
			else if(isLocal)
			{
				localFilesList=getActualLocalFiles(localDir, localFilePattern);
				
				sourceFilePaths.clear();
				if (localFilesList!=null)	
				for (File f:localFilesList)	if (!f.isDirectory()) sourceFilePaths.add(f.getAbsolutePath());
				
				// No directory check is needed here because getActualLocalFiles keeps only regular
				// files.
				for (File f:localFilesList)
				{

				
					tempTableName=getGuidName();
					tablesList.add(tempTableName);
					outputMeta.tableOrViewName=tempTableName;

					if(!jdbcConnection.executeQuery(this,outputMeta.catalogName,getCreateStatement(outputMeta.getTablePath())))
						return MaestroState.FAILED;
					//LOAD FROM TO TABLE IN DATA WAREHOUSE	

					
					LOCALFILE=f.getAbsolutePath();
					
					
               ///getting file modified and file creation system time 
		      
					
					
					try
					{
						java.nio.file.attribute.BasicFileAttributes attributes = null;
						Path filePath = f.toPath();
						attributes = Files.readAttributes(filePath,java.nio.file.attribute.BasicFileAttributes.class);
						long created = attributes.creationTime().to(java.util.concurrent.TimeUnit.MILLISECONDS);
						long modified = attributes.lastModifiedTime().to(java.util.concurrent.TimeUnit.MILLISECONDS);
						
						FILE_CREATED = sdf.format(created);
						FILE_MODIFIED = sdf.format(modified);
					}
					catch (IOException exception) {
						
						dbLogError("Cannot get file modified time");;
					}
					
					 // creating bad and log file
					File logFile = new File(PG.MAESTRO_LOAD_LOG_DIR+"/tmp_"+job.batchRunNumber+"_"+Helper.getProperName(f.getName())+".log");
    				File badFile = new File(PG.MAESTRO_LOAD_LOG_DIR+"/tmp_"+job.batchRunNumber+"_"+Helper.getProperName(f.getName())+".bad");
	


					String load_command_shell=
                            getVarData(ybLoadCommand).
                            replace("$YBHOST",Helper.getEnvironmentValue("YBHOST")).
                            replace("$YBPORT",Helper.getEnvironmentValue("YBPORT")).
                            replace("$YBUSER",Helper.getEnvironmentValue("YBUSER")).
                            replace("$YBDATABASE",jdbcConnection.mppCatalog).
                            replace("$TARGET",outputMeta.getTablePath().replace("\"", "\\\"")).
                            replace("$FILENAME",shellQuote(LOCALFILE)).
            				   replace("$LOGFILE",logFile.getAbsolutePath()).
            				   replace("$BADFILE", badFile.getAbsolutePath());
					
            		if(!Helper.executeLocalShell(this,load_command_shell))
            		{
            			dbLogError("Load failed..");
            			if(badFile.exists())
            			{
            				dbLogError("BadFile: "+badFile.getAbsolutePath());
            				if(badFile.length()>5)
            						dbLogError("Data:\n"+FileUtils.readFileToString(badFile, Charset.defaultCharset()));
            			}
            			return MaestroState.FAILED;
            		}
            		else
            		{
            			if(logFile.exists())logFile.delete();
		               if(badFile.exists())badFile.delete();
            		}
				}
				// Reached only after every file has loaded, since any failure returns earlier, so
				// sources are never removed before their data is in place.
				if(isDeleteLocalFile)
				{
					for (File f:localFilesList)
					{
						try	{ f.delete();} 
						catch(Exception ee)
						{
							dbLogError("Cannot delete "+f.getPath());
							ee.printStackTrace();
						}
					}
				}
			}
			else
			{
				dbLogError("Cannot determine load type.");
				return MaestroState.FAILED;
			}
			
			// A single table needs no merge; with tables A, B and C, B and then C are merged into
			// A.
			if(tablesList.size()>1)
			{
				if(!enableDeltaLoad)
				{
				for(int i=1;i<tablesList.size();i++)
				{
					String merge_from=tablesList.get(i);
					String merge_to=tablesList.get(0);
					// The source argument comes first: rows from merge_from go into merge_to.
					if(!jdbcConnection.executeQuery(this,outputMeta.catalogName,getInsertQuery(outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_from),outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_to))))
						return MaestroState.FAILED;
				}
				}
				else
				{	
					for(int i=1;i<tablesList.size();i++)
					{
						String merge_from=tablesList.get(i);
						String merge_to=tablesList.get(0);
						// For each later table, rows in the first table with matching keys are
						// deleted and then every row is inserted, so a later file's rows replace
						// earlier rows with the same key.
						for(String query:getMergeQueryList(outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_from),outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_to)))
							if (!jdbcConnection.executeQuery(this,outputMeta.catalogName,query))
								return MaestroState.FAILED;
					}
				}
			}

			// Only reached with no tables when no file was found, because the merge block above
			// needs at least two.
			if(tablesList.size()==0)
			{
				dbLogError("File(s) not found..SKIPPING");
				return MaestroState.SKIPPED;
			}
			
			// Downstream steps read from the first table, typed as a temporary table.
			outputMeta.tableOrViewName=tablesList.get(0);
			outputMeta.objectType=MetaTypes.TEMP_TABLE;
			finalView=null;
			if(isEncoded)
			{
				finalView=getGuidName();
				// Wraps the first table in a view that selects decoded column expressions, and
				// outputMeta then points at that view.
				if(!jdbcConnection.executeQuery(this,outputMeta.catalogName,"CREATE OR REPLACE VIEW "+outputMeta.getTablePath(finalView)+" AS SELECT "+outputMeta.getSelectQueryDecodedCSV_With_Alias_Expression()+" FROM "+outputMeta.getTablePath(tablesList.get(0))))
					return MaestroState.FAILED;
				outputMeta.tableOrViewName=finalView;
				outputMeta.objectType=MetaTypes.TEMP_VIEW;
			}
			return MaestroState.COMPLETE;
		}
		catch (Exception e)
		{
			// Any exception, including a failed cast or shell call, ends as FAILED, and the
			// finally block still releases the connection.
			e.printStackTrace();
			dbLogError(e);
			return MaestroState.FAILED;
		}
		finally
		{
			Helper.unlock(jdbcConnection);	
		}
	}
	/**
	 * Drops every table in tablesList, then calls cleanDatabaseObjects; exceptions are swallowed
	 * and the method always returns true.
	 */
	public boolean runCleanup()
	{
		if(isOnstage)return true;
		try 
		{
			jdbcConnection = getMppConnection();
			for(String s:tablesList )
			{	
				jdbcConnection.dropTable(outputMeta,s);	
			}
			outputMeta.cleanDatabaseObjects(this);
		}
		catch(Exception e)
		{
			return true;
		}
		finally
		{
			Helper.unlock(jdbcConnection);	
		}
		
		return true;
	}
	/**
	 * For SOURCE s and TARGET t, the result holds "DELETE FROM t WHERE (keys) IN (SELECT keys FROM
	 * s)" and "INSERT INTO t(cols) SELECT cols FROM s".
	 */
	List<String> getMergeQueryList(String SOURCE, String TARGET)
	{
		List<String> output=new ArrayList<String>();
		String newMergeQuery=mergeQuery.replace("$SOURCE", SOURCE)
										.replace("$TARGET", TARGET)
										.replace("$COLUMNS", outputMeta.getColumns_CSV_QUOTED())
										.replace("$KEY_COLUMNS", outputMeta.getKeyColumnsCommaCSV_QUOTED());
		// Splitting on ";" leaves an empty or blank piece after the last statement, and that piece
		// is skipped.
		for(String str:newMergeQuery.split(";")) if(!Helper.isNullOrEmptyStr(str)) output.add(str);
		return output;
	}
	public String getInsertQuery(String SOURCE, String TARGET)
	{
		// SELECT * depends on every table sharing one column layout, which holds because each one
		// is built by getCreateStatement from the same outputMeta.
		return "INSERT INTO "+TARGET+" SELECT * FROM "+SOURCE;
	}
	public String getCreateStatement(String TABLENAME)
	{
		
		// Both branches produce the same statement, so delta mode does not change the table
		// definition.
		if(!enableDeltaLoad)return "CREATE TABLE "+TABLENAME+" ("+outputMeta.getColumnsWithDataTypesCSV_QUOTED()+")"; 
		else return "CREATE TABLE "+TABLENAME+" ("+outputMeta.getColumnsWithDataTypesCSV_QUOTED()+")";
	}
	
	/**
	 * The shell expands the pattern, and ls -1 prints one path per line; ls sorts its output, so
	 * the alphabetically first file's table becomes index 0.
	 */
	List<File> getActualLocalFiles(String directory,String pattern)	throws Exception
	{
		
		List<File> actualFiles=new ArrayList<File>();
		String command = "ls -1 "+directory+"/"+pattern;
		
		command=getVarData(command);
		
		for(String fname:Helper.executeLocalShellGetOutput(getVarData(command)))
		{
			File f=new File(fname);
			// Drops output lines that are not existing regular files, such as directories.
			if(f.exists() && f.isFile()) actualFiles.add(f);
		}
	
		return actualFiles;
	}
	String LOCALFILE="";
	
	 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as '\'' so the shell reads
	 * the value as one literal word.
	 */
	private static String shellQuote(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
}
