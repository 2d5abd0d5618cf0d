/*
 * Scores the first source frame with each model listed in the modelName elements, then reads the
 * written predictions back from disk. initializeDerivative stores the settings, and
 * executeDerivative builds one MaestroMachineClassificationPredictor per model in list order. The
 * first failure ends the step as FAILED before outputMeta is set.
 */
package org.ixveria.engine.steps.spark.core;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.ml.predictors.MaestroMachineClassificationPredictor;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

/**
 * Spark step that scores the source frame with each configured model saved under the topic,
 * writes the predictions as parquet under predictionPath (the first model overwrites, the others
 * append) and publishes the written predictions as a new view.
 */
public class MLFeaturePredictor extends BaseStep {

	public MLFeaturePredictor(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	String topicName;
	String featureColumns;
	String idColumns;
	String predictionPath;
	/**
	 * This default is used when the fileCount element is missing or empty, and it is passed
	 * unchanged to every predictor.
	 */
	int fileCount = 4;
	List<String> modelNames = null;

	@Override
	public boolean initializeDerivative() {
		try {
			this.topicName = getValue("topicName", stepDetailElement);
			this.featureColumns = getValue("featureColumns", stepDetailElement);
			this.idColumns = getValue("idColumns", stepDetailElement);
			this.predictionPath = getValue("predictionPath", stepDetailElement);
			String fileCountValue = getValue("fileCount", stepDetailElement);
			if (!Helper.isNullOrEmptyStr(fileCountValue)) {
				// A non-numeric value throws NumberFormatException, which the catch below turns
				// into a false return.
				this.fileCount = Integer.parseInt(fileCountValue);
			}
			this.modelNames = getValueList("modelName", stepDetailElement);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			// The predictor reads the source frame itself, through getSourceStep1().
			for (int i = 0; i < modelNames.size(); i++) {
				// the same path MaestroMachineBaseML.save writes the model to
				String modelPath = job.getSparkEngine().configArg.getString("fs.prefix") + "/" + Helper.getMLModelSavePath(this, topicName, modelNames.get(i));
				dbLogInfo("Predicting: " + modelNames.get(i) + ", model: " + modelPath);
				MaestroMachineClassificationPredictor predictor = new MaestroMachineClassificationPredictor(this, featureColumns, idColumns, topicName, modelPath, predictionPath, fileCount);
				// Only index 0 gets isFirst. For models M1, M2, M3, M1 overwrites the output at
				// predictionPath and M2 and M3 extend it, so reordering the modelName elements
				// changes which model resets it.
				predictor.isFirst = (i == 0);
				if (!predictor.runPredictor()) {
					dbLogError("Prediction failed: " + modelNames.get(i));
					return MaestroState.FAILED;
				}
			}

			// writeDataFrame wrote under fs.prefix + "/" + predictionPath
			Dataset<Row> df = job.getSparkEngine().getParquetFileDataFrame("select * from parquet.`$path`", "/" + getVarData(predictionPath));
			outputMeta.df = df;
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
			outputMeta.objectType = MetaTypes.SPARK_VIEW;
			dbLogInfo("Prediction output: " + predictionPath);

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
			// Exceptions are logged and reported as false.
			return outputMeta.cleanDatabaseObjects(this);
		}
		catch (Exception e) {
			dbLogError(e);
			return false;
		}
	}

}
