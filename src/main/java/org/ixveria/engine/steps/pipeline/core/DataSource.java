/*
 * Reads extraction settings from the step's XML detail element, then at run time prepares a fresh
 * staging directory for the job and asks the downstream sink to get ready for parallel loading.
 * Depending on the sink's class, it sets header, transaction-id and suffix flags. For sinks that
 * already hold rows it may also narrow the extract to a delta condition or value. It then opens
 * the source connection and passes itself, the delta value, the byte limit and a column map to
 * processCorelliExtract, emits lineage, and always disconnects. initializeDerivative must run
 * first because executeDerivative relies on the parsed fields and LOAD_SIZE_BYTES; getNextFile
 * names staged part files and startLoadThread hands a file to the sink.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.nio.charset.Charset;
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
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSource extends BaseStep
{

	/**
	 * All arguments go straight to BaseStep; the fields below keep their defaults until
	 * initializeDerivative overwrites them.
	 */
	public DataSource(String step_type, int step_id, String step_name, Element step_element, Job job)
	{
		super(step_type, step_id, step_name, step_element, job);
	}

	/**
	 * Source connection, catalog, schema and table form the staging directory name in
	 * executeDerivative, and schema and table also feed getSourceTablePath.
	 */
	public String sourceConnection ="";
	public String sourceCatalog = "DEFAULT";
	public String sourceSchema = "";
	public String sourceTable = "";
	/**
	 * executeDerivative may switch a value containing "auto" to "manual" when the sink already has
	 * rows and a watermark expression is set.
	 */
	public String partitionType = "none";
	public String sourceDelimiter = "|";
	public String partitionColumns = "";
	public String keyColumns = "";
	public String watermarkExpression = "";
	public String sourceSQL = "";

	/**
	 * These name a second table; getProfileTablePath quotes its schema and table.
	 */
	public String sourceConnectionRef ="";
	public String sourceCatalogRef = "DEFAULT";
	public String sourceSchemaRef = "";
	public String sourceTableRef = "";

	public String isSourceSame = "";
	public String padZero = "False";

	public String dateFormatStr = "";
	public String timestampFormatStr = "";
	public long rowsPerLog = 100000;

	/**
	 * assertRowsPerPartition may lower this so the partition count stays within MAX_PARTITIONS.
	 */
	public long rowsPerPartition = 10000000;
	public int sourceThreads = 4;
	public int fetchSize = 100;
	/**
	 * LOAD_SIZE_BYTES is derived from this, once at field initialisation and again at the end of
	 * initializeDerivative.
	 */
	int sizeMB = 64;
	public int maxTupleLength = 256;
	public boolean sanity = false;

	public boolean isRunProfilerOnly= false;
	public boolean quickSanity = true;
	/**
	 * Filled from the sourcePartition nodes; executeDerivative may clear it and replace it with a
	 * single delta condition.
	 */
	public List<String> sourcePartition = new ArrayList<>();

	public File baseDataDir = null;

	// convert to byte
	public long  LOAD_SIZE_BYTES =  sizeMB * 1024 * 1024;
	public String staticFilter = "";

	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	public DateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// for auto delta flow control
	BaseStep sinkStep  = null;
	
	/**
	 * Set only when the sink's row count is above zero, partitionType contains "auto" and
	 * watermarkExpression is non-empty.
	 */
	boolean isDeltaAutoPartitioner = false;
	/**
	 * Upper bound on the partition count used by assertRowsPerPartition.
	 */
	int MAX_PARTITIONS = 200;

	// platform based flags and settings
	public boolean isHeader = false;
	/**
	 * Set to true only for the HDFS sink. postPartAppend becomes the delimiter plus the batch run
	 * number for the HDFS, Synapse and ClickHouse sinks.
	 */
	public boolean keepTxid = false;
	public String postPartAppend = "";
	public boolean isEncoded = false;
	public List<String> decodeList = new ArrayList<>();

	// used for clickhouse
	public String deltaValue = null;

	@Override
	public boolean initializeDerivative()
	{
		try {
			// Each value is read by tag and then passed through getVarData. Numeric tags go
			// through parseInt or parseLong, so a missing or non-numeric value throws, and the
			// step reports failure by returning false.
			sourceConnection = getVarData(getValue("sourceConnection", stepDetailElement));
			sourceCatalog = getVarData(getValue("sourceCatalog", stepDetailElement));
			sourceSchema = getVarData(getValue("sourceSchema", stepDetailElement));
			sourceTable = getVarData(getValue("sourceTable", stepDetailElement));
			partitionType = getVarData(getValue("partitionType", stepDetailElement));
			sourceThreads = Integer.parseInt(getVarData(getValue("sourceThreads", stepDetailElement)));
			sourceDelimiter = getVarData(getValue("sourceDelimiter", stepDetailElement));
			rowsPerPartition = Long.parseLong(getVarData(getValue("rowsPerPartition", stepDetailElement)));
			rowsPerLog = Long.parseLong(getVarData(getValue("rowsPerLog", stepDetailElement)));
			partitionColumns = getVarData(getValue("partitionColumns", stepDetailElement));
			keyColumns = getVarData(getValue("keyColumns", stepDetailElement));
			watermarkExpression = getVarData(getValue("watermarkExpression", stepDetailElement));
			sourceSQL = getVarData(getValue("sourceSQL", stepDetailElement));
			sourceConnectionRef = getVarData(getValue("sourceConnectionRef", stepDetailElement));
			sourceCatalogRef = getVarData(getValue("sourceCatalogRef", stepDetailElement));
			sourceSchemaRef = getVarData(getValue("sourceSchemaRef", stepDetailElement));
			sourceTableRef = getVarData(getValue("sourceTableRef", stepDetailElement));
			
			isSourceSame = getVarData(getValue("isSourceSame", stepDetailElement));
			isRunProfilerOnly = Helper.isTrue(getVarData(getValue("isRunProfilerOnly", stepDetailElement)));
			// The boolean comes from the "sanityType" tag, not "sanity".
			sanity = Helper.isTrue(getVarData(getValue("sanityType", stepDetailElement)));
			sizeMB = Integer.parseInt(getVarData(getValue("sizeMB", stepDetailElement)));
			maxTupleLength = Integer.parseInt(getVarData(getValue("maxTupleLength", stepDetailElement)));
			padZero = getVarData(getValue("padZero", stepDetailElement));
			// getElementsByTagName matches every descendant with this tag, in document order. Each
			// node's "partition" value is appended without going through getVarData.
			NodeList sourcePartitionNodes = stepDetailElement.getElementsByTagName("sourcePartition");

			for(int i = 0; i < sourcePartitionNodes.getLength(); i++)
			{
				Node sourcePartitionNode = sourcePartitionNodes.item(i);
				sourcePartition.add(getValue("partition", sourcePartitionNode));
			}
			dateFormatStr = getVarData(getValue("dateFormat", stepDetailElement));
			timestampFormatStr = getVarData(getValue("timestampFormat", stepDetailElement));
			fetchSize = Integer.parseInt(getVarData(getValue("fetchSize", stepDetailElement)));
			// convert to byte
			LOAD_SIZE_BYTES =  (long) sizeMB * 1024 * 1024;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public MaestroState executeDerivative()
	{
		// For example, connection "src", catalog "DEFAULT", schema "s", table "t" and job 42 give
		// volt.src.DEFAULT.s.t.42, with each part passed through getProperName.
		String dirName = "volt." + Helper.getProperName(sourceConnection)
			+ "." + Helper.getProperName(sourceCatalog)
			+ "."+ Helper.getProperName(sourceSchema)
			+ "."+ Helper.getProperName(sourceTable)
			+ "."+ job.jobId;

		baseDataDir = new File(PG.MAESTRO_TMP_DIR + Helper.getSystemPathSeparator() + dirName);
		// Removing an existing directory first keeps part files from an earlier run with the same
		// name from mixing with this run's files.
		if (baseDataDir.exists())
		{
			Helper.deleteFolder(baseDataDir);
		}

		baseDataDir.mkdirs();
		dbLogInfo("Date Format: " + dateFormatStr);
		dbLogInfo("Timestamp Format: " + timestampFormatStr);
		dbLogInfo("Fetch Size: " + fetchSize);
		dbLogInfo("Run Sanity Transform: " + sanity);
		dbLogInfo("Run Quick Sanity Transform: " + quickSanity);
		dbLogInfo("Max File Size: " + FileUtils.byteCountToDisplaySize(LOAD_SIZE_BYTES));
		dbLogInfo("Max Row(s)/Partition: " + rowsPerPartition);
		dbLogInfo("Max Parallel Extractor(s): " + sourceThreads);
		dbLogInfo("Using Temp Dir: " + baseDataDir.getAbsolutePath());

		GeneralConnection generalConnection = null;
		
		// Holds c.clone() of each sink column, keyed by column name, and goes to the extract and
		// lineage calls; a repeated column name keeps the last one.
		HashMap<String, Column> colSizeMap = new HashMap<>();

		try
		{
			long target_count = 0;
			
			// The sink is the target of this step's target step, two hops downstream. If
			// parallelLoadInitialize returns false, the step fails before any source connection is
			// opened.
			sinkStep = getTargetStep().getTargetStep();
			if (!sinkStep.parallelLoadInitialize(this))
			{	
				dbLogInfo("Invalid sink step detected");
				return MaestroState.FAILED;
			}
			
			
			// lets capture the schema detected from sink table, asserts
			for(Column c : sinkStep.transitMeta.columnsList)
			{
				colSizeMap.put(c.columnName, c.clone());
			}
			
			
			
			// The Netezza, Greenplum, Snowflake and Redshift branches apply the same rule. When
			// the delta conditions hold and the sink returns a non-empty delta expression,
			// partitions collapse to that single expression with type "manual". Otherwise the
			// configured partitions stay.
			if (sinkStep instanceof JdbcTargetNetezza)
			{
				JdbcTargetNetezza jdbcTargetStepPlatform = (JdbcTargetNetezza) sinkStep;
				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				// for NZ we do the below
				// 1. take user specified table and condition filter
				// two aspects 1st time load, there is nothing to compare, extract all within the range
				// incremental, you have something to compare, lets update the filter
				if (target_count > 0 && partitionType.contains("auto") && !Helper.isNullOrEmptyStr(watermarkExpression))
				{
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner)
				{
					String deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();
					if (!Helper.isNullOrEmptyStr(deltaExpression))
					{
						dbLogInfo("Sink row count is: " + target_count + ", auto partitioner will use delta logic [" + deltaExpression + "]");
						partitionType = "manual";
						sourcePartition.clear();
						sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}
				}
			}
			else if (sinkStep instanceof JdbcTargetGreenplum)
			{
				JdbcTargetGreenplum jdbcTargetStepPlatform = (JdbcTargetGreenplum) sinkStep;
				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				// for GP we do the below
				// 1. take user specified table and condition filter
				// two aspects 1st time load, there is nothing to compare, extract all within the range
				// incremental, you have something to compare, lets update the filter
				if (target_count > 0 && partitionType.contains("auto") && !Helper.isNullOrEmptyStr(watermarkExpression))
				{
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner)
				{
					String deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();
					if (!Helper.isNullOrEmptyStr(deltaExpression))
					{
						dbLogInfo("Sink row count is: " + target_count + ", auto partitioner will use delta logic [" + deltaExpression + "]");
						partitionType = "manual";
						sourcePartition.clear();
						sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}
				}
			}
			else if (sinkStep instanceof JdbcTargetSnowFlake)
			{
				JdbcTargetSnowFlake jdbcTargetStepPlatform = (JdbcTargetSnowFlake) sinkStep;
				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				// for SF we do the below
				// 1. take user specified table and condition filter
				// two aspects 1st time load, there is nothing to compare, extract all within the range
				// incremental, you have something to compare, lets update the filter
				if (target_count > 0 && partitionType.contains("auto") && !Helper.isNullOrEmptyStr(watermarkExpression))
				{
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner)
				{
					String deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();
					if (!Helper.isNullOrEmptyStr(deltaExpression))
					{
						dbLogInfo("Sink row count is: " + target_count + ", auto partitioner will use delta logic [" + deltaExpression + "]");
						partitionType = "manual";
						sourcePartition.clear();
						sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}
				}
			}
			else if (sinkStep instanceof JdbcTargetRedShift)
			{
				JdbcTargetRedShift jdbcTargetStepPlatform = (JdbcTargetRedShift) sinkStep;
				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();

				// for RS we do the below
				// 1. take user specified table and condition filter
				// two aspects 1st time load, there is nothing to compare, extract all within the range
				// incremental, you have something to compare, lets update the filter
				if (target_count > 0 && partitionType.contains("auto") && !Helper.isNullOrEmptyStr(watermarkExpression))
				{
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner)
				{
					String deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();
					if (!Helper.isNullOrEmptyStr(deltaExpression))
					{
						dbLogInfo("Sink row count is: " + target_count + ", auto partitioner will use delta logic [" + deltaExpression + "]");
						partitionType = "manual";
						sourcePartition.clear();
						sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}
				}
			}
			else if (sinkStep instanceof JdbcTargetHdfs)
			{
				// Besides the header and transaction-id flags, the suffix becomes, for example,
				// "|7" for delimiter "|" and batch run number 7.
				isHeader = true;
				keepTxid = true;
				postPartAppend = sourceDelimiter + job.batchRunNumber;

				JdbcTargetHdfs jdbcTargetStepPlatform = (JdbcTargetHdfs) sinkStep;
				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();
				
				if (target_count > 0 && partitionType.contains("auto") && !Helper.isNullOrEmptyStr(watermarkExpression))
				{
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner)
				{
					String deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();
					if (!Helper.isNullOrEmptyStr(deltaExpression))
					{
						dbLogInfo("Sink row count is: " + target_count + ", auto partitioner will use delta logic [" + deltaExpression + "]");
						partitionType = "manual";
						sourcePartition.clear();
						sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}
				}
			}
			else if (sinkStep instanceof JdbcTargetSynapse)
			{
				// Same settings as the HDFS branch, except that keepTxid is false.
				isHeader = true;
				keepTxid = false;
				postPartAppend = sourceDelimiter + job.batchRunNumber;

				JdbcTargetSynapse jdbcTargetStepPlatform = (JdbcTargetSynapse) sinkStep;
				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();
				
				if (target_count > 0 && partitionType.contains("auto") && !Helper.isNullOrEmptyStr(watermarkExpression))
				{
					isDeltaAutoPartitioner = true;
				}

				if (isDeltaAutoPartitioner)
				{
					String deltaExpression = jdbcTargetStepPlatform.getDeltaExpression();
					if (!Helper.isNullOrEmptyStr(deltaExpression))
					{
						dbLogInfo("Sink row count is: " + target_count + ", auto partitioner will use delta logic [" + deltaExpression + "]");
						partitionType = "manual";
						sourcePartition.clear();
						sourcePartition.add(getVarData(deltaExpression));
						dbLogInfo("Delta Condition: " + deltaExpression);
					}
				}
			}
			else if (sinkStep instanceof JdbcTargetClickhouse)
			{
				// Header, keepTxid and suffix match the Synapse branch.
				isHeader = true;
				keepTxid = false;
				postPartAppend = sourceDelimiter + job.batchRunNumber;

				JdbcTargetClickhouse jdbcTargetStepPlatform = (JdbcTargetClickhouse) sinkStep;
				target_count = jdbcTargetStepPlatform.getTargetTableRowCount();
				
				if (target_count > 0 && partitionType.contains("auto") && !Helper.isNullOrEmptyStr(watermarkExpression))
				{
					isDeltaAutoPartitioner = true;
				}

				// Unlike the other sinks, this branch reads the delta value whether or not
				// isDeltaAutoPartitioner is set. The configured partitions are not replaced; the
				// value is passed to the extract call instead.
				deltaValue = jdbcTargetStepPlatform.getDeltaValue();
				if (!Helper.isNullOrEmptyStr(deltaValue))
				{
					dbLogInfo("Sink row count is: " + target_count + ", auto partitioner will use delta value [" + deltaValue + "]");
					partitionType = "manual";		// partitions are kept as configured, the delta value is passed to the extract
					dbLogInfo("Delta Attribute: " + watermarkExpression + ", Delta Value (Attempt): " + deltaValue);
				}
			}

			dbLogInfo("Metadata: init started");

			// The connection is looked up by name. If connect returns false the step fails, and
			// the finally block still calls disconnect.
			generalConnection = GeneralConnectionProvider.getGeneralConnection(sourceConnection);
			if (generalConnection.connect())
			{
				// run the extract once (the connection reads no partition), passing the delta value (used for clickhouse)
				generalConnection.processCorelliExtract(this, isHeader, deltaValue, LOAD_SIZE_BYTES, colSizeMap);

				// Emit lineage. Best-effort: a failure here never fails the step.
				try
				{
					// The first three entries of the resolved sink identity become the target
					// fields. The namespace is the lowercased job type, or empty when no job type
					// is set.
					String[] tgt = LineageEmitter.resolveSinkIdentity(sinkStep);
					String tgtNs = job.jobType == null
							? "" : job.jobType.toString().toLowerCase();
					LineageEmitter.emitRecord(this,
							sourceConnection, sourceCatalog, sourceSchema,
							sourceTable, tgtNs, tgt[0], tgt[1], tgt[2],
							colSizeMap.values());
				}
				catch (Throwable t)
				{
					dbLogError("Lineage emit (non-fatal): " + t.getMessage());
				}

				// COMPLETE here reflects only that the extract call returned without throwing; any
				// lineage error has already been logged and swallowed.
				return MaestroState.COMPLETE;
			}
			else
			{
				dbLogError("Connection issue: " + sourceConnection);
				return MaestroState.FAILED;
			}
		}catch(Exception ee)
		{
			// Any exception, from sink initialisation, the row count, the delta lookup or the
			// extract, turns into FAILED.
			ee.printStackTrace();
			return MaestroState.FAILED;
		}
		finally
		{
			if (generalConnection != null)
			{
				generalConnection.disconnect();
			}
		}
	}

	@Override
	public boolean runCleanup()
	{
		return true;
	}

	/**
	 * Wraps the path in a File and returns whatever the sink's parallelLoadStart returns. It needs
	 * sinkStep, which is set only in executeDerivative.
	 */
	public boolean startLoadThread(String file_path)
	{
		return sinkStep.parallelLoadStart(this, new File(file_path));
	}

	int fileCounter = 0;

	/**
	 * Synchronized, so concurrent callers each get a distinct counter value. For table "orders"
	 * the second call gives orders.part_2.csv in baseDataDir, assuming getProperName leaves the
	 * name unchanged; the counter is never reset.
	 */
	public synchronized File getNextFile()
	{
		fileCounter++;
		return new File(baseDataDir.getAbsolutePath() + "/" + Helper.getProperName(sourceTable) + ".part_" + fileCounter + ".csv");
	}

	/**
	 * Joins the double-quoted reference schema and table with a dot.
	 */
	public String getProfileTablePath()
	{
		return Helper.dQuoteStr(sourceSchemaRef) + "." + Helper.dQuoteStr(sourceTableRef);
	}

	public String getSourceTablePath()
	{
		return Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable);
	}

	@Override
	public void runSpyChild(File f)
	{
		try
		{
			FileUtils.write(f, "-----------------------------runSpyChild\n",Charset.defaultCharset(), true);
			FileUtils.write(f, "*Adjusted Partitions: " + sourcePartition.size() + "\n",
					Charset.defaultCharset(), true);
			if (sinkStep != null)
			{
				FileUtils.write(f, "*Consumer Type: " + sinkStep.stepType + ", Name: " + sinkStep.stepName + "\n",
						Charset.defaultCharset(), true);
			}
			if (baseDataDir != null)
			{
				FileUtils.write(f, "*Local Staging Directory: " + baseDataDir.getAbsolutePath() + "\n",
						Charset.defaultCharset(), true);
			}
			FileUtils.write(f, "\n\n",Charset.defaultCharset(), true);
		}catch(Exception e){}
	}

	/**
	 * Math.abs makes the order of the bounds irrelevant, and division is integral. For example, 0
	 * to 5,000,000,000 at 10,000,000 rows gives 500 partitions, which exceeds 200, so
	 * rowsPerPartition becomes 25,000,000. A rowsPerPartition of 0 throws ArithmeticException.
	 */
	public void assertRowsPerPartition(Long minValue, Long maxValue)
	{
		Long difference = Math.abs(maxValue - minValue);	
		Long partitionCount = difference / rowsPerPartition;
		if (partitionCount > MAX_PARTITIONS)
		{
			dbLogInfo("Warning!! Detected large amount of partitions: " + partitionCount + ", using rows per partition: " + rowsPerPartition);
			rowsPerPartition = difference / MAX_PARTITIONS;
			dbLogInfo("Rows per partition adjusted to: " + rowsPerPartition);
		}else {
			dbLogInfo("No adjustments done to rows per partition");
		}
	}

	@Override
	public String getKeys()
	{
		return keyColumns;
	}

	@Override
	public File getBaseDataDir()
	{
		return baseDataDir;
	}

	@Override
	public String getDelimiter()
	{
		return sourceDelimiter;
	}

	@Override
	public String getWatermarkExpression()
	{
		return watermarkExpression;
	}
	
}
