/*
 * Builds a filtered and optionally grouped SELECT over one input, then stores it as a table or a
 * view under a generated name in the MPP catalog and schema. initializeDerivative reads the
 * filter, the having clause and each aggregateOutputColumn entry from the step XML into fields.
 * executeDerivative then checks the input, and getCTASQuery assembles SELECT, WHERE, GROUP BY and
 * HAVING from those fields. getCTASQuery wraps the result in the $QUERY_CTAS or $QUERY_VIEW_CREATE
 * template. initializeDerivative must run first, and srcMeta1 must be set before getCTASQuery
 * runs.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.AggregateExpression;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralSQLFunction2 extends BaseStep {

    public GeneralSQLFunction2(String step_type, int step_id, String step_name, Element step_element,
            Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    BaseMeta srcMeta1 = null;

    JdbcConnection jdbcConnection = null;

    String filterExpression;
    String havingExpression;

    /**
     * Entries are kept in XML document order, which fixes both the SELECT column order and the
     * GROUP BY order.
     */
    List<AggregateExpression> expressions = new ArrayList<AggregateExpression>();

    /**
     * Becomes true if any entry is marked as an aggregate. Without such an entry, no GROUP BY
     * clause is produced, even for entries flagged as group-by.
     */
    boolean hasAggregate = false;

    @Override
    public boolean initializeDerivative() {
        try {

            filterExpression = getValue("filterExpression", stepDetailElement);
            havingExpression = getValue("havingExpression", stepDetailElement);

            // getElementsByTagName returns matching descendants at any depth, in document order.
            NodeList aggregateOutputColumnNodes = stepDetailElement.getElementsByTagName("aggregateOutputColumn");

            for (int i = 0; i < aggregateOutputColumnNodes.getLength(); i++) {

                Node currentNode = aggregateOutputColumnNodes.item(i);
                AggregateExpression expr = new AggregateExpression();
                expr.alias = getValue("alias", currentNode);
                expr.aggregateExpression = getValue("aggregateExpression", currentNode);
                expr.dataType = getValue("dataType", currentNode);
                expr.isAggregate = Helper.isTrue(getValue("isAggregate", currentNode));

                if (expr.isAggregate)
                    hasAggregate = true;

                expr.isGroupBy = Helper.isTrue(getValue("isGroupBy", currentNode));
                
                expressions.add(expr);
            }

            return true;
        } catch (Exception e) {
            // A parse failure is only printed, not logged through dbLogError, and the step reports
            // that initialization failed.
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public MaestroState executeDerivative() {
        try {
            jdbcConnection = getMppConnection();
    
            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;
            outputMeta.tableOrViewName = getGuidName();
    
            jdbcConnection.connect(this, outputMeta.catalogName);

            
            srcMeta1 = getInputMeta1();
            
            // A missing input and an empty input are treated alike and fail the step.
            if (srcMeta1 == null) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            } else {
                if (srcMeta1.isEmpty()) {
                    dbLogError("Source inputs are empty..");
                    return MaestroState.FAILED;
                }
            }

            boolean state = jdbcConnection.executeQuery(this,  outputMeta, getCTASQuery());
    
            if (state) {
                return MaestroState.COMPLETE;
            } else {
                return MaestroState.FAILED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        } 
        finally {
            // The unlock runs on every exit from the try block, including the early FAILED
            // returns.
            Helper.unlock(jdbcConnection);
        }
    }

    @Override
    public boolean runCleanup() {

        try {
            return outputMeta.cleanDatabaseObjects( this);
        } catch (Exception e) {
            dbLogError( e);
            return false;
        }

    }

    String getCTASQuery() {        
        String SELECT_COLUMNS = "";
        String WHERE = "";
        String GROUP = "";
        String HAVING = "";        
        String SELECT_QUERY ="";

        // Each clause is filled only when its expression is non-null and non-empty, so an absent
        // filter leaves no WHERE keyword behind.
        if (!Helper.isNullOrEmptyStr(filterExpression)) {
            WHERE = "WHERE " + filterExpression;
        }

        if (!Helper.isNullOrEmptyStr(havingExpression)) {
            HAVING = "HAVING " + havingExpression;
        }

        // Each entry's select expression is joined with ", ". For example, a group-by entry
        // "region" plus an aggregate entry "SUM(amount)" gives two select columns and "GROUP BY
        // region".
        for(AggregateExpression expr : expressions) {                
            if (SELECT_COLUMNS.length() == 0) {                
                SELECT_COLUMNS = expr.getSelectExpression(this);
            }
            else {                
                SELECT_COLUMNS = SELECT_COLUMNS + ", " + expr.getSelectExpression(this);                   
            }


            // GROUP BY uses the raw aggregateExpression text, not the alias, because the grouping
            // must repeat the expression itself.
            if (hasAggregate && expr.isGroupBy) {
            
                if (GROUP.length() == 0) {
                    GROUP = "GROUP BY " + expr.aggregateExpression;
                }
                else {
                    GROUP = GROUP + ", " + expr.aggregateExpression;
                }

            }

        }
            
        // Clauses are appended in the order SQL requires: WHERE, then GROUP BY, then HAVING. A
        // non-empty having expression is added even when no GROUP BY was built.
        SELECT_QUERY = "SELECT " + SELECT_COLUMNS + " FROM " + srcMeta1.getTablePath();

        if (!Helper.isNullOrEmptyStr(WHERE)) {
            SELECT_QUERY = SELECT_QUERY + " " + WHERE;
        }
        if (!Helper.isNullOrEmptyStr(GROUP)) {
            SELECT_QUERY = SELECT_QUERY + " " + GROUP;
        }

        if (!Helper.isNullOrEmptyStr(HAVING)) {
            SELECT_QUERY = SELECT_QUERY + " " + HAVING;
        }
        
        // When materializing, $COLUMNS gets up to two group-by aliases, unquoted. With no group-by
        // entries, it is replaced by an empty string.
        if (getNonEmptyTargetStepCount() > job.jobVariables.getVariableValueInt("$SYSTEM_VIEW_MATERIALIZATION_THRESHOLD")) {
            outputMeta.objectType = MetaTypes.TEMP_TABLE;            
            
            return job.jobVariables.getVariableValue("$QUERY_CTAS").replace("$TARGET", outputMeta.getTablePath())
                    .replace("$COLUMNS", getSortColumnsUnQuoted(2))
                    .replace("$SELECT_QUERY", SELECT_QUERY);
        }

        outputMeta.objectType = MetaTypes.TEMP_VIEW;
        return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE").replace("$TARGET", outputMeta.getTablePath())
                            .replace("$SELECT_QUERY", SELECT_QUERY);

    }


    // Aliases of at most 'count' group-by columns, comma separated
    String getSortColumnsUnQuoted(int count) {
        // Only group-by entries are counted, and the loop stops once the limit is reached. For
        // example, with count 2 and group-by aliases a, b and c in order, the result is "a, b".
        int counter = 0;
        String retval = "";
        for(AggregateExpression expr : expressions) {    
            if (expr.isGroupBy) {
                
                if (retval.length() == 0) {
                    retval = expr.alias;
                }
                else {
                    retval = retval + ", " +  expr.alias;
                }
                counter++;
            }

            // The limit is checked after each entry is processed, so entries after the limit are
            // never visited.
            if (counter >= count) {
                break;
            }
        }
    
        return retval;
    }
}
