/*
 * Profiles database tables column by column and stores each result as a row in
 * public.t_column_profile_results on the connection named ABC. The configuration lists table paths
 * and metric names. executeDerivative first loads the named SQL metric expressions into
 * metricsMap. Then, for each table, it clears that table's earlier results, counts its rows and
 * reads its column list. For each column it writes the built-in metrics (type id, row count, null
 * count, unique percentage) and then each selected expression, which runProfile evaluates, with
 * every insert built by profileResultSql from the ABC_SQL template.
 */
package org.ixveria.engine.steps.common.global;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.IntegratorColumn;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetaProfile extends BaseStep
{

    //INPUT(s):
    public List<String> listProfileTables = new ArrayList<String>();
    /**
     * Names of the metrics to run; an expression in metricsMap is used only when
     * Helper.listContains finds its name here, so a listed name with no stored definition produces
     * no row.
     */
    public List<String> listMetrics = new ArrayList<String>();

    /**
     * Maps each profile_name from public.t_column_profile_sql to its decoded SQL expression;
     * loadProfileCache fills it and the column loop reads it for every column.
     */
    HashMap<String,String> metricsMap = new  HashMap<String,String>();

    /**
     * Parts of the table path being profiled; they are fields rather than locals and are
     * overwritten for each entry of listProfileTables.
     */
    String CONNECTION, CATALOG, SCHEMA, TABLE;

    /**
     * Insert template whose $-prefixed placeholders profileResultSql replaces; every value, counts
     * included, is placed inside single quotes as a literal.
     */
    String ABC_SQL = "insert into public.t_column_profile_results(" +
            "connection_name, table_path, column_path, column_name, metrics_name, metrics_result) values(" +
            "'$connection_name', '$table_path', '$column_path', '$column_name', '$metrics_name', '$metrics_result')";


    public MetaProfile(String step_type, int step_id, String step_name, Element step_element, Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative()
    {

        //---Get and parse config info----

        try
        {
            // Each tableNode's data value is a slash-separated path of connection, catalog, schema
            // and table, which executeDerivative splits into four parts.
            NodeList listProfileTablesNodes = stepDetailElement.getElementsByTagName("tableNode");

            NodeList listMetricsNodes = stepDetailElement.getElementsByTagName("metricsNode");

            for( int i = 0;  i< listProfileTablesNodes.getLength();i++ )
            {
                Node node = listProfileTablesNodes.item(i);
                listProfileTables.add(getValue("data",node));
            }

            for( int i = 0;  i< listMetricsNodes.getLength();i++ )
            {
                Node node = listMetricsNodes.item(i);
                listMetrics.add(getValue("data",node));
            }
            
            return true;
        }
        catch (Exception e)
        {
            // A parse error is printed and control falls through to return false, so
            // initialization is reported as unsuccessful.
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public MaestroState executeDerivative()
    {
        JdbcConnection jc = null;
        JdbcConnection abc = null;

        try
        {

            // The ABC connection handles the bookkeeping: metric definitions are read from it, and
            // every delete and result insert is sent to it, while jc reads the profiled data.
            abc = PG.jdbcConnectionManager.getJdbcConnection("ABC");

            //---Load metric expressions---

            if(!loadProfileCache(abc)) { return MaestroState.FAILED; }

            //---Process each elem---

            for (String t_line: listProfileTables)
            {

                // A path such as warehouse/sales/public/orders gives CONNECTION warehouse, CATALOG
                // sales, SCHEMA public and TABLE orders; a path with fewer than four parts throws
                // ArrayIndexOutOfBoundsException, which the outer catch turns into FAILED.
                String[] split = t_line.split("/");
                CONNECTION = split[0];
                CATALOG = split[1];
                SCHEMA = split[2];
                TABLE = split[3];

                // The previous table's connection is unlocked before jc is reassigned; the last
                // one is unlocked in the finally block.
                Helper.unlock(jc);
                jc = null;
                // Each table path names its own connection, so the reading connection is fetched
                // per table.
                jc = PG.jdbcConnectionManager.getJdbcConnection(CONNECTION);

                //---Clear previously executed metrics---

                abc.executeSilent("delete from public.t_column_profile_results where table_path='"+literal(CATALOG+"/"+SCHEMA+"/"+TABLE)+"' and connection_name = '"+literal(CONNECTION)+"'");

                //---Get RECORD count first---

                Long RECORD_CNT = jc.getQueryTupleLongIgnore("SELECT COUNT(*) FROM " + outputMeta.getTablePath(CATALOG,SCHEMA,TABLE));

                //---Iterate columns---

                for (IntegratorColumn ic : jc.getIntegratorColumnsFromQuery(CATALOG, "SELECT * FROM " + outputMeta.getTablePath(CATALOG,SCHEMA,TABLE) + " WHERE 1=0"))
                {

                    // The WHERE 1=0 query above returns no rows and is used only for its column
                    // metadata; each Column supplies the name and sql type recorded below.
                    org.ixveria.engine.metadata.Column COLUMN = ic.getColumn();

                    //---Column Type Metrics---

                    abc.executeSilent(profileResultSql(
                            jc.connectionName,
                            CATALOG+"/"+SCHEMA+"/"+TABLE,
                            jc.connectionName+"/"+CATALOG+"/"+SCHEMA+"/"+TABLE+"/"+COLUMN.columnName,
                            COLUMN.columnName,
                            "data_type_id",
                            COLUMN.sqlType+""));

                    //---Column Record Count---

                    abc.executeSilent(profileResultSql(
                            jc.connectionName,
                            CATALOG+"/"+SCHEMA+"/"+TABLE,
                            jc.connectionName+"/"+CATALOG+"/"+SCHEMA+"/"+TABLE+"/"+COLUMN.columnName,
                            COLUMN.columnName,
                            "record_cnt",
                            RECORD_CNT+""));

                    //---Column NULL count---
                    Long NULL_CNT = jc.getQueryTupleLongIgnore("SELECT COUNT(*) FROM " + outputMeta.getTablePath(CATALOG,SCHEMA,TABLE) + " WHERE " + outputMeta.quote(COLUMN.columnName) + " IS NULL");

                    // All built-in metric rows share the same keys: table_path is
                    // catalog/schema/table, and column_path puts the connection name in front and
                    // the column name at the end.
                    abc.executeSilent(profileResultSql(
                            jc.connectionName,
                            CATALOG+"/"+SCHEMA+"/"+TABLE,
                            jc.connectionName+"/"+CATALOG+"/"+SCHEMA+"/"+TABLE+"/"+COLUMN.columnName,
                            COLUMN.columnName,
                            "null_cnt",
                            NULL_CNT+""));

                    //---Uniqeness index---

                    Long UNIQUENESS_INDEX_NUMBER = 0L;

                    // An empty table skips the distinct count and stores 0, which also keeps the
                    // division below from dividing by zero.
                    if(RECORD_CNT<1)
                    {
                        abc.executeSilent(profileResultSql(
                                jc.connectionName,
                                CATALOG+"/"+SCHEMA+"/"+TABLE,
                                jc.connectionName+"/"+CATALOG+"/"+SCHEMA+"/"+TABLE+"/"+COLUMN.columnName,
                                COLUMN.columnName,
                                "unique_pct",
                                "0"));
                    }
                    else
                    {
                        // Distinct values are counted only among non-null values, while the
                        // divisor below is the total row count, nulls included.
                        UNIQUENESS_INDEX_NUMBER = jc.getQueryTupleLongIgnore("SELECT COUNT(distinct " + outputMeta.quote(COLUMN.columnName) + ") FROM " + outputMeta.getTablePath(CATALOG,SCHEMA,TABLE) + " WHERE " + outputMeta.quote(COLUMN.columnName) + " IS NOT NULL");

                        // Integer arithmetic truncates, so 37 distinct values in 200 rows give
                        // 3700 / 200 = 18, not 18.5; multiplying before dividing matters, since 37
                        // / 200 alone would be 0.
                        Long UNIQUENESS_INDEX_PCT_L = (UNIQUENESS_INDEX_NUMBER*100)/RECORD_CNT;

                        abc.executeSilent(profileResultSql(
                                jc.connectionName,
                                CATALOG+"/"+SCHEMA+"/"+TABLE,
                                jc.connectionName+"/"+CATALOG+"/"+SCHEMA+"/"+TABLE+"/"+COLUMN.columnName,
                                COLUMN.columnName,
                                "unique_pct",
                                UNIQUENESS_INDEX_PCT_L+""));
                    }

                    //---Configured metric expressions---

                    String expressionSQL = "";

                    // HashMap iteration has no fixed order, so a column's selected metrics run and
                    // are inserted in no particular sequence.
                    for(Map.Entry<String,String> entry : metricsMap.entrySet())
                    {
                        if(! Helper.listContains(listMetrics,entry.getKey())) { continue; }

                        // The expression is evaluated over the current column's non-null rows and
                        // aliased by its metric name; in an expression such as
                        // max(length($column)), both $column and $COLUMN are then replaced by the
                        // quoted column name.
                        expressionSQL =  "SELECT " + entry.getValue() + " AS " + entry.getKey() + " FROM " + outputMeta.getTablePath(CATALOG,SCHEMA,TABLE) + " WHERE " + outputMeta.quote(COLUMN.columnName) + " IS NOT NULL";

                        expressionSQL = expressionSQL.replace("$column",outputMeta.quote(COLUMN.columnName)).replace("$COLUMN",outputMeta.quote(COLUMN.columnName));

                        // A failure in one expression is handled inside runProfile, so the
                        // remaining metrics and columns still run.
                        runProfile(jc, abc,
                                CATALOG,
                                CATALOG +"/"+ SCHEMA +"/"+ TABLE,
                                jc.connectionName +"/"+ CATALOG +"/"+ SCHEMA +"/"+ TABLE +"/"+ COLUMN.columnName,
                                COLUMN.columnName,
                                expressionSQL,
                                entry.getKey());

                    }

                }

            }


            // Reached only after every table and column is processed; any exception before this
            // jumps to the catch, and the method returns FAILED.
            return MaestroState.COMPLETE;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            dbLogError(e);
        }
        finally
        {
            // Runs on success and failure alike, so both connections are released; at this point
            // jc holds the last table's connection.
            Helper.unlock(jc);
            Helper.unlock(abc);
        }


        return MaestroState.FAILED;
    }

    @Override
    public boolean runCleanup()
    {
        return true;
    }

    /**
     * Runs one metric query on jc and records the first column of its first row under
     * metrics_name. A SQL NULL or an empty result is stored as "0". If the query throws, the error
     * is logged and a "0" row is still attempted, and a failure of that insert is ignored. It
     * returns false on every path, and executeDerivative does not use the result.
     */
    boolean runProfile(JdbcConnection jc,
                       JdbcConnection abc,
                       String CATALOG,
                       String TABLE_PATH,
                       String COLUMN_PATH,
                       String COLUMN,
                       String columnProfileSQL,
                       String metrics_name)
    {
        dbLogInfo("Running: " + columnProfileSQL);

        ResultSet rs = null;

        String tuple = "";

        try
        {
            rs = jc.getResultSet(CATALOG, columnProfileSQL);

            if(rs.next())
            {
                // getString reads any result type as text, so numeric and text metrics are stored
                // the same way; for a non-aggregate expression that returns many rows, only the
                // first row is used.
                tuple = rs.getString(1);

                // wasNull has to follow getString directly; an aggregate over a column with only
                // NULL values yields SQL NULL and is stored as 0.
                if(rs.wasNull()){ tuple = "0"; }

                abc.executeSilent(profileResultSql(
                        jc.connectionName,
                        TABLE_PATH,
                        COLUMN_PATH,
                        COLUMN,
                        metrics_name,
                        tuple));
            }
            else
            {
                abc.executeSilent(profileResultSql(
                        jc.connectionName,
                        TABLE_PATH,
                        COLUMN_PATH,
                        COLUMN,
                        metrics_name,
                        "0"));
            }

        }
        catch (Exception e)
        {
            dbLogError("Failed to run profile: " + columnProfileSQL);
            try
            {
                abc.executeSilent(profileResultSql(
                        jc.connectionName,
                        TABLE_PATH,
                        COLUMN_PATH,
                        COLUMN,
                        metrics_name,
                        "0"));
            }
            catch (Exception e2) { }

            e.printStackTrace();
        }
        finally
        {
            // The result set is disposed whether the query succeeded or failed.
            Helper.dispose(rs);
        }

        return false;

    }

    /**
     * Fills ABC_SQL by plain string replacement, passing each value through literal so that
     * embedded single quotes do not end the SQL string.
     */
    private String profileResultSql(String connection_name,
                                    String table_path,
                                    String column_path,
                                    String column_name,
                                    String metrics_name,
                                    String metrics_result)
    {
        return ABC_SQL
                .replace("$connection_name",literal(connection_name))
                .replace("$table_path",literal(table_path))
                .replace("$column_path",literal(column_path))
                .replace("$column_name",literal(column_name))
                .replace("$metrics_name",literal(metrics_name))
                .replace("$metrics_result",literal(metrics_result));
    }

    private static String literal(String value)
    {
        // Doubles each single quote, so it's becomes it''s inside a quoted SQL literal; a null
        // value throws NullPointerException.
        return value.replace("'","''");
    }

    /**
     * Reads every row of public.t_column_profile_sql into metricsMap, with profile_sql_64
     * base64-decoded to UTF-8 text by PostgreSQL's decode and convert_from. Rows arrive in
     * profile_name order, so if a name repeats, the later row replaces the earlier one. On a query
     * failure it logs and returns false, and executeDerivative then returns FAILED.
     */
    boolean loadProfileCache(JdbcConnection jc)
    {
        ResultSet rs = null;

        try
        {
            rs = jc.getResultSet("select profile_name, convert_from(decode(profile_sql_64, 'base64'), 'UTF8') as profile_expression from public.t_column_profile_sql order by 1");
            while (rs.next())
            {
                metricsMap.put(rs.getString(1),rs.getString(2));
            }

        }
        catch (Exception e)
        {
            dbLogError("Cannot load metrics definition expressions");
            return false;
        }
        finally
        {
            Helper.dispose(rs);
        }
        return true;
    }

}
