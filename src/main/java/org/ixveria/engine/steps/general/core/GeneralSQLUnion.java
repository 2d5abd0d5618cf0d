/*
 * Combines two inputs with a SQL UNION or UNION ALL into a new object in the MPP catalog and
 * schema, named by the step's GUID. initializeDerivative reads the isUnionAll flag, and
 * executeDerivative sets the output location, checks both inputs and runs the statement from
 * getQuery. runCleanup always tries to drop the output. getQuery builds a table with CTAS when
 * more non-empty target steps read this output than $SYSTEM_VIEW_MATERIALIZATION_THRESHOLD allows,
 * and a view otherwise, and it records the choice in outputMeta.objectType.
 */
package org.ixveria.engine.steps.general.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class GeneralSQLUnion extends BaseStep{

    BaseMeta srcMeta1 = null;
    BaseMeta srcMeta2 = null;

    boolean isUnionAll = false; // Standard union (distinct)
    /**
     * Kept as a field, opened in executeDerivative and passed to Helper.unlock in its finally
     * block.
     */
    JdbcConnection jdbcConnection = null;


    public GeneralSQLUnion(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    public boolean initializeDerivative() {

        // Helper.isTrue decides which configured values count as true; any other value keeps the
        // distinct UNION.
        isUnionAll = Helper.isTrue(getValue("isUnionAll", stepDetailElement));
        return true;
    }

    public MaestroState executeDerivative() {

        try {

            //STEP 1: Derive Catalog
            jdbcConnection = getMppConnection();

            // The output location is set before the inputs are validated, so it is filled in even
            // when the step then fails.
            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;
            outputMeta.tableOrViewName = this.getGuidName();

            jdbcConnection.connect(this, outputMeta.catalogName);

            //STEP 2: Get source metadata
            srcMeta1 = getInputMeta1();
            srcMeta2 = getInputMeta2();

            //Handle empty metadata conditions
            if (srcMeta1 == null || srcMeta2 == null) {
                // Unlike the transformer step, missing or empty inputs fail this step.
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }

            if (srcMeta1.isEmpty() || srcMeta2.isEmpty()) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }

            //STEP 3: Create query and execute.
            boolean state = jdbcConnection.executeQuery(this, outputMeta, getQuery());

            // getQuery set outputMeta.objectType while building the statement, so the
            // table-or-view choice is already recorded here.
            if(state)
                return MaestroState.COMPLETE;
            else
                return MaestroState.FAILED;


        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        } finally {
            Helper.unlock(jdbcConnection);
        }

    }

    String getQuery(){

        String SELECT_QUERY = "";

        // Use create table instead of view if the non-empty target step count is more than the threshold
        if( getNonEmptyTargetStepCount() > job.jobVariables.getVariableValueInt("$SYSTEM_VIEW_MATERIALIZATION_THRESHOLD") ) {
            // With a threshold of 2, three non-empty target steps (3 > 2) give a CTAS table, while
            // exactly two give a view.
            if(isUnionAll == true) { // if Union All
                SELECT_QUERY = "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.getTablePath() + " UNION ALL SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta2.getTablePath();
                outputMeta.objectType = MetaTypes.TEMP_TABLE;
            }else{ // otherwise UNION always contains distinct column check
                SELECT_QUERY = "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.getTablePath() + " UNION SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta2.getTablePath();
                outputMeta.objectType = MetaTypes.TEMP_TABLE;
            }

            // When the output metadata has tagged sort columns, they fill $COLUMNS; otherwise the
            // first output column is used, which needs at least one output column.
            String SORT_COLUMNS_CSV_QUOTED = outputMeta.getMetaTaggedSortColumns_QUOTED();

            if(SORT_COLUMNS_CSV_QUOTED.length() > 0)
                return job.jobVariables.getVariableValue("$QUERY_CTAS").replace("$TARGET", outputMeta.getTablePath())
                        .replace("$COLUMNS", SORT_COLUMNS_CSV_QUOTED)
                        .replace("$SELECT_QUERY", SELECT_QUERY);
            else
                return job.jobVariables.getVariableValue("$QUERY_CTAS").replace("$TARGET", outputMeta.getTablePath())
                        .replace("$COLUMNS", outputMeta.quote(outputMeta.columnsList.get(0).columnName))
                        .replace("$SELECT_QUERY", SELECT_QUERY);

        }else{
            if(isUnionAll == true) { // if Union All
                SELECT_QUERY = "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.getTablePath() + " UNION ALL SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta2.getTablePath();
                outputMeta.objectType = MetaTypes.TEMP_VIEW;
                return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE").replace("$TARGET", outputMeta.getTablePath())
                                                                               .replace("$SELECT_QUERY", SELECT_QUERY);
            }else{ // otherwise UNION always contains distinct column check
                SELECT_QUERY = "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.getTablePath() + " UNION SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta2.getTablePath();
                outputMeta.objectType = MetaTypes.TEMP_VIEW;
                return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE").replace("$TARGET", outputMeta.getTablePath())
                                                                               .replace("$SELECT_QUERY", SELECT_QUERY);
            }
        }

    }

    //Cleans up the output database objects.
    public boolean runCleanup() {

        try {
            // The drop is attempted whether the output was built as a view or a table, and errors
            // are logged and reported as false.
            return outputMeta.cleanDatabaseObjects(this);
        } catch (Exception e) {
            dbLogError(e);
            return false;
        }

    }

    /**
     * Maps each non-null column name, lowercased, to its original spelling, in column order. A
     * later name that differs only by case replaces the earlier value, and null metadata or a null
     * column list gives an empty map.
     */
    private static Map<String,String> lowerKeyedNames(BaseMeta m) {
        LinkedHashMap<String,String> out = new LinkedHashMap<String,String>();
        if(m == null || m.columnsList == null) return out;
        for(Column c : m.columnsList) {
            if(c != null && c.columnName != null) {
                out.put(c.columnName.toLowerCase(), c.columnName);
            }
        }
        return out;
    }

}
