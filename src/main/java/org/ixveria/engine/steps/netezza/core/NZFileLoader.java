/*
 * Loads a set of files into the database as generated tables and presents one combined table as
 * this step's output. initializeDerivative reads the step settings. executeDerivative gathers the
 * input files either from an upstream SFTP step or from a shell listing of a local directory,
 * creates one randomly named table per file, and fills each table with the configured load
 * statement. It then folds every table into the first, by plain INSERT ... SELECT or by the
 * configured merge statements depending on whether the output metadata has key columns. tablesList
 * carries the generated names from executeDerivative to runCleanup, which drops them.
 */
package org.ixveria.engine.steps.netezza.core;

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

public class NZFileLoader extends BaseStep{
	boolean isOnstage, isSFTP, isLocal, enableDeltaLoad;
	String localDir, localFilePattern, loadQuery, mergeQuery;
	
	JdbcConnection jdbcConnection = null;	
	/**
	 * Names of the tables created in the current run, in file order; index 0 is the master table.
	 * A name is added before its create statement runs, so even a table whose creation failed is
	 * listed for cleanup.
	 */
	List<String> tablesList = null;
	
	/**
	 * Absolute paths of the files being loaded, index-aligned with tablesList.
	 */
	List<String> sourceFilePaths = new ArrayList<String>();
	
