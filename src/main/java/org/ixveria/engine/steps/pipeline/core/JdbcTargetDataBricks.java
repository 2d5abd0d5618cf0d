/*
 * Loads files sent by a JdbcSource or DataSource step into a Databricks table through a transient
 * CSV table. parallelLoadInitialize must run first. It fixes the temp table name and the filestore
 * folder, creates the CSV table over that folder, creates the target if it is missing and builds
 * the node group that parallelLoadStart and executeDerivative both use. Each file becomes a
 * JdbcTargetDataBricksLoaderThread that copies it into the folder and reports failure through
 * hasParallelLoadIssues and haltRequested. executeDerivative then moves the rows into the target
 * by INSERT or keyed MERGE, and runCleanup removes the folder and the temp table.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.ColumnMapper;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.IntegratorColumn;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class JdbcTargetDataBricks extends BaseStep {

    /**
     * Name looked up in PG.jdbcConnectionManager for every connection this step opens, both for
     * the temp table and for the target.
     */
    public String connection = "";
    public String catalog = "DEFAULT";
    public String schema = "ADMIN";
    public String table = "";
    /**
     * Holds the option flags read later: keep.temp, is.vacuum, is.optimize, is.partition,
     * partition.columns and delta.watermark.query.
     */
    AgentArg loadOptionsArg = null;
    /**
     * Passed to the ParallelGroupNode. Files that the group does not start at once are logged as
     * queued in parallelLoadStart.
     */
    int threads = 1;
    boolean truncate = false;
    ParallelGroupNode parallelNodeGroup = null;
    String tmpDatabase = "ELTMAESTRO";
    String tmpSchema = "ADMIN";
    /**
     * Stays null until parallelLoadInitialize builds it. The loader threads also substitute it for
     * $VOLTID in their copy command.
     */
    String tmpTableName = null;
    int currentIndex = 0;
    /**
     * Filled once in assertTargetTable, with source columns from transitMeta and target columns
     * from the live table.
     */
    ColumnMapper mapper = new ColumnMapper();
    /**
     * The column lists from the mapper, used by runDirectMerge when no column links are
     * configured.
     */
    String sourceColumns = "";
    String targetColumns = "";

    public JdbcTargetDataBricks(String step_type, int step_id, String step_name, Element step_element_input, Job job_input) {
        super(step_type, step_id, step_name, step_element_input, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        try {

            // Every setting passes through getVarData, so the step XML may hold job variables
            // instead of literal values.
            this.connection = this.getVarData(this.getValue("connection", this.stepDetailElement));
            this.catalog = this.getVarData(this.getValue("catalog", this.stepDetailElement));
            this.schema = this.getVarData(this.getValue("schema", this.stepDetailElement));
            this.table = this.getVarData(this.getValue("table", this.stepDetailElement));
            // A non-numeric threads value throws here, and the catch below turns that into a
            // failed initialization.
            this.threads = Integer.parseInt(this.getVarData(this.getValue("threads", this.stepDetailElement)));
            this.truncate = Helper.isTrue(this.getValue("truncate", this.stepDetailElement));
            this.loadOptionsArg = new AgentArg(this.getVarData(this.getValue("loadOptionsArg", this.stepDetailElement)));
            this.tmpDatabase = "DEFAULT";
            this.catalog = "DEFAULT";
            // This schema is only provisional. parallelLoadInitialize replaces it with the
            // connection's mppSchema.
            this.tmpSchema = this.job.jobVariables.getVariableValue("$SYSTEM_DEFAULT_SCHEMA");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public MaestroState executeDerivative() {
        try {
            // After any loader failure or halt request, the remaining nodes are stopped before the
            // group's exit status is read.
            if (hasParallelLoadIssues || haltRequested) {
                dbLogError("Terminating parallel loaders");
                this.parallelNodeGroup.haltNodes();
            }
            // Any state other than COMPLETE fails the step before merge, so the target only
            // receives rows when the whole group completed.
            MaestroState state = this.parallelNodeGroup.getExitStatus();
            if (state != MaestroState.COMPLETE) {
                this.dbLogError("Error occured while loading");
                return MaestroState.FAILED;
            } else {
                dbLogInfo("Merging to target");
                MaestroState mergeState = merge();
                if (mergeState != MaestroState.COMPLETE) {
                    return mergeState;
                }
            }
        } catch (Exception e) {
            dbLogError(e);
            return MaestroState.FAILED;
        }
        return MaestroState.COMPLETE;
    }

    @Override
    public boolean runCleanup() {
        try {
            // Removing tmp files
            String SHELL_CALL = getVarData(getVarData("$SHELL_CALL")).replace("$COMMAND", "rm -fr " + this.FILESTORE_VOLT_PATH);
            Helper.runLocalShellSilent(SHELL_CALL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With keep.temp the method returns early, so the drop and any VACUUM or OPTIMIZE are
        // skipped as well.
        if (loadOptionsArg.isTrue("keep.temp")) {
            dbLogInfo("Transient table is not dropped: " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
            return true;
        }
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            jc.connect(this, tmpDatabase);

            jc.executeQuery(this, tmpDatabase, "DROP TABLE IF EXISTS " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));

            // VACUUM and OPTIMIZE run only after a step that ended COMPLETE. After a failed step
            // only the transient table is dropped.
            if (this.stepState == MaestroState.COMPLETE) {

                if (loadOptionsArg.isTrue("is.vacuum")) {
                    dbLogInfo("Running vacuum: " + Helper.getTablePathNQ(this, catalog, schema, table));
                    jc.executeQuery(this, tmpDatabase, "VACUUM " + Helper.getTablePathNQ(this, catalog, schema, table));
                }

                if (loadOptionsArg.isTrue("is.optimize")) {
                    dbLogInfo("Running optimize: " + Helper.getTablePathNQ(this, catalog, schema, table));
                    jc.executeQuery(this, tmpDatabase, "OPTIMIZE " + Helper.getTablePathNQ(this, catalog, schema, table));
                }

            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    /**
     * Empty until parallelLoadInitialize sets it. The temp table DDL embeds this path and the
     * loader threads copy into it, so both depend on that order.
     */
    public String FILESTORE_VOLT_PATH = "";

    @Override
    public boolean parallelLoadInitialize(BaseStep sender_step) {
        JdbcConnection jc = null;
        try {
            // Any other sender fails initialization. Later code reads getKeys and
            // getWatermarkExpression from sourceStep.
            if (!(sender_step instanceof JdbcSource || sender_step instanceof DataSource)) {
                dbLogError("Incompatible source step");
                return false;
            }
            this.sourceStep = sender_step;

            jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            jc.connect(this, tmpDatabase);

            // The transient table goes into the connection's own mppSchema, whatever
            // initializeDerivative set.
            this.tmpSchema = jc.mppSchema;

            // The name follows the pattern
            // volt_<connection>_<catalog>_<schema>_<table>_thread_all, lower-cased and trimmed.
            // The same target settings therefore always give the same table name and the same
            // filestore folder.
            this.tmpTableName = "volt_" + Helper.getProperName(this.connection) + "_" + Helper.getProperName(this.catalog) + "_" + Helper.getProperName(this.schema) + "_" + Helper.getProperName(this.table) + "_thread_all";
            this.tmpTableName = this.tmpTableName.toLowerCase().trim();

            // $VOLTID in the configured path becomes the temp table name, giving one folder per
            // transient table.
            this.FILESTORE_VOLT_PATH = this.getVarData("$FILESTORE_VOLT_PATH").replace("$VOLTID", this.tmpTableName);
            // mkdir -p does not fail when the folder already exists from an earlier run.
            String CMD_CREATE_FILESTORE_VOLT_PATH = this.getVarData(this.getVarData("$SHELL_CALL")).replace("$COMMAND", "mkdir -p " + this.FILESTORE_VOLT_PATH);
            info("Running: " + CMD_CREATE_FILESTORE_VOLT_PATH);
            Helper.runLocalShellSilentScript(this, CMD_CREATE_FILESTORE_VOLT_PATH);

            String ddl = this.getCreateTempTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
            // The drop runs first with errors ignored, so a leftover table of the same name does
            // not make the CREATE below fail.
            jc.executeQueryIgnoreSilent(this, tmpDatabase, "DROP TABLE IF EXISTS " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName), true);
            jc.executeQuery(this, tmpDatabase, ddl);

            // Truncation happens only when the target already exists. A failed truncate aborts
            // initialization before the node group is created.
            if (this.truncate && jc.mppTableExists(this, catalog, schema, table)) {
                String truncTargetQuery = this.getVarData("$QUERY_TRUNCATE");
                truncTargetQuery = truncTargetQuery.replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
                if (!jc.executeQuery(this, catalog, truncTargetQuery))
                    return false;
            }
            this.parallelNodeGroup = new ParallelGroupNode(this.threads);
            dbLogInfo("Loader initialized with " + this.threads + " parallel threads");

            // This creates the target when needed and fills sourceColumns and targetColumns, which
            // the insert path of merge relies on.
            if (!assertTargetTable()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
        return true;
    }

    @Override
    public synchronized boolean parallelLoadStart(BaseStep sender_step, Object data_object) {
        // Once halted, each further file is rejected and the source step is flagged as well, so it
        // can stop producing files.
        if (this.hasParallelLoadIssues || this.haltRequested) {
            this.error("Step has load issues, setting haltRequested = true");
            this.sourceStep.haltRequested = true;
            this.haltRequested = true;
            return false;
        }

        if (data_object instanceof File) {
            File f = (File) data_object;
            JdbcTargetDataBricksLoaderThread node = new JdbcTargetDataBricksLoaderThread(this, "Stage." + f.getName(), f);
            // silentAction gzips the file before it is queued. The loader then sees a .gz name in
            // execute and only copies it.
            node.silentAction();
            // A false result only means the node was queued, so the file is accepted either way.
            if (!parallelNodeGroup.addNodeStart(node)) {
                info("Stage is busy [Queued] --> " + f.getName());
            } else {
                info("Stage is running [running] --> " + f.getName());
            }
            return true;
        } else {
            dbLogError("Incompatible object type received");
            return false;
        }
    }

    public long getTargetTableRowCount() {
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            jc.connect(this, catalog);
            String output = jc.getQueryTupleIgnore(this.catalog, "SELECT COUNT(*) FROM " + Helper.getTablePathNQ(this, catalog, schema, table));
            // Null or empty output and any exception all give 0. A result of 0 therefore does not
            // distinguish an empty table from a failed count.
            if (Helper.isNullOrEmptyStr(output)) {
                return 0;
            }
            return Long.parseLong(output);
        } catch (Exception e) {
            return 0;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    String getCreateTempTableDDLTemplate() {
        String ddl_template = "CREATE TABLE $TARGET (" + this.transitMeta.getColumnsWithDataTypesCSV_QUOTED("").toLowerCase() + ") USING com.databricks.spark.csv OPTIONS (path '" + this.FILESTORE_VOLT_PATH.replace("/dbfs", "dbfs://") + "', header 'false', delimiter '|')";
        return ddl_template;
    }

    String getCreateDeltaTableDDLTemplate() {
        String ddl_template = "CREATE TABLE $TARGET (" + this.transitMeta.getColumnsWithDataTypesCSV_QUOTED("").toLowerCase() + ") USING DELTA";
        // partition.columns is inserted as written. assertTargetTable then lower-cases the whole
        // DDL, including these names.
        if (loadOptionsArg.isTrue("is.partition")) {
            ddl_template = ddl_template + " PARTITIONED BY (" + loadOptionsArg.getString("partition.columns") + ")";
        }
        return ddl_template;
    }

    boolean assertTargetTable() {
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            jc.connect(this, catalog);
            // The target is created only when missing. An existing table keeps its own columns,
            // which is why they are read back below.
            if (!jc.mppTableExists(this, catalog, schema, table)) {
                String ddl = getCreateDeltaTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
                jc.executeQuery(this, catalog, ddl.toLowerCase());
                dbLogInfo("Table created: " + Helper.getTablePathNQ(this, catalog, schema, table));
            }

            for (Column col : this.transitMeta.columnsList) {
                mapper.addSourceColumn(col);
            }

            // WHERE 1=0 returns no rows but still yields the target's column metadata.
            for (IntegratorColumn col : jc.getIntegratorColumnsFromQuery(this.catalog, "SELECT * FROM " + Helper.getTablePathNQ(this, catalog, schema, table) + " WHERE 1=0")) {
                mapper.addTargetColumn(col.getColumn());
            }

            this.sourceColumns = mapper.getCommonColumnsSelectSourceCSV("");
            this.targetColumns = mapper.getCommonColumnsSelectTargetCSV("");

        } catch (Exception e) {
            dbLogError("Assert failed", e);
            return false;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
        return true;
    }

    /**
     * A non-blank key string selects the keyed MERGE; otherwise rows are only appended.
     */
    MaestroState merge() throws Exception {
        if (this.sourceStep.getKeys().trim().length() > 0) {
            return runDeltaMerge();
        } else {
            return runDirectMerge();
        }
    }

    MaestroState runDirectMerge() throws Exception {
        JdbcConnection jc = null;
        try {
            info("Running insert");
            jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            jc.connect(this, catalog);
            String mergeQuery;
            // With column links, the link names are resolved against both the transient table and
            // the target each time the insert runs.
            if (this.columnLinkMapper.links.size() > 0) {
                this.columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
                this.columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);

                mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
                mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table));
                mergeQuery = mergeQuery.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));

                mergeQuery = mergeQuery.replace("$TARGET_COLUMNS", this.columnLinkMapper.getTargetColumnsCSVQuoted(this));
                mergeQuery = mergeQuery.replace("$SOURCE_COLUMNS", this.columnLinkMapper.getSourceColumnsCSVQuoted(this));
                if (!jc.executeQuery(this, catalog, mergeQuery)) {
                    return MaestroState.FAILED;
                }
                return MaestroState.COMPLETE;
            } else {
                // This is a plain append. Rows already in the target are left as they are, and
                // every row of the transient table is added.
                mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
                mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table));
                mergeQuery = mergeQuery.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
                mergeQuery = mergeQuery.replace("$TARGET_COLUMNS", this.targetColumns);
                mergeQuery = mergeQuery.replace("$SOURCE_COLUMNS", this.sourceColumns);

                if (!jc.executeQuery(this, catalog, mergeQuery)) {
                    return MaestroState.FAILED;
                }
            }

        } catch (Exception e) {
            dbLogError("Direct merge failed", e);
            return MaestroState.FAILED;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
        return MaestroState.COMPLETE;
    }

    MaestroState runDeltaMerge() throws Exception {
        // With truncate on, the target was emptied during initialization, so there is nothing to
        // match and a plain insert is used.
        if (this.truncate) {
            dbLogInfo("Truncate is ON, switching to direct insert");
            return runDirectMerge();
        }

        JdbcConnection jc = null;
        try {
            info("Running key based upsert");
            jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            jc.connect(this, catalog);

            this.columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
            this.columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);

            // Keys are split on "/", so "id/region" gives two join keys. Matching rows are updated
            // from the transient table, and the rest are inserted with the linked column lists.
            String mergeQuery = "MERGE INTO " + Helper.getTablePathNQ(this, catalog, schema, table) + " USING " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName) + " ON " + this.columnLinkMapper.getEquiJoinKeysConditionPushScan(sourceStep.getKeys().split("/"), this.tmpTableName, this.table, loadOptionsArg) + " WHEN MATCHED THEN UPDATE SET " + this.columnLinkMapper.getUpdateSetCondition(this.tmpTableName, this.table) + " WHEN NOT MATCHED THEN INSERT (" + this.columnLinkMapper.getTargetColumns() + ") VALUES (" + this.columnLinkMapper.getSourceColumns() + ")";
            if (!jc.executeQuery(this, catalog, mergeQuery)) {
                return MaestroState.FAILED;
            }

        } catch (Exception e) {
            dbLogError("Delta merge failed", e);
            return MaestroState.FAILED;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
        return MaestroState.COMPLETE;
    }

    String getEquiJoinKeysCondition_Deprecated() {
        String condition = "";
        for (String str : sourceStep.getKeys().split("/")) {
            // For keys "id/ region" the result is "A.id = B.id AND A.region = B.region", with each
            // key trimmed.
            String expr = "A." + str.trim() + " = B." + str.trim();
            if (condition.length() > 0) {
                condition = condition + " AND " + expr;
            } else {
                condition = expr;
            }
        }
        return condition;
    }

    public String getDeltaExpression() throws Exception {
        JdbcConnection jc = null;
        ResultSet rs = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            jc.connect(this, catalog);

            // The two-argument getTablePathNQ builds the path from schema and table only, without
            // the catalog.
            String sql = "SELECT MAX(" + sourceStep.getWatermarkExpression() + ") FROM " + Helper.getTablePathNQ(this, this.schema, this.table);
            if (!loadOptionsArg.isDefault("delta.watermark.query")) {
                // In the override query, $EXPRESSION and $COLUMN both receive the same watermark
                // expression, and $TARGET receives the table path.
                sql = loadOptionsArg.getString("delta.watermark.query").replace("$EXPRESSION", sourceStep.getWatermarkExpression()).replace("$COLUMN", sourceStep.getWatermarkExpression()).replace("$TARGET", Helper.getTablePathNQ(this, this.schema, this.table));
            }
            dbLogInfo("Running delta watermark sql: " + sql);
            rs = jc.getResultSet(this.getVarData(sql));
            ResultSetMetaData rsmd = rs.getMetaData();
            // A MAX query returns exactly one row. On an empty table its value is null.
            rs.next();
            int sqlType = rsmd.getColumnType(1);
            String value = rs.getString(1);
            String output = value;
            dbLogInfo("Watermark value is: " + value);
            if (value == null) {
                // With no watermark the filter is always true, so the source is read in full.
                return "WHERE 1=1";
            }

            // Numeric watermarks are compared unquoted, everything else as a literal
            if (sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER || sqlType == Types.BIGINT || sqlType == Types.FLOAT || sqlType == Types.REAL || sqlType == Types.DOUBLE || sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
                // A maximum of 42 gives "WHERE <expression> >= 42". Using >= means rows equal to
                // the watermark are read again.
                return "WHERE " + this.sourceStep.getWatermarkExpression() + " >= " + output;

            } else {
                // A maximum of O'Neil gives "WHERE <expression> >= 'O''Neil'", because single
                // quotes are doubled inside the literal.
                return "WHERE " + this.sourceStep.getWatermarkExpression() + " >= '" + (output == null ? null : output.replace("'", "''")) + "'";
            }

        } catch (Exception e) {
            // The exception is rethrown to the caller, and the finally block still unlocks the
            // connection.
            throw e;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }

    }

}
