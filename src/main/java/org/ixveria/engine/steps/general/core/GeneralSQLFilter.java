/*
 * Applies the configured filterCondition to the single input table by creating a temp view, named
 * by a guid, in the MPP connection's catalog and schema. executeDerivative sets the output
 * location, checks the input, and runs the view statement from getQuery. runCleanup then passes
 * the output to cleanDatabaseObjects.
 */
package org.ixveria.engine.steps.general.core;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class GeneralSQLFilter extends BaseStep {
	String filterCondition = "";
	BaseMeta srcMeta1 = null;
	JdbcConnection jdbcConnection = null;
	
	public GeneralSQLFilter(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		filterCondition = getValue("filterCondition", stepDetailElement);
		return true;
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
			
			if(srcMeta1==null) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}
			
			if(srcMeta1.isEmpty()) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}
			
			// For Firebolt jobs the output metadata is reset and its nullable columns adjusted
			// before the view is created.
			if(job.jobType==JobTypes.FIREBOLT) {
				outputMeta.resetMetaTags();
				outputMeta.fixFireboltNullableColumns();
			}
			
			boolean state = jdbcConnection.executeQuery(this, outputMeta, getQuery());
			if(state) {
				return MaestroState.COMPLETE;
			}
		}catch(Exception e) {
			e.printStackTrace();
			dbLogError(e);
		}finally {
			Helper.unlock(jdbcConnection);
		}
		
		return MaestroState.FAILED;
	}

	@Override
	public boolean runCleanup() {
		try {
			return outputMeta.cleanDatabaseObjects(this);
		} catch (Exception e) {
			dbLogError(e);
		}
		return false;
	}
	
	String getQuery() {
		String SELECT_QUERY = "";
		// filterCondition is inserted as written. Example: the condition amount > 0 gives SELECT
		// <columns> FROM <source path> WHERE amount > 0.
		SELECT_QUERY = "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.getTablePath() + " WHERE " + filterCondition;
		// Set before the statement runs, so cleanup treats the output as a view even when creation
		// fails.
		outputMeta.objectType = MetaTypes.TEMP_VIEW;
		return job.jobVariables.getVariableValue("$QUERY_VIEW_CREATE")
				.replace("$TARGET", outputMeta.getTablePath())
				.replace("$SELECT_QUERY",SELECT_QUERY);
	}
}
