/*
 * Copies one source table into a target table in chunks. The constructor normalizes the filter and
 * reads step settings, initialize splits the catalog/schema/table paths, init_watermark builds one
 * condition per chunk, and runProgram downloads each chunk to a local folder while a loader thread
 * loads the previous one. Column metadata gathered across chunks is merged in jdbcColumnMap and
 * rendered as quoted column lists. Calls must follow that order, since runProgram needs the split
 * names and wmContainer, and quote needs the encloser set by initialize.
 */
package org.ixveria.engine.metadata;

import java.io.File;
import java.util.HashMap;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.ixveria.util.JdbcDataOutputConverter;

public class OnstageRecord {
	String sourceObject;
	String targetObject;
	/**
	 * Both watermarks and keys are "/"-separated lists that initialize splits into watermarkArray
	 * and keyArray.
	 */
	String watermarks; 
	String keys;
	public BaseStep step = null;
	
	public String sourceConnectionName;
	public String sourceCatalog;
	public String sourceSchema;
	public String sourceTable;
	
	public String targetCatalog;
	public String targetSchema;
	public String targetTable;
	
	public String[] watermarkArray = null; 
	public String[] keyArray = null;
	
	WatermarkContainer wmContainer = null;
	
	public boolean processed = false;
	
	
	
	AgentArg agentArg = null;
	
	boolean skipMerge = false;
	
	public boolean isEncodedData = false;
	File tempFile = null;
	
	/**
	 * Empty until initialize reads the encloser, so quote leaves names bare before then.
	 */
	String quoteCharT = "";

	/**
	 * Keyed by 1-based column position, which the loops below rely on.
	 */
	public HashMap<Integer,Column> jdbcColumnMap = null;
	
	
	JdbcDataOutputConverter jdbcDownloader = null;
	int downloadCounter = 0;
	String tmpTable;
	String staticFilter  = "";
	
	public OnstageRecord(BaseStep step_base, String source_connection, String source_object, String target_object, String watermark_object, String key_object, String static_filter, AgentArg agent_arg) {
		sourceConnectionName = source_connection;
		sourceObject = source_object;
		targetObject = target_object;
		watermarks = watermark_object;
		keys = key_object;
		step = step_base;
		agentArg = agent_arg;
		
		
		// With no keys there is nothing to match on, so merging is marked to be skipped.
		if(Helper.isNullOrEmptyStr(keys))
			skipMerge = true;
		
		// isEncodedData is false only when Helper.match accepts the resolved value of
		// $B64EXPRESSION against the literal token.
		if(Helper.match("$B64EXPRESSION",step.getVarData("$B64EXPRESSION")))
			isEncodedData = false;
		else
			isEncodedData = true; 
		
		if(jdbcColumnMap == null)
			jdbcColumnMap = new HashMap<Integer,Column>();
		
		tmpTable = step.getGuidName();

		// static_filter must not be null. A filter that, after lowercasing and removing spaces,
		// contains "and1=1" or "or1=1" is dropped, e.g. " AND 1 = 1 " becomes "".
		if(Helper.isNullOrEmptyStr(static_filter.trim())){
			staticFilter = "";
		}else if(static_filter.toLowerCase().trim().replace(" ", "").contains("and1=1")){
			staticFilter = "";
		}else if(static_filter.toLowerCase().trim().replace(" ", "").contains("or1=1")){
			staticFilter = "";
		}else{
			staticFilter = static_filter.trim();
		}
		
		// Strips a leading "and " or "or ", e.g. "AND x > 5" becomes "x > 5". Since s is not
		// rebuilt, a filter stripped of "and " is not checked again for "or ".
		char[] s = staticFilter.trim().toCharArray();
		if(s.length > 3 && (s[0] == 'a' || s[0] == 'A') && (s[1] == 'n' || s[1] == 'N') && (s[2] == 'd' || s[2] == 'D') && s[3] == ' '){
			s[0] = ' ';
			s[1] = ' ';
			s[2] = ' ';
			s[3] = ' ';
			
			String str = new String(s);
			staticFilter = str.trim();
		}
		
		if(s.length > 2 && (s[0] == 'o' || s[0] == 'O') && (s[1] == 'r' || s[1] == 'R') && s[2] == ' '){
			s[0] = ' ';
			s[1] = ' ';
			s[2] = ' ';
			String str = new String(s);
			staticFilter = str.trim();
		}
	}
	
	public void info(String message){
		step.dbLogInfo(targetTable + ": "+ message);
	}
	
	public void error(String message){
		step.dbLogError(targetTable + ": "+ message);
	}

	public void error(Exception e){
		step.dbLogError(e);
	}
	
	String quote(String str){
		return quoteCharT + str + quoteCharT;
	}
	
	public boolean printWatermarks() {
		wmContainer.printWatermarks(this);
		return false;
	}
	
