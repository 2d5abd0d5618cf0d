package org.ixveria.engine.steps.spark.core;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.w3c.dom.Element;

/**
 * Spark step that persists its input data frame, so the steps after it read the cached rows
 * instead of recomputing the input, and publishes it as its own view. The cache is released in
 * cleanup.
 */
public class SparkDataCache extends BaseStep {

	public SparkDataCache(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	/**
	 * Holds the frame this step persisted, so that cleanup unpersists exactly that frame; null
	 * before persist succeeds and after cleanup.
	 */
	Dataset<Row> cachedDF = null;

	@Override
	public boolean initializeDerivative() {
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			// The data frame itself is needed because the step persists it; a view name alone is
			// not enough.
			if (isEmpty(srcMeta1) || srcMeta1.df == null) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			Dataset<Row> df = srcMeta1.df;
			// Persisted to disk like the other Spark steps; persist() also counts the rows, so the
			// cache is filled here rather than by the first reader.
			job.getSparkEngine().persist(this, df, StorageLevel.DISK_ONLY(), "cache");
			// Set only after persist returns, so when persist throws, cleanup skips unpersist.
			cachedDF = df;
			outputMeta.df = df;
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
			outputMeta.objectType = MetaTypes.SPARK_VIEW;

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
			// This check lets cleanup run after a failed execute or run twice.
			if (cachedDF != null) {
				cachedDF.unpersist();
				// Cleared so that a second cleanup does not unpersist again.
				cachedDF = null;
			}
			return outputMeta.cleanDatabaseObjects(this);
		}
		catch (Exception e) {
			dbLogError(e);
			return false;
		}
	}

}
