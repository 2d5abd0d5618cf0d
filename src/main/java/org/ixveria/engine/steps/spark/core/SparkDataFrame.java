/*
 * Implements a pipeline step that writes an upstream Spark dataset to a target path described by
 * an encoded argument, then hands some view of that target to downstream steps.
 * initializeDerivative decodes the argument into arg, and executeDerivative reads from it the
 * target path and the flags that choose the write mode and the output mode. For ClickHouse jobs
 * the step instead exports the target as Parquet files to a GUID folder and loads them into a new
 * MergeTree temp table. It keeps that folder in exportDirectory so runCleanup can drop the table
 * objects and delete the folder. For Spark SQL jobs, runCleanup instead calls updateThriftMeta for
 * Parquet targets.
 */
package org.ixveria.engine.steps.spark.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.storage.StorageLevel;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.MetaCompare;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class SparkDataFrame extends BaseStep {
	/**
	 * Decoded from the step's "encodedArg" setting in initializeDerivative; executeDerivative and
	 * updateHiveMeta read flags and objectPath from it, so initialization must come first.
	 */
	public AgentArg arg = null; 
	boolean isLineageMode = false;
	/**
	 * Set only when the target path already holds a readable data frame; its columns are compared
	 * with the input's before any merge write.
	 */
	Dataset<Row> targetDF = null;
	/**
	 * Set only by the ClickHouse branch; runCleanup treats a non-null value as the sign that a
	 * temp table and an export folder exist to remove.
	 */
	File exportDirectory = null;
	
	public SparkDataFrame(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {	
		arg = new AgentArg(getValue("encodedArg", stepDetailElement));
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		JdbcConnection jc = null;
		try {			
			// Evaluated up front, but it only decides whether an output view is built after the
			// write; the write itself happens regardless.
			boolean SET_OUTPUT = hasDataConsumers();
			srcMeta1 = getInputMeta1();
			// An input meta with nothing in it is normalized to null, so it is handled the same
			// way as a missing input.
			if (srcMeta1 != null && srcMeta1.isEmpty()) {
				srcMeta1 = null;
			}
			if (job.jobType == JobTypes.CLICKHOUSE) {
				if (job.jobType == JobTypes.CLICKHOUSE) {

					// Counts only the .parquet files that load successfully; the total is reported
					// in the final log line.
					int fileCounter = 0;
					exportDirectory = Helper.getGUIDFolderInitialize(this);
					dbLogInfo("Exporting: " + exportDirectory.getAbsolutePath());

					Dataset<Row> dfExport = job.getSparkEngine().getDataFrame(this, arg, null);
					dfExport.write().mode(SaveMode.Overwrite).parquet("file://" + exportDirectory + "/");

					dbLogInfo("Creating table: " + exportDirectory.getAbsolutePath());
					// outputMeta is pointed at a temp table in the default database and schema, so
					// the CREATE, the INSERTs and later cleanup all address the same object.
					outputMeta.tableOrViewName = getTempTableGuid();
					outputMeta.catalogName = getVarData("$SYSTEM_DEFAULT_DATABASE");
					outputMeta.schemaName = getVarData("$SYSTEM_DEFAULT_SCHEMA");
					outputMeta.objectType = MetaTypes.TEMP_TABLE;

					// The extra _eltm_record_date column is filled by its now() default on insert
					// and serves as the MergeTree ordering key.
					String create_table_statement = "create table " + outputMeta.getTablePath() + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ", _eltm_record_date Timestamp not null default now()) Engine = MergeTree() order by (_eltm_record_date)";
					jc = getMppConnection();
					jc.execute(create_table_statement);
					dbLogInfo("Loading data");
					// $FILE_PATH is replaced for each file below, and the result goes through
					// getVarData before it runs as a local shell command; best_effort lets
					// ClickHouse accept varied date-time text.
					String load_query = "$CLICKHOUSE_CMD --date_time_input_format best_effort --query=\"INSERT INTO " + outputMeta.schemaName + "." + outputMeta.tableOrViewName + " FORMAT Parquet\" < $FILE_PATH";
					// Spark's output folder also holds marker and checksum files such as _SUCCESS
					// and .crc files; the suffix test passes only the data files to the loader.
					for (File f : exportDirectory.listFiles()) {
						if (f.getName().endsWith("parquet")) {
							info("Loading: " + f.getAbsolutePath());
							if (!Helper.executeLocalShell(this, getVarData(load_query.replace("$FILE_PATH", f.getAbsolutePath())))) {
								dbLogError("Failed to load: " + f.getName());
								// The first failed file stops the step; files loaded before it
								// stay in the table.
								return MaestroState.FAILED;
							}
							fileCounter++;
							// The metric key is the target objectPath plus the file name, and the
							// value is the file's size in bytes.
							addMetrics(arg.getArgValue("objectPath") + "/" + f.getName(), MetricsType.Size_Bytes, f.length());
						}
					}

					dbLogInfo("Loaded " + fileCounter + " file(s)");
					return MaestroState.COMPLETE;
				}
				dbLogError("Platform is not supported for this feature");
				return MaestroState.SKIPPED;
			}

			// With no input, the step only reads the existing target and publishes it according to
			// the output flags.
			if (isEmpty(srcMeta1)) {
				/**
				 * 
				 * 
				 * NULL INPUT MODE
				 * 
				 * 
				 */

				dbLogInfo("Write Mode: skip");
				Dataset<Row> df_Scan = job.getSparkEngine().getDataFrame(this, arg, null);

				// scan if delta mode
				if (arg.isTrue("outputDeltaOnly")) {
					dbLogInfo("Output: delta");
					// The watermark is the highest batch_run_num among COMPLETE runs of this batch
					// cycle. With a watermark of 41, only rows whose ELTM_TXID is 42 or higher are
					// kept.
					String wm_query = "select max(batch_run_num) as maxvalue from public.batch_cycle_run where batch_status_cd='COMPLETE' and batch_cycle_id=" + job.batchId;
					String watermark = PG.getQueryValueString(wm_query, "maxvalue");
					// The condition is a Spark SQL expression string, so the watermark text is
					// spliced into it directly.
					Dataset<Row> dfFilter = df_Scan.filter(Helper.ELTM_TXID + " > " + watermark);
					outputMeta.df = dfFilter;
					outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, outputMeta.df);
					outputMeta.objectType = MetaTypes.SPARK_VIEW;
					return MaestroState.COMPLETE;
				}

				if (arg.isTrue("outputAllRows")) {
					dbLogInfo("Output: all rows");
					outputMeta.df = df_Scan;
					outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, outputMeta.df);
					outputMeta.objectType = MetaTypes.SPARK_VIEW;
					return MaestroState.COMPLETE;
				}

				dbLogInfo("Output: latest version [re-scan target & process last version]");

				String ds_view = job.getSparkEngine().runCreateView(this, df_Scan);
				// Numbers each key's rows from newest to oldest by ELTM_TXID. For example, key 7
				// with txids 3 and 5 gets row numbers 2 and 1, so only the txid 5 row survives the
				// filter below. Column and key lists come from outputMeta, so its key flags must
				// already be set.
				String partition_query = "select " + outputMeta.getColumns_CSV_QUOTED() + ", row_number() over (partition by " + outputMeta.getKeyColumnsCommaCSV_QUOTED() + " order by " + outputMeta.quote(Helper.ELTM_TXID) + " desc) as " + outputMeta.quote(Helper.ELTM_TXID_RNUM) + " from " + outputMeta.quote(ds_view);
				Dataset<Row> df_temp = job.getSparkEngine().runSQL(this, partition_query, "processing version numbers");
				String v_temp = job.getSparkEngine().runCreateView(this, df_temp);
				Dataset<Row> df00 = job.getSparkEngine().runSQL(this, "select * from " + outputMeta.quote(v_temp) + " where " + outputMeta.quote(Helper.ELTM_TXID_RNUM) + " = 1", "filtering version");
				// The helper row-number column is dropped so the output has the target's columns
				// only.
				Dataset<Row> df = df00.drop(Helper.ELTM_TXID_RNUM);
				// Disk-only persistence keeps downstream reads of the view from recomputing the
				// window over the whole target.
				job.getSparkEngine().persist(this, df, StorageLevel.DISK_ONLY(), "caching version output to disk");
				outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
				outputMeta.df = df;
				return MaestroState.COMPLETE;
			}

			// target does not exist or table is truncate..
			/**
			 * 
			 * 
			 * DATA INPUT MODE
			 * 
			 * 
			 */

			boolean isTruncate = arg.isTrue("isTruncate");

			// A missing or unreadable target forces a full truncate-style write, whatever the
			// isTruncate flag says.
			if (!job.getSparkEngine().hasDataFrame(this, arg, null)) {
				dbLogInfo("Path contains invalid or non-existent data frame, setting truncate mode = true");
				isTruncate = true;
			} else {
				targetDF = job.getSparkEngine().getDataFrame(this, arg, arg.getString("objectPath"));
			}

			dbLogInfo("Checking metadata..");
			MetaCompare metaCompare = null;
			if (!isTruncate) {
				// The schema check runs only when merging into existing data; a mismatch fails the
				// step before anything is written.
				metaCompare = new MetaCompare(this, job.getSparkEngine().getColumns(srcMeta1.df), job.getSparkEngine().getColumns(targetDF));
				if (!metaCompare.isMatch) {
					dbLogError("Input columns do not match with target path, please re-validate your workflow");
					return MaestroState.FAILED;
				}
				dbLogInfo("Metadata is in sync");
			}

			if (isTruncate) {
				dbLogInfo("Write Mode: truncate");

				dbLogInfo("Output: input passthrough");
				// The fourth argument is true on this path and false on the merge path below.
				// Because the written data is the input, the input is passed through as the
				// output.
				job.getSparkEngine().writeDataFrame(this, srcMeta1.df, arg, true, null);
				outputMeta.df = srcMeta1.df;
				outputMeta.tableOrViewName = srcMeta1.tableOrViewName;
				outputMeta.objectType = MetaTypes.SPARK_VIEW;
				return MaestroState.COMPLETE;
			}

			// These checks only log; no mode value is passed separately, and only arg reaches
			// writeDataFrame.
			if (arg.isTrue("isAppend")) {
				dbLogInfo("Write Mode: append");
			}

			if (arg.isTrue("isUpsert")) {
				dbLogInfo("Write Mode: append-upsert");
			}

			job.getSparkEngine().writeDataFrame(this, srcMeta1.df, arg, false, null);

			// With no linked downstream transformer, outputMeta is left untouched after the write.
			if (!SET_OUTPUT) {
				dbLogInfo("Output: skipped, no consumers..");
				return MaestroState.COMPLETE;
			}

			// Delta output is just the rows that arrived in this run, so the input is passed
			// through unchanged.
			if (arg.isTrue("outputDeltaOnly")) {
				dbLogInfo("Output: input passthrough");
				outputMeta.df = srcMeta1.df;
				outputMeta.tableOrViewName = srcMeta1.tableOrViewName;
				outputMeta.objectType = MetaTypes.SPARK_VIEW;
				return MaestroState.COMPLETE;
			}

			if (arg.isTrue("outputAllRows")) {
				dbLogInfo("Output: all rows [re-scan target]");
				// The target is re-read after the write so the output includes the rows just
				// written.
				outputMeta.df = job.getSparkEngine().getDataFrame(this, arg, null);
				outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, outputMeta.df);
				outputMeta.objectType = MetaTypes.SPARK_VIEW;
				return MaestroState.COMPLETE;
			}

			dbLogInfo("Output: latest version [re-scan target & process last version]");

			// Same latest-version reduction as the null-input branch, but applied to the target
			// after this run's write.
			Dataset<Row> ds = job.getSparkEngine().getDataFrame(this, arg, null);
			String ds_view = job.getSparkEngine().runCreateView(this, ds);
			String partition_query = "select " + outputMeta.getColumns_CSV_QUOTED() + ", row_number() over (partition by " + outputMeta.getKeyColumnsCommaCSV_QUOTED() + " order by " + outputMeta.quote(Helper.ELTM_TXID) + " desc) as " + outputMeta.quote(Helper.ELTM_TXID_RNUM) + " from " + outputMeta.quote(ds_view);
			Dataset<Row> df_temp = job.getSparkEngine().runSQL(this, partition_query, "processing version numbers");
			String v_temp = job.getSparkEngine().runCreateView(this, df_temp);
			Dataset<Row> df00 = job.getSparkEngine().runSQL(this, "select * from " + outputMeta.quote(v_temp) + " where " + outputMeta.quote(Helper.ELTM_TXID_RNUM) + " = 1", "filtering version");
			Dataset<Row> df = df00.drop(Helper.ELTM_TXID_RNUM);
			job.getSparkEngine().persist(this, df, StorageLevel.DISK_ONLY(), "caching version output to disk");
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
			outputMeta.df = df;
			return MaestroState.COMPLETE;

		} catch (Exception x) {
			x.printStackTrace();
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
		return MaestroState.FAILED;
	}

	@Override
	public boolean runCleanup() {
		// Returns true on every path; errors are printed but do not fail cleanup.
		try {
			
			if (job.jobType != JobTypes.SPARKSQL) {
					// exportDirectory is non-null only once a ClickHouse export has started; the
					// exists check lets cleanup run after the folder is already gone.
					if (exportDirectory != null && exportDirectory.exists()) {
						outputMeta.cleanDatabaseObjects(this);
						Helper.deleteFolder(exportDirectory);
					}
					return true;
					
			} else {
					updateHiveMeta();
					return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Acts only for Spark SQL jobs whose fileFormat is Parquet, and discards any exception so that
	 * cleanup still returns normally.
	 */
	void updateHiveMeta() {
		if (job.jobType != JobTypes.SPARKSQL) {
			return;
		}
		
		try {
			if (arg.isValue("fileFormat", "Parquet")) {
				job.getSparkEngine().updateThriftMeta(this, arg, arg.getString("objectPath"));
			}
			
		} catch (Exception e) {
			
		}
	}

	/**
	 * Names of the outputMeta columns flagged isDistribute, in column order; the list is empty if
	 * none are flagged.
	 */
	public List<String> getPartitionColumns() {
		List<String> output = new ArrayList<String>();

		for (int i = 0; i < outputMeta.columnsList.size(); i++) {
			Column col = outputMeta.columnsList.get(i);
			if (col.isDistribute) {
				output.add(col.columnName);
			}
		}

		return output;
	}

	/**
	 * Names of the outputMeta columns flagged isOrganize, in column order; the list is empty if
	 * none are flagged.
	 */
	public List<String> getSortColumns() {
		List<String> output = new ArrayList<String>();

		for (int i = 0; i < outputMeta.columnsList.size(); i++) {
			Column col = outputMeta.columnsList.get(i);
			if (col.isOrganize) {
				output.add(col.columnName);
			}
		}

		return output;
	}

	/**
	 * Builds a backtick-quoted equality join predicate. For example, ["id","dt"] with aliases "a"
	 * and "b" gives "a.`id` = b.`id` and a.`dt` = b.`dt"`; an empty list gives "".
	 */
	public String getJoinCondition(List<String> columns, String leftAlias, String rightAlias) {
		String condition = "";		

		for (String c : columns) {
			if (condition.length() == 0) {
				condition = leftAlias + ".`" + c + "` = " + rightAlias + ".`" + c + "`";
			} else {
				condition = condition + " and " + leftAlias + ".`" + c + "` = " + rightAlias + ".`" + c + "`";
			}
		}

		return condition;
	}

	/**
	 * Names of the outputMeta columns flagged isKey, in column order.
	 */
	public List<String> getKeyColumns() {
		List<String> output = new ArrayList<String>();

		for (int i = 0; i < outputMeta.columnsList.size(); i++) {
			Column col = outputMeta.columnsList.get(i);
			if (col.isKey) {
				output.add(col.columnName);
			}
		}		
		return output;
	}

	/**
	 * True only when at least one target step is a SparkTransformer with a non-empty linkerList;
	 * other step types, no targets, or any exception give false.
	 */
	boolean hasDataConsumers() {
		try {
			List<BaseStep> outputArrows = getTargetSteps();
			if (outputArrows == null) {
				return false;
			}
			if (outputArrows.size() == 0) {
				return false;
			}

			for (BaseStep arrow : outputArrows) {
				if (arrow instanceof SparkTransformer trans) {
					if (trans.linkerList != null && trans.linkerList.size() > 0) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}
}
