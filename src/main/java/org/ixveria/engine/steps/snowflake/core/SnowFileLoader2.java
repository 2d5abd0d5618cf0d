/*
 * Prepares file-based loading for a step. initializeDerivative reads the source-mode flags, the
 * local directory and glob pattern, and the stage and format names. executeDerivative returns at
 * once in onstage mode. Otherwise it takes the MPP connection and fills sourceFilePaths with the
 * absolute paths of non-directory files. These come either from the Sftp step two steps upstream,
 * through a GeneralSQLTransformer, or from a directory listing. It then points the output metadata
 * at a temp table named by the first entry of tablesList. runCleanup drops every table in
 * tablesList and has the output metadata clean up its database objects.
 */
package org.ixveria.engine.steps.snowflake.core;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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

public class SnowFileLoader2 extends BaseStep
{
	/**
	 * The three mode flags are checked in the order onstage, SFTP, local. When none is set,
	 * execution logs an error and fails.
	 */
	boolean isOnstage;
	boolean isSFTP;
	boolean isLocal;
	
	boolean isDeleteLocalFile=false;
	
	
	String localDir;
	String localFilePattern;
	
	public String stageName="";
	public String formatName="";
	
	JdbcConnection jdbcConnection		= null;
	
	List<String> tablesList=null;
	List<File> localFilesList=null;
	/**
	 * Cleared before each fill, so running the step again does not collect duplicate paths.
	 */
	List<String> sourceFilePaths=new ArrayList<String>();
	String finalView 					= null;
	
	String STAGE_NAME			="";
	String FORMAT_NAME			="";
	String FILENAME				="";
	String LOCALFILE			="";
	
	SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	
	public SnowFileLoader2(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		super(step_type, step_id, step_name, step_element, job_input);
	}
	

	@Override
	public boolean initializeDerivative() {
		this.tablesList=new ArrayList<String>();
		this.localFilesList=new ArrayList<File>();
		isOnstage 						= Helper.isTrue(getValue("isOnstage", this.stepDetailElement));
		isSFTP 							= Helper.isTrue(getValue("isSFTP", this.stepDetailElement));
		isLocal 						= Helper.isTrue(getValue("isLocal", this.stepDetailElement));
		
		isDeleteLocalFile 				= Helper.isTrue(getValue("isDeleteLocalFile", this.stepDetailElement));
		
		localDir 						= getVarData(getValue("localDir", this.stepDetailElement));
		localFilePattern 				= getVarData(getValue("localFilePattern", this.stepDetailElement));
		
		
		
		stageName 						= getVarData(getValue("stageName", this.stepDetailElement));
		formatName 						= getVarData(getValue("formatName", this.stepDetailElement));	
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try
		{			
			// Onstage mode returns before any connection is taken or any file is looked at.
			if (this.isOnstage) {
				dbLogInfo("Onstage Passthrough, returning success..");
				return MaestroState.COMPLETE;
			}
			
			this.jdbcConnection 		= getMppConnection();
			outputMeta.catalogName		= jdbcConnection.mppCatalog;
			outputMeta.schemaName		= jdbcConnection.mppSchema;
						
			if (this.isSFTP) {
				Sftp sftp=null;
				// Both casts assume this chain of steps: a GeneralSQLTransformer as the direct
				// source, with an Sftp step as its source. Any other chain raises a
				// ClassCastException, which the catch below turns into FAILED.
				GeneralSQLTransformer trans = (GeneralSQLTransformer) this.getSourceStep1();
				sftp = (Sftp) trans.getSourceStep1();
				sourceFilePaths.clear();
				for (File f : sftp.getSftpOutputFiles()) {
					if (!f.isDirectory()) {
						sourceFilePaths.add(f.getAbsolutePath());
					}
				}
					
			}
			else if (this.isLocal) {
				// Placeholders in localDir and localFilePattern were already resolved in
				// initializeDerivative. The returned list is sorted by path.
				this.localFilesList=getActualLocalFiles(localDir,localFilePattern);
				sourceFilePaths.clear();
				for (File f : localFilesList) {
					if (!f.isDirectory()) {
						sourceFilePaths.add(f.getAbsolutePath());
					}
				}
			}
			else {
				dbLogError("Cannot determine load type.");
				return MaestroState.FAILED;
			}
			
			outputMeta.tableOrViewName	=tablesList.get(0);
			outputMeta.objectType=MetaTypes.TEMP_TABLE;
			finalView 					= null;

			// The local files are deleted only once the load has completed. A failed delete
			// shows up as a false return value rather than an exception, so it is not logged.
			if (this.isLocal && isDeleteLocalFile) {
				for (File f : localFilesList) {
					try {
						f.delete();
					}
					catch (Exception ee) {
						dbLogError("Cannot delete "+f.getPath());
						ee.printStackTrace();
					}
				}
			}
			
			return MaestroState.COMPLETE;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			dbLogError(e);
			return MaestroState.FAILED;
		}
		finally 
		{
			// Runs on every return path after the try starts, including onstage mode and failures.
			Helper.unlock(jdbcConnection);
		}
	}

	@Override
	public boolean runCleanup() {
		// Onstage mode creates no tables, so there is nothing to drop.
		if (this.isOnstage) {
			return true;
		}
		try
		{			
			jdbcConnection = getMppConnection();			
			for (String s : tablesList) {
				jdbcConnection.dropTable(outputMeta, s);
			}
			// Remove old temp tables.
			outputMeta.cleanDatabaseObjects(this);
		}
		catch (Exception e) 
		{
			// Cleanup errors are swallowed. Both paths return true, so cleanup never reports a
			// failure.
			return true;
		}
		finally 
		{
			Helper.unlock(jdbcConnection);
		}
		return true;
	}

	
	/**
	 * TABLENAME is inserted as given. The column list comes from outputMeta, so the columns must
	 * be set before this is called.
	 */
	public String getCreateStatement(String TABLENAME) 
	{
		return "CREATE TABLE "+TABLENAME+" ("+outputMeta.getColumnsWithDataTypesCSV_QUOTED()+")";
	}
	
	// Lists the files in the directory whose names match the glob pattern
	List<File> getActualLocalFiles(String directory, String pattern) throws Exception
	{
		List<File> actualFiles=new ArrayList<File>();
		// getVarData is applied twice, so a variable whose value contains another variable is
		// resolved one level further.
		Path fullPattern=Paths.get(getVarData(getVarData(directory+"/"+pattern)));
		Path folder=fullPattern.getParent();
		if (folder==null)
		{
			folder=Paths.get("");
		}
		Path namePattern=fullPattern.getFileName();
		// A missing directory gives an empty list instead of an exception.
		if (namePattern==null || !Files.isDirectory(folder))
		{
			return actualFiles;
		}
		// The file name is used as a glob, so "data_*.csv" matches data_01.csv but not
		// data_01.txt. try-with-resources closes the directory stream.
		try (DirectoryStream<Path> stream=Files.newDirectoryStream(folder, namePattern.toString()))
		{
			for (Path p : stream) 
			{
				File f=p.toFile();
				if (f.exists() && f.isFile()) 
				{
					actualFiles.add(f);
				}
			}
		}
		// File sorts by pathname lexicographically, so data_10.csv comes before data_2.csv.
		Collections.sort(actualFiles);
		return actualFiles;
	}
}
