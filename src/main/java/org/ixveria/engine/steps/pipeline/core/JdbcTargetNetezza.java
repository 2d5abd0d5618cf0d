/*
 * Stages parallel-loaded files in a transient Netezza table and then merges them into the target
 * table. Calls must come in this order. initializeDerivative reads the settings.
 * parallelLoadInitialize creates the transient table, truncates the target if asked, builds the
 * node group and prepares the target table and column mapping. parallelLoadStart starts one loader
 * node per incoming file. executeDerivative checks the group's exit status and merges. runCleanup
 * drops the transient table. The staging location (tmpDatabase, tmpSchema, tmpTableName) and the
 * common column lists are shared across these phases.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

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

public class JdbcTargetNetezza extends BaseStep
{

    /**
     * Target location read in initializeDerivative; the defaults stay only if that method is never
     * run.
     */
    public String connection = "";
    public String catalog = "DEFAULT";
    public String schema = "ADMIN";
    public String table = "";

    /**
     * Parsed load options; this class reads keep.temp, load.options and delta.watermark.query from
     * it.
     */
    AgentArg loadOptionsArg = null;
    /**
     * Passed to ParallelGroupNode as its size; truncate also makes a keyed merge fall back to a
     * plain insert.
     */
    int threads = 1;
    boolean truncate = false;
    
    /**
     * Built only in parallelLoadInitialize, so parallelLoadStart and executeDerivative depend on
     * that call having run first.
     */
    ParallelGroupNode parallelNodeGroup = null;   

    /**
     * These defaults serve only for the first connect in parallelLoadInitialize, which then
     * replaces them with the connection's mppCatalog and mppSchema; tmpTableName stays null until
     * that method runs.
     */
    String tmpDatabase = "ELTMAESTRO";
    String tmpSchema = "ADMIN";
    String tmpTableName = null;
    int currentIndex = 0;
    
    /* Merging stage changes */
    ColumnMapper mapper = new ColumnMapper();
    /**
     * Quoted common-column lists filled by assertTargetTable and used by the merge paths when no
     * column links are defined.
     */
    String sourceColumns = "";
    String targetColumns = "";

    public JdbcTargetNetezza(String step_type, int step_id, String step_name, Element step_element, Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative()
    {
        try
        {
            // Any parse failure, such as a non-numeric threads value, is caught below and makes
            // initialization return false; unlike the other settings, truncate is not passed
            // through getVarData.
            connection = getVarData(getValue("connection", stepDetailElement));
            catalog = getVarData(getValue("catalog", stepDetailElement));
            schema = getVarData(getValue("schema", stepDetailElement));
            table = getVarData(getValue("table", stepDetailElement));
            threads = Integer.parseInt(getVarData(getValue("threads", stepDetailElement)));
            truncate = Helper.isTrue(getValue("truncate", stepDetailElement));
            loadOptionsArg = new AgentArg(getVarData(getValue("loadOptionsArg", stepDetailElement)));
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public MaestroState executeDerivative()
    {
        try
        {
            // On a halt or a loader failure the remaining nodes are stopped before the group's
            // exit status is read.
            if (this.hasParallelLoadIssues || this.haltRequested)
            {
                dbLogError("Terminating parallel loaders");
                parallelNodeGroup.haltNodes();
            }
            // Any status other than COMPLETE fails the step, and the merge is skipped.
            MaestroState state = parallelNodeGroup.getExitStatus();
            if (state != MaestroState.COMPLETE)
            {
                dbLogError("Error occured while loading");
                return MaestroState.FAILED;
            }

            dbLogInfo("Merging to target");
            return merge();

        } catch (Exception e)
        {
            dbLogError(e);
            return MaestroState.FAILED;
        }
    }

    @Override
    public boolean runCleanup()
    {
        // With keep.temp set, the transient table is kept for inspection and no connection is
        // opened.
        if (loadOptionsArg.isTrue("keep.temp"))
        {
            dbLogInfo("Transient table is not dropped: " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
            return true;
        }
        JdbcConnection jc = null;
        try
        {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, tmpDatabase);
            jc.executeQuery(this, tmpDatabase, "DROP TABLE " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        } finally
        {
            // The connection is unlocked on every path, including a failed drop.
            if (jc != null)
                Helper.unlock(jc);
        }
    }

    @Override
    public boolean parallelLoadInitialize(BaseStep sender_step)
    {
        JdbcConnection jc = null;
        try
        {
            // Only JdbcSource and DataSource senders are accepted; sourceStep is set after the
            // check because later code reads its delimiter, keys and watermark expression.
            if (sender_step instanceof JdbcSource || sender_step instanceof DataSource)
            {
                // All good
            } else
            {
                dbLogError("Incompatible source step");
                return false;
            }
            sourceStep = sender_step;

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, tmpDatabase);
            // The staging location comes from the connection itself, so the transient table lives
            // in its MPP catalog and schema rather than next to the target.
            tmpDatabase = jc.mppCatalog;
            tmpSchema = jc.mppSchema;

            // The name is derived from the connection, catalog, schema and table, so a rerun for
            // the same target produces the same name; this is why any earlier table is dropped
            // first.
            tmpTableName = "volt_" + Helper.getProperName(connection) + "_" + Helper.getProperName(catalog) + "_" + Helper.getProperName(schema) + "_" + Helper.getProperName(table) + "_thread_all";
            tmpTableName = tmpTableName.trim();
            String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
            // The drop ignores errors, so a missing table from a fresh run does not stop
            // initialization.
            jc.executeQueryIgnoreSilent(this, tmpDatabase, "DROP TABLE " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName), false);
            if (!jc.executeQuery(this, tmpDatabase, ddl))
                return false;

            // The target is emptied once here, before any file loads, which lets runDeltaMerge
            // skip its keyed delete.
            if (truncate)
            {
                String truncTargetQuery = getVarData("$QUERY_TRUNCATE").replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
                // A failed truncate aborts only when the target table exists; a missing table is
                // created later by assertTargetTable.
                if (!jc.executeQuery(this, catalog, truncTargetQuery) && jc.mppTableExists(this, catalog, schema, table))
                    return false;
            }

            parallelNodeGroup = new ParallelGroupNode(threads);
            dbLogInfo("Loader initialized with " + threads + " parallel threads");

            // This must run before any merge because it fills sourceColumns and targetColumns.
            if (!assertTargetTable())
                return false;

            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        } finally
        {
            if (jc != null)
                Helper.unlock(jc);
        }
    }

    /**
     * Synchronized so that concurrent senders add nodes one at a time; on a halt the source step
     * is also flagged, so it stops sending files.
     */
    @Override
    public synchronized boolean parallelLoadStart(BaseStep sender_step, Object data_object)
    {
        if (this.hasParallelLoadIssues || this.haltRequested)
        {
            error("Step has load issues, setting haltRequested = true");
            sourceStep.haltRequested = true;
            this.haltRequested = true;
            return false;
        }

        if (data_object instanceof File)
        {

            File f = (File) data_object;

            JdbcTargetNetezzaLoaderThread node = new JdbcTargetNetezzaLoaderThread(this, "Load." + f.getName(), f);

            // When the group does not accept the node, the file goes to the node's silentAction
            // and that result is returned.
            if (!parallelNodeGroup.addNodeStart(node))
                return node.silentAction();

            return true;
        } else
        {
            dbLogError("Incompatible object type received");
            return false;
        }
    }

    /**
     * Returns 0 for an empty result and also for any failure, so 0 alone does not tell an empty
     * table from an error.
     */
    public long getTargetTableRowCount()
    {
        JdbcConnection jc = null;
        try
        {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);
            String output = jc.getQueryTupleIgnore(catalog, "SELECT COUNT(*) FROM " + Helper.getTablePathNQ(this, catalog, schema, table));
            if (Helper.isNullOrEmptyStr(output))
                return 0l;
            return Long.parseLong(output);
        } catch (Exception e)
        {
            return 0l;
        } finally
        {
            if (jc != null)
                Helper.unlock(jc);
        }
    }

    public String getLoadQuery(File filePath)
    {
        // $DELIMITER takes the source step's delimiter, while $LOGDIR is left in place for the
        // loader thread to fill. For a file /data/p1.csv the result is "INSERT INTO <staging>
        // SELECT * FROM EXTERNAL '/data/p1.csv' USING (<options>)".
        String options = loadOptionsArg.getArgValue("load.options").replace("$DELIMITER", sourceStep.getDelimiter());
        return "INSERT INTO " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName) + " SELECT * FROM EXTERNAL '" + filePath.getAbsolutePath() + "' USING (" + options + ")";
    }

    /**
     * Built only from transitMeta columns, so the staging table and a newly created target get the
     * same columns; the $TARGET placeholder is replaced by the caller.
     */
    String getCreateTableDDLTemplate()
    { 
        // Will get only source column
        String ddl_template = "CREATE TABLE $TARGET (" + transitMeta.getColumnsWithDataTypesCSV_QUOTED("") + ") DISTRIBUTE ON RANDOM";
        return ddl_template;
    }

    /**
     * Creates the target table from the source meta when it does not exist, then fills the column mapper
     * with the source and target columns and keeps their common columns for the merge.
     */
    boolean assertTargetTable()
    {
        JdbcConnection jc = null;
        try
        {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);

            // The target is created from the source layout only when missing; an existing table
            // keeps its own columns, which are reconciled by the mapper below.
            if (!jc.mppTableExists(this, catalog, schema, table))
            {
                String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
                jc.executeQuery(this, catalog, ddl);
                dbLogInfo("Table created: " + Helper.getTablePathNQ(this, catalog, schema, table));
            }

            // Bring in all interested columns to mapper
            for (Column col : transitMeta.columnsList)
                mapper.addSourceColumn(col);

            // The WHERE 1=0 query returns no rows but exposes the target's column metadata.
            for (IntegratorColumn col : jc.getIntegratorColumnsFromQuery(catalog, "SELECT * FROM " + Helper.getTablePathNQ(this, catalog, schema, table) + " WHERE 1=0"))
                mapper.addTargetColumn(col.getColumn());
            
            // Only columns present on both sides go into the insert lists, so source-only or
            // target-only columns are left out of the merge.
            sourceColumns = mapper.getCommonColumnsSelectSourceCSV("");
            targetColumns = mapper.getCommonColumnsSelectTargetCSV("");
            return true;
        } catch (Exception e)
        {
            dbLogError("Assert failed", e);
            return false;
        } finally
        {
            if (jc != null)
                Helper.unlock(jc);
        }
    }

    MaestroState merge() throws Exception
    {
        // A non-blank keys string selects the key-based delta merge; a blank keys value means a
        // plain insert.
        if (sourceStep.getKeys().trim().length() > 0)
            return runDeltaMerge(); // Separate implementation to support delta merge
        return runDirectMerge();
    }

    /**
     * When column links exist, they choose the columns; otherwise the common lists from
     * assertTargetTable are used.
     */
    MaestroState runDirectMerge() throws Exception
    {
        JdbcConnection jc = null;
        try
        {
            info("Running insert");
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);
            
            // The links are first resolved against the actual staging and target tables, then
            // quoted into the column lists.
            if (columnLinkMapper.links.size() > 0)
            {
                columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
                columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);
                String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
                mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this)).replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
                if (!jc.executeQuery(this, catalog, mergeQuery))
                    return MaestroState.FAILED;
                else
                    return MaestroState.COMPLETE;
            }
            String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
            mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)).replace("$TARGET_COLUMNS", targetColumns)
                    .replace("$SOURCE_COLUMNS", sourceColumns);
            if (!jc.executeQuery(this, catalog, mergeQuery))
                return MaestroState.FAILED;
            else
                return MaestroState.COMPLETE;

        } catch (Exception e)
        {
            dbLogError("Direct merge failed", e);
            return MaestroState.FAILED;
        } finally
        {
            if (jc != null)
                Helper.unlock(jc);
        }
    }

    MaestroState runDeltaMerge() throws Exception
    {

        // The target was already emptied in parallelLoadInitialize, so the keyed delete would find
        // nothing to remove.
        if (truncate)
        {
            dbLogInfo("Truncate is ON, switching to direct insert");
            return runDirectMerge(); // No need of delete on truncate
        }

        JdbcConnection jc = null;
        try
        {
            info("Running key based upsert");
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);

            if (columnLinkMapper.links.size() > 0)
            {
                columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
                columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);

                //Q1. First delete the records from target existing in source, following update strategy
                String deleteQuery = "DELETE FROM $TARGET_TABLE WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE WHERE " + columnLinkMapper.getEquiJoinKeysConditionTableAlias(sourceStep.getKeys().split("/"), table, tmpTableName) + ")";
                // The key condition names the unqualified table and tmpTableName, so the full
                // table paths must keep those names for the references to resolve.
                deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
                if (!jc.executeQuery(this, catalog, deleteQuery))
                    return MaestroState.FAILED;

                //Q2. Then push the records irrespective of duplicate rows (which are handled in delete process)
                String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
                mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
                        .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this)).replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
                if (!jc.executeQuery(this, catalog, mergeQuery))
                    return MaestroState.FAILED;

                return MaestroState.COMPLETE;
            }

            // In the path without links the target is aliased A and the staging table B, to match
            // the condition from getEquiJoinKeysCondition_Deprecated.
            String deleteQuery = "DELETE FROM $TARGET_TABLE A WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE B WHERE " + getEquiJoinKeysCondition_Deprecated() + ")";
            deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
            if (!jc.executeQuery(this, catalog, deleteQuery))
                return MaestroState.FAILED;

            String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
            mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)).replace("$TARGET_COLUMNS", targetColumns)
                    .replace("$SOURCE_COLUMNS", sourceColumns);
            if (!jc.executeQuery(this, catalog, mergeQuery))
                return MaestroState.FAILED;
            else
                return MaestroState.COMPLETE;

        } catch (Exception e)
        {
            dbLogError("Delta merge failed", e);
            return MaestroState.FAILED;
        } finally
        {
            if (jc != null)
                Helper.unlock(jc);
        }
    }

    /**
     * Keys are split on "/" and trimmed; for keys "ID / REGION" the result is "A.ID = B.ID AND
     * A.REGION = B.REGION".
     */
    String getEquiJoinKeysCondition_Deprecated()
    {
        String condition = "";
        for (String str : sourceStep.getKeys().split("/"))
        {
            String expr = "A." + str.trim() + " = B." + str.trim();
            if (condition.length() > 0)
            {
                condition += " AND " + expr;
            } else
                condition = expr;
        }
        return condition;
    }

    /**
     * Builds the incremental filter for the source from the maximum watermark value found in the target table.
     */
    public String getDeltaExpression() throws Exception
    {
        JdbcConnection jc = null;
        ResultSet rs = null;
        try
        {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
            jc.connect(this, catalog);

            // The default query qualifies the target with schema and table only; a custom
            // delta.watermark.query replaces it, with both $EXPRESSION and $COLUMN set to the
            // watermark expression and $TARGET to the table path.
            String sql = "SELECT MAX(" + sourceStep.getWatermarkExpression() + ") FROM " + Helper.getTablePathNQ(this, schema, table);
            if (!loadOptionsArg.isDefault("delta.watermark.query"))
            {
                sql = loadOptionsArg.getString("delta.watermark.query").replace("$EXPRESSION", sourceStep.getWatermarkExpression()).replace("$COLUMN", sourceStep.getWatermarkExpression())
                        .replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
            }
            dbLogInfo("Running delta watermark sql: " + sql);

            rs = jc.getResultSet(getVarData(sql));
            ResultSetMetaData rsmd = rs.getMetaData();
            // A MAX query yields exactly one row, so the first row is read without checking.
            rs.next();
            int sqlType = rsmd.getColumnType(1);
            String value = rs.getString(1);
            // Escape quotes so the value stays a single SQL literal
            String output = value == null ? null : value.replace("'", "''");
            dbLogInfo("Max value is: " + value);
            // A null maximum, as on an empty target, returns a filter that selects every source
            // row.
            if (value == null)
                return "WHERE 1=1";

            // For numeric types the value goes in unquoted; other types are quoted as strings.
            if (sqlType == java.sql.Types.TINYINT || sqlType == java.sql.Types.SMALLINT || sqlType == java.sql.Types.INTEGER || sqlType == java.sql.Types.BIGINT || sqlType == java.sql.Types.FLOAT || sqlType == java.sql.Types.REAL || sqlType == java.sql.Types.DOUBLE || sqlType == java.sql.Types.NUMERIC || sqlType == java.sql.Types.DECIMAL)
            {
                // For a BIGINT maximum of 500 and the expression ID, this gives "WHERE ID >= 500";
                // because the comparison is >=, rows equal to the maximum are selected again.
                return "WHERE " + sourceStep.getWatermarkExpression() + " >= " + output;
            } else
            {
                return "WHERE " + sourceStep.getWatermarkExpression() + " >= '" + output + "'";
            }

        } catch (Exception e)
        {
            // The exception goes to the caller, while finally still unlocks the connection.
            throw e;
        } finally
        {
            if (jc != null)
                Helper.unlock(jc);
        }
    }
}
