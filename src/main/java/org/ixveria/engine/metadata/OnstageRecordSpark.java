/*
 * Loads one source table into a target through parallel extract partitions on Spark, and can then
 * export the merged result to cloud storage. The constructor normalizes the static filter,
 * initialize splits the slash-separated source and target paths and reads quoting and thread
 * settings, and init_watermark builds the watermark container whose conditions define the
 * partitions. runProgramV2 builds one select per condition, runs each in a
 * ParallelJdbcSparkProcessorNode, merges the nodes in order, records the next watermark, emits
 * lineage and, for exports, runs a stage command and logs the load. Column metadata from every
 * node is merged into MERGED_JDBC_COLUMNS, which keeps the widest length, and is later serialized
 * for the export metadata row.
 */
package org.ixveria.engine.metadata;

import java.io.File;
import java.util.HashMap;

import org.ixveria.engine.lineage.LineageEmitter;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelJdbcSparkProcessorNode;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.engine.steps.spark.core.GeneralGroupLoaderSpark;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class OnstageRecordSpark {
	public String sourceObject;
	public String targetObject;
	public String watermarks;
	public String keys;
	public String profileName;
	public GeneralGroupLoaderSpark step = null;
	public String sourceConnectionName;
	public String sourceCatalog;
	public String sourceSchema;
	public String sourceTable;
	public String[] watermarkArray = null;
	public String[] keyArray = null;
	WatermarkContainerSpark wmContainer = null;
	public boolean processed = false;
	AgentArg agentArg = null;
	/**
	 * Set by the constructor when keys is null or empty.
	 */
	boolean skipMerge = false;
	
	public boolean isEncodedData = true;
	File tempFile = null;
	String quoteCharTarget = "";
	
	public String staticFilter = "";
	public boolean isTargetQuoted = true;
	
	/**
	 * Default only; initialize overwrites it with the agent's "threads" argument.
	 */
	public int threads = 4;
	
	public String targetTableFolder = "";

	public  String LOCAL_EXPORT_FOLDER = ""; // A local folder to export transient data to the cloud storage..

	/**
	 * When isTargetQuoted is set, the input is always wrapped in quoteCharTarget; otherwise it is
	 * wrapped only if Helper.requiresQuotes says so. quoteCharTarget is filled by initialize, so
	 * call that first.
	 */
	public String quoteTarget(String input_str) {
		
		if(this.isTargetQuoted) {
			return quoteCharTarget + input_str + quoteCharTarget;
		} else {
			if(Helper.requiresQuotes(input_str)) {
				return quoteCharTarget + input_str + quoteCharTarget;
			} else {
				return input_str;
			}
		}
	}

	/**
	 * The catalog argument is not used: the result is only schema and table, each passed through
	 * quoteTarget.
	 */
	public String tblTarget(String catalog, String schema, String table) {
		return quoteTarget(schema) + "." + quoteTarget(table);
	}
	
	
	/**
	 * static_filter must be non-null because it is trimmed before any check; keys and watermarks
	 * may be empty here, but initialize splits them, so they must be non-null by then.
	 */
	public OnstageRecordSpark(GeneralGroupLoaderSpark step_base, String source_connection, String source_object, String target_object,
			String watermark_object, String key_object, String static_filter, String profile_name, AgentArg agent_arg) {
		
		this.sourceConnectionName = source_connection;
		this.sourceObject = source_object;
		this.targetObject = target_object;
		this.watermarks = watermark_object;
		this.keys = key_object;
		this.step = step_base;
		this.profileName = profile_name;
		this.agentArg = agent_arg;

		if ( Helper.isNullOrEmptyStr(this.keys) ) {
			this.skipMerge  = true;
		}
		
		if ( Helper.match("$B64EXPRESSION",this.step.getVarData("$B64EXPRESSION") ) ) { // No Encoding..
			isEncodedData = false;
		} else {
			isEncodedData = true;
		}
		
		// The whole filter is dropped when, lowercased and stripped of spaces, it contains
		// "and1=1" or "or1=1"; otherwise it is kept trimmed.
		if ( Helper.isNullOrEmptyStr(static_filter.trim()) ) {
			this.staticFilter = "";
		} else {
			
			if ( static_filter.toLowerCase().trim().replace(" ", "").contains("and1=1") ) {
				this.staticFilter = "";
			} else if ( static_filter.toLowerCase().trim().replace(" ", "").contains("or1=1") ) {
				this.staticFilter = "";
			} else {
				this.staticFilter = static_filter.trim();
			}

		}

		// Replace a leading "and" / "or" with spaces
		char[] chars = this.staticFilter.trim().toCharArray();
		
		// A leading "and " or "or " is blanked and the rest trimmed, e.g. "AND x>5" gives "x>5".
		// After an "and " is blanked, chars[0] is a space, so the "or" check cannot also fire on
		// the same array.
		if ( chars.length > 3 )
		if ( (chars[0] == 'a' || chars[0] == 'A') && (chars[1] == 'n' || chars[1] == 'N') && (chars[2] == 'd' || chars[2] == 'D') && (chars[3] == ' '))  {
			chars[0] = ' ';
			chars[1] = ' ';
			chars[2] = ' ';
			chars[3] = ' ';
			String filter = new String(chars);
			this.staticFilter = filter.trim();
		}

		if ( chars.length > 2 )
		if ( (chars[0] == 'o' || chars[0] == 'O' ) && (chars[1] == 'r' || chars[1] == 'R') && (chars[2] == ' ') ) {
			chars[0] = ' ';
			chars[1] = ' ';
			chars[2] = ' ';
			String filter = new String(chars);
			this.staticFilter = filter.trim();
		}
		
		
	}

	
	/**
	 * Messages are prefixed with sourceTable, which stays null until initialize runs.
	 */
	public void info(String message) {
		this.step.dbLogInfo(sourceTable + ": " + message);
	}
	
	public void error(String message) {
		this.step.dbLogError(sourceTable + ": " + message);
	}

	public void error(Exception e) {
		this.step.dbLogError(e);
	}
	

	/**
	 * Needs init_watermark first; always returns false.
	 */
	public boolean printWatermarks() {
		this.wmContainer.printWatermarks(this);
		return false;
	}
		
	/**
	 * sourceObject must hold at least three slash-separated parts, e.g. "db/sales/orders" gives
	 * catalog "db", schema "sales" and table "orders"; fewer parts throw. Only the last target
	 * part is kept, so "/dw/sales/orders" gives targetTableFolder "orders". An empty keys string
	 * splits to one empty element.
	 */
	public MaestroState initialize() throws Exception {
		String[] splitSource = null;
		String[] splitTarget = null;

		splitSource = this.sourceObject.split("/"); // split pattern of catalog/schema/table
		splitTarget = this.targetObject.split("/"); // last element is the target folder
		
		this.watermarkArray = this.watermarks.split("/");
		this.keyArray = this.keys.split("/");
			
		sourceCatalog = splitSource[0];
		sourceSchema = splitSource[1];
		sourceTable = splitSource[2];
	
		quoteCharTarget = this.step.job.jobVariables.getVariableValue("$SYSTEM_TOKEN_ENCLOSER");
		
		targetTableFolder = splitTarget[splitTarget.length-1];

		isTargetQuoted = this.step.agentArg.isTrue("quote");
		
		threads = this.step.agentArg.getInt("threads");
		
		return MaestroState.COMPLETE;
	}

	/**
	 * Must run before runProgramV2, printWatermarks and getNextWatermark, which all dereference
	 * wmContainer.
	 */
	public void init_watermark(JdbcConnection source, SparkEngine se, int parts, String growth) throws Exception {
		this.wmContainer = new WatermarkContainerSpark(watermarks, this);
		wmContainer.initialize(step, source, se, parts, growth);
	}

	/**
	 * Built with 8, but runProgramV2 resets the thread limit to the threads field before adding
	 * nodes.
	 */
	ParallelGroupNode manager = new ParallelGroupNode(8);
	
	
public MaestroState runProgramV2() throws Exception {
		
		// The staging folder is per profile and is emptied at the start of every run, so files
		// from a previous run cannot be mixed into this export.
		this.LOCAL_EXPORT_FOLDER = PG.MAESTRO_TMP_DIR + "/" + profileName;
		
		Helper.deleteFolderContent(new java.io.File(this.LOCAL_EXPORT_FOLDER)); // Empty the staging folder
		
		String query = "";

		info("Total Extract Partitions: " + wmContainer.getAllConditions().size() + ", Parallel Threads: " + threads);		
		
		manager.setMaxThreads(threads);
		
		// Placeholder only; every branch inside the loop replaces it.
		query = "select * from " + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable);
		
		int i = 0;
		// One node per watermark condition, numbered from 1, e.g. two conditions give
		// "orders-part-1" and "orders-part-2". An empty condition yields an unfiltered select.
		for( String condition : wmContainer.getAllConditions()) {
			i++;
			
			JdbcConnection src = null;
			
			try {
				// A connection is taken for each condition just to read the quoted column list,
				// via a query with "where 1=0", and is unlocked before the node is created.
				src = PG.jdbcConnectionManager.getJdbcConnection(sourceConnectionName); 
				String src_columns_array = src.getColumnsQuotedCSVFromQueryNoTXID(this.sourceCatalog, "select * from " + src.tbl(sourceCatalog, this.sourceSchema, this.sourceTable) + " where 1=0", "\"");
				
				// Branches on the driver class name: the first adds DATASLICEID and CREATEXID and
				// a three-part name, the second casts the batch number to NUMBER(16) and uses
				// src.tbl, and the rest use schema.table. In every branch $BATCH_RUN_NUMBER stays
				// in the SQL text, aliased as Helper.ELTM_TXID.
				if (src.jdbcClassName.toLowerCase().contains("netezza")) {
					if ( Helper.isNullOrEmptyStr(condition) ) {
						query = "select " + src_columns_array + ", " 
								+ "DATASLICEID, CREATEXID, $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " 
								+ Helper.dQuoteStr(sourceCatalog) + "." + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable);
					} else {
						query = "select " + src_columns_array + ", " + "DATASLICEID, CREATEXID, $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " + Helper.dQuoteStr(sourceCatalog) + "." + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable) + " where (" + condition + ")";
					}
				} else if ( src.jdbcClassName.toLowerCase().contains("oracle") ) {
					if ( Helper.isNullOrEmptyStr(condition) ) {
						query = "select " + src_columns_array + ", cast($BATCH_RUN_NUMBER as NUMBER(16)) as " + Helper.ELTM_TXID + " from " + src.tbl(sourceCatalog, this.sourceSchema, this.sourceTable);
					} else {
						query = "select " + src_columns_array + ", cast($BATCH_RUN_NUMBER as NUMBER(16)) as " + Helper.ELTM_TXID + " from " + src.tbl(sourceCatalog, this.sourceSchema, this.sourceTable) + " where (" + condition + ")";
					}
				} else {
					if ( Helper.isNullOrEmptyStr(condition) ) {
						query = "select " + src_columns_array  + ", $BATCH_RUN_NUMBER as " +  Helper.ELTM_TXID + " from " + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable);
					} else {
						query = "select " + src_columns_array  + ", $BATCH_RUN_NUMBER as " +  Helper.ELTM_TXID + " from " + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable) + " where (" + condition + ")";
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Helper.unlock(src);
				// Returns at once; any partitions added on earlier iterations are not merged.
				return MaestroState.FAILED;
			}
		
			Helper.unlock(src);
			
			ParallelJdbcSparkProcessorNode node = new ParallelJdbcSparkProcessorNode(step, sourceTable + "-part-" + i, this, query);
			manager.addNodeStart(node);
		}

		// Any non-COMPLETE state fails the run before anything is merged or the watermark is
		// touched.
		MaestroState state = manager.getExitStatus();
		
		if ( state != MaestroState.COMPLETE ) {
			return MaestroState.FAILED;
		}
		
		try {
			long full_row_count = 0;
			long full_size_count = 0;
			boolean merge_failed = false;
			String wm_sql = null;
			
			for (ParallelNode item : manager.getNodes() ) { 
				
				ParallelJdbcSparkProcessorNode jdbc_item = (ParallelJdbcSparkProcessorNode)item;
				
				// Partitions are merged one after another in node order; after a failed one the rest
				// are not merged. The watermark row is updated only after every partition's merge completes.
				MaestroState merge_state = merge_failed ? MaestroState.FAILED : jdbc_item.mergeUnlocked(this.step.job.getSparkEngine(), targetObject, 1);
				
				// wm_sql is rebuilt for each merged partition, so the statement that runs is the
				// one from the last partition that merged.
				if ( merge_state == MaestroState.COMPLETE ) {
					if( step.isExport ) {
						wm_sql = "update public.pipe_schema2s3 set key_fields='" + sqlString(jdbc_item.getKeysCSV()) + "', wm_value='" + sqlString(jdbc_item.record.getNextWatermark()) + "' where profile_name='" + sqlString(jdbc_item.record.profileName) + "'";
					}
				} else {
					merge_failed = true;
				}
				
				// Cleanup and the row, size and column totals run for every node, even after a
				// merge failure.
				jdbc_item.cleanupUnlocked();

				full_row_count = full_row_count + jdbc_item.jdbcDownloader.rowCount;
				full_size_count = full_size_count + jdbc_item.jdbcDownloader.sizeCount;
				
				
				this.mergeColumnMap(jdbc_item.jdbcColumnMap);
			}

			if ( merge_failed ) {
				error("Failed at merge..");
				return MaestroState.FAILED;
			}

			// The watermark row is written before lineage and export, so a later export failure
			// returns FAILED with the watermark already advanced.
			if ( wm_sql != null ) {
				PG.executeJdbcUpdate(wm_sql);
			}

			try {
				// Leading slashes are dropped and the rest turned into dots, e.g.
				// "/dw/sales/orders" gives "dw.sales.orders".
				String targetName = (this.targetObject == null ? "" : this.targetObject).replaceAll("^/+", "").replace("/", ".");
				LineageEmitter.emitOnstageRecord(
						step,
						this.sourceConnectionName,
						this.sourceCatalog, this.sourceSchema, this.sourceTable,
						this.step.job.jobType.toString().toLowerCase(),
						null, null,
						targetName,
						this.MERGED_JDBC_COLUMNS);
			} catch (Throwable t) {
				step.dbLogError("Lineage emit (non-fatal): " + t.getMessage());
			}

			
			if ( step.isExport == true ) {
				step.dbLogInfo("Exporting to " + step.cliConnection);
				
				if ( step.isS3 ) {
					String sql = "";

					// The date is read from the database, not the local clock, and the same value
					// fills both the command and the recorded URL.
					String EXPORT_DATE = PG.getJdbcQueryValueString("select current_date");
					
					Helper.cleanupLocalSparkFolder(this.LOCAL_EXPORT_FOLDER);					
					
					String command = this.step.exportCommand;
					command = command.replace("$FOLDERPATH", LOCAL_EXPORT_FOLDER);
					command = command.replace("$XID_DATE", EXPORT_DATE);				
					command = command.replace("$PROFILE", profileName);
					command = command.replace("$XID_SEQ_TS", this.step.job.RUN_SEQ_NUMBER + "");
					command = command.replace("$BUCKET_NAME", step.gc.configArg.getArgValue("bucket.name"));

					// Credentials go to the shell command's environment, not into its logged text.
					if ( Helper.runStageCommand(this.step, command, false, Helper.awsCredentials(step.gc)) == false ) {
						return MaestroState.FAILED;
					}
					
					// Stores the merged column layout from getParquetExportColumnsUnquoted for
					// this profile.
					sql = "update public.pipe_schema2s3 set attributed_metadata='" + sqlString(getParquetExportColumnsUnquoted()) + "' where profile_name='" + sqlString(this.profileName) + "'";
					PG.executeJdbcUpdate(sql);
					
					String url = "s3://$BUCKET_NAME/$ELTMAESTRO_PIPE_NAME/$PROFILE/" + Helper.XID_DATE + "=$XID_DATE/" + Helper.XID_SEQ_TS + "=$XID_SEQ_TS/";
										
					// getVarData resolves the job variables first, such as $ELTMAESTRO_PIPE_NAME;
					// the explicit replaces then fill the run-specific tokens.
					url = this.step.getVarData(url);
					
					url = url.replace("$FOLDERPATH", LOCAL_EXPORT_FOLDER);
					url = url.replace("$XID_DATE", EXPORT_DATE);				
					url = url.replace("$PROFILE", profileName);
					url = url.replace("$XID_SEQ_TS", this.step.job.RUN_SEQ_NUMBER + "");
					url = url.replace("$BUCKET_NAME", step.gc.configArg.getArgValue("bucket.name"));

					// One load row per export, holding the run sequence number, the URL and the
					// summed row count from all partitions.
					PG.executeJdbcUpdate("insert into public.pipe_schema2s3_loads(eltm_xid,profile_name,s3_url,rows_exported) values(" + this.step.job.RUN_SEQ_NUMBER + ",'" + sqlString(this.profileName) + "','" + sqlString(url) + "'," + full_row_count + ")");
				} else if ( step.isBlob ) {
					String sql = "";

					String EXPORT_DATE = PG.getJdbcQueryValueString("select current_date");
					
					Helper.cleanupLocalSparkFolder(this.LOCAL_EXPORT_FOLDER);					
					
					String command = this.step.exportCommand;
					command = command.replace("$FOLDERPATH", LOCAL_EXPORT_FOLDER);
					command = command.replace("$XID_DATE", EXPORT_DATE);				
					command = command.replace("$PROFILE", profileName);
					command = command.replace("$XID_SEQ_TS", this.step.job.RUN_SEQ_NUMBER + "");
					command = command.replace("$STORAGE_ACCOUNT", step.gc.configArg.getArgValue("account.name"));
					command = command.replace("$CONTAINER", step.gc.configArg.getArgValue("container.name"));
					command = command.replace("$SAS_TOKEN", step.gc.configArg.getArgValue("sas.token"));
					
					// Unlike the S3 branch, the storage account, container and token are
					// substituted into the command text and no extra environment is passed.
					if ( Helper.runStageCommand(this.step, command, false) == false ) {
						return MaestroState.FAILED;
					}
					
					sql = "update public.pipe_schema2s3 set attributed_metadata='" + sqlString(getParquetExportColumnsUnquoted()) + "' where profile_name='" + sqlString(this.profileName) + "'";
					PG.executeJdbcUpdate(sql);					
							
					String url = "https://$STORAGE_ACCOUNT.blob.core.windows.net/$CONTAINER/$ELTMAESTRO_PIPE_NAME/$PROFILE/XID_DATE=$XID_DATE/XID_SEQ_TS=$XID_SEQ_TS/";
					url = this.step.getVarData(url);

					url = url.replace("$STORAGE_ACCOUNT", step.gc.configArg.getArgValue("account.name"));
					url = url.replace("$CONTAINER", step.gc.configArg.getArgValue("container.name"));
					url = url.replace("$PROFILE", profileName);
					url = url.replace("$XID_DATE", EXPORT_DATE);
					url = url.replace("$XID_SEQ_TS", this.step.job.RUN_SEQ_NUMBER + "");

					PG.executeJdbcUpdate("insert into public.pipe_schema2s3_loads(eltm_xid,profile_name,s3_url,rows_exported) values(" + this.step.job.RUN_SEQ_NUMBER + ",'" + sqlString(this.profileName) + "','" + sqlString(url) + "'," + full_row_count + ")");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.step.dbLogError(e);
			error("Failed at merge..");
			return MaestroState.FAILED;
		}
		
		return MaestroState.COMPLETE;
		
	}

	/**
	 * Keyed by column position from 1; filled by mergeColumnMap from every partition node.
	 */
	HashMap<Integer, Column> MERGED_JDBC_COLUMNS = new HashMap<Integer, Column>();
	
	
	/**
	 * Expects input keys to run from 1 to size() with no gaps. New positions are stored as clones
	 * so later widening leaves the node's own map untouched; existing ones keep the larger length,
	 * e.g. 20 and 35 give 35.
	 */
	void mergeColumnMap(HashMap<Integer, Column> input_columns) {
		if ( input_columns == null ) {
			return;
		}

		for (int i = 1; i <= input_columns.size(); i++) {
			if ( MERGED_JDBC_COLUMNS.containsKey(i) == false ) {
				MERGED_JDBC_COLUMNS.put(i, input_columns.get(i).clone());
			} else {
				Column c = MERGED_JDBC_COLUMNS.get(i);
				if ( input_columns.get(i).length > c.length ) {
					c.length = input_columns.get(i).length;
				}
			}
		}
	}

	/**
	 * Produces "name:sqlType:length:scale" per column joined by commas in position order, e.g.
	 * "id:4:10:0,name:12:35:0"; empty when no columns were merged.
	 */
	public String getParquetExportColumnsUnquoted() {

		String output = "";

		for (int index = 1; index <= MERGED_JDBC_COLUMNS.size(); index++) {
			Column c = MERGED_JDBC_COLUMNS.get(index);

			if (output.length() == 0) {
				output = c.getAttributedColumnName() + ":" + c.sqlType + ":" + c.length + ":" + c.scale;
			} else {
				output = output + "," + c.getAttributedColumnName() + ":" + c.sqlType + ":" + c.length + ":" + c.scale;
			}
			
		}
		
		return output;
	}
	
	/**
	 * Reads only the first watermark in the container, so it throws when the list is empty.
	 */
	public String getNextWatermark() {
		return this.wmContainer.watermarks.get(0).NEXT_WATERMARK;
	}

	/**
	 * Converts with String.valueOf, so null becomes "null", and doubles single quotes for SQL
	 * literals, e.g. O'Brien becomes O''Brien.
	 */
	private static String sqlString(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
}
