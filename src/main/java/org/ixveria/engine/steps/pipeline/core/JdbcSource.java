/*
 * Runs the extract side of a pipeline step: it reads its settings from the step's XML element,
 * then pulls rows from a JDBC source in parallel and hands the staged files to the step two hops
 * downstream. initializeDerivative must run first because executeDerivative relies on the fields
 * it fills. executeDerivative prepares the sink, reads the source column metadata and builds the
 * list of partition conditions. It then starts one extractor node per condition and records a
 * lineage edge. getNextFile, startLoadThread and the getter methods share baseDataDir, sinkStep
 * and the partition list, so they need executeDerivative to have set them first.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.lineage.LineageEmitter;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelJdbcSourceSanitized;
import org.ixveria.engine.parallel.steps.ParallelJdbcSourceSanitizedQuick;
import org.ixveria.engine.parallel.steps.ParallelJdbcSourceUnSanitized;
import org.ixveria.engine.partitioner.CorelliPartitionCondition;
import org.ixveria.engine.partitioner.CorelliPartitionConditionItem;
import org.ixveria.engine.partitioner.CorelliPartitioner;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JdbcSource extends BaseStep {

	/**
	 * Defaults hold only until initializeDerivative overwrites these from the step element.
	 * quickSanity, isHeader, keepTxid and postPartAppend are not read from the element.
	 */
	public String sourceConnection = "";
	public String sourceCatalog = "DEFAULT";
	public String sourceSchema = "";
	public String sourceTable = "";
	/**
	 * Matched with contains("auto"), so any value containing that text turns on the auto
	 * partitioner. Delta logic in executeDerivative can rewrite it to "manual".
	 */
	public String partitionType = "none";
	public String sourceDelimiter = "|";
	public String partitionColumns = "";
	public String keyColumns = "";
	public String watermarkExpression = "";
	/**
	 * The $EXTRACT_CONDITION placeholder splits this query. The text before it feeds the metadata
	 * probe. Each extractor gets a copy with the placeholder replaced by one partition condition.
	 */
	public String sourceSQL = "";

	public String sourceConnectionRef = "";
	public String sourceCatalogRef = "DEFAULT";
	public String sourceSchemaRef = "";
	public String sourceTableRef = "";
	public String isSourceSame = "";

	public String padZero = "False";
	public String dateFormatStr = "";
	public String timestampFormatStr = "";

	public long rowsPerLog = 100000;
	/**
	 * assertRowsPerPartition may lower this at run time so that the partition count stays near
	 * MAX_PARTITIONS.
	 */
	public long rowsPerPartition = 10000000; // 10M by default
	public int sourceThreads = 4;
	public int fetchSize = 100;
	/**
	 * Converted to LOAD_SIZE_BYTES at the end of initializeDerivative.
	 */
	int sizeMB = 1024;
	public int maxTupleLength = 256;

	public boolean sanity = false;
	public boolean isRunProfilerOnly = false;

	/**
	 * Not read from configuration here. Because it defaults to true, the quick sanitized extractor
	 * is used whenever sanity is false.
	 */
	public boolean quickSanity = true;
	/**
	 * Holds one condition string per extractor node. It is filled from the XML, then may be
	 * replaced by a single delta expression or by the auto partitioner's conditions.
	 */
	public List<String> sourcePartition = new ArrayList<String>();
	/**
	 * Maps each source column name, upper-cased and trimmed, to its java.sql.Types code from the
	 * metadata probe.
	 */
	HashMap<String, Integer> sourceColumnTypes = new HashMap<String, Integer>();
	public File baseDataDir = null;

	public long LOAD_SIZE_BYTES = 0;

	/**
	 * Text that follows the placeholder in sourceSQL. It is set only on the auto-partition path
	 * and is emptied when it is too short or the placeholder split is not two pieces.
	 */
	public String staticFilter = "";

	ParallelGroupNode parallelDownloadGroup = null;

	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	public DateFormat timeStampFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");


	/**
	 * Resolved as the target of this step's target, so the step directly after this one is skipped
	 * over.
	 */
	BaseStep sinkStep = null;

	boolean isDeltaAutoPartitioner = false;

	/**
	 * Upper bound on partitions; assertRowsPerPartition uses it to rescale rowsPerPartition.
	 */
	int MAX_PARTITIONS = 200;

	public boolean isHeader = false;
	public boolean keepTxid = false;
	/**
	 * Set to the delimiter plus the batch run number for HDFS and Synapse sinks; for example "|"
	 * and run 7 give "|7".
	 */
	public String postPartAppend = "";

	public List<String> decodeList = new ArrayList<String>();

	public List<Column> sourceColumnList = new ArrayList<Column>();

	String encodeColumns = "";
	/**
	 * Filled from the comma-separated encodeColumns setting, with trimmed names and no repeats.
	 */
	public List<String> encodeCustomColumns = new ArrayList<String>();


	public JdbcSource(String step_type, int step_id, String step_name,
			Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	/**
	 * If any numeric setting fails Integer or Long parsing, the outer catch prints the trace and
	 * returns false. Fields assigned before the failure keep their new values.
	 */
	@Override
	public boolean initializeDerivative() {
		try {
			sourceConnection = getVarData(getValue("sourceConnection",
					stepDetailElement));
			sourceCatalog = getVarData(getValue("sourceCatalog",
					stepDetailElement));
			sourceSchema = getVarData(getValue("sourceSchema",
					stepDetailElement));
			sourceTable = getVarData(getValue("sourceTable", stepDetailElement));

			partitionType = getVarData(getValue("partitionType",
					stepDetailElement));

			sourceThreads = Integer.parseInt(getVarData(getValue(
					"sourceThreads", stepDetailElement)));
			sourceDelimiter = getVarData(getValue("sourceDelimiter",
					stepDetailElement));
			rowsPerPartition = Long.parseLong(getVarData(getValue(
					"rowsPerPartition", stepDetailElement)));
			rowsPerLog = Long.parseLong(getVarData(getValue("rowsPerLog",
					stepDetailElement)));
			partitionColumns = getVarData(getValue("partitionColumns",
					stepDetailElement));
			keyColumns = getVarData(getValue("keyColumns", stepDetailElement));
			watermarkExpression = getVarData(getValue("watermarkExpression",
					stepDetailElement));
			sourceSQL = getVarData(getValue("sourceSQL", stepDetailElement));

			sourceConnectionRef = getVarData(getValue("sourceConnectionRef",
					stepDetailElement));
			sourceCatalogRef = getVarData(getValue("sourceCatalogRef",
					stepDetailElement));
			sourceSchemaRef = getVarData(getValue("sourceSchemaRef",
					stepDetailElement));
			sourceTableRef = getVarData(getValue("sourceTableRef",
					stepDetailElement));

			isSourceSame = getVarData(getValue("isSourceSame", stepDetailElement));

			isRunProfilerOnly = Helper.isTrue(getVarData(getValue("isRunProfilerOnly", stepDetailElement)));

			sanity = Helper.isTrue(getVarData(getValue("sanityType",
					stepDetailElement)));


			// The inner try keeps a bad encodeColumns value from failing the whole step. For
			// example, "a, b,a" yields [a, b], because each piece is trimmed before the duplicate
			// check.
			try {
				encodeColumns = getVarData(getValue("encodeColumns",
						stepDetailElement));

				if (encodeColumns.trim().length() > 0) {
					for (String str : encodeColumns.split(",")) {
						if (!Helper.listContains(encodeCustomColumns, str.trim())) {
							encodeCustomColumns.add(str.trim());
						}
					}
				}

				info("Custom columns to encode: "+encodeCustomColumns.size());
			}catch (Exception e){

			}

			sizeMB = Integer.parseInt(getVarData(getValue("sizeMB",
					stepDetailElement)));

			maxTupleLength = Integer.parseInt(getVarData(getValue(
					"maxTupleLength", stepDetailElement)));

			padZero = getVarData(getValue("padZero", stepDetailElement));

			// getElementsByTagName matches descendants at any depth. Each partition value is added
			// as read, without the getVarData pass the other settings get.
			NodeList sourcePartitionNodes = stepDetailElement
					.getElementsByTagName("sourcePartition");

			for (int i = 0; i < sourcePartitionNodes.getLength(); i++) {
				Node sourcePartitionNode = sourcePartitionNodes.item(i);
				sourcePartition.add(getValue("partition", sourcePartitionNode));
			}

			dateFormatStr = getVarData(getValue("dateFormat", stepDetailElement));
			timestampFormatStr = getVarData(getValue("timestampFormat",
					stepDetailElement));

			fetchSize = Integer.parseInt(getVarData(getValue("fetchSize",
					stepDetailElement)));

			// The cast to long comes before the multiply. With int arithmetic, 2048 MB would give
			// 2048*1024*1024 = 2^31, which does not fit in an int.
			LOAD_SIZE_BYTES = (long) sizeMB * 1024 * 1024;

			return true; // all is well
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns FAILED on a rejected sink, any exception, or a download group that does not report
	 * COMPLETE. Returns SKIPPED in profiler-only mode and COMPLETE otherwise.
	 */
	@Override
	public MaestroState executeDerivative() {

		// The job id is part of the directory name so each job gets its own directory. Deleting
		// any existing folder first keeps part files from an earlier run from mixing with new
		// ones.
		String dirName = "volt." + Helper.getProperName(this.sourceConnection)
				+ "." + Helper.getProperName(this.sourceCatalog) + "."
				+ Helper.getProperName(this.sourceSchema) + "."
				+ Helper.getProperName(this.sourceTable) + "." + this.job.jobId;

		baseDataDir = new File(PG.MAESTRO_TMP_DIR
				+ Helper.getSystemPathSeparator() + dirName);

		if (baseDataDir.exists()) {
			Helper.deleteFolder(baseDataDir);
		}

		baseDataDir.mkdirs();

		dbLogInfo("Date Format: " + dateFormatStr);
		dbLogInfo("Timestamp Format: " + timestampFormatStr);
		dbLogInfo("Fetch Size: " + fetchSize);
		dbLogInfo("Run Sanity Transform: " + sanity);
		dbLogInfo("Run Quick Sanity Transform: " + quickSanity);
		dbLogInfo("Max File Size: "
				+ FileUtils.byteCountToDisplaySize(LOAD_SIZE_BYTES));
		dbLogInfo("Max Row(s)/Partition: " + rowsPerPartition);
		dbLogInfo("Max Parallel Extractor(s): " + sourceThreads);
		dbLogInfo("Using Temp Dir: " + baseDataDir.getAbsolutePath());

		JdbcConnection testSource = null;

		try {

			long target_count = 0;
			String deltaExpression;

			sinkStep = this.getTargetStep().getTargetStep();

			// The sink is prepared before the source is touched. If it rejects this step, nothing
			// is connected or extracted.
			if (sinkStep.parallelLoadInitialize(this) == false) {
				dbLogInfo("Invalid sink step detected");
				return MaestroState.FAILED;
			}

			// The same test is repeated for each sink type. If the sink table already has rows,
			// partitioning is auto and a watermark is set, the sink's delta expression replaces
			// all partitions with one manual condition. If the sink returns an empty expression,
			// auto partitioning stays in effect.
			if (sinkStep instanceof JdbcTargetNetezza) {
				JdbcTargetNetezza jdbcTargetStepPlatform = (JdbcTargetNetezza) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			}

			if (sinkStep instanceof JdbcTargetExasol) {
				JdbcTargetExasol jdbcTargetStepPlatform = (JdbcTargetExasol) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			}

			if (sinkStep instanceof JdbcTargetClickhouse) {
				JdbcTargetClickhouse jdbcTargetStepPlatform = (JdbcTargetClickhouse) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			}

			if (sinkStep instanceof JdbcTargetYellowbrick) {
				JdbcTargetYellowbrick jdbcTargetStepPlatform = (JdbcTargetYellowbrick) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			}

			// The else-if chain that follows hangs off this Databricks test. So at most one of the
			// Databricks, Greenplum, Snowflake, Redshift, HDFS and Synapse branches runs, while
			// the earlier Netezza, Exasol, Clickhouse and Yellowbrick tests stand alone.
			if (sinkStep instanceof JdbcTargetDataBricks) {
				JdbcTargetDataBricks jdbcTargetStepPlatform = (JdbcTargetDataBricks) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			}


			else if (sinkStep instanceof JdbcTargetGreenplum) {
				JdbcTargetGreenplum jdbcTargetStepPlatform = (JdbcTargetGreenplum) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			} else if (sinkStep instanceof JdbcTargetSnowFlake) {
				JdbcTargetSnowFlake jdbcTargetStepPlatform = (JdbcTargetSnowFlake) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			} else if (sinkStep instanceof JdbcTargetRedShift) {
				JdbcTargetRedShift jdbcTargetStepPlatform = (JdbcTargetRedShift) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			} else if (sinkStep instanceof JdbcTargetHdfs) {

				// Only HDFS and Synapse sinks turn on the header and txid flags and the batch
				// suffix, and this happens before their delta check.
				isHeader = true;
				keepTxid = true;
				postPartAppend = sourceDelimiter + this.job.batchRunNumber;

				JdbcTargetHdfs jdbcTargetStepPlatform = (JdbcTargetHdfs) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			} else if (sinkStep instanceof JdbcTargetSynapse) {

				isHeader = true;
				keepTxid = true;
				postPartAppend = sourceDelimiter + this.job.batchRunNumber;

				JdbcTargetSynapse jdbcTargetStepPlatform = (JdbcTargetSynapse) sinkStep;

				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				if (target_count > 0 && partitionType.contains("auto")
						&& !Helper.isNullOrEmptyStr(watermarkExpression)) {
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner == true) {
					deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();

					if (!Helper.isNullOrEmptyStr(deltaExpression)) {
						dbLogInfo("Sink row count is: " + target_count
								+ ", auto partitioner will use delta logic ["
								+ deltaExpression + "]");
						this.partitionType = "manual";
						this.sourcePartition.clear();
						this.sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}

				}

			}

			dbLogInfo("Metadata: init started");

			// The connection is released through Helper.unlock in the finally block, whichever
			// path the method takes.
			testSource = PG.jdbcConnectionManager
					.getJdbcConnection(this.sourceConnection);

			testSource.connect(this, sourceCatalog);

			dbLogInfo("Metadata: connected");

			// For "SELECT a, b FROM t $EXTRACT_CONDITION" the probe runs "SELECT a, b FROM t WHERE
			// 1=0". This returns no rows but still exposes column names, types, sizes and scales.
			ResultSet rs_Source = testSource.getResultSet(sourceSQL.split(
					"\\$EXTRACT_CONDITION")[0].trim()
					+ " WHERE 1=0");

			dbLogInfo("Metadata: fetching");
			ResultSetMetaData rsmd_Source = rs_Source.getMetaData();

			for (int i = 1; i <= rsmd_Source.getColumnCount(); i++) {
				Column c = new Column(rsmd_Source.getColumnName(i), "NULL");
				c.sqlType = rsmd_Source.getColumnType(i);
				c.length = rsmd_Source.getColumnDisplaySize(i);
				c.scale = rsmd_Source.getScale(i);

				// Display sizes above Helper.MAX_JDBC_STRING_SIZE are cut down to that limit in
				// the column list. The raw type code still goes into sourceColumnTypes.
				if (c.length > Helper.MAX_JDBC_STRING_SIZE) {
					c.length = Helper.MAX_JDBC_STRING_SIZE;
				}

				sourceColumnTypes
						.put(rsmd_Source.getColumnName(i).toUpperCase().trim(),
								rsmd_Source.getColumnType(i));
				sourceColumnList.add(c);
			}

			dbLogInfo("Metadata: init completed");

			Helper.dispose(rs_Source);

			if (this.partitionType.contains("auto")) {
				dbLogInfo("Initializing auto partitioner");
				this.sourcePartition.clear();

				// Java's split drops trailing empty strings. "... $EXTRACT_CONDITION AND x=1"
				// gives two pieces and the filter " AND x=1". A query ending in the placeholder
				// gives one piece, so the length check below clears the filter.
				String[] filter_split = this.sourceSQL.split("\\$EXTRACT_CONDITION");

				this.staticFilter = " " + filter_split[filter_split.length - 1].trim();

				if (staticFilter.trim().length() <= 3) {
					this.staticFilter = "";
				}

				if (filter_split.length != 2) {
					this.staticFilter = "";
				}

				// The partitioner gets this step and can read its settings. The loop numbers every
				// detail condition across all base conditions, starting at 1 for the log lines.
				CorelliPartitioner partitioner = new CorelliPartitioner(this);
				partitioner.construct();

				int part = 1;

				for (CorelliPartitionCondition condition: partitioner.basePartitionConditions){

					condition.initBaseCondition();

					for (CorelliPartitionConditionItem conditionItem : condition
							.calculateDetailConditions()) {

						// The ::bigint casts are stripped unless the driver class name contains
						// "netezza" or "postgres".
						if (!testSource.jdbcClassName.toLowerCase().contains("netezza")
								&& !testSource.jdbcClassName
								.toLowerCase()
								.contains("postgres")) {
							this.sourcePartition.add(conditionItem.condition
									.replace("::bigint", "")
									.replace("::BIGINT", ""));
						} else {
							this.sourcePartition.add(conditionItem.condition);
						}
						info("[InitializePartition_" + part + "] "
										+ conditionItem.condition + " -----Row Count[~]: "
										+ conditionItem.countValue);

						part++;
					}
				}

				partitioner.destruct();

			}

			// Partition conditions are already computed and logged at this point, so profiler-only
			// runs show the split without extracting. The connection is still released in finally.
			if(this.isRunProfilerOnly){
				dbLogInfo("Run profiler only flag was set to TRUE, exiting with skipped status");
				return MaestroState.SKIPPED;
			}

			// start each parallel node
			parallelDownloadGroup = new ParallelGroupNode(this.sourceThreads);
			ParallelJdbcSourceSanitized sanitizedNode = null;
			ParallelJdbcSourceUnSanitized unSanitizedNode = null;
			ParallelJdbcSourceSanitizedQuick sanitizedNodeQuick = null;

			for (int i = 0; i < this.sourcePartition.size() && !hasParallelLoadIssues && !haltRequested; i++) {

				// Priority is full sanitizing first, then quick sanitizing, then none. Each node
				// receives sourceSQL with the placeholder replaced by its partition condition.
				if (sanity) {
					sanitizedNode =
							new ParallelJdbcSourceSanitized(this, "Extract_" + (i + 1),
											this.sourceSQL.replace("$EXTRACT_CONDITION", this.sourcePartition.get(i)));
					parallelDownloadGroup.addNodeStart(sanitizedNode);
				} else if (quickSanity) {
					sanitizedNodeQuick =
							new ParallelJdbcSourceSanitizedQuick(this, "Extract_" + (i + 1),
									this.sourceSQL.replace("$EXTRACT_CONDITION", this.sourcePartition.get(i)));
					parallelDownloadGroup.addNodeStart(sanitizedNodeQuick);
				} else {
					unSanitizedNode = new ParallelJdbcSourceUnSanitized(this, "Extract_" + (i + 1),
									this.sourceSQL.replace("$EXTRACT_CONDITION", this.sourcePartition.get(i)));
					parallelDownloadGroup.addNodeStart(unSanitizedNode);
				}
			}

			// If adding nodes stopped because of a problem or a halt request, nodes already
			// started are told to stop.
			if (this.hasParallelLoadIssues || haltRequested) {
				dbLogError("Terminating parallel extractors");
				parallelDownloadGroup.haltNodes();
			}

			MaestroState parallelDownloadGroup_State = parallelDownloadGroup.getExitStatus();

			// Any group status other than COMPLETE fails the step, and lineage is then not
			// emitted.
			if (parallelDownloadGroup_State != MaestroState.COMPLETE) {
				dbLogError("Error on download phase");
				return MaestroState.FAILED;
			}

			// ============================================================
			// Lineage: one source table to sink table edge.
			// Wrapped in try/catch(Throwable): lineage is observational and
			// must NEVER affect the pipeline outcome.
			// ============================================================
			try {
				// resolveSinkIdentity returns three parts, which are passed in order as the target
				// identity. The namespace is the job type in lower case, or empty when the type is
				// null.
				String[] tgt = LineageEmitter.resolveSinkIdentity(sinkStep);
				String tgtNs = (this.job.jobType == null) ? "" : this.job.jobType.toString().toLowerCase();

				LineageEmitter.emitRecord(this,
						this.sourceConnection,
						this.sourceCatalog,
						this.sourceSchema,
						this.sourceTable,
						tgtNs,
						tgt[0], tgt[1], tgt[2],
						this.sourceColumnList);
			} catch (Throwable t) {
				dbLogError("Lineage emit (non-fatal): " + t.getMessage());
			}

			return MaestroState.COMPLETE;
		} catch (Exception ee) {
			ee.printStackTrace();
			return MaestroState.FAILED;
		} finally {

			if (testSource != null) {
				Helper.unlock(testSource);
			}
		}
	}

	@Override
	public boolean runCleanup() {
		return true;
	}

	/**
	 * Passes one finished file to the sink's parallel load. sinkStep is null until
	 * executeDerivative resolves it.
	 */
	public boolean startLoadThread(String file_path) {
		return sinkStep.parallelLoadStart(this, new File(file_path));
	}

	/**
	 * Keeps counting across every call for the life of this step object, and is never reset here.
	 */
	int fileCounter = 0;

	/**
	 * Synchronized so concurrent callers each get a distinct number. The third call returns
	 * baseDataDir/<table>.part_3.csv, where <table> is the table name passed through
	 * Helper.getProperName.
	 */
	public synchronized File getNextFile() {
		this.fileCounter++;
		return new File(this.baseDataDir.getAbsolutePath() + "/"
				+ Helper.getProperName(this.sourceTable) + ".part_"
				+ this.fileCounter + ".csv");
	}

	/**
	 * Builds the schema-dot-table path from the Ref settings, each part wrapped by
	 * Helper.dQuoteStr. getSourceTablePath does the same with the main schema and table.
	 */
	public String getProfileTablePath() {
		return Helper.dQuoteStr(this.sourceSchemaRef) + "."
				+ Helper.dQuoteStr(this.sourceTableRef);
	}

	public String getSourceTablePath() {
		return Helper.dQuoteStr(this.sourceSchema) + "."
				+ Helper.dQuoteStr(this.sourceTable);
	}

	/**
	 * Appends a diagnostic block to f. Any exception ends the method quietly, so later lines are
	 * skipped. For example, if this runs before executeDerivative has created the group, the null
	 * group's exception is caught.
	 */
	@Override
	public void runSpyChild(File f) {
		try {

			// probes
			FileUtils.write(f, "-----------------------------runSpyChild\n",
					Charset.defaultCharset(), true);

			FileUtils.write(f, "*Total Threads (Files): "
					+ parallelDownloadGroup.nodes.size() + "\n",
					Charset.defaultCharset(), true);
			FileUtils.write(f, "*Adjusted Partitions: "
					+ this.sourcePartition.size() + "\n",
					Charset.defaultCharset(), true);

			if (sinkStep != null) {
				FileUtils.write(f, "*Consumer Type: " + sinkStep.stepType
						+ ", Name: " + sinkStep.stepName + "\n",
						Charset.defaultCharset(), true);
			}

			if (baseDataDir != null) {
				FileUtils.write(f, "*Local Staging Directory: "
						+ baseDataDir.getAbsolutePath() + "\n",
						Charset.defaultCharset(), true);
			}

			FileUtils.write(f, "\n\n", Charset.defaultCharset(), true);

			return;
		} catch (Exception e) {
			return;
		}

	}


	/**
	 * Example: min 0, max 5,000,000,000 and 10,000,000 rows per partition give 500 partitions.
	 * That is more than 200, so rowsPerPartition becomes 5,000,000,000 / 200 = 25,000,000.
	 */
	public void assertRowsPerPartition(Long minValue, Long maxValue) {

		Long difference = Math.abs(maxValue - minValue);
		Long partitionCount = difference / this.rowsPerPartition;

		if (partitionCount > this.MAX_PARTITIONS) {

			dbLogInfo("Warning!! Detected large amount of partitions: "
					+ partitionCount + ", using rows per partition: "
					+ this.rowsPerPartition);

			this.rowsPerPartition = difference / this.MAX_PARTITIONS;

			dbLogInfo("Rows per partition adjusted to: " + this.rowsPerPartition);

		}
		else{
			dbLogInfo("No adjustments done to rows per partition");
		}

	}

	@Override
	public String getKeys(){
		return keyColumns;
	}

	/**
	 * Splits on "/" and on ",", and keeps whichever gives more pieces; on a tie the comma split
	 * wins. "a/b,c" gives two pieces either way, so it returns ["a/b", "c"]. The result is also
	 * copied to the next two steps, and errors there are ignored.
	 */
	@Override
	public String[] getKeysArray(){

		String[] returnValue = new String[0];

		if (Helper.isNullOrEmptyStr(keyColumns)) {
			return returnValue;
		}

		String[] split1 = keyColumns.split("/");
		String[] split2 = keyColumns.split(",");

		if (split1.length == 0 && split2.length == 0) {
			return returnValue;
		}

		if (split1.length > split2.length) {
			returnValue = split1;
		} else {
			returnValue = split2;
		}

		Helper.trimArray(returnValue);

		this.keysArray = returnValue;
		try{
			this.getTargetStep().keysArray = keysArray;
			this.getTargetStep().getTargetStep().keysArray = keysArray;
		}catch (Exception e){
		}

		return returnValue;

	}

	@Override
	public String getWatermarkExpression(){
		return watermarkExpression;
	}

	@Override
	public File getBaseDataDir(){
		return baseDataDir;
	}

	@Override
	public String getDelimiter() {
		return this.sourceDelimiter;
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

}
