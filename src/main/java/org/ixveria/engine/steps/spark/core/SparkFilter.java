/*
 * Runs a row filter as a Spark SQL step. initializeDerivative reads the filterCondition text from
 * the step XML. executeDerivative then selects the first source's columns from its view under that
 * condition and registers the result as a new view in outputMeta for downstream steps. runCleanup
 * drops whatever objects outputMeta recorded.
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

public class SparkFilter extends BaseStep {

	public SparkFilter(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	String filterCondition = "";

	@Override
	public boolean initializeDerivative() {
		filterCondition = getValue("filterCondition", stepDetailElement);
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {

			// An empty first source fails the step before any SQL is built or run.
			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			Dataset<Row> df = job.getSparkEngine().runSQL(this, getSelectQuery(), "run filter sql");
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

	/**
	 * For example, source view v1 and condition AMT > 0 give SELECT <v1 column list> FROM v1 WHERE
	 * AMT > 0. WHERE is appended in every case, so filterCondition must be set.
	 */
	String getSelectQuery() {
		return "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.tableOrViewName + " WHERE " + filterCondition;
	}

}
