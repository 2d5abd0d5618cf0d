/*
 * Loads files from an SFTP step's output or from a local directory into temporary tables in the
 * warehouse. Each file is uploaded to Azure blob storage by a configured shell command, exposed as
 * an external table and copied into its own temp table. When there are several temp tables, the
 * rows of each later table are appended or key-merged into the first, and that first table becomes
 * the step's output. initializeDerivative reads the settings, and executeDerivative resolves the
 * blob commands and fills the table lists. runCleanup relies on that state to drop every table and
 * delete the uploaded blobs, so it has to run after execution.
 */
package org.ixveria.engine.steps.sqlwarehouse.core;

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
import org.w3c.dom.Element;

public class SQLFileLoader extends BaseStep {
	/**
	 * Flags come from the step XML. isSFTP is checked before isLocal, and executeDerivative
	 * overwrites enableDeltaLoad based on whether key columns exist.
	 */
	boolean isOnstage, isSFTP, isLocal, enableDeltaLoad, isDeleteLocalFile = false;
	String localDir, localFilePattern, stageName = "", formatName = "", loadOption = "";
	JdbcConnection jdbcConnection = null;
	/**
	 * Names of the GUID temp tables, in file order. Index 0 is the merge target and the final
	 * output, and runCleanup drops every name in this list.
	 */
	List<String> tablesList = null;
	/**
	 * The external table name for each temp table, made by adding the "ext_" prefix; runCleanup
	 * drops these before the temp tables.
	 */
	List<String> extTablesList = null;
	List<File> localFilesList = null;
	List<String> sourceFilePaths = new ArrayList<String>();
	boolean isEncoded = false;

	/**
	 * Template for a keyed merge: delete target rows whose key values appear in the source, then
	 * insert every source row. The template is split on ';' into separate statements.
	 */
	String mergeQuery = "DELETE FROM $TARGET WHERE ($KEY_COLUMNS) IN (SELECT $KEY_COLUMNS FROM $SOURCE);"
			+ "\nINSERT INTO $TARGET($COLUMNS) SELECT $COLUMNS FROM $SOURCE;";
	
	String finalView = null;
	
	/**
	 * These blob settings are resolved in executeDerivative and reused by runCleanup for the
	 * delete command.
	 */
	String AZURE_BLOB_INTEGRATOR_PREFIX = "";
	String AZURE_BLOB_CONTAINER = "";
	String GUID = "";
	String AZURE_BLOB_UPLOAD_COMMAND = "";
	String AZURE_BLOB_DELETE_COMMAND = "";
	
