/*
 * Produces the rows of one input that are absent from the other, using EXCEPT, and stores them as
 * a table or a view under a generated name in the MPP catalog and schema. initializeDerivative
 * reads which input step is source A from the step XML. executeDerivative checks both inputs,
 * orders them into A and B, connects, and runs the statement built by getQuery. getQuery depends
 * on srcA and srcB being set by executeDerivative.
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

public class GeneralSQLMinus extends BaseStep {

    public GeneralSQLMinus(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    BaseMeta srcMeta1 = null;
    BaseMeta srcMeta2 = null;

    BaseMeta srcA = null;
    BaseMeta srcB = null;
    int sourceA = 0;

    

    @Override
    public boolean initializeDerivative() {
        // The step ID is taken from the part before the first dot, with "$" removed. For example,
        // "$12.out" gives 12. A non-numeric part throws out of this method, because nothing here
        // catches it.
        String sourceA_Str = getValue("sourceA", stepDetailElement);
        String [] split = sourceA_Str.split("\\.");
        String split_1 =  split[0].replace("$", "");
        sourceA = Integer.parseInt(split_1.trim());

        return true;
    }

    JdbcConnection jdbcConnection = null;

    @Override
    public MaestroState executeDerivative() {
        try {

            srcMeta1 = getInputMeta1();
            srcMeta2 = getInputMeta2();

            // Both inputs must be present and non-empty, otherwise the step fails before any
            // connection is taken.
            if (srcMeta1 == null || srcMeta2 == null) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            } else {
                if (srcMeta1.isEmpty() || srcMeta2.isEmpty()) {
                    dbLogError("Source inputs are empty..");
                    return MaestroState.FAILED;
                }
            }
            // The input whose stepID matches sourceA becomes A. If neither matches, input 2
            // becomes A and input 1 becomes B.
            if (srcMeta1.stepID == sourceA) {
                srcA = srcMeta1;
                srcB = srcMeta2;
            } else {
                srcB = srcMeta1;
                srcA = srcMeta2;
            }

            // The connection is taken only after the inputs have been checked and ordered.
            jdbcConnection = getMppConnection();

            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;
            outputMeta.tableOrViewName = getGuidName();

            jdbcConnection.connect(this, outputMeta.catalogName);
            
            boolean state = jdbcConnection.executeQuery(this, outputMeta, getQuery());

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
            Helper.unlock(jdbcConnection);
        }

    }

    @Override
    public boolean runCleanup() {
        try {
            // Any exception during removal of the output objects is logged and turned into false.
            return outputMeta.cleanDatabaseObjects(this);
        } catch (Exception e) {
            dbLogError(e);
            return false;
        }
    }


    String getQuery() {
        // Both halves select A's column expressions, so B's table must have the columns those
        // expressions name. The result is A EXCEPT B.
        String SELECT_QUERY = "SELECT " + srcA.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcA.getTablePath() + " EXCEPT " + 
                          "SELECT " + srcA.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcB.getTablePath();

        // Above the threshold of non-empty downstream steps, the difference is stored as a
        // TEMP_TABLE. $COLUMNS uses the tagged sort columns, or else the first output column
        // quoted.
        if (getNonEmptyTargetStepCount() > job.jobVariables.getVariableValueInt("$SYSTEM_VIEW_MATERIALIZATION_THRESHOLD")) {
            outputMeta.objectType = MetaTypes.TEMP_TABLE;

            String SORT_COLUMNS_CSV_QUOTED = outputMeta.getMetaTaggedSortColumns_QUOTED();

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

        // At or below the threshold, the difference is exposed as a temp view instead.
        outputMeta.objectType = MetaTypes.TEMP_VIEW;
        return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE").replace("$TARGET",
                outputMeta.getTablePath())
                .replace("$SELECT_QUERY", SELECT_QUERY);
    }

}
