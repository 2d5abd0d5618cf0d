/*
 * Builds a SELECT over the input view from transitMeta's alias expressions, adding postFix to the
 * names of columns tagged for masking. The result is published as a new Spark view for later
 * steps, and runCleanup removes the database objects this step created.
 */
package org.ixveria.engine.steps.spark.core;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class SparkDataMask extends BaseStep {

	String maskFunction = null;
	String returnType = null;
	String postFix = "";
	
	public SparkDataMask(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		maskFunction = getValue("maskFunction", stepDetailElement);
		returnType = getValue("returnType", stepDetailElement);
		// Suffix added to the output name of each column whose tags contain "mask".
		postFix = getValue("postFix", stepDetailElement);
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			} else {
				Dataset<Row> df = job.getSparkEngine().runSQL(this, getSelectQuery(), "run mask sql");				
				outputMeta.df = df;
				outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
				outputMeta.objectType = MetaTypes.SPARK_VIEW;
			
				if (Helper.isDataPreviewMode) {
				}
				return MaestroState.COMPLETE;
			}
		} catch (Exception e) {
			dbLogError(e);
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

	/**
	 * Renames transitMeta columns in place, so it must run once per execution: "ssn" with postFix
	 * "_m" becomes "ssn_m", and a second call would produce "ssn_m_m". The tag test is a
	 * case-insensitive substring match.
	 */
	String getSelectQuery() {
		for (Column c : transitMeta.columnsList) {
			if (c.cTags.toLowerCase().contains("mask")) {
				c.columnName = c.columnName + postFix;
			}
		}
		
		String SELECT_QUERY = "";		
		// Reads from the input view by its bare name, so srcMeta1 must already be registered as a
		// view.
		SELECT_QUERY = "SELECT " + transitMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.tableOrViewName;
		
		return SELECT_QUERY;
	}

}
