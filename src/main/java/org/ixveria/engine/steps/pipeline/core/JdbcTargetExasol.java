/*
 * Loads data files from a JdbcSource or DataSource step into a target table through a staging
 * table, then merges the staged rows into the target. parallelLoadInitialize creates the staging
 * table in the connection's mpp catalog and schema, optionally truncates the target, creates the
 * target if it is missing and works out the common column lists. parallelLoadStart hands each
 * received File to a loader thread in a ParallelGroupNode. executeDerivative checks the group's
 * exit status and calls merge(), which runs either a plain insert or a delete-then-insert on the
 * source keys, reading through a decoding view when the source has encoded columns.
 * parallelLoadInitialize must run before parallelLoadStart and executeDerivative, because only it
 * creates parallelNodeGroup and sets the staging names.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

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

public class JdbcTargetExasol extends BaseStep {
    public String connection = "";
    public String catalog = "DEFAULT";
    public String schema = "ADMIN";
    public String table = "";
    /**
     * Holds option keys read elsewhere in this class: load.options, keep.temp and
     * delta.watermark.query. It stays null until initializeDerivative succeeds, and runCleanup and
     * getLoadCommand dereference it.
     */
    AgentArg loadOptionsArg = null;
    /**
     * Sets the size of the ParallelGroupNode; a value that does not parse as an integer makes
     * initializeDerivative return false.
     */
    int threads = 1;
    boolean truncate = false;
    /**
     * Created only in parallelLoadInitialize; executeDerivative and parallelLoadStart call it
     * without a null check.
     */
    ParallelGroupNode parallelNodeGroup = null;
    /**
     * Replaced by the connection's mppSchema in parallelLoadInitialize, so the staging table and
     * view live in that schema, not in the target schema.
     */
    String tmpSchema = "ADMIN";
    String tmpTableName = null;
    String tmpViewName = null;
    int currentIndex = 0;
    /**
     * Collects source columns from transitMeta and target columns from the live table, so that
     * only columns present on both sides are inserted.
     */
    ColumnMapper mapper = new ColumnMapper();
    /**
     * Quoted CSVs of the common columns, filled by assertTargetTable and used by the insert and
     * delete paths when no column links are configured.
     */
    String sourceColumns = "";
    String targetColumns = "";

    public JdbcTargetExasol(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        try {
            connection = this.getVarData(this.getValue("connection", stepDetailElement));
            catalog = this.getVarData(this.getValue("catalog", stepDetailElement));
            schema = this.getVarData(this.getValue("schema", stepDetailElement));
            table = this.getVarData(this.getValue("table", stepDetailElement));
            threads = Integer.parseInt(this.getVarData(this.getValue("threads", stepDetailElement)));
            // Unlike the other settings, truncate is read without getVarData substitution.
            truncate = Helper.isTrue(this.getValue("truncate", stepDetailElement));
            loadOptionsArg = new AgentArg(this.getVarData(this.getValue("loadOptionsArg", stepDetailElement)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public MaestroState executeDerivative() {
        try {
            // Halting the nodes does not return early; the exit status checked next decides the
            // result.
            if (this.hasParallelLoadIssues || this.haltRequested) {
                dbLogError("Terminating parallel loaders");
                this.parallelNodeGroup.haltNodes(); // Halt all threads in parallel
            }

            // Any status other than COMPLETE fails the step before anything touches the target
            // table.
            MaestroState state = this.parallelNodeGroup.getExitStatus();
            if (state != MaestroState.COMPLETE) {
                this.dbLogError("Error occured while loading");
                return MaestroState.FAILED;
            }

            this.dbLogInfo("Merging to target");
            return merge();

        } catch (Exception e) {
            this.dbLogError(e);
            return MaestroState.FAILED;
        }
    }

    @Override
    public boolean runCleanup() {
        // With keep.temp set, the staging table and view are left in place for inspection.
        if (this.loadOptionsArg.isTrue("keep.temp")) {
            this.dbLogInfo("Transient table is not dropped: " + Helper.getTablePathNQ(this, tmpSchema, tmpTableName));
            return true;
        }

        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            jc.connect(this, jc.mppCatalog);
            // Both drops use IF EXISTS, so cleanup also succeeds when the view was never created,
            // which is the case for unencoded sources.
            jc.executeQuery(this, jc.mppCatalog, "DROP TABLE IF EXISTS " + Helper.getTablePathNQ(this, tmpSchema, tmpTableName));
            jc.executeQuery(this, jc.mppCatalog, "DROP VIEW IF EXISTS " + Helper.getTablePathNQ(this, tmpSchema, tmpViewName));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (jc != null) {
                // The connection is unlocked in finally so that it is released on both success and
                // failure.
                Helper.unlock(jc);
            }
        }
    }

    @Override
    public boolean parallelLoadInitialize(BaseStep sender_step) {
        JdbcConnection jc = null;

        try {
            // Only these two source types are accepted, because merge reads encoding details from
            // exactly these classes.
            if (sender_step instanceof JdbcSource || sender_step instanceof DataSource) {
                sourceStep = sender_step;
            } else {
                this.dbLogError("Incompatible source step");
                return false;
            }

            jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            jc.connect(this, jc.mppCatalog);
            this.tmpSchema = jc.mppSchema;
            // The name depends only on the target's connection, catalog, schema and table, so
            // repeated runs against the same target reuse the same staging name. With P standing
            // for getProperName, it is
            // volt_P(connection)_P(catalog)_P(schema)_P(table)_thread_all.
            this.tmpTableName = "volt_" + Helper.getProperName(connection) + "_" + Helper.getProperName(catalog) + "_" + Helper.getProperName(schema) + "_" + Helper.getProperName(table) + "_thread_all";
            tmpTableName = tmpTableName.trim();

            this.tmpViewName = "volt_" + Helper.getProperName(connection) + "_" + Helper.getProperName(catalog) + "_" + Helper.getProperName(schema) + "_" + Helper.getProperName(table) + "_thread_all_encoded";
            tmpViewName = tmpViewName.trim();

            // The staging table gets the same column definitions as the transit metadata, and the
            // same template later creates a missing target.
            String ddl = this.getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, tmpSchema, tmpTableName));

            // A leftover staging table from an earlier run is dropped first and errors are
            // ignored; a failing CREATE, however, aborts initialization.
            jc.executeQueryIgnoreSilent(this, jc.mppCatalog, "DROP TABLE IF EXISTS " + Helper.getTablePathNQ(this, tmpSchema, tmpTableName), false);
            if (!jc.executeQuery(this, jc.mppCatalog, ddl)) {
                return false;
            }

            if (this.truncate == true) {
                String truncTargetQuery = this.getVarData("$QUERY_TRUNCATE").replace("$TARGET", Helper.getTablePathNQ(this, this.schema, this.table));
                // A failed truncate only fails initialization when the target table exists; a
                // missing target is accepted because assertTargetTable creates it below.
                if (!jc.executeQuery(this, this.catalog, truncTargetQuery) && jc.mppTableExists(this, this.catalog, this.schema, this.table))
                    return false;
            }

            //Create parallel client group
            this.parallelNodeGroup = new ParallelGroupNode(this.threads);
            this.dbLogInfo("Loader initialized with " + this.threads + " parallel threads");
            // This runs after the truncate, so a target that was absent is created empty here.
            if (!this.assertTargetTable()) {
                return false;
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

    @Override
    public synchronized boolean parallelLoadStart(BaseStep sender_step, Object data_object) {
        if (this.hasParallelLoadIssues || this.haltRequested) {
            this.error("Step has load issues, setting haltRequested = true");
            this.sourceStep.haltRequested = true;
            this.haltRequested = true;
            return false;
        }

        // Each File becomes one loader thread named "Load." plus the file name. Objects of any
        // other type are rejected with an error.
        if (data_object instanceof File f) {
            JdbcTargetExasolLoaderThread node = new JdbcTargetExasolLoaderThread(this, "Load." + f.getName(), f);
            if (!this.parallelNodeGroup.addNodeStart(node)) {
                // When the group does not accept the node, the node's silentAction result decides
                // whether the sender sees success.
                return node.silentAction();
            }

            return true;
        }

        dbLogError("Incompatible object type received");
        return false;
    }

    /**
     * Returns 0 both for an empty result and for any exception, so a 0 does not tell an empty
     * table from a failed query.
     */
    public long getTargetTableRowCount() {
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);

            String output = jc.getQueryTupleIgnore(catalog, "SELECT COUNT(*) FROM " + Helper.getTablePathNQ(this, schema, table));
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

    /**
     * Fills the load.options template: $TARGET becomes the staging table, $LOCALFILE the absolute
     * file path, $SKIP always becomes 0 and $DELIMITER the source step's delimiter. The result
     * then goes through getVarData.
     */
    public String getLoadCommand(File filePath) {
        String loadQuery = this.loadOptionsArg.getArgValue("load.options");

        // Search and replace variables
        loadQuery = loadQuery
                .replace("$TARGET", Helper.getTablePathNQ(this, tmpSchema, tmpTableName))
                .replace("$LOCALFILE", filePath.getAbsolutePath())
                .replace("$SKIP", "0")
                .replace("$DELIMITER", this.sourceStep.getDelimiter());

        return this.getVarData(loadQuery);
    }

    //region Initialization Methods

    String getCreateTableDDLTemplate() {
        // $TARGET is left in place for callers, who point it at either the staging table or the
        // target table.
        String ddl_template = "CREATE TABLE $TARGET (" + this.transitMeta.getColumnsWithDataTypesCSV_QUOTED("") + ")";
        return ddl_template;
    }

    boolean assertTargetTable() {
        JdbcConnection jc = null;

        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);

            // Only a missing target is created; an existing target keeps its own definition, and
            // the result of the CREATE is not checked here.
            if (!jc.mppTableExists(this, catalog, schema, table)) {
                String ddl = this.getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
                jc.executeQuery(this, catalog, ddl);
                this.dbLogInfo("Table created: " + Helper.getTablePathNQ(this, schema, table));
            }

            for (Column col : this.transitMeta.columnsList) {
                this.mapper.addSourceColumn(col);
            }

            // WHERE 1=0 returns no rows, so the query supplies only the target's column metadata.
            for (IntegratorColumn col : jc.getIntegratorColumnsFromQuery(catalog, "SELECT * FROM " + Helper.getTablePathNQ(this, schema, table) + " WHERE 1=0")) {
                this.mapper.addTargetColumn(col.getColumn());
            }

            // Both lists are quoted with double quotes and come from the mapper's common columns,
            // so the insert lists line up column for column.
            sourceColumns = this.mapper.getCommonColumnsSelectSourceCSV("\"");
            targetColumns = this.mapper.getCommonColumnsSelectTargetCSV("\"");

            return true;
        } catch (Exception e) {
            this.dbLogError("Assert failed", e);
            return false;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    //endregion

    //region Common Methods
    boolean isEncoded = false;
    List<String> encodedColumnsList = new ArrayList<String>();
    /**
     * merge rewrites $SOURCE_TABLE to $SOURCE_DECODED_VIEW when the source is encoded. After that,
     * the later $SOURCE_TABLE replacements match nothing and the view path is filled in instead.
     */
    String mergeQueryTemplate = "INSERT INTO $TARGET_TABLE ($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
    /**
     * String.replace fills both $KEYS occurrences, so target rows whose key tuple appears in the
     * staged data are deleted.
     */
    String deleteQueryTemplate = "DELETE FROM $TARGET_TABLE A WHERE ($KEYS) IN (SELECT $KEYS FROM $SOURCE_TABLE)";
    String CREATE_DECODED_VIEW_SQL = null;

    MaestroState merge() throws Exception {
        if (this.sourceStep instanceof JdbcSource) {
            JdbcSource source = (JdbcSource) this.sourceStep;
            // Either kind of JdbcSource encoding marks the load as encoded, but only
            // encodeCustomColumns entries go into the decode list.
            if (!source.encodeCustomColumns.isEmpty() || !Helper.isNullOrEmptyStr(source.encodeColumns)) {
                isEncoded = true;
                for (String column : source.encodeCustomColumns) {
                    // Duplicate column names are added only once.
                    if (!Helper.listContains(encodedColumnsList, column)) {
                        encodedColumnsList.add(column);
                    }
                }
            }
        } else if (this.sourceStep instanceof DataSource) {
            DataSource source = (DataSource) this.sourceStep;
            if (source.isEncoded) {
                isEncoded = true;
                for (String column : source.decodeList) {
                    if (!Helper.listContains(encodedColumnsList, column)) {
                        encodedColumnsList.add(column);
                    }
                }
            }
        }

        if (isEncoded) {
            mergeQueryTemplate = mergeQueryTemplate.replace("$SOURCE_TABLE", "$SOURCE_DECODED_VIEW");
            deleteQueryTemplate = deleteQueryTemplate.replace("$SOURCE_TABLE", "$SOURCE_DECODED_VIEW");

            // The view template is expected to contain $TARGET and $SELECT_QUERY, and the decode
            // template to contain $COLUMN.
            CREATE_DECODED_VIEW_SQL = this.getVarData("$QUERY_VIEW_CREATE");
            String decodeFunction = this.getVarData("$B64DECODEFUNCTION");
            StringBuilder selectSql = new StringBuilder("SELECT ");
            int colCounter = 0;
            String colExpression = "";
            // Builds the view's select over the link mapper's source columns, decoding only the
            // listed ones. For columns id and name, with name encoded and a decode template
            // F($COLUMN), the result is "SELECT id, F(name) AS name FROM" followed by the staging
            // table.
            for (String cName : columnLinkMapper.getSourceColumnsList()) {
                colExpression = cName;
                if (Helper.valueExists(encodedColumnsList, cName)) {
                    colExpression = decodeFunction.replace("$COLUMN", cName);
                    colExpression = colExpression + " AS " + cName;
                }

                if (colCounter == 0) {
                    selectSql.append(colExpression);
                } else {
                    selectSql.append(", ").append(colExpression);
                }
                colCounter++;
            }
            selectSql.append(" FROM ").append(Helper.getTablePathNQ(this, tmpSchema, tmpTableName));

            CREATE_DECODED_VIEW_SQL = CREATE_DECODED_VIEW_SQL.replace("$TARGET", Helper.getTablePathNQ(this, tmpSchema, tmpViewName)).replace("$SELECT_QUERY", selectSql.toString());
        }

        // A non-blank key string selects the key-based upsert. An empty one falls through to a
        // plain insert of every staged row.
        if (this.sourceStep.getKeys().trim().length() > 0) {
            return runDeltaMerge();
        }

        return runDirectMerge();
    }

    MaestroState runDirectMerge() throws Exception {
        JdbcConnection jc = null;
        try {
            this.info("Running insert");
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);

            jc.connect(this, catalog);

            if (this.isEncoded) {
                // The view is created in the mpp catalog before any insert reads it; its result is
                // not checked, so a failure shows up when the insert runs.
                jc.executeQuery(this, jc.mppCatalog, this.CREATE_DECODED_VIEW_SQL);
            }

            // Configured column links take priority. Their source side is resolved against the
            // staging table and their target side against the target table, and only without links
            // are the mapper's common columns used.
            if (!this.columnLinkMapper.links.isEmpty()) {
                columnLinkMapper.updateSourceLinks(this, jc, jc.mppCatalog, this.tmpSchema, this.tmpTableName);
                columnLinkMapper.updateTargetLinks(this, jc, this.catalog, this.schema, this.table);
                String mergeQuery = mergeQueryTemplate
                        .replace("$TARGET_TABLE", Helper.getTablePathNQ(this, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
                        .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));

                if (this.isEncoded) {
                    mergeQuery = mergeQuery.replace("$SOURCE_DECODED_VIEW", Helper.getTablePathNQ(this, tmpSchema, tmpViewName));
                }

                // A false result from executeQuery returns FAILED; the connection is still
                // unlocked in finally.
                if (!jc.executeQuery(this, catalog, mergeQuery)) {
                    return MaestroState.FAILED;
                }
                return MaestroState.COMPLETE;
            } else {
                String mergeQuery = mergeQueryTemplate
                        .replace("$TARGET_TABLE", Helper.getTablePathNQ(this, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", targetColumns)
                        .replace("$SOURCE_COLUMNS", sourceColumns);

                if (this.isEncoded) {
                    mergeQuery = mergeQuery.replace("$SOURCE_DECODED_VIEW", Helper.getTablePathNQ(this, tmpSchema, tmpViewName));
                }

                if (!jc.executeQuery(this, catalog, mergeQuery)) {
                    return MaestroState.FAILED;
                }
                return MaestroState.COMPLETE;
            }
        } catch (Exception e) {
            this.dbLogError("Direct merge failed", e);
            return MaestroState.FAILED;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    /**
     * Turns slash-separated keys into a comma list, for example "id/region" into "id,region". Null
     * or empty input returns null, which runDeltaMerge never passes because merge only calls it
     * for non-blank keys.
     */
    String splitKeys(String keys) {
        String output = "";

        if (Helper.isNullOrEmptyStr(keys)) {
            return null;
        }

        String[] split = keys.split("/");
        for (String s : split) {
            if (output.length() == 0) {
                output = s;
            } else {
                output = output + "," + s;
            }
        }

        return output;
    }

    MaestroState runDeltaMerge() throws Exception {
        // With truncate the target was emptied during initialization, so there is nothing to
        // delete and a plain insert is enough.
        if (this.truncate) {
            this.dbLogInfo("Truncate is ON, switching to direct insert");
            return runDirectMerge();
        }

        JdbcConnection jc = null;
        try {
            info("Running key based upsert");
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);

            jc.connect(this, catalog);

            if (this.isEncoded) {
                jc.executeQuery(this, jc.mppCatalog, this.CREATE_DECODED_VIEW_SQL);
            }

            if (!this.columnLinkMapper.links.isEmpty()) {
                columnLinkMapper.updateSourceLinks(this, jc, jc.mppCatalog, this.tmpSchema, this.tmpTableName);
                columnLinkMapper.updateTargetLinks(this, jc, this.catalog, this.schema, this.table);
                // With keys "id/region" and unencoded data, the query becomes "DELETE FROM
                // <target> A WHERE (id,region) IN (SELECT id,region FROM <staging>)".
                String deleteQuery = deleteQueryTemplate;
                if (this.isEncoded) {
                    deleteQuery = deleteQuery.replace("$SOURCE_DECODED_VIEW", Helper.getTablePathNQ(this, tmpSchema, tmpViewName))
                            .replace("$TARGET_TABLE", Helper.getTablePathNQ(this, schema, table))
                            .replace("$KEYS", splitKeys(this.sourceStep.getKeys()));
                } else {
                    deleteQuery = deleteQuery.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpSchema, tmpTableName))
                            .replace("$TARGET_TABLE", Helper.getTablePathNQ(this, schema, table))
                            .replace("$KEYS", splitKeys(this.sourceStep.getKeys()));
                }

                // The delete runs before the insert so that staged rows replace matching target
                // rows instead of duplicating them; if the delete fails, the insert is skipped.
                if (!jc.executeQuery(this, catalog, deleteQuery)) {
                    return MaestroState.FAILED;
                }

                String mergeQuery = mergeQueryTemplate
                        .replace("$TARGET_TABLE", Helper.getTablePathNQ(this, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
                        .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));

                if (this.isEncoded) {
                    mergeQuery = mergeQuery.replace("$SOURCE_DECODED_VIEW", Helper.getTablePathNQ(this, tmpSchema, tmpViewName));
                }

                if (!jc.executeQuery(this, catalog, mergeQuery)) {
                    return MaestroState.FAILED;
                }
                return MaestroState.COMPLETE;
            } else {
                // Same delete as the linked branch; only the column lists used by the insert
                // differ.
                String deleteQuery = deleteQueryTemplate;
                if (this.isEncoded) {
                    deleteQuery = deleteQuery.replace("$SOURCE_DECODED_VIEW", Helper.getTablePathNQ(this, tmpSchema, tmpViewName))
                            .replace("$KEYS", splitKeys(this.sourceStep.getKeys()))
                            .replace("$TARGET_TABLE", Helper.getTablePathNQ(this, schema, table));
                } else {
                    deleteQuery = deleteQuery.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpSchema, tmpTableName))
                            .replace("$KEYS", splitKeys(this.sourceStep.getKeys()))
                            .replace("$TARGET_TABLE", Helper.getTablePathNQ(this, schema, table));
                }

                if (!jc.executeQuery(this, catalog, deleteQuery)) {
                    return MaestroState.FAILED;
                }

                String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
                // Uses the mapper's common column lists, since no links are configured.
                mergeQuery = mergeQueryTemplate
                        .replace("$TARGET_TABLE", Helper.getTablePathNQ(this, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", targetColumns)
                        .replace("$SOURCE_COLUMNS", sourceColumns);

                if (this.isEncoded) {
                    mergeQuery = mergeQuery.replace("$SOURCE_DECODED_VIEW", Helper.getTablePathNQ(this, tmpSchema, tmpViewName));
                }

                if (!jc.executeQuery(this, catalog, mergeQuery)) {
                    return MaestroState.FAILED;
                }
                return MaestroState.COMPLETE;
            }
        } catch (Exception e) {
            this.dbLogError("Delta merge failed", e);
            return MaestroState.FAILED;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    /**
     * Joins each slash-separated key with A. and B. aliases, so "id/region" gives "A.id = B.id AND
     * A.region = B.region".
     */
    String getEquiJoinKeysCondition_Deprecated() {
        String condition = "";
        for (String key : this.sourceStep.getKeys().split("/")) {
            String expr = "A." + key.trim() + " = B." + key.trim();
            if (!condition.isEmpty()) {
                condition = condition + " AND " + expr;
            } else {
                condition = expr;
            }
        }

        return condition;
    }

    /**
     * Reads the target's current maximum watermark and returns a WHERE clause for the source that
     * selects rows at or above it.
     */
    public String getDeltaExpression() throws Exception {
        JdbcConnection jc = null;
        ResultSet rs = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);

            String sql = "SELECT MAX(" + this.sourceStep.getWatermarkExpression() + ") FROM " + Helper.getTablePathNQ(this, schema, table);
            if (!this.loadOptionsArg.isDefault("delta.watermark.query")) {
                // A custom query replaces the default MAX query; $EXPRESSION and $COLUMN both
                // receive the watermark expression, and $TARGET the target table.
                sql = this.loadOptionsArg.getString("delta.watermark.query")
                        .replace("$EXPRESSION", this.sourceStep.getWatermarkExpression())
                        .replace("$COLUMN", this.sourceStep.getWatermarkExpression())
                        .replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
            }
            this.dbLogInfo("Running delta watermark sql: " + sql);
            // getVarData runs after the log line, so the logged SQL is the text before
            // substitution.
            rs = jc.getResultSet(this.getVarData(sql));
            ResultSetMetaData rsmd = rs.getMetaData();

            // MAX over zero rows still returns one row, but the value can be NULL. In that case
            // no watermark exists yet, so a filter that selects every row is returned.
            rs.next();
            // The JDBC type of the first result column decides whether the value is quoted.
            int sqlType = rsmd.getColumnType(1);
            String output = "";
            String value = rs.getString(1);
            if (value == null) {
                this.dbLogInfo("Max value is: null");
                return "WHERE 1=1";
            }

            output = value;
            this.dbLogInfo("Max value is: " + value);
            // Numeric watermarks are compared unquoted, everything else as a string literal
            if (sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER ||
                    sqlType == Types.BIGINT || sqlType == Types.FLOAT ||
                    sqlType == Types.REAL || sqlType == Types.DOUBLE ||
                    sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
                // For an INTEGER maximum of 42 and the expression id, this returns "WHERE id >=
                // 42".
                return "WHERE " + this.sourceStep.getWatermarkExpression() + " >= " + output;
            }

            // Single quotes are doubled to keep the literal valid, so ab'c becomes 'ab''c'. output
            // cannot be null here, because a null value already returned above.
            String literal = output == null ? null : output.replace("'", "''");
            return "WHERE " + this.sourceStep.getWatermarkExpression() + " >= '" + literal + "'";

        } catch (Exception e) {
            // Rethrown to the caller after finally has unlocked the connection.
            throw e;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    //endregion
}
