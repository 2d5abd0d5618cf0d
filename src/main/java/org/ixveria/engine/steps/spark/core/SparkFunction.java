/*
 * Projects column expressions over one source as a Spark SQL step and publishes the result as a
 * Spark view in outputMeta. The column list comes from transitMeta, while the FROM target is
 * srcMeta1's table path. Nothing is read from the step XML at initialization.
 */
package org.ixveria.engine.steps.spark.core;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class SparkFunction extends BaseStep {

	public SparkFunction(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {

			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			Dataset<Row> df = job.getSparkEngine().runSQL(this, getQuery(), "run filter sql");
			outputMeta.df = df;
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
			outputMeta.objectType = MetaTypes.SPARK_VIEW;

			if (Helper.isDataPreviewMode) {
			}

			return MaestroState.COMPLETE;
		}
		catch (Exception e) {
			dbLogError(e);
			return MaestroState.FAILED;
		}
	}

	/**
	 * Columns and source come from two different metadata objects. Every expression in transitMeta
	 * must therefore resolve against srcMeta1's table path, or Spark rejects the query when
	 * executeDerivative runs it.
	 */
	String getQuery() {
		return "SELECT " + transitMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " +  srcMeta1.getTablePath();
	}

	@Override
	public boolean runCleanup() {
		try {
			return outputMeta.cleanDatabaseObjects(this);
		}
		catch (Exception e) {
			dbLogError(e);
			return false;
		}
	}

}
