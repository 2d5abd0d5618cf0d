/*
 * Removes duplicate rows by running SELECT DISTINCT over every source column expression of the
 * input view. The result is persisted to disk and published as a Spark view for later steps, and
 * runCleanup drops the objects this step created.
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

public class SparkDedupe extends BaseStep {

	public SparkDedupe(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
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
			} else {
				Dataset<Row> df = job.getSparkEngine().runSQL(this, getSelectQuery(), "run distinct sql");
				// Disk-only persistence keeps later reads of the view from repeating the distinct
				// shuffle.
				job.getSparkEngine().persist(this, df, StorageLevel.DISK_ONLY(), "results");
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

	String getSelectQuery() {
		// Distinct applies to the aliased output expressions, so two rows count as duplicates only
		// when every output column matches.
		return "SELECT DISTINCT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.tableOrViewName;
	}

}