	public SQLFileLoader(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		// The lists are recreated on each initialization, so names recorded by an earlier run are
		// not carried over.
		tablesList = new ArrayList<String>();
		extTablesList = new ArrayList<String>();
		localFilesList = new ArrayList<File>();
		isOnstage = Helper.isTrue(getValue("isOnstage", stepDetailElement));
		isSFTP = Helper.isTrue(getValue("isSFTP", stepDetailElement));
		isLocal = Helper.isTrue(getValue("isLocal", stepDetailElement));
		enableDeltaLoad = Helper.isTrue(getValue("enableDeltaLoad", stepDetailElement));
		isDeleteLocalFile = Helper.isTrue(getValue("isDeleteLocalFile", stepDetailElement));

		localDir = getVarData(getValue("localDir", stepDetailElement));
		localFilePattern = getVarData(getValue("localFilePattern", stepDetailElement));
		
		stageName = getVarData(getValue("stageName", stepDetailElement));
		formatName = getVarData(getValue("formatName", stepDetailElement));
		loadOption = getVarData(getValue("loadOption", stepDetailElement));
		
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try{
			AZURE_BLOB_INTEGRATOR_PREFIX = getVarData("$AZURE_BLOB_INTEGRATOR_PREFIX");
			AZURE_BLOB_CONTAINER = getVarData("$AZURE_BLOB_CONTAINER");
			// One GUID per execution serves as the blob folder, so every file of a run lands under
			// prefix/GUID/ and a single delete command can cover them all.
			GUID = getGuidName();
			AZURE_BLOB_UPLOAD_COMMAND = getVarData("$AZURE_BLOB_UPLOAD_COMMAND");
			AZURE_BLOB_DELETE_COMMAND = getVarData("$AZURE_BLOB_DELETE_COMMAND");

			// Run-wide placeholders are filled here; $LOCALFILE and $FILENAME stay in the string
			// for the per-file substitution below.
			AZURE_BLOB_UPLOAD_COMMAND = AZURE_BLOB_UPLOAD_COMMAND.replace("$AZURE_BLOB_CONTAINER", AZURE_BLOB_CONTAINER)
					.replace("$AZURE_BLOB_INTEGRATOR_PREFIX", AZURE_BLOB_INTEGRATOR_PREFIX)
					.replace("$GUID", GUID);

			AZURE_BLOB_DELETE_COMMAND = AZURE_BLOB_DELETE_COMMAND.replace("$AZURE_BLOB_CONTAINER", AZURE_BLOB_CONTAINER)
					.replace("$AZURE_BLOB_INTEGRATOR_PREFIX", AZURE_BLOB_INTEGRATOR_PREFIX)
					.replace("$GUID", GUID);
			
			// The output catalog and schema come from the MPP connection, and the finally block
			// unlocks that connection on every exit path.
			jdbcConnection = getMppConnection();
			outputMeta.catalogName = jdbcConnection.mppCatalog;
			outputMeta.schemaName = jdbcConnection.mppSchema;			
			
			// Delta (keyed) merging is chosen only by whether the output metadata has key columns,
			// and this ignores the configured flag.
			if (outputMeta.getKeyColumnsCommaCSV_QUOTED() != null)
				enableDeltaLoad = true;
			else
				enableDeltaLoad = false;
			
			String tempTableName = "";
			
			if (isSFTP) {
				Sftp sftp = null;
				// The expected chain is this step, then a GeneralSQLTransformer, then an Sftp
				// step. Any other chain throws a ClassCastException, which the catch below turns
				// into FAILED.
				GeneralSQLTransformer trans = (GeneralSQLTransformer) getSourceStep1();
				sftp = (Sftp) trans.getSourceStep1();
				
				sourceFilePaths.clear();
				for (File f: sftp.getSftpOutputFiles()) {
					if (f.isDirectory()) continue;
					sourceFilePaths.add(f.getAbsolutePath());
				
					// Each file gets its own GUID-named temp table. The name is recorded before
					// the table is created, so cleanup also drops tables left half-built by a
					// failure.
					tempTableName = getGuidName();
					tablesList.add(tempTableName);
					extTablesList.add("ext_" + tempTableName);
					
					// Pointing tableOrViewName at the new temp table makes the argument-less
					// getTablePath() below resolve to it.
					outputMeta.tableOrViewName = tempTableName;
					// Both values are single-quoted, so paths containing spaces or quotes reach
					// the shell as one word each.
					String uploadCommand = AZURE_BLOB_UPLOAD_COMMAND
											.replace("$LOCALFILE", shellQuote(f.getAbsolutePath()))
											.replace("$FILENAME", shellQuote(Helper.getProperName(f.getName())));
					if (!Helper.executeLocalShell(this, uploadCommand)) {
						dbLogError("File upload failed");
						return MaestroState.FAILED;
					}

					// The external table's location is prefix/GUID/name, matching the $FILENAME
					// used in the upload command.
					if (!jdbcConnection.executeQuery(
							this, 
							outputMeta.catalogName,
							getCreateExternalTableStatement(outputMeta.getTablePath("ext_" + tempTableName), 
									AZURE_BLOB_INTEGRATOR_PREFIX + "/" + GUID + "/" + Helper.getProperName(f.getName()), stageName, formatName))) {
						dbLogError("Cannot create external table");
						return MaestroState.FAILED;
					}

					if (!jdbcConnection.executeQuery(
							this, 
							outputMeta.catalogName,
							getCreateStatement(outputMeta.getTablePath()))) {
						dbLogError("Cannot create temp table");
						return MaestroState.FAILED;
					}
					
					// Materializes the external table's rows into the temp table, which shares the
					// same column definition.
					String ext2TempQuery = "insert into " + outputMeta.getTablePath(tempTableName) + " select * from " + outputMeta.getTablePath("ext_" + tempTableName); 
					
					if (!jdbcConnection.executeQuery(
							this, 
							outputMeta.catalogName,
							ext2TempQuery)) {
						dbLogError("Load to temp table failed");
						return MaestroState.FAILED;
					}
				}
			}
			else if (isLocal) {
				// The local files are found through the shell, so localFilePattern can be a glob.
				localFilesList = getActualLocalFiles(localDir, localFilePattern);
				
				sourceFilePaths.clear();
				
				if (localFilesList != null) 
					for (File f: localFilesList) 
						if (!f.isDirectory()) sourceFilePaths.add(f.getAbsolutePath());
				
				for (File f: localFilesList) {
					tempTableName = getGuidName();
					tablesList.add(tempTableName);
					extTablesList.add("ext_" + tempTableName);
					
					outputMeta.tableOrViewName = tempTableName;
					String uploadCommand = AZURE_BLOB_UPLOAD_COMMAND
											.replace("$LOCALFILE", shellQuote(f.getAbsolutePath()))
											.replace("$FILENAME", shellQuote(Helper.getProperName(f.getName())));
					if (!Helper.executeLocalShell(this, uploadCommand)) {
						dbLogError("File upload failed");
						return MaestroState.FAILED;
					}
					
					if (!jdbcConnection.executeQuery(
							this, 
							outputMeta.catalogName,
							getCreateExternalTableStatement(outputMeta.getTablePath("ext_" + tempTableName), 
									AZURE_BLOB_INTEGRATOR_PREFIX + "/" + GUID + "/" + Helper.getProperName(f.getName()), stageName, formatName))) {
						dbLogError("Cannot create external table");
						return MaestroState.FAILED;
					}

					if (!jdbcConnection.executeQuery(
							this, 
							outputMeta.catalogName,
							getCreateStatement(outputMeta.getTablePath()))) {
						dbLogError("Cannot create temp table");
						return MaestroState.FAILED;
					}
					
					String ext2TempQuery = "insert into " + outputMeta.getTablePath(tempTableName) + " select * from " + outputMeta.getTablePath("ext_" + tempTableName); 
					
					if (!jdbcConnection.executeQuery(
							this, 
							outputMeta.catalogName,
							ext2TempQuery)) {
						dbLogError("Load to temp table failed");
						return MaestroState.FAILED;
					}
				}
				
				// This is reached only after every file has loaded, because any earlier failure
				// returns before it.
				if (isDeleteLocalFile) {
					for (File f: localFilesList) {
						try {
							f.delete();
						}
						catch (Exception ee) {
							dbLogError("Cannot delete " + f.getPath());
							ee.printStackTrace();
						}
					}
				}
			}
			else {
				dbLogError("Cannot determine load type.");
				return MaestroState.FAILED;
			}
			
			// With several files, tables 1..n are folded into table 0. For tables T0, T1 and T2,
			// T1 is merged into T0 first, then T2.
			if (tablesList.size()>1){
				// Without key columns the rows are plainly appended, so duplicates are kept. With
				// key columns, target rows matching later files' keys are deleted before the
				// insert.
				if (!enableDeltaLoad) {
					for (int i = 1; i < tablesList.size(); i++) {
						String merge_from = tablesList.get(i);
						String merge_to = tablesList.get(0);
					
						String insertQuery = getInsertQuery(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to));
						
						if (!jdbcConnection.executeQuery(
								this, 
								outputMeta.catalogName,
								insertQuery)) {return MaestroState.FAILED;}
					}
				}
				else {
					for (int i = 1; i < tablesList.size(); i++) {
						String merge_from = tablesList.get(i);
						String merge_to = tablesList.get(0);
						
						List<String> queries = getMergeQueryList(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to)); 
						for (String query: queries) {
							if (!jdbcConnection.executeQuery(
									this, 
									outputMeta.catalogName,
									query)) {return MaestroState.FAILED;}
						}
					}
				}
			}
			