	/**
	 * The folder name joins batch run number, job id, step id, a GUID counter and the lowercased
	 * source schema and table, with the tag appended after a dot, e.g. ".staging".
	 */
	protected File generateTempFolder(String tag){
		if(Helper.isNullOrEmptyStr(tag))
			return  new File(PG.MAESTRO_TMP_DIR + "/tmp_" + step.job.batchRunNumber + "_" + step.job.jobId + "_" + step.stepID + "_" + Helper.getGuidCounter() + "_"+ Helper.getProperName(sourceSchema).toLowerCase().trim() + "_" + Helper.getProperName(sourceTable).toLowerCase().trim());
		else
			return  new File(PG.MAESTRO_TMP_DIR + "/tmp_" + step.job.batchRunNumber + "_" + step.job.jobId + "_" + step.stepID + "_" + Helper.getGuidCounter() + "_"+ Helper.getProperName(sourceSchema).toLowerCase().trim() + "_" + Helper.getProperName(sourceTable).toLowerCase().trim()+"."+tag);
	}
	
	public MaestroState initialize() throws Exception {
		// Source and target must each have at least three "/"-separated parts
		// (catalog/schema/table), or indexing throws.
		String [] splitSource = sourceObject.split("/");
		String [] splitTarget = targetObject.split("/");
		
		watermarkArray = watermarks.split("/"); 
		keyArray = keys.split("/");
		
		sourceCatalog = splitSource[0];
		sourceSchema = splitSource[1];
		sourceTable = splitSource[2];
		
		targetCatalog = splitTarget[0];
		targetSchema = splitTarget[1];
		targetTable = splitTarget[2];

		quoteCharT  = step.job.jobVariables.getVariableValue("$SYSTEM_TOKEN_ENCLOSER");
		
		return MaestroState.COMPLETE;
	}
	
	/**
	 * Must run before runProgram or printWatermarks, which use wmContainer.
	 */
	public void init_watermark(JdbcConnection source, JdbcConnection target, int parts, String growth) throws Exception{ 
		wmContainer = new WatermarkContainer(watermarks,this);
		wmContainer.initialize(step,source, target, parts, growth);
	}
	
	/**
	 * Merges chunk metadata by position: known columns only widen, e.g. a stored length of 10 and
	 * a new one of 25 gives 25, and new positions are stored as clones.
	 */
	public void  updateMetaData(HashMap<Integer,Column> jdbc_column_map){
		for (int i =1; i <= jdbc_column_map.size();i++){
			if(jdbcColumnMap.containsKey(i)){
				Column existing = jdbcColumnMap.get(i);
				Column newColumn = jdbc_column_map.get(i);

				if(newColumn.length > existing.length){
					existing.length = newColumn.length;
				}
			}else{
				jdbcColumnMap.put(i, jdbc_column_map.get(i).clone());
			}
		}
	}
	
	public String getColumnsCSVQuoted(){
		String output = "";
		
		// Assumes positions 1..size are all present; with a " encloser, columns id and name give
		// "id", "name".
		for(int i = 1;i <= jdbcColumnMap.size();i++){
			Column c = jdbcColumnMap.get(i);
		if(output.length()>0){
					output = output + ", " + quote(c.columnName);				
		}else{
			output = quote(c.columnName);
		}
		
		}
		
		return output;
	}

	public String getColumnsDDLCSVQuoted(){
		String output = "";
		for(int i = 1;i <= jdbcColumnMap.size();i++){
			Column c = jdbcColumnMap.get(i);
			// updateDataType changes each column's type for the job type, so the stored metadata
			// is altered by this call.
			c.updateDataType(step.job.jobType);
			if(output.length()>0){
				output = output + ", " + quote(c.columnName) + " " + c.dataType;				
			}else{
				output =  quote(c.columnName) + " " + c.dataType;
			}
		}
		return output;
	}
	
	OnstageRecordLoader loaderThread = null;
	
