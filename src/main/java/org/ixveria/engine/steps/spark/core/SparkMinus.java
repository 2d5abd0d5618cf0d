/*
 * Computes the rows of one source that are absent from another as a Spark SQL step.
 * initializeDerivative takes the step id of source A from the step XML. executeDerivative matches
 * that id against the two inputs to decide which is A and which is B, runs an EXCEPT query,
 * persists the result to disk, and registers it as a Spark view in outputMeta.
 */
package org.ixveria.engine.steps.spark.core;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class SparkMinus extends BaseStep {

	public SparkMinus(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	BaseMeta srcA = null;
	BaseMeta srcB = null;
	/**
	 * Step id of the source whose rows are kept. It is compared against srcMeta1.stepID.
	 */
	int sourceA = 0;

	/*
	 * <diff> <sourceA>$1.GNS_T1</sourceA>
	 * <columnPairList></columnPairList> </diff>
	 */

	@Override
	public boolean initializeDerivative() {

		// For example, $1.GNS_T1 splits to $1, loses the dollar sign, and parses to 1. A value
		// without a leading number makes parseInt throw, and this method does not catch it.
		String sourceA_Str = getValue("sourceA", stepDetailElement);
		String[] split = sourceA_Str.split("\\.");
		String split_1 = split[0].replace("$", "");
		sourceA = Integer.parseInt(split_1.trim());

		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {

			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			if (isEmpty(srcMeta2)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			// If srcMeta1 is not the configured step, srcMeta2 is taken as A, even when neither
			// input matches.
			if (srcMeta1.stepID == (this.sourceA)) {
				srcA = srcMeta1;
				srcB = srcMeta2;
			}
			else {
				srcB = srcMeta1;
				srcA = srcMeta2;
			}

			Dataset<Row> df = job.getSparkEngine().runSQL(this, getQuery(), "run diff sql");
			job.getSparkEngine().persist(this, df, StorageLevel.DISK_ONLY(), "results");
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
	 * Both sides use srcA's column expressions, so srcB's view must contain those same columns.
	 * Because EXCEPT in Spark SQL is distinct, duplicate rows from A appear once.
	 */
	String getQuery() {
		return "SELECT " + srcA.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcA.tableOrViewName + " EXCEPT SELECT "
				+ srcA.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcB.tableOrViewName;
	}

}
