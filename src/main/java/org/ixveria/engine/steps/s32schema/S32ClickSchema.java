/*
 * Loads Parquet data from S3 into ClickHouse tables, one table per configured profile, through a
 * staging table filled by the ClickHouse command-line client. For each profile it reads the
 * highest sequence watermark already in the target table and asks Helper for the S3 URLs at that
 * watermark. Each URL is copied into a local temp directory, and its Parquet files are piped into
 * the staging table in parallel. Rows whose keys appear in the staging table are then deleted from
 * the target and the staged rows are inserted. Every staging table it creates is recorded so that
 * runCleanup can drop it, and the temp directory is removed at the same time.
 */
package org.ixveria.engine.steps.s32schema;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.PipeS3Profile;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelLocalShellNode;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//ClickHouse Loader using JDBC protocol
@Deprecated
public class S32ClickSchema extends BaseStep {
	public String connection;
	public String database;
	public String schema;
	public String prefix;
	public boolean isSymlinkView=true;
	/**
	 * Filled from the step's profile elements in initializeDerivative; each profile yields one
	 * target table and one staging table.
	 */
	public List<PipeS3Profile> profiles = new ArrayList<PipeS3Profile>();
	GeneralConnection gc = null;
	File tmpDir = null;
	/**
	 * Qualified names of every staging table created during execution, kept so runCleanup can drop
	 * them even after a failed run.
	 */
	List<String> extTablesList = new ArrayList<String>();
	/**
	 * Width of the parallel loader group, overridden by the loaderThreads setting when it parses
	 * as an integer.
	 */
	int loaderThreads = 4;
	
	public S32ClickSchema(String type_input, int id, String name_input, Element step_element, Job job_input) {
		super(type_input, id, name_input, step_element, job_input);
	}
	
	/**
	 * Reads the step settings and builds one CLICKHOUSE profile per profile element; always
	 * reports success, so bad profile data only surfaces during execution.
	 */
	@Override
	public boolean initializeDerivative() {
		this.connection = getValue("connection",this.stepDetailElement );
		this.database = getValue("database", this.stepDetailElement);
		this.schema = getValue("schema", this.stepDetailElement);
		this.prefix = getValue("prefix", this.stepDetailElement);
		this.isSymlinkView = (Helper.isTrue(getValue("isSymlinkView", this.stepDetailElement)));
		
		// A missing or non-numeric loaderThreads value throws here and is swallowed, leaving the
		// default of 4.
		try {
			this.loaderThreads = Integer.parseInt(getValue("loaderThreads", this.stepDetailElement));
		}catch(Exception e) {}
		
		NodeList list = stepDetailElement.getElementsByTagName("profile");
		for (int l = 0; l < list.getLength(); l++) {
			Node node = list.item(l);
			PipeS3Profile p = new PipeS3Profile(JobTypes.CLICKHOUSE, getValue("profileName", node) , new AgentArg(getValue("profileData", node)));
			this.profiles.add(p);
		}
		
		
		return true;
	}
	
