package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.ColumnMapper;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelGzipCompressorNode;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.IntegratorColumn;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

/**
 * Redshift target step. Incoming files are moved into a local stage folder and gzipped by parallel
 * nodes. After all nodes finish, the folder is put to S3 through the stage connection (as
 * RedshiftStage does), one COPY loads the S3 prefix into a transient table, and an insert (or a
 * key-based delete then insert) moves the rows into the target table.
 */
public class JdbcTargetRedShift extends BaseStep {

    public String connection = "";
    /**
     * These defaults apply only until initializeDerivative overwrites them from the step element.
     */
    public String catalog = "DEFAULT";
    public String schema = "ADMIN";
    public String table = "";
    //load options
    AgentArg loadOptionsArg = null;
    /**
     * This is the thread limit of the ParallelGroupNode built in parallelLoadInitialize.
     */
    int threads = 1;
    boolean truncate = false;
    ParallelGroupNode parallelNodeGroup = null;
    //Transient table location
    String tmpDatabase = "ELTMAESTRO";
    String tmpSchema = "ADMIN";
    /**
     * Null until parallelLoadInitialize runs.
     */
    String tmpTableName = null;
    ColumnMapper mapper = new ColumnMapper();
    String sourceColumns = "";
    String targetColumns = "";
    //S3 stage: the object storage connection, the key prefix of this target and the local folder
    //holding the gzipped parts until they are put
    String stageConnection = "";
    public String stagePath = "";
    File stageDir = null;

