/*
 * Builds a temporary view over the step's first input that selects the transit column list,
 * renaming every column whose tags contain "mask" by appending a configured suffix.
 * executeDerivative points outputMeta at a fresh name in the MPP connection's catalog and schema,
 * checks the input, and runs the statement that getQuery builds from the job's $QUERY_VIEW_CREATE
 * template. runCleanup removes the result through outputMeta.cleanDatabaseObjects.
 */
package org.ixveria.engine.steps.general.core;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class DataMask extends BaseStep
{
    String maskFunction = null;
    String returnType = null;
    String postFix = "";
    BaseMeta srcMeta1 = null;
    JdbcConnection jdbcConnection = null;

    public DataMask(String step_type, int step_id, String step_name, Element step_element, Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative()
    {
        // process xml and extract arguments
        maskFunction = getValue("maskFunction", stepDetailElement);
        returnType = getValue("returnType", stepDetailElement);
        postFix = getValue("postFix", stepDetailElement);
        return true;
    }

    @Override
    public MaestroState executeDerivative()
    {
        try
        {
            jdbcConnection = getMppConnection();
            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;

            // create a view instead of a table
            outputMeta.tableOrViewName = getGuidName();
            jdbcConnection.connect(this, outputMeta.catalogName);

            srcMeta1 = getInputMeta1();
            // A null input and an input whose metadata reports empty both fail the step with the
            // same message.
            if (srcMeta1 == null)
            {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }
            if (srcMeta1.isEmpty())
            {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }

            // run the create-as select
            boolean state = jdbcConnection.executeQuery(this, outputMeta, getQuery());
            if (state == true)
                return MaestroState.COMPLETE;
            else
                return MaestroState.FAILED;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        }
        finally
        {
            Helper.unlock(jdbcConnection);
        }
    }

    @Override
    public boolean runCleanup()
    {
        try
        {
            return (outputMeta.cleanDatabaseObjects(this));
        }
        catch (Exception e)
        {
            dbLogError(e);
            return false;
        }
    }

    String getQuery()
    {
        // check which columns are marked as masked
        for (Column c : transitMeta.columnsList)
        {
            // The test is a case-insensitive substring match on the whole tag string, and the
            // rename edits transitMeta in place. Example: column ssn tagged "PII,Mask" with
            // postFix _m becomes ssn_m; calling getQuery a second time would make it ssn_m_m.
            if (c.cTags.toLowerCase().contains("mask"))
                c.columnName = c.columnName + postFix;
        }
        String SELECT_QUERY = "";
        // Reads from the first input's table and uses the transit columns with their alias
        // expressions, so the renamed columns appear under their new names.
        SELECT_QUERY = "SELECT " + transitMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.getTablePath();
        outputMeta.objectType = MetaTypes.TEMP_VIEW;
        // Only $TARGET and $SELECT_QUERY are filled into the job-level view template; any other
        // placeholders in it stay as written.
        return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE").replace("$TARGET", outputMeta.getTablePath()).replace("$SELECT_QUERY", SELECT_QUERY);
    }
}