	ParallelGroupNode parallelLoader = null;
	/**
	 * Runs the whole load and returns COMPLETE only when every URL of every profile has been
	 * loaded; any false result or exception ends the run with a non-complete state.
	 */
	@Override
	public MaestroState executeDerivative() {
		// A fresh group per run; it runs at most loaderThreads shell loads at once.
		this.parallelLoader = new ParallelGroupNode(this.loaderThreads);
		MaestroState state = MaestroState.COMPLETE;
		JdbcConnection jc = null;
		try {
			
			// Column type setup must succeed for every profile before any table is touched.
			for (PipeS3Profile p : this.profiles) {
				if(!p.initDataTypes()) return MaestroState.FAILED;
			}
			
			//Create temp directory for storing temperary file
			this.tmpDir = new File( PG.MAESTRO_TMP_DIR + "/s3_volt_" + getTempTableGuid().toLowerCase());
			// The directory name comes from the step's temp-table GUID, so a rerun reuses and
			// empties the same directory.
			if(this.tmpDir.exists()) {
				Helper.deleteFolderContent(this.tmpDir);
			}else {
				if(!this.tmpDir.mkdirs()) {
					dbLogError("Cannot create temp directory");
					return MaestroState.FAILED;
				}
			}
			
			
			
			//read AWS configuration
			gc = GeneralConnectionProvider.getGeneralConnection( this.getObjectStorageConnectionName());
			
			
			
			
			
			jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
			jc.connect(this, this.database);
			//read variable
			String CLICKHOUSE_CMD = this.job.jobVariables.getVariableValue("$CLICKHOUSE_CMD");			
			
			 // Reset per profile and overwritten by each Parquet file queued, so the Size_Bytes
			 // metric carries the length of the last file seen.
			 long fileSize = 0;
			for(PipeS3Profile profile : this.profiles) {
				fileSize = 0;
				// Example: schema "s" and table.name "t" give the staging table s.ext_t and the
				// target s.t.
				String extTbl = "ext_" + profile.agentArg.getArgValue("table.name");
				String tblName = profile.agentArg.getArgValue("table.name");
				String extStagingTablePath = this.schema + "." + extTbl;
				String tablePath = this.schema + "." + tblName;
				// Recorded before the drop and create, so cleanup covers a staging table even if
				// its creation fails.
				this.extTablesList.add(extStagingTablePath);
				//create External table
				jc.execute("drop table if exists " + extStagingTablePath);
				// The profile's external-table DDL is passed through the object-storage
				// connection's variable substitution before it runs.
				String ext_table_ddl = gc.configArg.getVarData(profile.getCreateExternalTableStatement(this, extStagingTablePath)  );
				jc.execute(ext_table_ddl);
				
				//Create Table
				if(!jc.executeQuery(this, this.database, profile.getCreateTableStatement(tablePath)) ) {
					dbLogError("Cannot create table: " + tablePath);
					return MaestroState.FAILED;
				}
				
				
				//check if it is deltaby delta
				String XID_SEQ_TS = "0";
				// For an empty target, coalesce yields 0, so the URL lookup starts from watermark
				// 0.
				XID_SEQ_TS = jc.getQueryTuple("select coalesce(max(" + Helper.XID_SEQ_TS + "),0) from " + tablePath);
				dbLogInfo(profile.profileName +  ": XID: " + XID_SEQ_TS);
	    		List<String> urlList = Helper.getS3UrlList(profile.profileName, XID_SEQ_TS);	    		
	    		if( urlList.size() == 0) dbLogInfo(tablePath + ": " + "No new files found for watermark: " + XID_SEQ_TS);
	    		
	    		for(String url : urlList) {
	    			info(tablePath + ": " + "Transaction [start]: " + url);
	    			//start each url with an empty staging table
	    			jc.execute("drop table if exists " + extStagingTablePath);
	    			jc.execute(ext_table_ddl);
	    			// Credentials are passed in the command's environment, not on its command line, and
	    			// every interpolated value goes through shellQuote so spaces or quotes in
	    			// URLs or paths cannot split the command.
	    			String downloadCommand = "aws s3 cp " + shellQuote(url) + " " + shellQuote(tmpDir.getAbsolutePath() + "/") + " --recursive --no-progress";
	    			
	    			// Helper.awsCredentials supplies the connection's credentials to the shell as
	    			// environment values rather than as command-line arguments.
	    			if(!Helper.executeLocalShell(this, downloadCommand, Helper.awsCredentials(gc))) {
	    				dbLogError("Error downloading from url: " + url);
	    				return MaestroState.FAILED;
	    			}
	    			
	    			//loop over files within tmp directory.
	    			Collection<File> files = FileUtils.listFiles(tmpDir, null, true);
	    			if(files.size()==0)   dbLogInfo(tablePath + ": " + "No new files found for url: " + url);
	    			
	    			for(File f : files ) {
	    				// Any regular file whose name contains "parquet" qualifies, wherever the
	    				// word appears in the name.
	    				if(!f.isFile() || !f.getName().contains("parquet")) continue;
	    				fileSize = f.length();
	    				//pipe each parquet file into the clickhouse client
	    				String cmd = "cat " + shellQuote(f.getAbsolutePath()) + " | " + CLICKHOUSE_CMD + " --query=\"INSERT INTO " +  extStagingTablePath + " FORMAT Parquet\"";
	    				// One shell node per file, labelled with the file name; addNodeStart hands
	    				// it to the group so the files load concurrently.
	    				ParallelLocalShellNode clickNode = new ParallelLocalShellNode(this, cmd, f.getName());
	    				this.parallelLoader.addNodeStart(clickNode);
	    			}//end of file loop
	    			
	    			state = parallelLoader.getExitStatus(); //join all previous parallel threads
	    			// Stops before the count, delete and insert, so a partly loaded staging table
	    			// never reaches the target.
	    			if(state != MaestroState.COMPLETE) return state;
	    			
	    			//clean up actions
	    			Helper.deleteFolderContent(tmpDir);
	    			//extract number of insert and add metadata
	    			String query = "select count(*) from " +  extStagingTablePath;
	    			
	    			// The row count is read from the staging table, which was recreated empty for
	    			// this URL, so it covers only this URL's rows.
	    			Helper.addMetrics(this, extStagingTablePath, MetricsType.Rows_Inserted, stepType,
	    		    		jc.getQueryTupleString(query),tablePath);
	    			Helper.addMetrics(this, extStagingTablePath, MetricsType.Size_Bytes, stepType,
	    		    		"" + fileSize,tablePath);
	    			
	    			//delete internal 
		    		if(profile.getExternalKeysCSV().length() > 1) {		    		
		    			// Replaces rows by key: target rows whose internal key tuple matches an
		    			// external key tuple in the staging table are removed before the insert.
		    			// This runs only when the external key CSV is longer than one character.
		    			String deleteSQL = "alter table " + tablePath + " delete where (" + profile.getInternalKeysCSV() + ") in (select " + profile.getExternalKeysCSV() + " from " + extStagingTablePath + ")";
		    			if(!jc.executeQuery(this, jc.mppCatalog, deleteSQL)) {
		    				dbLogError(tablePath + ": " + "Delete sql failed");
		    				return MaestroState.FAILED;
		    			}
		    		}
	    			
	    			///Upload from external table to internal table
		    		String insertSQL = "insert into " + tablePath + "(" +  profile.getInternalColumnsCSV() + ") select " + profile.getExtColumnsCSV() + ", cast(now() as Date) as " + Helper.XID_DATE + ", " + Helper.XID_SEQ_TS  + " from " + extStagingTablePath;
	    			// The insert appends the current date as the XID date column, and the sequence
	    			// column supplies the watermark for the next run.
	    			if(!jc.executeQuery(this, jc.mppCatalog, insertSQL)) {
	    				dbLogError(tablePath + ": " + "Insert sql failed");
	    				return MaestroState.FAILED;
	    			}	    			
	    		}//end of S3 urllist iteration		    		
			}//end of profile iteration
			// Every parallel join completed; with no URL to process there was nothing to load.
			return state;
		}catch(Exception e) {
			e.printStackTrace();
			dbLogError(e);
		}finally {
			// Releases the connection on every path, including the early FAILED returns inside the
			// loops.
			if(jc != null) Helper.unlock(jc);
		}
		// Reached only when an exception was caught and logged.
		return MaestroState.FAILED;
	}

	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as close-quote,
	 * double-quoted quote, reopen. Example: ab'c becomes 'ab'"'"'c'. A null value becomes the text
	 * null.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
	}

	@Override
	public void runSpyChild(File taskFile) {
		//no need for spy
		
	}
	
	/**
	 * Drops every recorded staging table, ignoring connection or drop errors, and always returns
	 * true.
	 */
	@Override
	public boolean runCleanup() {
		
		JdbcConnection jc = null;
		try {
			
			jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
			jc.connect(this, this.database);
			//delete external tables
			for(String t: this.extTablesList) {
				jc.execute("drop table if exists " + t);
			}
		}catch(Exception e) {
			//do nothing
		}finally {
			if(jc != null) Helper.unlock(jc);
		}
		
		// Runs even when the drops failed, because the exception is swallowed above.
		Helper.deleteFolder(this.tmpDir);
		return true;
	}

}
