/*
 * Runs data-quality metric queries chosen by numeric ID and stores each returned key/value row in
 * metrics.dq_result. initializeDerivative reads the comma-separated ID list and the side flags
 * from the step's detail element. executeDerivative then calls runMetrics once per ID. runMetrics
 * loads the definition over the "ABC" connection, fills the placeholders in the query for the
 * chosen side, runs it on that side's connection, inserts one result row per record and prunes
 * that ID's old results. A failed ID is counted and logged, but the step still completes; only an
 * exception outside runMetrics fails it.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;
import java.sql.ResultSet;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class SQLMetrics extends BaseStep {

    public SQLMetrics(String step_type,
                                int step_id,
                                String step_name,
                                Element step_element,
                                Job job_input)

    {

        super(step_type, step_id, step_name, step_element, job_input);

    }

    /**
     * Pieces are parsed with Long.parseLong and are not trimmed, so the list must hold only digits
     * and commas: "1,2" runs IDs 1 and 2, while "1, 2" or an empty list throws and the step
     * returns FAILED.
     */
    public String metricsList = ""; 
    /**
     * True runs the src_ columns of each definition and false runs the tgt_ columns, so one
     * execution covers one side only.
     */
    public boolean isSource = true;
    public boolean isTarget = true;

    public boolean initializeDerivative() {

        metricsList = getValue("metricsList", stepDetailElement); 

        isSource = Helper.isTrue(getValue("isSource", stepDetailElement)); 
        isTarget = Helper.isTrue(getValue("isTarget", stepDetailElement)); 

        return true;

    }

    public MaestroState executeDerivative() {

        try {

            int metrics_count = 0;
            int metrics_complete = 0;
            int metrics_failed = 0; 

            String[] arr = metricsList.split(",");

            for(String str : arr)
            {

                // The two branches differ only in the flag they pass, so each ID runs once, on the
                // side chosen by isSource.
                if(isSource)
                {
                    if(runMetrics(Long.parseLong(str), true))
                        metrics_complete++;
                    else
                        metrics_failed++;                    
                }
                else
                {
                    if(runMetrics(Long.parseLong(str), false))
                        metrics_complete++;
                    else
                        metrics_failed++;

                }

                // Counts every attempted ID, so the total always equals the successful count plus
                // the failed count.
                metrics_count++;                
            }

            dbLogInfo("Total Metrics: " + metrics_count
                        + ", Successful: " + metrics_complete + ", Failed: " + metrics_failed);

            // COMPLETE is returned even when every ID failed; failures show only in the summary
            // line above.
            return MaestroState.COMPLETE;

        } catch (Exception e) {

            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;

        }

    }

    // Escapes single quotes for use inside an SQL string literal
    private static String sqlLiteral(String value) {
        // String.valueOf turns null into the text "null", so a NULL key or value is stored as that
        // four-letter string and not as SQL NULL.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns true once the metric query has run, even if it returned no rows; returns false if
     * the definition is missing or any step throws.
     */
    boolean runMetrics(long dq_id, boolean isSource)
    {

        ResultSet rs = null;
        JdbcConnection con = null;

        ResultSet rs1 = null;
        JdbcConnection abc = null; 
        int metricsCount = 0;

        long dq_group_id = 0;
        String dq_type = ""; 
        String dq_name = ""; 
        String src_connection = ""; 
        String src_catalog = ""; 
        String src_schema = ""; 
        String src_table = ""; 
        String src_expression = ""; 
        String src_column = ""; 
        String src_query = ""; 
        String src_filter_condition = ""; 
        String tgt_connection = ""; 
        String tgt_catalog = ""; 
        String tgt_schema = ""; 
        String tgt_table = ""; 
        String tgt_expression = ""; 
        String tgt_column = ""; 
        String tgt_query = ""; 
        String tgt_filter_condition = ""; 

        String connection = ""; 
        String catalog = ""; 
        String schema = ""; 
        String table = ""; 
        String query = ""; 
        String column = ""; 
        String expression = ""; 
        String filter_condition = ""; 

        try
        {

            abc = PG.jdbcConnectionManager.getJdbcConnection("ABC");

            // dq_id is a long, so the text substitution can only insert a number into the where
            // clause.
            String sql = dqSQL.replace("$dq_id", "" + dq_id);
            rs1 = abc.getResultSet(sql);

            // Only the first row is read; because dqSQL joins definitions to their group on
            // dq_group_id, a definition without a group row is reported as not found.
            if (rs1.next()) {

                dq_group_id = rs1.getLong("dq_group_id");
                dq_type = rs1.getString("dq_type"); 
                dq_name = rs1.getString("dq_name");
                src_connection = rs1.getString("src_connection"); 
                src_catalog = rs1.getString("src_catalog");
                src_schema = rs1.getString("src_schema");
                src_table = rs1.getString("src_table");
                src_expression = rs1.getString("src_expression");
                src_column = rs1.getString("src_column");
                src_query = rs1.getString("src_query");
                src_filter_condition = rs1.getString("src_filter_condition");
                tgt_connection = rs1.getString("tgt_connection");
                tgt_catalog = rs1.getString("tgt_catalog");
                tgt_schema = rs1.getString("tgt_schema");
                tgt_table = rs1.getString("tgt_table");
                tgt_expression = rs1.getString("tgt_expression");
                tgt_column = rs1.getString("tgt_column");
                tgt_query = rs1.getString("tgt_query");
                tgt_filter_condition = rs1.getString("tgt_filter_condition");

            } else {

                error("Cannot find metrics definition for ID: "
                            + dq_id);

                // The finally block releases only rs and con, so the definition result set and
                // connection are released here before the early return.
                Helper.dispose(rs1);
                Helper.unlock(abc);

                return false;

            }

            Helper.dispose(rs1);
            Helper.unlock(abc); 

            // Copies one side's settings into the shared variables so the rest of the method is
            // the same for source and target.
            if(isSource)
            {
                connection = src_connection;
                catalog = src_catalog;
                schema = src_schema;
                table = src_table;
                query = src_query;
                column = src_column;
                expression = src_expression;
                filter_condition = src_filter_condition;
            }
            else
            {
                connection = tgt_connection;
                catalog = tgt_catalog;
                schema = tgt_schema;
                table = tgt_table;
                query = tgt_query;
                column = tgt_column;
                expression = tgt_expression;
                filter_condition = tgt_filter_condition;
            }

            con = PG.jdbcConnectionManager.getJdbcConnection(connection);

            // Placeholders are replaced in this order, a NULL value by nothing, and the text is then
            // passed to getVarData. A catalog, schema or table value holding "$column" would itself
            // be replaced by the last one.
            query = query.replace("$database", catalog == null ? "" : catalog);
            query = query.replace("$schema", schema == null ? "" : schema);
            query = query.replace("$table", table == null ? "" : table);
            query = query.replace("$filter_condition", filter_condition == null ? "" : filter_condition);
            query = query.replace("$expression", expression == null ? "" : expression);
            query = query.replace("$column", column == null ? "" : column);
            query = getVarData(query);

            info("Running: " + query);

            // The catalog goes to getResultSet together with the query and may be null when the
            // definition leaves it empty.
            rs = con.getResultSet(catalog, query);

            // Each record needs at least two columns: column 1 is stored as metrics_key and column
            // 2 as metrics_value, both as text.
            while(rs.next())
            {

                // batchRunNumber and jobId tie each stored row to this run, and isSource is
                // written as a true or false literal.
                long insertedRows = PG.executeJdbcUpdate("INSERT INTO metrics.dq_result" 
                         + "\n(dq_id, batch_run_number, job_id, is_source, metrics_key, metrics_value)\n"
                         + "VALUES(" + dq_id + ", " + job.batchRunNumber + ", " + job.jobId + ", " + isSource + ", '" + sqlLiteral(rs.getString(1)) + "', '" + sqlLiteral(rs.getString(2)) + "')");

                if(insertedRows > 0)
                    info("DQ: " + dq_name + ", Key: " + rs.getString(1) + ", Value: " + rs.getString(2) + ", isSource: " + isSource);                

                // Counts fetched records, whether or not the insert reported affected rows.
                metricsCount++;
            }

            if(metricsCount > 0)
            {

                dbLogInfo("Metrics Completed: " + dq_name + ", isSource: " + isSource + ", Total Metrics: " + metricsCount);

            }

            // Deletes only this ID's rows whose update_ts is older than 60 days. It runs after the
            // inserts, so the new rows stay, and it runs even when the query returned nothing.
            PG.executeJdbcUpdate("delete from metrics.dq_result where dq_id = " + dq_id + " and  update_ts < current_timestamp - interval '60 days'");

            return true; 

        }
        catch(Exception e)
        {

            error("Metrics failed for ID: " + dq_id);
            dbLogError(e);

            Helper.unlock(abc); 
            Helper.dispose(rs1);

            return false;

        }
        finally
        {

            Helper.dispose(rs);
            Helper.unlock(con);  

        }

    }

    /**
     * Template for the definition lookup. runMetrics replaces $dq_id as plain text, and the column
     * names must match the getLong and getString calls.
     */
    String dqSQL = "select\n" +
"    dq_id,\n" +
"    gs.dq_group_id,\n" +
"    dq_type,\n" +
"    dq_name,\n" +
"    src_connection,\n" +
"    src_catalog,\n" +
"    src_schema,\n" +
"    src_table,\n" +
"    src_expression,\n" +
"    src_column,\n" +
"    src_query,\n" +
"    src_filter_condition,\n" +
"    tgt_connection,\n" +
"    tgt_catalog,\n" +
"    tgt_schema,\n" +
"    tgt_table,\n" +
"    tgt_expression,\n" +
"    tgt_column,\n" +
"    tgt_query,\n" +
"    tgt_filter_condition\n" +
"FROM metrics.dq_group_schema gs\n" +
"join metrics.dq_definition df\n" +
"\ton gs.dq_group_id = df.dq_group_id\n" +
"where dq_id = $dq_id";

    /**
     * Nothing is left to release, because runMetrics frees its own connections on every path.
     */
    public boolean runCleanup() {
        return true;

    }

    public void runSpyChild(File file) {

    }

}
