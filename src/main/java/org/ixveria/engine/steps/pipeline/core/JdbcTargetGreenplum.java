/*
 * Loads files from a JDBC or data source step into a Greenplum-style target through a transient
 * staging table. parallelLoadInitialize must run first: it recreates the staging table, optionally
 * truncates the target, creates the thread group, makes sure the target exists and works out the
 * shared column lists. parallelLoadStart then starts one loader thread per file received.
 * executeDerivative checks the group's exit status and merges the staged rows into the target,
 * either by plain insert or by key-based delete then insert. runCleanup drops the staging table
 * unless keep.temp is set, and getDeltaExpression builds a watermark filter from the target's
 * current maximum.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLWarning;

import org.apache.commons.io.FileUtils;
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

public class JdbcTargetGreenplum extends BaseStep {

    public String connection = "";
    public String catalog = "DEFAULT";
    public String schema = "ADMIN";
    public String table = "";
    //load options
    AgentArg loadOptionsArg = null;
    public int threads = 1;
    boolean truncate = false;
    ParallelGroupNode parallelNodeGroup = null;
    //Transient table location
    String tmpDatabase = "ELTMAESTRO";
    String tmpSchema = "ADMIN";
    String tmpTableName = null;
    int currentIndex = 0;
    ColumnMapper mapper = new ColumnMapper();
    /**
     * Filled by assertTargetTable with the columns common to source and target; the merges use
     * them when no column links are defined.
     */
    String sourceColumns = "";
    String targetColumns = "";


    public JdbcTargetGreenplum(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        try {
            connection = getVarData(getValue("connection", stepDetailElement));
            catalog = getVarData(getValue("catalog", stepDetailElement));
            schema = getVarData(getValue("schema", stepDetailElement));
            table = getVarData(getValue("table", stepDetailElement));
            // A missing or non-numeric thread count makes parseInt throw, so initialization
            // returns false.
            threads = Integer.parseInt(getVarData(getValue("threads", stepDetailElement)));
            truncate = Helper.isTrue(getValue("truncate", stepDetailElement));
            // runCleanup, getExtTableQuery and getDeltaExpression read loadOptionsArg without a
            // null check, so they rely on this line having run.
            loadOptionsArg = new AgentArg(getVarData(getValue("loadOptionsArg", stepDetailElement)));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public MaestroState executeDerivative() {
        try {
            // When a loader reported a problem, the remaining nodes are halted before the group's
            // exit status is read.
            if (this.hasParallelLoadIssues || this.haltRequested) {
                this.dbLogError("Terminating parallel loaders");
                this.parallelNodeGroup.haltNodes();
            }
            MaestroState state = parallelNodeGroup.getExitStatus();
            if (state != MaestroState.COMPLETE) {
                dbLogError("Error occured while loading");
                return MaestroState.FAILED;
            } else {
                dbLogInfo("Merging to target");
                return merge();
            }
        } catch (Exception ex) {
            dbLogError(ex);
            return MaestroState.FAILED;
        }
    }

    @Override
    public boolean runCleanup() {
        // With the keep.temp load option true, the staging table is left in place and only its
        // name is logged.
        if (loadOptionsArg.isTrue("keep.temp") == true) {
            dbLogInfo("Transient table is not dropped: " + Helper.getTablePathNQ(this, tmpSchema, tmpTableName));
            return true;
        } else {
            JdbcConnection jc = null;
            try {
                jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
                jc.connect(this, tmpDatabase);
                jc.executeQuery(this, tmpDatabase, "DROP TABLE " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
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

    }

    @Override
    public boolean parallelLoadInitialize(BaseStep sender_step) {
        JdbcConnection jc = null;
        try {
            // Only JdbcSource or DataSource senders are accepted; any other sender fails
            // initialization.
            if (sender_step instanceof JdbcSource == false && sender_step instanceof DataSource == false) {
                dbLogError("Incompatible source step");
                return false;
            }
            sourceStep = sender_step;

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            // The connect uses the default tmpDatabase, which is overwritten with the connection's
            // catalog on the next line.
            jc.connect(this, tmpDatabase);
            tmpDatabase = jc.mppCatalog;
            tmpSchema = jc.mppSchema;
            // The name depends only on the connection and the target's catalog, schema and table,
            // e.g. names pg1, db, s and t give volt_pg1_db_s_t_thread_all if getProperName leaves
            // them unchanged. A table left by an earlier run is therefore dropped below before it
            // is created again.
            tmpTableName = "volt_" + Helper.getProperName(connection) + "_" + Helper.getProperName(catalog) + "_" + Helper.getProperName(schema) + "_" + Helper.getProperName(table) + "_thread_all";
            tmpTableName = tmpTableName.trim();

            // The staging table takes its column list and types from transitMeta, through the same
            // template used for a missing target.
            String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, tmpSchema, tmpTableName));

            //Drop existing table
            jc.executeQueryIgnoreSilent(this, tmpDatabase, "DROP TABLE IF EXISTS " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName), true);
            //Create new table
            jc.executeQuery(this, tmpDatabase, ddl);

            //Truncate target table if option is set
            if (truncate) {
                String truncTargetQuery = getVarData("$QUERY_TRUNCATE");
                truncTargetQuery = truncTargetQuery.replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
                // A failed truncate stops initialization only when the target table exists; if it
                // is missing, assertTargetTable creates it further down.
                if (!jc.executeQuery(this, catalog, truncTargetQuery) && jc.mppTableExists(this, catalog, schema, table))
                    return false;
            }
            // Group size comes from the threads setting; parallelLoadStart and executeDerivative
            // dereference this group, so they need initialization to have succeeded.
            parallelNodeGroup = new ParallelGroupNode(threads);
            dbLogInfo("Loader initialized with " + threads + " parallel threads");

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
        // Synchronized so files arrive one at a time; once either flag is set, every later file is
        // refused, and the source step is also told to halt.
        if (this.hasParallelLoadIssues || this.haltRequested) {
            error("Step has load issues, setting haltRequested = true");
            sourceStep.haltRequested = true;
            this.haltRequested = true;
            return false;
        }

        if (data_object instanceof File) {
            File f = (File) data_object;
            JdbcTargetGreenplumLoaderThread node = new JdbcTargetGreenplumLoaderThread(this, "Load." + f.getName(), f);
            // When the group does not start the node, the file is not loaded now; the result of
            // silentAction is returned instead.
            if (!parallelNodeGroup.addNodeStart(node)) {
                //check if parallel loads can be processed silently; i.e. gzip the file
                return node.silentAction();
            } else {
                return true;
            }
        } else {
            dbLogError("Incompatible object type received");
            return false;
        }
    }

    public long getTargetTableRowCount() {
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);
            // An empty result and any exception both give 0, so a 0 does not tell an empty table
            // from a failed query.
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

    public String getExtTableQuery(String extTableName, File filePath) {
        // Fills the load.options template. $FILENAME keeps only the parent folder and the file
        // name, e.g. /data/out/part1.csv becomes out/part1.csv; table names are schema-qualified
        // without the database.
        String options = loadOptionsArg.getArgValue("load.options")
                .replace("$EXTERNAL_TABLE", tmpSchema + "." + extTableName)
                .replace("$TARGET", tmpSchema + "." + tmpTableName)
                .replace("$FILENAME", filePath.getParentFile().getName() + "/" + filePath.getName());
        // Variables are resolved after the placeholders are replaced, so the template may also
        // contain step variables.
        return getVarData(options);
    }

    public String getInsertQuery(String extTableName) {
        return "INSERT INTO " + tmpSchema + "." + tmpTableName + " SELECT * FROM " + tmpSchema + "." + extTableName;
    }

    //System Methods
    String getCreateTableDDLTemplate() {
        //Check WITH ( appendoptimized=true, orientation=column)
        String ddl_template = "CREATE TABLE $TARGET (" + transitMeta.getColumnsWithDataTypesCSV_QUOTED("") + ") WITH (appendoptimized=true, orientation=column) DISTRIBUTED RANDOMLY";
        return ddl_template;
    }

    boolean assertTargetTable() {
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);

            // The target is created only if it is missing; an existing target is used with
            // whatever columns it has.
            if (jc.mppTableExists(this, catalog, schema, table) == false) {
                String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
                jc.executeQuery(this, catalog, ddl);
                dbLogInfo("Table created: " + Helper.getTablePathNQ(this, catalog, schema, table));
            }

            // Source columns come from transitMeta and target columns from a zero-row query, whose
            // column metadata is all that is needed. The mapper then yields matching select lists
            // for both sides.
            for (Column col : transitMeta.columnsList) {
                mapper.addSourceColumn(col);
            }

            for (IntegratorColumn col : jc.getIntegratorColumnsFromQuery(catalog, "SELECT * FROM " + Helper.getTablePathNQ(this, catalog, schema, table) + " WHERE 1=0")) {
                mapper.addTargetColumn(col.getColumn());
            }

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
        // Keys are treated as present when the string is not blank. A blank one falls back to a
        // plain insert.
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
            // Explicit column links take precedence; otherwise the common columns found in
            // assertTargetTable are used.
            if (columnLinkMapper.links.size() > 0) {
                columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
                columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);
                String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
                mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
                        .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
                if (jc.executeQuery(this, catalog, mergeQuery) == false) {
                    return MaestroState.FAILED;
                }
            } else {
                String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
                mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", this.targetColumns)
                        .replace("$SOURCE_COLUMNS", this.sourceColumns);
                if (jc.executeQuery(this, catalog, mergeQuery) == false) {
                    return MaestroState.FAILED;
                }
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
            return runDirectMerge();
        }

        JdbcConnection jc = null;
        try {
            info("Running key based upsert");
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);
            String deleteQuery;
            if (columnLinkMapper.links.size() > 0) {
                columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
                columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);
                // Keys are split on "/", e.g. "ID/REGION" joins on both columns; the condition
                // uses the plain table and staging-table names as aliases.
                deleteQuery = "DELETE FROM $TARGET_TABLE WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE WHERE " + this.columnLinkMapper.getEquiJoinKeysConditionTableAlias(this.sourceStep.getKeys().split("/"), this.table, this.tmpTableName) + ")";
                deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));

                // The delete runs before the insert so that staged rows replace target rows with
                // the same keys; these are two separate executeQuery calls, and a failed insert
                // returns FAILED after the delete has already run.
                if (jc.executeQuery(this, catalog, deleteQuery) == false) {
                    return MaestroState.FAILED;
                }
                String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
                mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
                        .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
                if (jc.executeQuery(this, catalog, mergeQuery) == false) {
                    return MaestroState.FAILED;
                }
            } else {
                // Aliases A and B here match the prefixes produced by
                // getEquiJoinKeysCondition_Deprecated.
                deleteQuery = "DELETE FROM $TARGET_TABLE A WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE B WHERE " + getEquiJoinKeysCondition_Deprecated() + ")";
                deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));

                if (jc.executeQuery(this, catalog, deleteQuery) == false) {
                    return MaestroState.FAILED;
                }
                String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
                mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
                        .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", this.targetColumns)
                        .replace("$SOURCE_COLUMNS", this.sourceColumns);
                if (jc.executeQuery(this, catalog, mergeQuery) == false) {
                    return MaestroState.FAILED;
                }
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

    String getEquiJoinKeysCondition_Deprecated() {
        String condition = "";
        // Each "/"-separated key is trimmed and compared by name on both sides, e.g. "ID / REGION"
        // gives A.ID = B.ID AND A.REGION = B.REGION.
        for (String str : this.sourceStep.getKeys().split("/")) {
            String expr = "A." + str.trim() + " = B." + str.trim();
            if (condition.length() > 0) {
                condition = condition + " AND " + expr;
            } else {
                condition = expr;
            }
        }
        return condition;
    }

    /**
     * Builds a WHERE clause for incremental extraction from the target's current maximum of the
     * source step's watermark expression, or returns an empty string when there is no maximum.
     */
    public String getDeltaExpression() throws Exception {
        JdbcConnection jc = null;
        ResultSet rs = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);
            //get watermark metric if exists else run common query
            String sql = "SELECT MAX(" + this.sourceStep.getWatermarkExpression() + ") FROM " + Helper.getTablePathNQ(this, schema, table);
            // A custom delta.watermark.query replaces the default. $EXPRESSION and $COLUMN both
            // receive the same watermark expression, and $TARGET receives the schema-qualified
            // target.
            if (loadOptionsArg.isDefault("delta.watermark.query") == false) {
                sql = loadOptionsArg.getString("delta.watermark.query");
                sql = sql.replace("$EXPRESSION", this.sourceStep.getWatermarkExpression());
                sql = sql.replace("$COLUMN", this.sourceStep.getWatermarkExpression());
                sql = sql.replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
            }
            dbLogInfo("Running delta watermark sql: " + sql);
            rs = jc.getResultSet(getVarData(sql));
            ResultSetMetaData rsmd = rs.getMetaData();
            // MAX always yields one row. On an empty table the value is null, so no filter is
            // applied and all rows are extracted.
            rs.next();
            int sqlType = rsmd.getColumnType(1);
            String value = rs.getString(1);
            String output = value;
            dbLogInfo("Max value is: " + value);
            if (value == null) {
                return "";
            }
            // Numeric types are compared unquoted; all other types (dates, times, strings) are quoted
            if (sqlType == java.sql.Types.BIGINT || sqlType == java.sql.Types.INTEGER || sqlType == java.sql.Types.SMALLINT || sqlType == java.sql.Types.TINYINT
                    || sqlType == java.sql.Types.NUMERIC || sqlType == java.sql.Types.FLOAT || sqlType == java.sql.Types.DOUBLE || sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.REAL) {
                // Example: a BIGINT maximum of 1500 gives WHERE expr >= 1500, while a date maximum
                // is quoted. Because the test is >=, rows equal to the maximum are selected again.
                return "WHERE " + this.sourceStep.getWatermarkExpression() + " >= " + (output);
            } else {
                return "WHERE " + this.sourceStep.getWatermarkExpression() + " >= '" + (output) + "'";
            }
        } catch (Exception ex) {
            // The exception is rethrown to the caller; the finally block still unlocks the
            // connection.
            throw ex;
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    @Override
    public void runSpyChild(File f) {
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        try {
            jc = this.getMppConnection();
            FileUtils.write(f, "\n*runSpyChildDetail\n", Charset.defaultCharset(), true);

            jc.connect(this, outputMeta.catalogName);
            // getQueryPlanStatement wraps the select in the platform's plan statement, or returns
            // null when none exists, which leads to the error log below.
            String selectQuery = getQueryPlanStatement("SELECT * FROM " + jc.tbl(this.schema, this.table));
            //PLACE AFTER CONNECT
            if (selectQuery != null) {
                ps = jc.getPreparedStatement(outputMeta.catalogName, selectQuery);
                // execute returns false when the statement yields no result set; the plan then
                // arrives as SQL warnings, which are written out as notices.
                boolean isResultAvailable = ps.execute();
                FileUtils.write(f, "-----------------------------spyCollectQueryPlanChild\n", Charset.defaultCharset(), true);
                FileUtils.write(f, "*SQL: " + selectQuery + "\n", Charset.defaultCharset(), true);
                if (isResultAvailable == false) {
                    SQLWarning warning = ps.getWarnings();

                    //Output warnings
                    while (warning != null) {
                        FileUtils.write(f, "*Notice:\n" + warning.getMessage() + "\n\n", Charset.defaultCharset(), true);
                        warning = warning.getNextWarning();
                    }
                } else {
                    FileUtils.write(f, "*Result: \n", Charset.defaultCharset(), true);
                    // Writes a sample of at most spyRecordLimit rows from the plan's result set.
                    String queryResult = jc.getQueryResultSampleIgnore(ps.getResultSet(), spyRecordLimit, true);
                    FileUtils.write(f, queryResult, Charset.defaultCharset(), true);
                }
            } else {
                this.dbLogError("Query planner is not implemented for this platform");
            }
        } catch (Exception e) {
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

}
