/*
 * Loads local files into MergeTree tables. Each file gets a newly created table, and a configured
 * shell command loads the file into it. Tables two onward are then folded into the first, by
 * INSERT ... SELECT or, when the output has key columns, by configured merge statements. Files
 * come either from the Sftp step two steps upstream or from listing localDir with
 * localFilePattern. executeDerivative fills tablesList, and runCleanup drops every table named
 * there, including the first one, which outputMeta names as the step's temp-table output.
 */
package org.ixveria.engine.steps.clickhouse.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

public class CHFileLoader extends BaseStep{
	
	boolean isOnstage = false;
	boolean isSFTP = false;
	boolean isLocal = false;
	
	boolean enableDeltaLoad = false;
	
	String localDir;
	String localFilePattern;
		
	
	String loadQuery;
	String mergeQuery;
		
	
	JdbcConnection jdbcConnection = null;

	/**
	 * Tables created by the current run, in file order; index 0 is the merge target and output.
	 */
	List<String> tablesList  = null;
	List<String> sourceFilePaths = new ArrayList<>();
	
	public CHFileLoader(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		super(step_type, step_id, step_name, step_element, job_input);
	}
	@Override
	public boolean initializeDerivative()
	{
		
		tablesList  = new ArrayList<String> ();
			
		 isOnstage = Helper.isTrue(getValue("isOnstage",  stepDetailElement)); 
		 isSFTP = Helper.isTrue(getValue("isSFTP",  stepDetailElement)); 		
		 isLocal = Helper.isTrue(getValue("isLocal",  stepDetailElement)); 		
				
		 enableDeltaLoad= Helper.isTrue(getValue("enableDeltaLoad",  stepDetailElement)); 		
		 localDir = getVarData(getValue("localDir",  stepDetailElement)); 
		 localFilePattern = getVarData(getValue("localFilePattern",  stepDetailElement)); 
		
		 // loadQuery is a shell command template using $FILENAME, $LOCALFILE, $TARGET and $LOGDIR.
		 // mergeQuery is semicolon-separated SQL using $SOURCE, $TARGET, $COLUMNS and
		 // $KEY_COLUMNS.
		 loadQuery = getVarData(getValue("loadQuery",  stepDetailElement)); 
		 mergeQuery = getVarData(getValue("mergeQuery",  stepDetailElement)); 
	
		return true;
	}
	@Override
	public MaestroState executeDerivative()
	{

		try
	{
		
		jdbcConnection = getMppConnection() ;
		// Pointing outputMeta at the connection's catalog and schema makes getTablePath and
		// getSchemaPath resolve there.
		outputMeta.catalogName = jdbcConnection.mppCatalog;
		outputMeta.schemaName = jdbcConnection.mppSchema;
					
		// The configured enableDeltaLoad is replaced here: merge statements are used only when the
		// output has key columns.
		if(outputMeta.getKeyColumnsCommaCSV_QUOTED() != null)
			enableDeltaLoad = true;
		else
			enableDeltaLoad = false;
		
		if(isSFTP)
		{
			Sftp sftp = null;
			
			// The source must be a GeneralSQLTransformer whose own source is an Sftp step. Any
			// other type throws ClassCastException, which the catch turns into FAILED.
			GeneralSQLTransformer trans = (GeneralSQLTransformer) this.getSourceStep1();
			sftp = (Sftp)trans.getSourceStep1();
			 
			
			List<String> localFiles = new ArrayList<>();
			for(File f : sftp.getSftpOutputFiles()){
				if(!f.isDirectory())
					localFiles.add(f.getAbsolutePath());
			}
			
			sourceFilePaths.clear();
			sourceFilePaths.addAll(localFiles);
			
			 tablesList.clear();
			
				
				// All tables are created before any file is loaded. On a failure the names already
				// added remain in tablesList, so runCleanup can still drop them.
				for(int i =0; i <localFiles.size(); i++)
				{
					String table_name = getGuidName() ;
					tablesList.add(table_name);
					// getTablePath reads tableOrViewName, so it is switched to each new table
					// before the statement is built.
					outputMeta.tableOrViewName = table_name;
					
					if(!jdbcConnection.executeQuery(this,outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath()))  )
					{			
						return MaestroState.FAILED;		
					}
					
				}
			
				// File i loads into table i, matched by list position.
				for(int i =0; i <localFiles.size(); i++)
				{
					String table_name = tablesList.get(i);
					outputMeta.tableOrViewName = table_name;
					
					if(!Helper.executeLocalShell(this, getLoadCommand(localFiles.get(i), outputMeta.getTablePath())) )
					{			
						return MaestroState.FAILED;		
					}
					
				}
				
				// With no files, get(0) throws, and the step ends as FAILED through the catch.
				outputMeta.tableOrViewName  = tablesList.get(0);
				outputMeta.objectType = MetaTypes.TEMP_TABLE ;
				
				
				if(tablesList.size() == 1){
					
					// single file: nothing to merge
				}
				else if( !this.enableDeltaLoad){
					
					// With three files, tables 1 and 2 are each inserted into table 0.
					for(int i =1;  i <tablesList.size();i++ )
					{
						String merge_from =  tablesList.get(i);
						String merge_to  =  tablesList.get(0);			
						
						if(!jdbcConnection.executeQuery(this,outputMeta.catalogName,	getInsertQuery(outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_from), outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_to))))
						{			
							return MaestroState.FAILED;		
						}
								
					}
				}
				else{
						
						
					for(int i =1;  i <tablesList.size();i++ )
					{
						String merge_from =  tablesList.get(i);
						String merge_to  =  tablesList.get(0);	
						
						// Each merge statement runs in order, and the first failure stops the
						// step.
						for(String query : getMergeQueryList(outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_from), outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_to)))
						{
							if(!jdbcConnection.executeQuery(this,outputMeta.catalogName,	query))
							{			
								return MaestroState.FAILED;		
							}
						}				
					}						
					
				}
	
				return MaestroState.COMPLETE;		
			
		}

		
			tablesList.clear();
						
			// Without SFTP, files come from a shell listing of localDir; the steps below repeat
			// the SFTP branch.
			List<String> localFiles = getActualLocalFiles(localDir, localFilePattern);
			sourceFilePaths.clear();
			sourceFilePaths.addAll(localFiles);
			
			for(int i =0; i <localFiles.size(); i++)
			{
				String table_name = getGuidName() ;
				tablesList.add(table_name);
				outputMeta.tableOrViewName = table_name;
				
				if(!jdbcConnection.executeQuery(this,outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath()))  )
				{			
					return MaestroState.FAILED;		
				}
				
			}
			
			for(int i =0; i <localFiles.size(); i++)
			{
				String table_name = tablesList.get(i);
				outputMeta.tableOrViewName = table_name;
				
				if(!Helper.executeLocalShell(this, getLoadCommand(localFiles.get(i), outputMeta.getTablePath())) )
				{			
					return MaestroState.FAILED;		
				}
				
			}
			
			outputMeta.tableOrViewName  = tablesList.get(0);
			outputMeta.objectType = MetaTypes.TEMP_TABLE ;
			
			
			if(tablesList.size() == 1){
				
				// single file: nothing to merge
			}
			else if( !this.enableDeltaLoad){
				
				for(int i =1;  i <tablesList.size();i++ )
				{
					String merge_from =  tablesList.get(i);
					String merge_to  =  tablesList.get(0);			
					
					if(!jdbcConnection.executeQuery(this,outputMeta.catalogName,	getInsertQuery(outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_from), outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_to))))
					{			
						return MaestroState.FAILED;		
					}
							
				}
			}
			else{
					
					
				for(int i =1;  i <tablesList.size();i++ )
				{
					String merge_from =  tablesList.get(i);
					String merge_to  =  tablesList.get(0);	
					
					for(String query : getMergeQueryList(outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_from), outputMeta.getSchemaPath()+"."+outputMeta.quote(merge_to)))
					{
						if(!jdbcConnection.executeQuery(this,outputMeta.catalogName,	query))
						{			
							return MaestroState.FAILED;		
						}
					}				
				}						
				
			}
			
		 return MaestroState.COMPLETE;
	
	}
	catch(Exception ex)
	{
		
		ex.printStackTrace();
		dbLogError(ex);			
		return MaestroState.FAILED;
	}
	finally {
		// The connection is unlocked on every exit, including early FAILED returns.
		Helper.unlock(jdbcConnection);
	}
	
}
	
	
	@Override
	public boolean runCleanup()
	{
		
		try
		{
		
		// Any exception stops the dropping of the remaining tables, yet cleanup still reports
		// true.
		jdbcConnection = getMppConnection() ;
		
		for(String s : tablesList)
			jdbcConnection.dropTable(outputMeta, s);

		}
		catch(Exception ex)
		{
			return true;
		}
		finally 
		{
			Helper.unlock(jdbcConnection);
		}
		
		return true;
	}
	
	
	String getLoadCommand(String FILENAME, String TARGET) {
		String quotedFileName = shellQuote(FILENAME);
		// For loadQuery "load $FILENAME $TARGET" and file a.csv, the command becomes "load 'a.csv'
		// " followed by the table path.
		return loadQuery.replace("$FILENAME", quotedFileName).replace("$LOCALFILE", quotedFileName)
		.replace("$TARGET", TARGET)
		.replace("$LOGDIR",  PG.MAESTRO_LOAD_LOG_DIR);
	}
	
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and rewrites each inner quote as '\'' so the shell
		// reads it literally; a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	List<String> getMergeQueryList(String SOURCE, String TARGET){	
		
		List<String>	output = new ArrayList<>();
		String newMergeQuery = mergeQuery.replace("$SOURCE", SOURCE).replace("$TARGET", TARGET)
				.replace("$COLUMNS", outputMeta.getColumns_CSV_QUOTED())
				.replace("$KEY_COLUMNS", outputMeta.getKeyColumnsCommaCSV_QUOTED());
		// Pieces that Helper.isNullOrEmptyStr reports as empty, such as the text after a trailing
		// semicolon, are skipped.
		for(String str : newMergeQuery.split(";")){
			if(!Helper.isNullOrEmptyStr(str))
				output.add(str);	
				
		}
		return output;	
	}
	
	public String getInsertQuery(String SOURCE, String TARGET) {
		return "INSERT INTO "+TARGET+" SELECT * FROM "+SOURCE;
	}
	

	public String getCreateStatement(String TABLENAME)
	{
		
		if(!enableDeltaLoad){
			// The table is ordered by the first output column, so columnsList must not be empty.
			return "CREATE TABLE " + TABLENAME + " ("+ outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ") ENGINE = MergeTree ORDER BY (" + outputMeta.quote(outputMeta.columnsList.get(0).columnName) + ")"  ;
		}
		else{
			return "CREATE TABLE " + TABLENAME + " ("+ outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ") ENGINE = MergeTree ORDER BY (" + outputMeta.quote(outputMeta.columnsList.get(0).columnName) + ")"  ;
		}
	}
	
	List<String> getActualLocalFiles(String directory, String pattern) throws Exception {
		List<String> actualFiles = new ArrayList<String>();
		// The shell expands the pattern, and getVarData is applied to the whole command. Entries
		// that are missing or are not regular files are dropped.
		String command = "ls -1 "+directory+"/"+pattern;
				
		for(String fname : Helper.executeLocalShellGetOutput(getVarData(command))){
			File f = new File(fname);
			if(f.exists() && f.isFile()){
				actualFiles.add(f.getAbsolutePath());
			}
		}	

		return actualFiles;
	}
	
}