    public JdbcTargetRedShift(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        try {
            connection = getVarData(getValue("connection", stepDetailElement));
            catalog = getVarData(getValue("catalog", stepDetailElement));
            schema = getVarData(getValue("schema", stepDetailElement));
            table = getVarData(getValue("table", stepDetailElement));
            // Throws NumberFormatException on an empty or non-numeric value, which makes
            // initialization fail.
            threads = Integer.parseInt(getVarData(getValue("threads", stepDetailElement)));
            truncate = Helper.isTrue(getValue("truncate", stepDetailElement));
            // This holds load.options (the COPY template), keep.temp and delta.watermark.query.
            loadOptionsArg = new AgentArg(getVarData(getValue("loadOptionsArg", stepDetailElement)));
            // The job's object storage connection stages the files, as in CopyIntoRS.
            stageConnection = getObjectStorageConnectionName();
            // These values are provisional. They are used only to connect in
            // parallelLoadInitialize, which then replaces them with jc.mppCatalog and
            // jc.mppSchema.
            tmpDatabase = job.jobVariables.getVariableValue("$SYSTEM_DEFAULT_DATABASE");
            tmpSchema = job.jobVariables.getVariableValue("$SYSTEM_DEFAULT_SCHEMA");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public MaestroState executeDerivative() {
        try {
            // A failed node or a halt stops the remaining nodes before the exit status is read.
            if (this.hasParallelLoadIssues || this.haltRequested) {
                this.dbLogError("Terminating parallel loaders");
                this.parallelNodeGroup.haltNodes();
            }
            // The load and merge run only when every parallel node finished COMPLETE. Otherwise
            // the target is left untouched.
            MaestroState state = parallelNodeGroup.getExitStatus();
            if (state != MaestroState.COMPLETE) {
                dbLogError("Error occured while loading");
                return MaestroState.FAILED;
            } else {
                dbLogInfo("Merging to target");
                // An exception thrown by merge also ends as FAILED through the catch below.
                return merge();
            }
        } catch (Exception ex) {
            dbLogError(ex);
            return MaestroState.FAILED;
        }
    }

    @Override
    public boolean runCleanup() {
        try {
            // A failure to delete the folder is ignored, and the transient table is still dropped.
            if (stageDir != null) {
                Helper.deleteFolder(stageDir);
            }
        } catch (Exception ex) {
        }
        // With keep.temp set, the transient table survives for inspection. A later
        // parallelLoadInitialize will still drop and recreate it.
        if (loadOptionsArg.isTrue("keep.temp")) {
            dbLogInfo("Transient table is not dropped: " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
            return true;
        }
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, tmpDatabase);
            jc.executeQuery(this, tmpDatabase, getVarData("$QUERY_DROP_TABLE").replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    @Override
    public boolean parallelLoadInitialize(BaseStep sender_step) {
        JdbcConnection jc = null;
        try {
            // Only JdbcSource and DataSource produce the file objects parallelLoadStart expects.
            if (sender_step instanceof JdbcSource == false && sender_step instanceof DataSource == false) {
                dbLogError("Incompatible source step");
                return false;
            }
            // A rejected source leaves sourceStep unchanged.
            sourceStep = sender_step;

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, tmpDatabase);
            // The transient table lives in the connection's own catalog/schema, not the target's.
            tmpDatabase = jc.mppCatalog;
            tmpSchema = jc.mppSchema;
            // The name is fixed per connection/catalog/schema/table, so two steps writing the same
            // target share one transient table and one S3 prefix.
            tmpTableName = "volt_" + Helper.getProperName(connection) + "_" + Helper.getProperName(catalog) + "_" + Helper.getProperName(schema) + "_" + Helper.getProperName(table) + "_thread_all";
            // For example, connection rs1, catalog DEV, schema ADMIN and table ORDERS give
            // volt_rs1_DEV_ADMIN_ORDERS_thread_all, provided getProperName leaves these names
            // unchanged.
            tmpTableName = tmpTableName.trim();
            // The S3 prefix follows RedshiftStage's "$ELTMAESTRO_PIPE_NAME/stage/<name>" layout.
            stagePath = getVarData("$ELTMAESTRO_PIPE_NAME/stage/" + tmpTableName.toLowerCase());
            stageDir = Helper.getGUIDFolder(this);
            if (!stageDir.exists()) {
                stageDir.mkdirs();
            }

            String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
            // Errors are ignored so that a missing table does not fail this step. A table left by
            // an earlier run or by keep.temp is removed before the new one is created.
            jc.executeQueryIgnoreSilent(this, tmpDatabase, getVarData("$QUERY_DROP_TABLE").replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)), true);
            jc.executeQuery(this, tmpDatabase, ddl);

            //Truncate target table if option is set
            if (truncate) {
                String truncTargetQuery = getVarData("$QUERY_TRUNCATE").replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
                // A failed truncate fails initialization only when the target exists. A missing
                // target is created afterwards by assertTargetTable.
                if (!jc.executeQuery(this, catalog, truncTargetQuery) && jc.mppTableExists(this, catalog, schema, table))
                    return false;
            }
            // Any failure before this line leaves parallelNodeGroup null.
            parallelNodeGroup = new ParallelGroupNode(threads);
            dbLogInfo("Loader initialized with " + threads + " parallel threads");
            dbLogInfo("Stage: " + stageConnection + " " + stagePath + " <- " + stageDir.getAbsolutePath());

            // This runs after the transient table exists. It may create the target from the same
            // DDL template, so both tables start with the same columns.
            if (assertTargetTable() == false) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    @Override
    synchronized public boolean parallelLoadStart(BaseStep sender_step, Object data_object) {
        // The method is synchronized, so parts from parallel producers are moved and queued one at
        // a time.
        if (this.hasParallelLoadIssues || this.haltRequested) {
            error("Step has load issues, setting haltRequested = true");
            // Stopping the source as well prevents further files from being produced after a load
            // failure.
            sourceStep.haltRequested = true;
            this.haltRequested = true;
            return false;
        }

        if (data_object instanceof File) {
            File f = (File) data_object;
            // The part moves into the stage folder, where a node gzips it; merge puts the whole
            // folder to S3 at once.
            File stageFile = new File(stageDir, f.getName());
            try {
                // FileUtils.moveFile throws when the destination exists, so a second part with the
                // same file name fails the load.
                FileUtils.moveFile(f, stageFile);
            } catch (Exception ex) {
                dbLogError("Cannot move " + f.getAbsolutePath() + " to the stage folder", ex);
                // The flag makes every later call, and executeDerivative, stop the load.
                this.hasParallelLoadIssues = true;
                return false;
            }
            ParallelGzipCompressorNode node = new ParallelGzipCompressorNode(this, "Stage." + f.getName(), stageFile);
            // A false return means the group is at its thread limit and the node was queued.
            if (!parallelNodeGroup.addNodeStart(node)) {
                info("Stage is busy [Queued] --> " + f.getName());
            } else {
                info("Stage is running [running] --> " + f.getName());
            }
            // A queued node still counts as accepted.
            return true;
        } else {
            dbLogError("Incompatible object type received");
            return false;
        }
    }

    /**
     * Returns 0 both for an empty table and on any error, including a missing table, so callers
     * cannot tell these apart.
     */
    public long getTargetTableRowCount() {
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);
            String output = jc.getQueryTupleIgnore(catalog, "SELECT COUNT(*) FROM " + Helper.getTablePathNQ(this, catalog, schema, table));
            if (Helper.isNullOrEmptyStr(output)) {
                return 0;
            } else {
                return Long.parseLong(output);
            }
        } catch (Exception ex) {
            return 0;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    //System Methods
    String getCreateTableDDLTemplate() {
        // The column list comes from transitMeta, the metadata of the incoming files.
        String ddl_template = "CREATE TABLE $TARGET (" + transitMeta.getColumnsWithDataTypesCSV_QUOTED("") + ")";
        return ddl_template;
    }

    boolean assertTargetTable() {
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);

            // An existing target is used as it is; its columns are never altered here.
            if (jc.mppTableExists(this, catalog, schema, table) == false) {
                String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
                jc.executeQuery(this, catalog, ddl);
                dbLogInfo("Table created: " + Helper.getTablePathNQ(this, catalog, schema, table));
            }

            for (Column col : transitMeta.columnsList) {
                // The source side is transitMeta, the same column list used for the transient
                // table.
                mapper.addSourceColumn(col);
            }

            // The WHERE 1=0 query returns only metadata, giving the target's actual column list
            // without reading any rows.
            for (IntegratorColumn col : jc.getIntegratorColumnsFromQuery(catalog, "SELECT * FROM " + Helper.getTablePathNQ(this, catalog, schema, table) + " WHERE 1=0")) {
                mapper.addTargetColumn(col.getColumn());
            }

            // Only columns present on both sides are mapped, so extra target columns are left to
            // their defaults.
            this.sourceColumns = mapper.getCommonColumnsSelectSourceCSV("");
            this.targetColumns = mapper.getCommonColumnsSelectTargetCSV("");
            return true;
        } catch (Exception ex) {
            dbLogError("Assert failed", ex);
            return false;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    MaestroState merge() throws Exception {
        JdbcConnection jc = null;
        GeneralConnection gc = null;
        try {
            // Put the gzipped parts to S3
            info("Staging files to " + stagePath);
            gc = GeneralConnectionProvider.getGeneralConnection(stageConnection);
            List<MaestroDataObject> files = Helper.getLocalFolderMDO(stageDir);
            // putFiles is called even when the folder is empty.
            if (!gc.putFiles(this, files, stagePath)) {
                throw new Exception("Cannot stage files to " + stagePath);
            }

            // Copying staged files into the transient table. load.options must hold the COPY
            // statement, for example
            // copy $TARGET from 's3://$bucket.name/$STAGEPATH' iam_role '$iam.role' delimiter '|' gzip
            // The stage connection fills in its own arguments, as in RedshiftStage.
            if (files.isEmpty()) {
                // The transient table was created empty in parallelLoadInitialize, so the insert
                // that follows adds no rows and a delta delete removes none.
                dbLogInfo("No files staged, nothing to copy");
            } else {
                info("Running copy");
                jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
                jc.connect(this, tmpDatabase);
                String copyTemplate = loadOptionsArg.getArgValue("load.options");
                dbLogInfo("Using Copy Command: " + copyTemplate);
                // stage variables are filled by gc before $TARGET and $STAGEPATH are replaced.
                // $STAGEPATH gets a trailing slash, so COPY reads only keys under this prefix, for
                // example .../volt_rs1_dev_admin_orders_thread_all/.
                String copyCommand = gc.getVarData(copyTemplate).replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)).replace("$STAGEPATH", stagePath + "/");
                if (!jc.executeQuery(this, tmpDatabase, copyCommand)) {
                    throw new Exception("Copy command failed");
                }
            }
        } finally {
            // The staged objects are removed whether or not the COPY succeeded.
            if (gc != null) {
                // This also runs after a failed put or COPY, so partly uploaded objects are
                // removed too.
                gc.cleanFiles(this, stagePath);
            }
            if (jc != null) {
                Helper.unlock(jc);
            }
        }

        // Keys are "/"-separated. A non-blank keys string selects the key-based delta merge, as in
        // JdbcTargetSnowFlake.
        if (sourceStep.getKeys().trim().length() > 0) {
            return runDeltaMerge();
        } else {
            return runDirectMerge();
        }
    }

    MaestroState runDirectMerge() throws Exception {
        JdbcConnection jc = null;
        try {
            info("Running insert");
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);
            String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
            mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
                    .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
            // Explicit column links, when defined, replace the name-matched column lists that
            // assertTargetTable computed.
            if (columnLinkMapper.links.size() > 0) {
                columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
                columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);
                mergeQuery = mergeQuery.replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
                        .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
            } else {
                mergeQuery = mergeQuery.replace("$TARGET_COLUMNS", this.targetColumns)
                        .replace("$SOURCE_COLUMNS", this.sourceColumns);
            }
            if (jc.executeQuery(this, catalog, mergeQuery) == false) {
                return MaestroState.FAILED;
            }
            return MaestroState.COMPLETE;
        } catch (Exception ex) {
            dbLogError("Direct merge failed", ex);
            return MaestroState.FAILED;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    MaestroState runDeltaMerge() throws Exception {
        //If truncate option is ON then switch to insert
        if (this.truncate == true) {
            dbLogInfo("Truncate is ON, switching to direct insert");
            // The target was already emptied in parallelLoadInitialize, so a delete would find
            // nothing to remove.
            return runDirectMerge();
        }

        JdbcConnection jc = null;
        try {
            info("Running key based upsert");
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);
            String targetTable = Helper.getTablePathNQ(this, catalog, schema, table);
            String sourceTable = Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName);
            String deleteQuery;
            String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
            mergeQuery = mergeQuery.replace("$TARGET_TABLE", targetTable).replace("$SOURCE_TABLE", sourceTable);
            // Redshift takes no alias on the DELETE target, so the keys are matched with USING
            // (linked columns) or with RSFileLoader's key-list IN form.
            if (columnLinkMapper.links.size() > 0) {
                columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
                columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);
                deleteQuery = "DELETE FROM " + targetTable + " USING " + sourceTable + " WHERE "
                        + columnLinkMapper.getEquiJoinKeysConditionTableAlias(sourceStep.getKeys().split("/"), this.table, this.tmpTableName);
                mergeQuery = mergeQuery.replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
                        .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
            } else {
                deleteQuery = "DELETE FROM $TARGET WHERE ($KEY_COLUMNS) IN (SELECT $KEY_COLUMNS FROM $SOURCE)";
                // For example, keys "id / region" give DELETE FROM target WHERE (id, region) IN
                // (SELECT id, region FROM transient).
                deleteQuery = deleteQuery.replace("$TARGET", targetTable).replace("$SOURCE", sourceTable).replace("$KEY_COLUMNS", getKeyColumnsCSV());
                mergeQuery = mergeQuery.replace("$TARGET_COLUMNS", this.targetColumns)
                        .replace("$SOURCE_COLUMNS", this.sourceColumns);
            }
            // The delete and insert run as separate statements. If the insert fails, the matching
            // target rows are already deleted unless the connection wraps both in a transaction.
            if (jc.executeQuery(this, catalog, deleteQuery) == false) {
                return MaestroState.FAILED;
            }
            if (jc.executeQuery(this, catalog, mergeQuery) == false) {
                return MaestroState.FAILED;
            }
            return MaestroState.COMPLETE;
        } catch (Exception ex) {
            dbLogError("Delta merge failed", ex);
            return MaestroState.FAILED;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    /**
     * Keys are "/"-separated. For example, "id / region" becomes "id, region".
     */
    String getKeyColumnsCSV() {
        String keyColumns = "";
        // An empty leading piece leaves no trace, so "/id" still gives "id". String.split drops a
        // trailing empty piece, so "id/" also gives "id".
        for (String str : this.sourceStep.getKeys().split("/")) {
            if (keyColumns.length() > 0) {
                keyColumns = keyColumns + ", " + str.trim();
            } else {
                keyColumns = str.trim();
            }
        }
        return keyColumns;
    }

    public String getDeltaExpression() throws Exception {
        JdbcConnection jc = null;
        ResultSet rs = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);
            //get watermark metric if exists else run common query
            String sql = "SELECT MAX(" + this.sourceStep.getWatermarkExpression() + ") FROM " + Helper.getTablePathNQ(this, schema, table);
            // A custom query replaces the default one. Both $EXPRESSION and $COLUMN receive the
            // watermark expression, for example SELECT MAX($COLUMN) FROM $TARGET.
            if (loadOptionsArg.isDefault("delta.watermark.query") == false) {
                sql = loadOptionsArg.getString("delta.watermark.query");
                sql = sql.replace("$EXPRESSION", this.sourceStep.getWatermarkExpression());
                sql = sql.replace("$COLUMN", this.sourceStep.getWatermarkExpression());
                sql = sql.replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
            }
            dbLogInfo("Running delta watermark sql: " + sql);
            // Variables are resolved after the placeholder replacements, so a variable carried in
            // by the expression is resolved too.
            rs = jc.getResultSet(getVarData(sql));
            ResultSetMetaData rsmd = rs.getMetaData();
            // MAX always yields one row. On an empty table the value is null.
            rs.next();
            int sqlType = rsmd.getColumnType(1);
            String output = rs.getString(1);
            dbLogInfo("Max value is: " + output);
            // An empty target or an all-null column gives a filter that selects every source row.
            if (output == null) return "WHERE 1=1";
            // Numeric types are compared unquoted; all other types (dates, times, strings) are quoted.
            // The comparison is >= rather than >, so rows at the watermark value are extracted
            // again; the key-based delete+insert removes the duplicates.
            if (sqlType == java.sql.Types.BIGINT || sqlType == java.sql.Types.INTEGER || sqlType == java.sql.Types.SMALLINT || sqlType == java.sql.Types.TINYINT
                    || sqlType == java.sql.Types.NUMERIC || sqlType == java.sql.Types.FLOAT || sqlType == java.sql.Types.DOUBLE || sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.REAL) {
                // For example, a maximum of 1050 on column id gives WHERE id >= 1050.
                return "WHERE " + this.sourceStep.getWatermarkExpression() + " >= " + output;
            } else {
                // Single quotes are doubled, as in the sibling sinks, so the value stays one literal.
                return "WHERE " + this.sourceStep.getWatermarkExpression() + " >= '" + (output == null ? null : output.replace("'", "''")) + "'";
            }
        } finally {
            Helper.dispose(rs);
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

}
