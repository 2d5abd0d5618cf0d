/*
 * Downloads one source query for an onstage record into a temporary folder through
 * JdbcDataOutputConverter, then uses Spark to read those files and write them either to a target
 * folder or, for export steps, as Parquet into a local export folder. execute must run first: it
 * creates localFolder and fills jdbcColumnMap, which mergeUnlocked, the column-list builders and
 * cleanupUnlocked rely on. mergeUnlocked sets column types for the job's target and, for encoded
 * data, decodes through a temporary Spark view before writing; cleanupUnlocked then deletes the
 * folder. Column lengths are merged by widening, so the map keeps the longest length seen per
 * column.
 */
package org.ixveria.engine.parallel.steps;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.OnstageRecordSpark;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.ixveria.util.JdbcDataOutputConverter;

public class ParallelJdbcSparkProcessorNode extends ParallelNode {
	boolean compress = false;
	File localFolder;
	long byteSize;
	public OnstageRecordSpark record;
	String query = "";
	
	/**
	 * Keyed by 1-based column position; created in execute when absent and widened by
	 * updateMetaData.
	 */
	public HashMap<Integer, org.ixveria.engine.metadata.Column> jdbcColumnMap = null;
	
	public ParallelJdbcSparkProcessorNode(BaseStep base_step, String alias_name,  OnstageRecordSpark onstage_record, String sql) {
		super(base_step, alias_name);
		record = onstage_record;
		query = sql;
	}
	
	public JdbcDataOutputConverter jdbcDownloader = null;
	
	long stage_size;
	long stage_start;
	long stage_end;
	
	public MaestroState execute() {
		try {	
			if (jdbcColumnMap == null)
				jdbcColumnMap = new HashMap<Integer, org.ixveria.engine.metadata.Column>();
			
			// Part size defaults to 256 MiB (268435456 bytes); the configured
			// $SCHEMALOADERPARTSIZEBYTES replaces it only when larger than 4 GiB, so 1073741824 is
			// ignored while 6442450944 is used.
			long byteSize = 1024*1024*256;
			if (Helper.extractNumber(step.getVarData("$SCHEMALOADERPARTSIZEBYTES")) > 1024*1024*1024*4L)
				byteSize = Long.parseLong(step.getVarData("$SCHEMALOADERPARTSIZEBYTES"));
			// Output files are compressed only for the SNOWFLAKE, REDSHIFT and YELLOWBRICK job
			// types.
			if ((step.job.jobType == JobTypes.SNOWFLAKE) || (step.job.jobType == JobTypes.REDSHIFT) || (step.job.jobType == JobTypes.YELLOWBRICK))
				compress = true;
			
			localFolder = generateTempFolder("");	
			jdbcDownloader = new JdbcDataOutputConverter(step, localFolder, record.sourceConnectionName, record.sourceCatalog, query, record.isEncodedData);
			if (!jdbcDownloader.downloadDataToFolder(record, localFolder, byteSize, compress)) 
				return MaestroState.FAILED;
			
			// Metadata is merged only after a successful download, from the column map the
			// downloader filled.
			updateMetaData(jdbcDownloader.jdbcColumnMap);	
			return MaestroState.COMPLETE;
		}catch(Exception e) {
			try {
				// A failure while logging is swallowed so the original failure still returns
				// FAILED.
				step.dbLogErrorSQL(query, e.toString());
			}catch(Exception e1) {}
			e.printStackTrace();
			return MaestroState.FAILED;
		}	
	}
	
	
	/**
	 * The folder name combines batch run number, job id, step id, a counter value and the
	 * lower-cased connection and table names; a non-empty tag is appended after a dot.
	 */
	protected File generateTempFolder(String tag) {
		if (Helper.isNullOrEmptyStr(tag)) {
			return new File(PG.MAESTRO_TMP_DIR + "/tmp_" + step.job.batchRunNumber + "_" + step.job.jobId +  "_" + step.stepID +  "_" + Helper.getGuidCounter() + "_" + Helper.getProperName(record.sourceConnectionName).toLowerCase().trim() + "_" + Helper.getProperName(record.sourceTable).toLowerCase().trim());
		}
		else {
			return new File(PG.MAESTRO_TMP_DIR + "/tmp_" + step.job.batchRunNumber + "_" + step.job.jobId +  "_" + step.stepID +  "_" + Helper.getGuidCounter() + "_" +  Helper.getProperName(record.sourceConnectionName).toLowerCase().trim() + "_" + Helper.getProperName(record.sourceTable).toLowerCase().trim() + "." + tag);
		}
	}

	/**
	 * Walks positions 1 to the incoming map's size: known columns keep the larger length (existing
	 * 20 and incoming 35 give 35), while unknown ones get a clone of the incoming column.
	 */
	public void updateMetaData(HashMap<Integer, org.ixveria.engine.metadata.Column> jdbc_column_map) {
		for (int i=1; i <= jdbc_column_map.size(); i++) {
			if (jdbcColumnMap.containsKey(i)) {	
				org.ixveria.engine.metadata.Column existing = jdbcColumnMap.get(i);
				org.ixveria.engine.metadata.Column newColumn = jdbc_column_map.get(i);
				if (newColumn.length > existing.length)
					existing.length = newColumn.length;
			}
			else
				jdbcColumnMap.put(i, jdbc_column_map.get(i).clone());
		}
	}
	