			// When no file produced a table, the step is marked SKIPPED instead of FAILED.
			if (tablesList.size()== 0){
				dbLogError("File(s) not found..SKIPPING");
				return MaestroState.SKIPPED;
			}
			
			// The first temp table, which now holds the rows of all files, becomes the step's
			// output object.
			outputMeta.tableOrViewName = tablesList.get(0);
			outputMeta.objectType = MetaTypes.TEMP_TABLE;
			finalView = null;
				
			return MaestroState.COMPLETE;
		}
		catch(Exception e){
			e.printStackTrace();
			dbLogError(e);
			return MaestroState.FAILED;
		}
		finally{
			Helper.unlock(jdbcConnection);
		}
	}

	@Override
	public boolean runCleanup() {
		try{
			jdbcConnection = getMppConnection();
			for (String s: extTablesList) {jdbcConnection.dropExternalTable(this.outputMeta, outputMeta.getTablePath(s));}
			for (String s: tablesList) {jdbcConnection.dropTable(this.outputMeta, outputMeta.getTablePath(s));}
			
			//----------- CLEANING AZURE
			Helper.executeLocalShell(this, AZURE_BLOB_DELETE_COMMAND);
			
			outputMeta.cleanDatabaseObjects(this);
			return true;
		}
		catch(Exception e){
			return true;
		}
		finally{
			Helper.unlock(jdbcConnection);
		}
	}
	
	/**
	 * Builds the statements that executeDerivative runs in order for each non-first temp table
	 * when key columns exist.
	 */
	List<String> getMergeQueryList(String SOURCE, String TARGET) {
		List<String> output = new ArrayList<String>();
		String newMergeQuery = mergeQuery
				.replace("$SOURCE", SOURCE)
				.replace("$TARGET", TARGET)
				.replace("$COLUMNS", outputMeta.getColumns_CSV_QUOTED())
				.replace("$KEY_COLUMNS", outputMeta.getKeyColumnsCommaCSV_QUOTED());
			
		// Splitting on ';' keeps the DELETE and the INSERT separate, and the empty piece after the
		// final ';' is dropped.
		for (String str: newMergeQuery.split(";")) if (!Helper.isNullOrEmptyStr(str)) output.add(str);
		
		return output;
	}
	
	/**
	 * Wraps the string in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen). For example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	/**
	 * SELECT * relies on source and target having identical column order, which holds because
	 * every temp table uses the same CREATE definition.
	 */
	public String getInsertQuery(String SOURCE, String TARGET) {
		return "INSERT INTO " + TARGET + " SELECT * FROM " + SOURCE;
	}

	/**
	 * Builds the column list with data types from outputMeta, shared by the temp tables and the
	 * external tables.
	 */
	public String getCreateStatement(String TABLENAME) {
		return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
	}

	/**
	 * loadOption is a template whose $PREFIX, $DATASOURCE and $FORMAT are replaced with the blob
	 * path, stageName and formatName.
	 */
	public String getCreateExternalTableStatement(String EXT_TABLENAME, String FILESTAGEPATH, String DATASOURCE, String FILEFORMAT) {
		
		String query = 			
				"CREATE EXTERNAL TABLE " + EXT_TABLENAME
				+ " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
		
		query += " WITH (" + loadOption + ")";
		
		query = query.replace("$PREFIX", FILESTAGEPATH)
				.replace("$DATASOURCE", DATASOURCE)
				.replace("$FORMAT", FILEFORMAT);
		
		return query;
	}
	
	/**
	 * Lists "directory/pattern" with ls -1 so that the shell expands the glob. Each output line is
	 * treated as a path and kept only if it is an existing regular file.
	 */
	List<File> getActualLocalFiles(String directory, String pattern) throws Exception {
		List<File> actualFiles = new ArrayList<File>();
		String command = "ls -1 " + directory + "/" + pattern;
		
		command = getVarData(command);
		
		for (String fname: Helper.executeLocalShellGetOutput(getVarData(command))) {
			File f = new File(fname);
			if (f.exists() && f.isFile()) actualFiles.add(f);
		}
		
		return actualFiles;
	}
}
