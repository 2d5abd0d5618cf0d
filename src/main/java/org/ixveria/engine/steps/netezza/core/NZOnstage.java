/*
 * Copies a source table into a target table through per-partition staging tables.
 * initializeDerivative reads the step's XML settings into fields. executeDerivative reads the
 * source column types and, when no partitions are configured, derives range conditions with
 * MaestroPartitioner. It then creates one empty staging table per partition and runs one extract
 * node per partition with at most sourceThreads at a time. Extract nodes hand data files to
 * startLoadThread, which queues load nodes in parallelExternalTableGroup. After extract and load
 * both report COMPLETE, each staging table is inserted into the target and then dropped.
 */
package org.ixveria.engine.steps.netezza.core;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelGroupNodeStarter;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.engine.parallel.steps.ParallelOnstageNZ;
import org.ixveria.engine.parallel.steps.ParallelOnstageNZ_Load;
import org.ixveria.engine.partitioner.MaestroPartitioner;
import org.ixveria.engine.partitioner.PartitionCondition;
import org.ixveria.engine.partitioner.PartitionConditionItem;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NZOnstage extends BaseStep{
    public String sourceConnection = "";
    public String sourceCatalog = "DEFAULT";
    public String sourceSchema = "";
    public String sourceObject = "";
    public String sourceSQL = "";
    /**
     * Parsed without getVarData, unlike most settings, so this value cannot hold a variable
     * reference.
     */
    int sourceThreads = 1;
    /**
     * Each entry is a SQL condition that replaces $EXTRACT_CONDITION in sourceSQL; position i also
     * names staging table _PART_i.
     */
    public List<String> sourcePartition = new ArrayList<String>();
    public String targetCatalog = "";
    public String targetSchema = "";
    public String targetTable1 = "";
    public int maxTupleLength = 512;
    public long tickerInterval = 1000000;
    public int targetThreads = 4;

    /**
     * Filled in the same order as sourcePartition, so index i here is the staging table for
     * partition i.
     */
    public List<String> tempTables = new ArrayList<String>();
    ParallelGroupNode parallelExternalTableGroup = null;
    ParallelGroupNode parallelMergeTableGroup = null;

    /**
     * Derived from loadSizeGB as whole gigabytes of 1024^3 bytes, for example "1" gives
     * 1073741824; passed to every extract node.
     */
    long LOAD_SIZE_BYTES = 0;
    String loadSizeGB = "1";

    /* PROFILE */
    public String autoPartitionColumns = "";
    public Long autoPartitionRows = 1000000L;
    public String autoPartitionConnection = "";
    public String autoPartitionCatalog = "DEFAULT";
    public String autoPartitionSchema = "";
    public String autoPartitionTable = "";
    public Boolean runProfilerOnly = false;

    /**
     * Maps upper-cased, trimmed source column names to java.sql.Types codes and is handed to the
     * partitioner.
     */
    HashMap<String,Integer> sourceColumnTypes = new HashMap<String, Integer>();
    /**
     * Built at the start of executeDerivative around parallelExternalTableGroup and started only
     * after partitioning, unless the step stops in profiler-only mode.
     */
    ParallelGroupNodeStarter loadStarter = null;


    public NZOnstage(String step_type,int step_id,String step_name,Element step_element,Job job_input)
    {
        super(step_type,step_id,step_name,step_element,job_input);
    }

    @Override
    public boolean initializeDerivative() {
        try {
            this.sourceConnection = getVarData(getValue("sourceConnection", this.stepDetailElement));
            this.sourceCatalog = getVarData(getValue("sourceCatalog", this.stepDetailElement));
            this.sourceSchema = getVarData(getValue("sourceSchema", this.stepDetailElement));
            this.sourceObject = getVarData(getValue("sourceObject", this.stepDetailElement));
            this.sourceThreads = Integer.parseInt(getValue("sourceThreads", this.stepDetailElement));
            this.sourceSQL = getVarData(getValue("sourceSQL", this.stepDetailElement));

            NodeList sourcePartitionNodes = this.stepDetailElement.getElementsByTagName("sourcePartition");
            for (int i = 0; i < sourcePartitionNodes.getLength(); i++) {
                Node sourcePartitionNode = sourcePartitionNodes.item(i);
                this.sourcePartition.add(getValue("partition", sourcePartitionNode));
            }

            this.targetCatalog = getVarData(getValue("targetCatalog", this.stepDetailElement));
            this.targetSchema = getVarData(getValue("targetSchema", this.stepDetailElement));
            this.targetTable1 = getVarData(getValue("targetTable", this.stepDetailElement));

            // targetThreads sets the capacity of both groups created below, so it must parse
            // before they exist.
            this.targetThreads = Integer.parseInt(getVarData(getValue("targetThreads", this.stepDetailElement)));
            this.maxTupleLength = Integer.parseInt(getVarData(getValue("maxTupleLength", this.stepDetailElement)));
            this.tickerInterval = Long.parseLong(getVarData(getValue("tickInterval", this.stepDetailElement)));

            this.parallelExternalTableGroup = new ParallelGroupNode(this.targetThreads);
            this.parallelMergeTableGroup = new ParallelGroupNode(this.targetThreads);

            loadSizeGB = getValue("loadSizeGB", this.stepDetailElement);
            info("Using Load Batch Size: " + loadSizeGB + " GB");
            // A non-numeric loadSizeGB throws here, which makes the whole initialization return
            // false.
            LOAD_SIZE_BYTES = Long.parseLong(loadSizeGB) * 1024L * 1024L * 1024L;

            // Profiler settings are optional: any failure in this block is swallowed. Fields set
            // before the failing read keep their new values and the rest keep their defaults.
            try {
                /* PROFILE */
                this.autoPartitionColumns = getVarData(getValue("autoPartitionColumns", this.stepDetailElement));
                this.autoPartitionRows = Long.parseLong(getVarData(getValue("autoPartitionRows", this.stepDetailElement)).trim());
                this.autoPartitionConnection = getVarData(getValue("autoPartitionConnection", this.stepDetailElement));
                this.autoPartitionCatalog = getVarData(getValue("autoPartitionCatalog", this.stepDetailElement));
                this.autoPartitionSchema = getVarData(getValue("autoPartitionSchema", this.stepDetailElement));
                this.autoPartitionTable = getVarData(getValue("autoPartitionTable", this.stepDetailElement));
                this.runProfilerOnly = Helper.isTrue(getVarData(getValue("runProfilerOnly", this.stepDetailElement)));
                info("autoPartitionRows: " + this.autoPartitionRows);
            }catch (Exception e2){}
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    ParallelGroupNode downloadCommandGroup = null;
    @Override
    public MaestroState executeDerivative() {
        String profileTablePath = null;
        JdbcConnection jdbcConnection = null;
        // Each part is double-quoted by Helper.dQuoteStr, giving a catalog.schema.table path used
        // for the staging table layout and the final merge.
        String targetTablePath = Helper.dQuoteStr(targetCatalog) + "." + Helper.dQuoteStr(targetSchema) + "." + Helper.dQuoteStr(targetTable1);
        int part = 0;
        JdbcConnection testSource = null;
        try {
            this.loadStarter = new ParallelGroupNodeStarter(this, this.parallelExternalTableGroup);

            testSource = PG.jdbcConnectionManager.getJdbcConnection(this.sourceConnection);
            testSource.connect(this, this.sourceCatalog);
            // The 1=0 predicate returns no rows, so the query only supplies column metadata.
            ResultSet rs_Source = testSource.getResultSet("select * from " + Helper.dQuoteStr(this.sourceSchema) + "." + Helper.dQuoteStr(this.sourceObject) + " where 1=0");
            ResultSetMetaData rsmd_Source = rs_Source.getMetaData();
            for (int i = 1; i <= rsmd_Source.getColumnCount(); i++) {
                this.sourceColumnTypes.put(rsmd_Source.getColumnName(i).toUpperCase().trim(), rsmd_Source.getColumnType(i));
            }
            dbLogInfo("Source metadata index build complete");
            Helper.dispose(rs_Source);

            // Partitions are derived only when the XML listed none; configured partitions skip the
            // profiler entirely.
            if (this.sourcePartition.size() == 0) {
                /* PROFILER HERE */
                /* GET EXTRACT CONDITION */
                String[] filter_split = this.sourceSQL.split("\\$EXTRACT_CONDITION");
                // The static filter is the text after the marker. For "select * from t where
                // $EXTRACT_CONDITION and x=1" it is "and x=1". If the marker ends the SQL, split
                // drops the empty tail, the length becomes 1, and the filter is cleared below.
                String staticFilter = filter_split[filter_split.length - 1].trim();
                // Trimmed remainders of three characters or fewer are treated as no filter.
                if (staticFilter.length() <= 3) {
                    staticFilter = "";
                }
                if (filter_split.length != 2) {
                    staticFilter = "";
                }

                MaestroPartitioner partitioner = new MaestroPartitioner(this, this.autoPartitionConnection, this.autoPartitionCatalog, Helper.dQuoteStr(this.autoPartitionSchema) + "." + Helper.dQuoteStr(this.autoPartitionTable), this.autoPartitionColumns, " " + staticFilter, this.autoPartitionRows, this.sourceColumnTypes);
                partitioner.construct();
                for (PartitionCondition condition : partitioner.basePartitionConditions) {
                    condition.initBaseCondition();
                    for (PartitionConditionItem conditionItem : condition.calculateDetailConditions()) {
                        // For drivers whose class name contains neither netezza nor postgres, the
                        // ::bigint casts in generated conditions are removed.
                        if (testSource.jdbcClassName.toLowerCase().contains("netezza") || testSource.jdbcClassName.toLowerCase().contains("postgres")) {
                            this.sourcePartition.add(conditionItem.condition);
                        } else {
                            this.sourcePartition.add(conditionItem.condition.replace("::bigint","").replace("::BIGINT",""));
                        }
                        info("[InitializePartition_" + part + "] " + conditionItem.condition + " -----Row Count[~]: " + conditionItem.countValue);
                        part++;
                    }
                }
                partitioner.destruct();
            }

            // Profiler mode returns after logging the partitions and before the load starter runs
            // or any table is touched.
            if (this.runProfilerOnly) {
                dbLogInfo("Profiler completed, skipping step");
                return MaestroState.SKIPPED;
            }
            this.loadStarter.start();
            if (this.sourcePartition.size() == 0) {
                dbLogError("Cannot determine partition");
                return MaestroState.FAILED;
            }

            dbLogInfo("Initializing Partitions: " + this.sourcePartition.size() + ", Source Threads: " + this.sourceThreads + ", Target Threads: " + "Auto" + ", Row Tick Interval: " + this.tickerInterval);
            jdbcConnection = getMppConnection();
            downloadCommandGroup = new ParallelGroupNode(this.sourceThreads);
            for (int i=0; i<this.sourcePartition.size(); i++) {
                // Staging tables live in the MPP connection's own catalog and schema, named after
                // the target table with a _PART_ suffix and the partition index.
                String tempTablePath = Helper.dQuoteStr(jdbcConnection.mppCatalog) + "." + Helper.dQuoteStr(jdbcConnection.mppSchema) + "." + Helper.dQuoteStr(this.targetTable1 + "_PART_" + i);
                this.tempTables.add(tempTablePath);
                jdbcConnection.connect(this, jdbcConnection.mppCatalog);
                // Any leftover staging table from an earlier run is dropped first; a failed drop
                // is ignored so a missing table is not an error.
                if (jdbcConnection.executeIgnore("DROP TABLE " + tempTablePath)) {
                    info("Dropped: " + tempTablePath);
                }
                // Creates an empty table with the target's columns, so the later INSERT ... SELECT
                // * into the target lines up column by column.
                if (!jdbcConnection.executeNoIgnore("CREATE TABLE " + tempTablePath + " AS SELECT * FROM " + targetTablePath + " WHERE 1=0")) {
                    Helper.unlock(jdbcConnection);
                    dbLogError("Cannot create: " + tempTablePath);
                    return MaestroState.FAILED;
                }
                info("Created: " + tempTablePath);
            }
            Helper.unlock(jdbcConnection);
            for (int i=0; i<this.sourcePartition.size(); i++) {
                // $FILEPATH is left in the template for the extract node to fill with each data
                // file it produces.
                String load_sql_template = "INSERT INTO " + this.tempTables.get(i) + " SELECT * FROM EXTERNAL '$FILEPATH' USING (" + this.options + ")";
                ParallelOnstageNZ downloadNode = new ParallelOnstageNZ(this, "Extract_" + i, this.sourceSQL.replace("$EXTRACT_CONDITION", this.sourcePartition.get(i)), this.sourcePartition.get(i), load_sql_template, this.LOAD_SIZE_BYTES);
                downloadCommandGroup.addNodeStart(downloadNode);
            }
            // A download failure returns before the load group's status is examined.
            MaestroState downloadState = downloadCommandGroup.getExitStatus();
            if (downloadState != MaestroState.COMPLETE) {
                dbLogError("Error on download phase");
                return MaestroState.FAILED;
            }
            if (this.parallelExternalTableGroup.getExitStatus() != MaestroState.COMPLETE) {
                dbLogError("Error loading data");
                return MaestroState.FAILED;
            }
            long rows_loaded = 0;
            // Every node in this group is added by startLoadThread as a ParallelOnstageNZ_Load,
            // which makes the cast hold for these nodes.
            for (ParallelNode node : this.parallelExternalTableGroup.nodes) {
                ParallelOnstageNZ_Load nodeNZ = (ParallelOnstageNZ_Load)node;
                rows_loaded += nodeNZ.rowCount;
            }
            dbLogInfo("Total Rows Loaded [TEMP]: " + rows_loaded);
            dbLogInfo("Total NZLoad Statement Parts: " + this.parallelExternalTableGroup.nodes.size());

            info("Merging : " + targetTablePath);
            // A fresh MPP connection is taken for the merge because the earlier one was unlocked
            // after the staging tables were created.
            jdbcConnection = getMppConnection();
            jdbcConnection.connect(this, this.targetCatalog);
            // The merge stops at the first failed insert and returns FAILED. The drop loop below
            // is then skipped, and every staging table is left in place.
            for (String tempTable : this.tempTables) {
                String merge_sql = "INSERT INTO " + targetTablePath + " SELECT * FROM " + tempTable;
                if (!jdbcConnection.executeNoIgnore(merge_sql)) {
                    dbLogError("MergeSQL [FAILED]: " + merge_sql);
                    return MaestroState.FAILED;
                }
                info("MergeSQL [SUCCESS]: " + merge_sql);
            }
            info("Merged : " + targetTablePath);
            for (String tempTable : this.tempTables) {
                jdbcConnection.dropTable(this, tempTable);
            }
            return MaestroState.COMPLETE;
        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        } finally {
            // testSource stays null if getting the connection threw, so it is unlocked only when
            // it was set; jdbcConnection is passed to Helper.unlock even when null.
            if (testSource != null) {
                Helper.unlock(testSource);
            }
            Helper.unlock(jdbcConnection);
        }
    }

    @Override
    public boolean runCleanup() {
        return true;
    }

    /**
     * Options for the external-table clause of every load statement: pipe-delimited,
     * backslash-escaped rows over a JDBC remote source, with at most 2 rejected rows and logs
     * written to PG.MAESTRO_LOAD_LOG_DIR.
     */
    String options =  "REMOTESOURCE 'JDBC' delimiter '|' EscapeChar '\\' CRinString 'True' CtrlChars 'True' MaxErrors 2 LogDir '" + PG.MAESTRO_LOAD_LOG_DIR + "'";
    /**
     * Synchronized, so concurrent callers add load nodes to the shared group one at a time.
     * Returns whether the load node was started.
     */
    public synchronized boolean startLoadThread(File loadFile, String loadSQLTemplate) throws Exception {
        boolean is_started = false;
        // The node uses the job's MPP connection and the database named by
        // $SYSTEM_DEFAULT_DATABASE, with the load template still containing $FILEPATH.
        ParallelOnstageNZ_Load sqlNode = new ParallelOnstageNZ_Load(this, "NZLoad", job.mppConnectionId, this.getVarData("$SYSTEM_DEFAULT_DATABASE"), loadSQLTemplate, loadFile);
        is_started = this.parallelExternalTableGroup.addNodeStart(sqlNode);
        // When the group does not start the node, the node is marked untouched and the data file
        // is gzipped in place. gzip replaces the file with a .gz copy, and the before and after
        // sizes are logged.
        if (!is_started) {
            sqlNode.isTouched = false;
            String beforeSize = FileUtils.byteCountToDisplaySize(loadFile.length());
            String command = "gzip " + loadFile.getAbsolutePath();
            Helper.runLocalShellSilent(command);
            File compressedFile = new File(loadFile.getAbsolutePath() + ".gz");
            String afterSize = FileUtils.byteCountToDisplaySize(compressedFile.length());
            sqlNode.info("Loader is busy, Compressing: " + loadFile.getName() + ", Compression is " + beforeSize + " --> " + afterSize);
        }
        return is_started;
    }

    /**
     * Returns the configured source object name exactly as read, without quoting.
     */
    private String sourceTable() {
        return this.sourceObject;
    }

}