	/**
	 * Expects keys to run 1..size without gaps; names are quoted for the target and joined with a
	 * comma and a space.
	 */
	public String getTargetColumnsCSVQuoted() {
		String output = "";
		for (int i=1; i <= jdbcColumnMap.size(); i++) {
			org.ixveria.engine.metadata.Column c  = jdbcColumnMap.get(i);
			if (output.length() > 0)
				output =  output +  ", " + record.quoteTarget(c.columnName);
			else
				output = record.quoteTarget(c.columnName);
		}
		return output;
	}	
	
	public String getTargetColumnsDDLCSVQuoted() {
		String output = "";
		for (int i=1; i <= jdbcColumnMap.size(); i++) {
			org.ixveria.engine.metadata.Column c  = jdbcColumnMap.get(i);
			// updateDataType changes the stored column itself, so its dataType stays set for later
			// callers.
			c.updateDataType(step.job.jobType);
			if (output.length() > 0)
				output =  output +  ", " + record.quoteTarget(c.columnName) + " " + c.dataType;
			else
				output = record.quoteTarget(c.columnName)+ " " + c.dataType;
		}
		return output;
	}
	
	public void info(String message) {
		step.dbLogInfo(record.sourceTable + ": " + message);
	}
	
	public void error(String message) {
		step.dbLogError(record.sourceTable + ": " + message);
	}
	
	public void error(Exception e) {
		step.dbLogError(e);
	}

	
	
    private MaestroState stage() {
		return MaestroState.COMPLETE;
    }
    
	public MaestroState mergeUnlocked(SparkEngine se, String target_folder, int parts) {
		try {
			// Reads the downloaded files in localFolder with their header row; null means there is
			// nothing to write, so only the target directory is ensured and the node reports
			// SKIPPED.
			Dataset<Row> df = se.getDataFrameLocalFSOnstagePsvHeader(step, localFolder);
			
			if (df == null) {
				se.ensureObjectStorageDirectory(step,  target_folder);
				return MaestroState.SKIPPED;
			}
			
			// Data types are set for the job type before the decoding expressions that use them
			// are built.
			for (int i=1; i <= jdbcColumnMap.size(); i++) {
				org.ixveria.engine.metadata.Column c  = jdbcColumnMap.get(i);
				c.updateDataType(step.job.jobType);
			}

			if (!record.step.isExport) {
				// Encoded data is decoded through a temporary view before writing
				if (record.isEncodedData) {
					String tmpView = se.runCreateView(step, df);
					String selectQuery = "select " + Helper.getSelectQueryDecodedCSV_With_Alias_ExpressionSparkCasted(record, jdbcColumnMap) + " from " + record.quoteTarget(tmpView);
					// Spark SQL quotes identifiers with backticks, so every double quote produced
					// by quoteTarget is swapped.
					selectQuery = selectQuery.replace("\"", "`");	
					Dataset<Row> df1 = se.runSQL(step, selectQuery, "decoding eltmaestro encoded data");
					se.writeDataFrame(step, df1, false, target_folder, parts);
				}
				else {
					se.writeDataFrame(step, df, false, target_folder, parts);
				}
			}
			else {
				if (record.isEncodedData) {
					String tmpView = se.runCreateView(step, df);
					String selectQuery = "select " + Helper.getSelectQueryDecodedCSV_With_Alias_ExpressionSparkExportCasted(record, jdbcColumnMap) + " from " + record.quoteTarget(tmpView);
					selectQuery = selectQuery.replace("\"", "`");
					Dataset<Row> df1 = se.runSQL(step, selectQuery, "decoding eltmaestro encoded data");
					df1.write().mode(SaveMode.Append).parquet("file://" + record.LOCAL_EXPORT_FOLDER);
				}
				else {
					df.write().mode(SaveMode.Append).parquet("file://" + record.LOCAL_EXPORT_FOLDER);
				}
			}
			return MaestroState.COMPLETE;
		}catch(Exception e) {
			// Failures are logged on the record's step and reported as FAILED instead of being
			// thrown.
			record.step.dbLogError(e);
			return MaestroState.FAILED;
		}
	}
	
	/**
	 * Key names are lower-cased and joined by a bare comma, unlike the quoted lists, which use a
	 * comma and a space.
	 */
	public String getKeysCSV() {
		String output = "";
		for(String str: record.keyArray) {
			if (output.length() == 0)
				output = Helper.getProperAttributeNameLower(str);
			else
				output = output + "," + Helper.getProperAttributeNameLower(str);
		}
		return output;
	}
	
	public MaestroState cleanupUnlocked() {
		try {
			// Deletes the downloaded files, so it belongs after mergeUnlocked has read them.
			Helper.deleteFolder(localFolder);	
			return MaestroState.COMPLETE;
		}catch(Exception e) {
			record.step.dbLogError(e);
			return MaestroState.FAILED;
		}
   }
	/**
	 * Empty names are skipped; on an exception the names joined so far are returned.
	 */
	String arrayDQTarget(String[] arr) {
		String output ="";
		try {
			for(String s:arr) {
				if (s.length() > 0) {
					if (output.length() == 0)
						output = record.quoteTarget(s);
					else
						output = output + ", " + record.quoteTarget(s);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			}
		return output;
	}
	
	/**
	 * Same rule as the array form, applied to each Column's name.
	 */
	String arrayDQTarget(List<org.ixveria.engine.metadata.Column> arr) {
		String output ="";
		try {
			for(org.ixveria.engine.metadata.Column s:arr) {
				if (s.columnName.length() > 0) {
					if (output.length() == 0)
						output = record.quoteTarget(s.columnName);
					else
						output = output + ", " + record.quoteTarget(s.columnName);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			}
		return output;
	}
}
