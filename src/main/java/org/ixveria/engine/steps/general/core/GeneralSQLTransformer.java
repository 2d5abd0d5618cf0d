/*
 * Maps the first input's columns onto this step's output columns, usually by creating a temporary
 * view over the source table through the MPP connection. executeDerivative first checks whether
 * any SQL is needed at all. JDBC, local-file, Redshift-stage and file-stage sources, null or empty
 * metadata, and direct mappings all finish without creating an object, and some of these adopt the
 * source's metadata instead. Otherwise getViewDDL builds a SELECT from linkerList and runs it.
 * Another step may later call runPostFilterMaterialize to replace the output with a filtered
 * table, and the isCleanup flag decides whether runCleanup drops the step's output object.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.metadata.TransformerLinker;
import org.ixveria.engine.steps.pipeline.core.JdbcSource;
import org.ixveria.engine.steps.redshift.core.RedshiftStage;
import org.ixveria.engine.steps.spark.core.FileStage;
import org.ixveria.engine.steps.spark.core.SparkLocalFile;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class GeneralSQLTransformer extends BaseStep{

    /**
     * Set from the first input in executeDerivative; getViewDDL and getSelectQueryFilter read its
     * table path, so executeDerivative must reach that assignment before either builder runs.
     */
    BaseMeta srcMeta = null;

    public GeneralSQLTransformer(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    public boolean initializeDerivative() {
        return true;
    }

    //If true, only then cleanup attempt will be made
    boolean isCleanup = true;

    /**
     * Pairs every input column name with the same name; when linkerList already exists, the pairs
     * are appended to its current entries rather than replacing them.
     */
    public void resetLinkers(){
        //assumes 1:1 mapping, direct mapping like select * from..
        if(linkerList == null){
            linkerList = new ArrayList<TransformerLinker>();
        }
        for (Column c : inputMeta.columnsList) {
            linkerList.add(new TransformerLinker(c.columnName, c.columnName));
        }
    }


    public MaestroState executeDerivative() {

        // This is a reference comparison, so two distinct metadata objects with equal contents do
        // not take this shortcut.
        if(inputMeta == outputMeta)
            return MaestroState.COMPLETE;

        srcMeta = getInputMeta1();

        //Sources that are passed along without creating an intermediate view
        if(getSourceStep1() instanceof JdbcSource){
            //Case 1 - direct mapping: no need to materialize yet - pass along metadata knowledge
            return MaestroState.COMPLETE;
        } else if(getSourceStep1() instanceof SparkLocalFile){
            //Case 1.2 : direct mapping: pass along metadata knowledge
            isCleanup = false;
            // The source's output metadata becomes both input and output, and the linkers are
            // rebuilt from it, so any later query maps columns by identical name. Cleanup is off
            // because outputMeta now describes the source step's object.
            outputMeta = getSourceStep1().outputMeta;
            inputMeta = outputMeta;
            resetLinkers();
            return MaestroState.COMPLETE;
        } else if (getSourceStep1() instanceof RedshiftStage){
            //Case 1.3 : direct mapping: pass along metadata knowledge
            isCleanup = false;
            outputMeta = getSourceStep1().outputMeta;
            inputMeta = outputMeta;
            resetLinkers();
            return MaestroState.COMPLETE;
        }
        else if(getSourceStep1() instanceof FileStage) {
            //Case 2 - file staging
            isCleanup = false;
            // Nothing is created and the metadata is left as it was, so there is nothing for
            // runCleanup to drop.
            return MaestroState.COMPLETE;
        }

        // Missing metadata is only logged as a warning, and, like empty metadata below, it still
        // counts as success.
        if(srcMeta == null){
            dbLogInfo("Warning!! Metadata is null");
            return MaestroState.COMPLETE;
        }

        if(srcMeta.isEmpty())
            return MaestroState.COMPLETE;

        //Direct Mapping will avoid any creation of intermediate views
        if(isDirectMapping()){

            // The output now names the source table itself, so downstream steps read it directly;
            // turning cleanup off keeps runCleanup from dropping the source object.
            outputMeta.catalogName = srcMeta.catalogName;
            outputMeta.schemaName = srcMeta.schemaName;
            outputMeta.tableOrViewName = srcMeta.tableOrViewName;

            dbLogInfo("Standby Catalog: " + outputMeta.catalogName + ", Schema: " + outputMeta.schemaName + ", Table: " + outputMeta.tableOrViewName);

            isCleanup = false;
            return MaestroState.COMPLETE;
        }


        dbLogInfo("Generating mapping query..");

        JdbcConnection jdbcConnection = null;

        try{

            // The connection supplies the catalog and schema for the new view, and it is passed to
            // Helper.unlock in the finally block on every path.
            jdbcConnection = getMppConnection();

            info("Catalog: " + jdbcConnection.mppCatalog + ", Schema: " + jdbcConnection.mppSchema);

            outputMeta.catalogName =  jdbcConnection.mppCatalog ;
            outputMeta.schemaName = jdbcConnection.mppSchema;

            // The view is named after the step's GUID name and typed TEMP_VIEW, and with isCleanup
            // true runCleanup will later drop it.
            outputMeta.tableOrViewName = this.getGuidName();
            outputMeta.objectType = MetaTypes.TEMP_VIEW;

            isCleanup = true;

            boolean state = jdbcConnection.executeQuery(this, outputMeta.catalogName, getViewDDL());

            if (state)
                return MaestroState.COMPLETE;
            else
                return MaestroState.FAILED;

        }catch(Exception e){
            e.printStackTrace();
            dbLogError(e);

            try {
                // The error is also written to the target step's log; any failure while looking
                // that step up is swallowed, so the result is still FAILED.
                job.jobManager.getStep(targetStepId).dbLogError(e);
            } catch (Exception ee){
                //ignore
            }

            return MaestroState.FAILED;

        } finally {
            Helper.unlock(jdbcConnection);
        }

    }


    //Cleans up the output database objects if they are marked for cleanup.
    public boolean runCleanup() {

        // When isCleanup is false the method reports success without touching the database.
        if (isCleanup) {

            try {
                return outputMeta.cleanDatabaseObjects(this);
            } catch (Exception e) {
                dbLogError(e);
                return false;
            }

        }

        return true;

    }


    
    /**
     * Fills the $QUERY_VIEW_CREATE template, putting the output path in $TARGET and a select list
     * over the outputMeta columns in $SELECT_QUERY. Each target column takes its source name from
     * linkerList; for example, a target amount linked from amt becomes the quoted amt AS the
     * quoted amount.
     */
    String getViewDDL(){
        String SELECT_QUERY = "SELECT ";

        for(int i=0; i<outputMeta.columnsList.size(); i++){

            Column tgtColumn = outputMeta.columnsList.get(i);
            String srcColumnName = Helper.getSourceColumnName(linkerList, tgtColumn.columnName);


            String asQuery = "";

            // An unmapped target column still appears in the output as a typed NULL; for example,
            // type INTEGER gives cast(null as INTEGER) AS the quoted column name.
            if(Helper.isNullOrEmptyStr(srcColumnName)) {
                if (job.jobType == JobTypes.CLICKHOUSE) {
                    // Unmapped target column: ClickHouse needs an explicit Nullable type for NULL.
                    String chType = tgtColumn.dataType.toLowerCase().contains("nullable")
                                  ? tgtColumn.dataType
                                  : "Nullable(" + tgtColumn.dataType + ")";
                    // For type Int32 this gives CAST(NULL, 'Nullable(Int32)'); a type that already
                    // contains nullable, in any letter case, is used unchanged.
                    srcColumnName = "CAST(NULL, '" + chType + "')";
                    asQuery = srcColumnName + " AS " + outputMeta.quote(tgtColumn.columnName);
                } else {
                    srcColumnName = "cast(null as " + tgtColumn.dataType + ")";
                    asQuery = srcColumnName + " AS " + outputMeta.quote(tgtColumn.columnName);
                }
            } else {
                asQuery = outputMeta.quote(srcColumnName) + " AS " + outputMeta.quote(tgtColumn.columnName);
            }

            if(i == 0)
                SELECT_QUERY = SELECT_QUERY + asQuery ;
            else
                SELECT_QUERY = SELECT_QUERY + ", " + asQuery;
        }

        SELECT_QUERY = SELECT_QUERY + " FROM " + srcMeta.getTablePath();

        return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE").replace("$TARGET", outputMeta.getTablePath())
                .replace("$SELECT_QUERY", SELECT_QUERY);

    }


    /**
     * Builds the same select list as getViewDDL, but uses the generic cast(null as type) for
     * unmapped columns in every job type, and appends condition verbatim as the WHERE clause. It
     * returns bare SELECT text, not DDL.
     */
    String getSelectQueryFilter(String condition){

        String SELECT_QUERY = "SELECT ";

        for(int i=0; i<outputMeta.columnsList.size(); i++){

            Column tgtColumn = outputMeta.columnsList.get(i);
            String srcColumnName = Helper.getSourceColumnName(linkerList, tgtColumn.columnName);


            String asQuery = "";

            if(Helper.isNullOrEmptyStr(srcColumnName)) {
                srcColumnName = "cast(null as " + tgtColumn.dataType +")";
                asQuery = srcColumnName + " AS " + outputMeta.quote(tgtColumn.columnName);
            }else{
                asQuery = outputMeta.quote(srcColumnName) + " AS " + outputMeta.quote(tgtColumn.columnName);
            }

            if(i == 0)
                SELECT_QUERY = SELECT_QUERY + asQuery ;
            else
                SELECT_QUERY = SELECT_QUERY + ", " + asQuery;
        }

        SELECT_QUERY = SELECT_QUERY + " FROM " + srcMeta.getTablePath() + " WHERE " + condition;

        return SELECT_QUERY;
    }

    //Run materialization: creates a temp table from the filtered select.
    public boolean runPostFilterMaterialize(BaseStep step, String[] columns, String condition){

        // Failures in validation, execution or anywhere else are reported as false rather than
        // thrown.
        JdbcConnection jdbcConnection = null;

        try {

            dbLogInfo("Received materialization order from: " + step.stepType + ", name: " + step.stepName);

            // The table goes into the caller's $SYSTEM_DEFAULT_SCHEMA, while the catalog stays as
            // executeDerivative set it.
            outputMeta.schemaName = step.getVarData("$SYSTEM_DEFAULT_SCHEMA");

            // Every requested column must exist in both the output and the input metadata, and the
            // first missing one aborts the call before any SQL runs. The array is used only for
            // this check.
            for(String column: columns){
                if(!outputMeta.columnExists(column)){
                    dbLogError("Output column does not exist [" + column +"]");
                    return false;
                } else if(!inputMeta.columnExists(column)){
                    dbLogError("Input column does not exist [" + column +"]");
                    return false;
                }
            }


            dbLogInfo("Materializing: " + outputMeta.getTablePath());

            // If the output is this step's own view, runCleanup drops it first. If the output
            // pointed at the source table, a fresh GUID name is taken instead, so the source is
            // not overwritten.
            if(!isDirectMapping()) {
                runCleanup();
            }
            else{
                outputMeta.tableOrViewName = this.getGuidName();
            }
            
            jdbcConnection = getMppConnection();

            //NOTE: Materialization is not view, it's always table.
            String createQuery = "";

            // $COLUMNS gets only the first output column, so outputMeta needs at least one column;
            // with none, get(0) throws, and the catch below returns false.
            createQuery = job.jobVariables.getVariableValue("$QUERY_CTAS").replace("$TARGET", outputMeta.getTablePath())
                                                                    .replace("$COLUMNS", outputMeta.quote(outputMeta.columnsList.get(0).columnName))
                                                                    .replace("$SELECT_QUERY", getSelectQueryFilter(condition));

            boolean state = jdbcConnection.executeQuery(this, outputMeta.catalogName, createQuery);

            if(state == true){

                // The output is marked TEMP_TABLE and flagged for cleanup only after the create
                // succeeds, so runCleanup later drops the materialized table.
                outputMeta.objectType = MetaTypes.TEMP_TABLE;
                isCleanup = true;

                dbLogInfo("Restrictive condition is: " + condition);
                dbLogInfo("Materializing SUCCESS: " + outputMeta.getTablePath());

                return true;

            } else {

                dbLogError("Materializing: FAILED" + outputMeta.getTablePath());
                return false;

            }

        } catch (Exception x) {

            x.printStackTrace();
            dbLogError(x);
            return false;

        } finally {

            Helper.unlock(jdbcConnection);

        }

    }

}
