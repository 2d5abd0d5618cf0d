/*
 * Builds a pivoted table with SQL on the MPP connection, turning each distinct value of a pivot
 * column into its own output column that is aggregated per set of key columns. executeDerivative
 * checks the input metadata and its tagged key columns, then drops any earlier temp and target
 * tables. It reads the distinct pivot values into pList and runs two CREATE TABLE AS statements
 * built from the $QUERY_CTAS job variable. The first spreads values into CASE columns in a temp
 * table, and the second groups that temp table by the keys. The SQL builders read srcMeta1,
 * KEY_COLUMNS, pList and PIVOT_TABLE_TMP, so they only work after executeDerivative has set those
 * fields. The temp table is dropped in the finally block whatever the outcome.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class GeneralSQLPivot extends BaseStep {

    String pivotName = "";
    String pivotColumn = "";
    String pivotValueColumn = "";
    String pivotColumnPrefix = "";
    /**
     * initializeDerivative replaces this with the configured value, which is then used as a
     * template: each $COLUMN in it becomes the name of one pivoted column.
     */
    String aggregateFunction = "sum";
    /**
     * Upper bound on pivot values; the key list query fetches up to maxColumns + 10 rows so that
     * an excess can be detected.
     */
    int maxColumns = 256;

    BaseMeta srcMeta1 = null;
    JdbcConnection jdbcConnection = null;

    /**
     * Filled in executeDerivative; getSelectSQLTarget reads PIVOT_TABLE_TMP and the finally block
     * drops it.
     */
    String PIVOT_TABLE_TMP = "";
    String PIVOT_TABLE_TARGET = "";

    public GeneralSQLPivot(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        pivotName = getValue("pivotName", stepDetailElement);
        pivotColumn = getValue("pivotColumn", stepDetailElement);
        pivotValueColumn = getValue("pivotValueColumn", stepDetailElement);
        pivotColumnPrefix = getValue("pivotColumnPrefix", stepDetailElement);
        aggregateFunction = getValue("aggregateFunction", stepDetailElement);
        // Integer.parseInt throws NumberFormatException when the value is not a plain integer, and
        // this method does not catch it.
        maxColumns = Integer.parseInt(getValue("maxColumns", stepDetailElement));

        return true;
    }
    /**
     * Distinct pivot values in the order the key list query sorts them, one per output column; set
     * in executeDerivative and read by both select builders.
     */
    List<String> pList = new ArrayList<>();

    /**
     * Comma-separated quoted key columns, used as both the select list and the group by list of
     * the target query.
     */
    String KEY_COLUMNS = "";

    @Override
    public MaestroState executeDerivative() {
        try {

            srcMeta1 = getInputMeta1();
            if(srcMeta1 == null) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }
            if(srcMeta1.isEmpty()) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }


            srcMeta1.resetMetaTags();
            KEY_COLUMNS = srcMeta1.getKeyColumnsCommaCSV_QUOTED();
            // A null or an empty result both mean that no column is tagged as a key, and the step
            // fails before any table is touched.
            if(KEY_COLUMNS == null) {
                dbLogError("Key column(s) not found, please tag key columns..");
                return MaestroState.FAILED;
            }

            if(KEY_COLUMNS.length() == 0) {
                dbLogError("Key column(s) not found, please tag key columns..");
                return MaestroState.FAILED;
            }

            dbLogInfo("Key Column(s): " + KEY_COLUMNS);


            jdbcConnection = getMppConnection();
            jdbcConnection.connect(this, outputMeta.catalogName);

            // Both paths are dropped up front so that the CREATE TABLE AS statements below do not
            // collide with tables left by an earlier run.
            PIVOT_TABLE_TMP = srcMeta1.getTablePath(jdbcConnection.mppCatalog, jdbcConnection.mppSchema, "tmp_" + pivotName);
            jdbcConnection.dropTable(this, PIVOT_TABLE_TMP);

            PIVOT_TABLE_TARGET = srcMeta1.getTablePath(jdbcConnection.mppCatalog, jdbcConnection.mppSchema, pivotName);
            jdbcConnection.dropTable(this, PIVOT_TABLE_TARGET); //Drop target before Target Creation

            pList = jdbcConnection.getQueryTupleList(jdbcConnection.mppCatalog, getKeyListQuery());
            // Because the query asks for maxColumns + 10 rows, a size above maxColumns shows that
            // the limit was passed; the count is only logged, and the fetched list is used as it
            // is.
            if(pList.size() > maxColumns) {
                dbLogError("Warning!! Too many columns(s), Stopping at: " + pList.size() +
                        ", please alter pivot expression to smaller group(s)");
            }

            String ctas_tmp = job.jobVariables.getVariableValue("$QUERY_CTAS");
            // The $TARGET and $SELECT_QUERY placeholders are filled with the temp path and the
            // CASE select; the template is read again below for the target statement.
            ctas_tmp = ctas_tmp.replace("$TARGET", PIVOT_TABLE_TMP).
                    replace("$SELECT_QUERY", getSelectSQLTemp());

            boolean state = jdbcConnection.executeQuery(this,outputMeta, ctas_tmp);
            if(!state) {
                return MaestroState.FAILED;
            }

            // This statement must run after the first one, since its select reads from
            // PIVOT_TABLE_TMP.
            String ctas_target = job.jobVariables.getVariableValue("$QUERY_CTAS");
            ctas_target = ctas_target.replace("$TARGET", PIVOT_TABLE_TARGET).
                    replace("$SELECT_QUERY", getSelectSQLTarget());

            state = jdbcConnection.executeQuery(this, outputMeta, ctas_target);
            if(state) {
                return MaestroState.COMPLETE;
            } else {
                return MaestroState.FAILED;
            }

        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        } finally {
            //Drop Temporary Table
            if(jdbcConnection != null) {
                jdbcConnection.dropTable(this, PIVOT_TABLE_TMP);
            }
            Helper.unlock(jdbcConnection);
        }
    }

    @Override
    public boolean runCleanup() {
        try {
            return outputMeta.cleanDatabaseObjects(this);
        } catch (Exception ex) {
            dbLogError(ex);
            return false;
        }
    }

    String getKeyListQuery() {
        String expression = "";
        // A name that matches a source column is quoted; anything else is used as a raw SQL
        // expression, so the pivot can be on a computed value.
        if(srcMeta1.columnExists(pivotColumn)) {
            expression = srcMeta1.quote(pivotColumn);
        } else {
            expression = pivotColumn;
        }

        //Change select statment for limiting pivot result
        if(job.jobType == JobTypes.SYNAPSE) {
            // Example with maxColumns 256: Synapse gets select distinct top 266 ... order by
            // expression, and other job types get ... order by expression limit 266.
            return "select distinct top " + (maxColumns + 10) + " " + expression + " from " + srcMeta1.getTablePath() + " order by " + expression;
        } else {
            return "select distinct " + expression + " from " + srcMeta1.getTablePath() + " order by " + expression + " limit " + (maxColumns + 10);
        }

    }

    String getSelectSQLTemp() {
        String pivotValueExpression = getPivotValueColumn();
        String expression = "";
        if(srcMeta1.columnExists(pivotColumn)) {
            expression = srcMeta1.quote(pivotColumn);
        } else {
            expression = pivotColumn;
        }

        String expressions = srcMeta1.getColumns_CSV_QUOTED();
        for(String val : pList) {
            // For pivotColumn region and pList [East, O'Neil] this adds case when region = 'East'
            // then value end, and likewise with 'O''Neil', because quotes are doubled to keep the
            // SQL literal valid. Rows whose pivot value differs get null in that column.
            expressions = expressions + ", " +  "\n" + "case when " + expression + " = '" + val.replace("'", "''") + "' then " + pivotValueExpression + " end as " + Helper.getProperAttributeName(pivotColumnPrefix + val);
        }

        String query = "select " + expressions +  " from " + srcMeta1.getTablePath();
        return query;
    }

    String getSelectSQLTarget() {
        String query = "select " + KEY_COLUMNS;
        for(String val : pList) {
            // With aggregateFunction sum($COLUMN) and prefix r_, the value East gives sum(N) as N,
            // where N is Helper.getProperAttributeName applied to r_East. Grouping by the keys
            // collapses the CASE rows, since aggregates such as sum skip the nulls.
            query = query + "\n" + ", " + aggregateFunction.replace("$COLUMN", Helper.getProperAttributeName(pivotColumnPrefix + val)) + " as " + Helper.getProperAttributeName(pivotColumnPrefix + val) ;
        }
        query = query + " from " + PIVOT_TABLE_TMP + " group by " + KEY_COLUMNS;
        return query;
    }


    String getPivotValueColumn() {
        String expression = "";
        // Same rule as for the pivot column: a source column is quoted, and any other text is
        // taken as an SQL expression.
        if(srcMeta1.columnExists(pivotValueColumn)) {
            expression = srcMeta1.quote(pivotValueColumn);
        } else {
            expression = pivotValueColumn;
        }
        return expression;
    }

}
