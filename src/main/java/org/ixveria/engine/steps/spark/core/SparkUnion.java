/*
 * Combines the outputs of two source steps with a SQL UNION or UNION ALL in Spark.
 * initializeDerivative reads the isUnionAll flag. Execution fails if either source meta is empty.
 * Otherwise it runs the query from getQuery, persists the result to disk and exposes it as a new
 * Spark view, which runCleanup later drops.
 */
package org.ixveria.engine.steps.spark.core;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class SparkUnion extends BaseStep {
	boolean isUnionAll = false;
	
	public SparkUnion(String step_type,int step_id,String step_name,Element step_element,Job job_input) {
		super(step_type,step_id,step_name,step_element,job_input);
	}
	
	@Override
	public boolean initializeDerivative() {
		// UNION ALL keeps duplicate rows, while plain UNION removes them.
		isUnionAll = Helper.isTrue(getValue("isUnionAll",stepDetailElement));
		return true;
	}
	
	@Override
	public MaestroState executeDerivative() {
		try {
			srcMeta1 = getInputMeta1();
			srcMeta2 = getInputMeta2();
			
			if(isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}
			
			if(isEmpty(srcMeta2)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}
			
			Dataset<Row> df = job.getSparkEngine().runSQL(this,getQuery(),"run union sql");			
			// The union result is persisted with disk-only storage before it is registered as a
			// view.
			job.getSparkEngine().persist(this,df,StorageLevel.DISK_ONLY(),"results");

			outputMeta.df = df;
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this,df);
			outputMeta.objectType = MetaTypes.SPARK_VIEW;
			
			if(Helper.isDataPreviewMode) {
			}

			return MaestroState.COMPLETE;
		}
		catch(Exception e) {
			e.printStackTrace();
			dbLogError(e);
		}
		
		return MaestroState.FAILED;
	}

	/**
	 * The threshold compares the count of non-empty target steps with the
	 * $SYSTEM_VIEW_MATERIALIZATION_THRESHOLD variable. Both selects use srcMeta1's column
	 * expressions, so the second source's view must expose those same columns.
	 */
	String getQuery() {
		if(this.getNonEmptyTargetStepCount() > job.jobVariables.getVariableValueInt("$SYSTEM_VIEW_MATERIALIZATION_THRESHOLD"))
		{
			if(isUnionAll)
				return "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.tableOrViewName + " UNION ALL SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta2.tableOrViewName;
			else
				return "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.tableOrViewName + " UNION SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta2.tableOrViewName;
		}
		else
		{
			if(isUnionAll)
				return "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.tableOrViewName + " UNION ALL SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta2.tableOrViewName;
			else
				return "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.tableOrViewName + " UNION SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta2.tableOrViewName;
		}
	}
	
	@Override
	public boolean runCleanup() {
		try {
			// Drops the view created in executeDerivative; an exception is logged and returns
			// false.
			return outputMeta.cleanDatabaseObjects(this);
		}
		catch(Exception e) {
			dbLogError(e);
		}
		return false;
	}
}
