/*
 * Builds a SELECT over the single input's table, using the column expressions held by transitMeta,
 * and stores the result under a generated name in the MPP catalog and schema. The result is either
 * a table built from the $QUERY_CTAS template or a view built from the $QUERY_VIEW_CREATE
 * template. executeDerivative sets the output location, connects, checks the input, and then runs
 * the statement from getQuery. getQuery reads srcMeta1 and the output table path, so it only works
 * after executeDerivative has set both. runCleanup later removes the created objects through
 * outputMeta.
 */
package org.ixveria.engine.steps.general.core;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class GeneralSQLFunction extends BaseStep {

    public GeneralSQLFunction(String step_type, int step_id, String step_name, Element step_element,
            Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    BaseMeta srcMeta1 = null;

    @Override
    public boolean initializeDerivative() {
        return true;
    }

    JdbcConnection jdbcConnection = null;

@Override
public MaestroState executeDerivative() {
    try {
        // The connection is taken before the input check, so the finally block's unlock also runs
        // on the early FAILED returns below.
        jdbcConnection = getMppConnection();

        outputMeta.catalogName = jdbcConnection.mppCatalog;
        outputMeta.schemaName = jdbcConnection.mppSchema;
        // getQuery builds the $TARGET path from these three fields, so they must be set before the
        // query is built.
        outputMeta.tableOrViewName = getGuidName();

        jdbcConnection.connect(this, outputMeta.catalogName);

        srcMeta1 = getInputMeta1();
        
        // A missing input and an input whose metadata reports empty both fail the step with the
        // same logged message.
        if (srcMeta1 == null) {
            dbLogError("Source inputs are empty..");
            return MaestroState.FAILED;
        } else {
            if (srcMeta1.isEmpty()) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }
        }

        boolean state = jdbcConnection.executeQuery(this,  outputMeta, getQuery());

        if (state) {
            return MaestroState.COMPLETE;
        } else {
            return MaestroState.FAILED;
        }

    } catch (Exception e) {
        e.printStackTrace();
        dbLogError(e);
        return MaestroState.FAILED;
    } finally {        
        Helper.unlock(jdbcConnection);
    }
}

    String getQuery() {
        String SELECT_QUERY = "";

        SELECT_QUERY = "SELECT " + transitMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM "
                + srcMeta1.getTablePath();

        // The result is materialized only when the number of non-empty downstream steps is
        // strictly greater than the threshold. For example, with a threshold of 1, two consumers
        // give a CTAS and one consumer gives a view.
        if (getNonEmptyTargetStepCount() > job.jobVariables.getVariableValueInt("$SYSTEM_VIEW_MATERIALIZATION_THRESHOLD")) {

            String SORT_COLUMNS_CSV_QUOTED = outputMeta.getMetaTaggedSortColumns_QUOTED();

            // $COLUMNS gets the tagged sort columns when there are any, otherwise the first output
            // column quoted. The fallback needs outputMeta.columnsList to hold at least one
            // column.
            if (SORT_COLUMNS_CSV_QUOTED.length() > 0) {
                return job.jobVariables.getVariableValue("$QUERY_CTAS").replace("$TARGET",
                        outputMeta.getTablePath())
                        .replace("$COLUMNS", SORT_COLUMNS_CSV_QUOTED)
                        .replace("$SELECT_QUERY", SELECT_QUERY);
            } else {
                return job.jobVariables.getVariableValue("$QUERY_CTAS").replace("$TARGET",
                        outputMeta.getTablePath())
                        .replace("$COLUMNS", outputMeta.quote(outputMeta.columnsList.get(0).columnName))
                        .replace("$SELECT_QUERY", SELECT_QUERY);
            }

        }

        // The view branch records TEMP_VIEW on outputMeta before returning the view statement.
        outputMeta.objectType = MetaTypes.TEMP_VIEW;
        return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE").replace("$TARGET",
                outputMeta.getTablePath())
                .replace("$SELECT_QUERY", SELECT_QUERY);
    }

    @Override
    public boolean runCleanup() {

        try {
            // Removal of the created objects is left to outputMeta, and any exception is logged
            // and reported as false.
            return outputMeta.cleanDatabaseObjects(this);
        } catch (Exception e) {
            dbLogError(e);
            return false;
        }

    }
}