	/**
	 * Returns FAILED on the first failed download, load or merge, and COMPLETE only after the last
	 * chunk has been loaded and merged.
	 */
	public MaestroState runProgram() throws Exception {
		String query = "select * from " + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable);
		int downloadCounter = 0;
		boolean compress = false; 
		// One download per watermark condition; an empty condition reads the whole table.
		for(String condition: wmContainer.getAllConditions()){
			File localFolder = generateTempFolder("");
			JdbcConnection sourceJdbcConnection = null;
			try {
				sourceJdbcConnection = PG.jdbcConnectionManager.getJdbcConnection(sourceConnectionName);

				// A Netezza source in a non-Netezza job also selects DATASLICEID and CREATEXID.
				// The $BATCH_RUN_NUMBER token is placed in the query text as written.
				if(sourceJdbcConnection.jdbcClassName.toLowerCase().contains("netezza") && step.job.jobType != JobTypes.NETEZZA){
					if(Helper.isNullOrEmptyStr(condition))
						query = "select *, DATASLICEID, CREATEXID, $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " + Helper.dQuoteStr(sourceCatalog)+ "." + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable);
					else
						query = "select *, DATASLICEID, CREATEXID, $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " + Helper.dQuoteStr(sourceCatalog)+ "." + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable) + " where ("+ condition + ")" ;
				}else{
					if(sourceJdbcConnection.jdbcClassName.toLowerCase().contains("oracle")){
						// For Oracle the columns are listed from a zero-row query so the batch
						// number can be added, cast to NUMBER(16).
						String src_columns_array =sourceJdbcConnection.getColumnsQuotedCSVFromQueryNoTXID(sourceCatalog,"select * from "+sourceJdbcConnection.tbl(sourceCatalog,sourceSchema,sourceTable)+ " where 1=0","\"");
						if(Helper.isNullOrEmptyStr(condition))
							query = "select "+src_columns_array+", cast($BATCH_RUN_NUMBER as NUMBER(16)) as " + Helper.ELTM_TXID + " from "+ sourceJdbcConnection.tbl(  sourceCatalog,
									  sourceSchema,  sourceTable) ;
						else
							query = "select "+src_columns_array+", cast($BATCH_RUN_NUMBER as NUMBER(16)) as " + Helper.ELTM_TXID + " from "+ sourceJdbcConnection.tbl(  sourceCatalog,
									  sourceSchema,  sourceTable) + " where ("+ condition + ")";
					}else{
						if(Helper.isNullOrEmptyStr(condition))
							query = "select *, $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " + Helper.dQuoteStr(sourceCatalog)+ "." + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable);
						else
							query = "select *, $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable) + " where ("+ condition + ")" ;
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return MaestroState.FAILED;
			} finally{
				// The source connection is unlocked on every path, including the FAILED return
				// above.
				Helper.unlock(sourceJdbcConnection);
			}
			
			jdbcDownloader = new JdbcDataOutputConverter( step,  localFolder,  sourceConnectionName,  sourceCatalog,  query, isEncodedData);
			// The default part size is 256 MiB; the variable takes effect only when its number
			// exceeds 4294967296 (4 GiB), so smaller values keep the default.
			long byteSize = 268435456L;
			if(Helper.extractNumber(step.getVarData("$SCHEMALOADERPARTSIZEBYTES"))> 4294967296L){
				byteSize = Long.parseLong(step.getVarData("$SCHEMALOADERPARTSIZEBYTES"));
			}

			// Downloads are compressed only for Snowflake, Redshift and Yellowbrick jobs.
			if(step.job.jobType == JobTypes.SNOWFLAKE || step.job.jobType == JobTypes.REDSHIFT || step.job.jobType == JobTypes.YELLOWBRICK){
				compress = true;
			}
							
			if(!jdbcDownloader.downloadDataToFolder(this,localFolder,byteSize,compress)){
				return MaestroState.FAILED;
			}

			// Metadata is widened after each chunk, before a loader is started for that chunk.
			updateMetaData(jdbcDownloader.jdbcColumnMap);
			
			// The first chunk starts a loader at once. Each later chunk first waits for the
			// previous loader and merges its result, so at most one load runs while the next chunk
			// downloads.
			if(downloadCounter == 0){
				File staging_folder = generateTempFolder("staging");
				localFolder.renameTo(staging_folder);
				loaderThread = new OnstageRecordLoader(this,staging_folder);
				loaderThread.start();
			}else{
				// wait for load to complete
				while(loaderThread.state == MaestroState.RUNNING) {
					Helper.sleepMilliSeconds(200L);
				}
				
				if(loaderThread.state != MaestroState.COMPLETE){
					return MaestroState.FAILED;
				}
				
				if(loaderThread.merge() != MaestroState.COMPLETE){
					return MaestroState.FAILED;
				}
				
				File staging_folder = generateTempFolder("staging");
				localFolder.renameTo(staging_folder);
				
				loaderThread = new OnstageRecordLoader(this,staging_folder);
				loaderThread.start();
			}
			downloadCounter++;
		}

		// Waits for the last chunk's loader, polling each second, then merges it.
		while(loaderThread.state == MaestroState.RUNNING){
			Helper.sleepSeconds(1);
		}

		if(loaderThread.state != MaestroState.COMPLETE){
			return MaestroState.FAILED;
		}
		if(loaderThread.merge() != MaestroState.COMPLETE){
			return MaestroState.FAILED;
		}
		
		return MaestroState.COMPLETE;
	}


	/**
	 * Truncates the target only when Helper.match accepts the space-stripped filter against "1=1".
	 * Any exception yields false, and the MPP connection is unlocked either way.
	 */
	public boolean truncateIfNecessary() {
		JdbcConnection mpp = null;
		
		try{
		mpp = step.getMppConnection();
		
		if(Helper.match("1=1", staticFilter.toLowerCase().trim().replace(" ", ""))) {
			String tQuery = "truncate table "+Helper.tbl(step, targetCatalog,targetSchema ,targetTable);
			mpp.execute(tQuery);	
		}
		
		return true;
		}catch (Exception e) {
			return false;
		}finally{
			Helper.unlock(mpp);
		}
	}
}