	public NZFileLoader(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		// Always returns true; settings are only read here, and the key-column check that finally
		// decides enableDeltaLoad happens in executeDerivative.
		tablesList = new ArrayList<String>();
		
		// --------------------------------------
		isOnstage = Helper.isTrue(this.getValue("isOnstage", this.stepDetailElement));		
		isSFTP = Helper.isTrue(this.getValue("isSFTP", this.stepDetailElement));		
		isLocal = Helper.isTrue(this.getValue("isLocal", this.stepDetailElement));
		enableDeltaLoad = Helper.isTrue(this.getValue("enableDeltaLoad", this.stepDetailElement));		

		localDir = this.getVarData(this.getValue("localDir", this.stepDetailElement));		
		localFilePattern = this.getVarData(this.getValue("localFilePattern", this.stepDetailElement));		

		loadQuery = this.getVarData(this.getValue("loadQuery", this.stepDetailElement));		
		mergeQuery = this.getVarData(this.getValue("mergeQuery", this.stepDetailElement));		

		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try{
			jdbcConnection = this.getMppConnection();
						
			outputMeta.catalogName = jdbcConnection.mppCatalog;
			outputMeta.schemaName = jdbcConnection.mppSchema;
			
			// Overrides the configured enableDeltaLoad: delta merging is used exactly when the
			// output metadata reports key columns. getCreateStatement reads the same flag, so this
			// must run before any table is created.
			if(outputMeta.getKeyColumnsCommaCSV_QUOTED() != null){
				enableDeltaLoad = true;
			}
			else{
				enableDeltaLoad = false;
			}
			
			if(isSFTP){
				Sftp sftp = null;
				
				// source chain: SFTP -> TRANSFORMER -> this step
				GeneralSQLTransformer trans = (GeneralSQLTransformer)this.getSourceStep1();
				sftp = (Sftp)trans.getSourceStep1();
				
				List<String> localFiles = new ArrayList<String>();
				// Only non-directory entries of the SFTP output are kept as load inputs.
				for(File f : sftp.getSftpOutputFiles()){
					if(!f.isDirectory()){
						localFiles.add(f.getAbsolutePath());
					}
				}
				
				// With zero files neither loop below runs and tablesList.get(0) throws, so the
				// step ends FAILED through the catch.
				sourceFilePaths.clear();
				sourceFilePaths.addAll(localFiles);
				
				tablesList.clear();
				
				// All tables are created before any file is loaded. getTablePath reads
				// outputMeta.tableOrViewName, so the name is assigned before each statement is
				// built.
				for(int i=0;i<localFiles.size();i++){
					String table_name = getGuidName();
					
					//collect temp table names
					tablesList.add(table_name);
					
					outputMeta.tableOrViewName = table_name;
					
					if(!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath()))){
						return MaestroState.FAILED;
					}
				}
				
				// Loads file i into table i; a failed create or load returns FAILED at once,
				// leaving every table created so far in tablesList for runCleanup.
				for(int i=0;i<localFiles.size();i++){
					String table_name = tablesList.get(i);
					outputMeta.tableOrViewName = table_name;
					if(!jdbcConnection.executeQuery(this, outputMeta.catalogName, getLoadQuery(localFiles.get(i), outputMeta.getTablePath()))){
						return MaestroState.FAILED;
					}
				}
				
				//--------------------------------------------------------------------------------
				// Merge Sub-Tables to Master Table
				String masterTable = tablesList.get(0);
				outputMeta.tableOrViewName = masterTable; // this table will be presented as output
				outputMeta.objectType = MetaTypes.TEMP_TABLE;
				
				if(tablesList.size() == 1){
					// OK, no need to merge
					return MaestroState.COMPLETE;
				}
				
				// Example with three files: tables t1 and t2 are each appended into t0 with INSERT
				// INTO t0 SELECT * FROM t1, then t2; all three tables stay in place until
				// runCleanup drops them.
				if(!enableDeltaLoad){
					for(int i=1;i<tablesList.size();i++){
						// Paths are built from getSchemaPath plus quote because tableOrViewName
						// now points at the master and cannot name two tables at once.
						String merge_from = tablesList.get(i);
						String merge_to = tablesList.get(0);
						if(!jdbcConnection.executeQuery(this, outputMeta.catalogName, getInsertQuery(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to)))){
							return MaestroState.FAILED;
						}
					}
				}
				else{ //enableDeltaLoad
					for(int i=1;i<tablesList.size();i++){
						String merge_from = tablesList.get(i);
						String merge_to = tablesList.get(0);
						// Each merge template expands to one or more statements run in order; the
						// first failing one stops the step.
						for(String query : getMergeQueryList(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to))){
							if(!jdbcConnection.executeQuery(this, outputMeta.catalogName, query)){
								return MaestroState.FAILED;
							}
						}
					}
				}
				
				return MaestroState.COMPLETE;
			}
			else{ //LOCAL FILE SYSTEM

				// Same create, load and merge sequence as the SFTP branch, but the file list comes
				// from a shell listing of localDir filtered by localFilePattern.
				tablesList.clear();
				
				List<String> localFiles = getActualLocalFiles(localDir, localFilePattern);
				
				sourceFilePaths.clear();
				sourceFilePaths.addAll(localFiles);
				
				for(int i=0;i<localFiles.size();i++){
					String table_name = getGuidName();
					
					//collect temp table names
					tablesList.add(table_name);
					
					outputMeta.tableOrViewName = table_name;
					
					if(!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath()))){
						return MaestroState.FAILED;
					}
				}
				
				for(int i=0;i<localFiles.size();i++){
					String table_name = tablesList.get(i);
					outputMeta.tableOrViewName = table_name;
					if(!jdbcConnection.executeQuery(this, outputMeta.catalogName, getLoadQuery(localFiles.get(i), outputMeta.getTablePath()))){
						return MaestroState.FAILED;
					}
				}
				
				//--------------------------------------------------------------------------------
				// Merge Sub-Tables to Master Table
				String masterTable = tablesList.get(0);
				outputMeta.tableOrViewName = masterTable; // this table will be presented as output
				outputMeta.objectType = MetaTypes.TEMP_TABLE;
				
				if(tablesList.size() == 1){
					// OK, no need to merge
					return MaestroState.COMPLETE;
				}
				
				if(!enableDeltaLoad){
					for(int i=1;i<tablesList.size();i++){
						String merge_from = tablesList.get(i);
						String merge_to = tablesList.get(0);
						if(!jdbcConnection.executeQuery(this, outputMeta.catalogName, getInsertQuery(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to)))){
							return MaestroState.FAILED;
						}
					}
				}
				else{ //enableDeltaLoad
					for(int i=1;i<tablesList.size();i++){
						String merge_from = tablesList.get(i);
						String merge_to = tablesList.get(0);
						for(String query : getMergeQueryList(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to))){
							if(!jdbcConnection.executeQuery(this, outputMeta.catalogName, query)){
								return MaestroState.FAILED;
							}
						}
					}
				}
				
				return MaestroState.COMPLETE;
			}						
		}
		catch(Exception e){
			e.printStackTrace(); 
			dbLogError(e);
			return MaestroState.FAILED;
		}
		finally{
			// Runs on every exit path, including the early FAILED and COMPLETE returns, so the
			// connection is always unlocked.
			Helper.unlock(jdbcConnection);
		}
	}
	
	@Override
	public boolean runCleanup(){
		try{
			jdbcConnection = this.getMppConnection();
						
			for(String s : tablesList){
				jdbcConnection.dropTable(outputMeta, s);
			}
		}
		catch(Exception e){
			return true;
		}
		finally{
			Helper.unlock(jdbcConnection);
		}
		
		return true;
	}
	
	/**
	 * Literal substitution (String.replace, not regex) of $FILENAME, $TARGET and $LOGDIR in the
	 * configured template; each occurrence of a placeholder is replaced.
	 */
	String getLoadQuery(String FILENAME, String TARGET){
		return loadQuery.
				replace("$FILENAME", FILENAME).
				replace("$TARGET", TARGET).
				replace("$LOGDIR", PG.MAESTRO_LOAD_LOG_DIR);
	}
	
	/**
	 * After substituting $SOURCE, $TARGET, $COLUMNS and $KEY_COLUMNS, splits on every semicolon,
	 * including any inside quoted text, and drops pieces Helper.isNullOrEmptyStr rejects; for
	 * example 'A;;B;' yields [A, B].
	 */
	List<String> getMergeQueryList(String SOURCE, String TARGET){
		List<String> output = new ArrayList<String>();
		
		String newMergeQuery = mergeQuery.
				replace("$SOURCE", SOURCE).
				replace("$TARGET", TARGET).
				replace("$COLUMNS", outputMeta.getColumns_CSV_QUOTED()).
				replace("$KEY_COLUMNS", outputMeta.getKeyColumnsCommaCSV_QUOTED());

		for(String str : newMergeQuery.split(";")){
			if(!Helper.isNullOrEmptyStr(str)){
				output.add(str);
			}
		}
		
		return output;
	}
	
	public String getInsertQuery(String SOURCE, String TARGET){
		return "INSERT INTO " + TARGET + " SELECT * FROM " + SOURCE;
	}
	
	/**
	 * Every per-file table gets the output metadata's column definitions with random distribution;
	 * with delta load it is also organized on the key columns the merge statements use.
	 */
	public String getCreateStatement(String TABLENAME){
		if(!enableDeltaLoad){
			return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ") DISTRIBUTE ON RANDOM";
		}
		else{
			return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ") DISTRIBUTE ON RANDOM ORGANIZE ON (" + outputMeta.getKeyColumnsCommaCSV_QUOTED() + ")";
		}
	}
	
	/**
	 * Builds 'ls -1 directory/pattern' so the shell expands the pattern, passes the command
	 * through getVarData again, and keeps only output lines naming existing regular files, as
	 * absolute paths in listing order.
	 */
	List<String> getActualLocalFiles(String directory, String pattern) throws Exception{
		List<String> actualFiles = new ArrayList<String>();
		String command = "ls -1 " + directory + "/" + pattern;
		
		for(String fname : Helper.executeLocalShellGetOutput(this.getVarData(command))){
			File f = new File(fname);
			if(f.exists() && f.isFile()){
				actualFiles.add(f.getAbsolutePath());
			}
		}
		
		return actualFiles;
	}
}
