/*
 * Loads a saved Spark pipeline model and runs it over the first source step's DataFrame, after
 * packing the configured feature columns into a "features" vector. It then tries to score accuracy
 * against a "label" column and registers the predictions as a view. A SQL select over that view
 * keeps the id columns, adds the model outputs cast to strings, the accuracy, the model path and a
 * timestamp. The result goes to predictionPath, with isFirst passed as the write flag.
 * runPredictor reports any failure by returning false instead of throwing.
 */
package org.ixveria.engine.ml.predictors;

import java.util.List;

import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.share.Helper;

public class MaestroMachineClassificationPredictor {

	String featureColumnsCSV = "";
	String idColumns = "";
	String topicPath = "";
	String modelPath = "";
	String predictionPath  = "";
	int fileCount = 4;
	BaseStep step;
	/**
	 * Callers set this before runPredictor; it is passed unchanged as the boolean argument of
	 * writeDataFrame.
	 */
	public boolean isFirst = false;

	public MaestroMachineClassificationPredictor(BaseStep step_in,
							   String feature_columns_csv,
							   String id_columns,
							   String topic_path,
							   String model_path,
							   String prediction_path,
							   int file_count)
	{
		step = step_in;
		featureColumnsCSV = feature_columns_csv;
		idColumns = id_columns;
		topicPath = topic_path;
		modelPath = model_path;
		predictionPath = prediction_path;
		fileCount = file_count;
	}

	public boolean runPredictor()
	{
		try {
			info("loading pipeline model stages");
			// The model location is resolved through step.getVarData, but the unresolved modelPath
			// is what ends up in the ml_model_name column.
			PipelineModel pModel = PipelineModel.load(step.getVarData(modelPath));

			info("preparing input data");

			// "keep" turns null or NaN feature values into NaN inside the vector instead of
			// dropping the row, so every input row reaches the model and the output.
			VectorAssembler assembler = new VectorAssembler().setHandleInvalid("keep");
			// Names are split on commas without trimming, so "a, b" asks for a column literally
			// named " b".
			assembler.setInputCols(featureColumnsCSV.split(","));
			assembler.setOutputCol("features");

			Dataset<Row> data = assembler.transform(step.getSourceStep1().outputMeta.df);
			Dataset<Row> predicted = null;

			predicted = pModel.transform(data);

			System.out.println("Evaluation Preview:");
			predicted.show();

			double accuracy = 0.0;
			// Scoring needs a "label" column; without one the evaluator throws, the exception is
			// swallowed and accuracy stays 0.0.
			try {
				MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator()
						.setLabelCol("label")
						.setPredictionCol("prediction")
						.setMetricName("accuracy");

				accuracy = evaluator.evaluate(predicted);
				info("ModelPath: "+modelPath+", Accuracy: " + accuracy);
			}
			catch(Exception e)
			{
				//just ignore
			}


			// Create a view.
			String viewName = step.job.getSparkEngine().runCreateView(this.step, predicted);

			// Prepare prediction sql
			String idColumnsFlat = flatten(idColumns.split(","));

			List<Column> columns = step.job.getSparkEngine().getColumns(predicted);
			// flatten quotes each id column, e.g. "id,region" becomes tQuote("id") + "," +
			// tQuote("region").
			String selectSQL = "select "+idColumnsFlat;

			// Each optional model output becomes a string column, or a typed null when the model
			// did not produce it, so the output schema is the same for every model.
			if (Helper.columnExists("features", columns))
				selectSQL = selectSQL + ", cast(features as String) as features";
			else
				selectSQL = selectSQL + ", cast(null as String) as features";

			if (Helper.columnExists("rawPrediction", columns))
				selectSQL = selectSQL + ", cast(rawPrediction as String) as rawPrediction";
			else
				selectSQL = selectSQL + ", cast(null as String) as rawPrediction";

			if (Helper.columnExists("probability", columns))
				selectSQL = selectSQL + ", cast(probability as String) as probability";
			else
				selectSQL = selectSQL + ", cast(null as String) as probability";

			if (Helper.columnExists("topicDistribution", columns))
				selectSQL = selectSQL + ", cast(topicDistribution as String) as topicDistribution";
			else
				selectSQL = selectSQL + ", cast(null as String) as topicDistribution";

			// A NaN accuracy is stored as -1.0; otherwise the double's text form, e.g. 0.85, is
			// spliced into the SQL as a literal.
			if (Double.isNaN(accuracy))
				selectSQL = selectSQL + ", cast(-1.0 as Double) as evaluationIndex";
			else
				selectSQL = selectSQL + ", cast(" + accuracy + " as Double) as evaluationIndex";

			if (Helper.columnExists("prediction", columns))
				selectSQL = selectSQL + ", cast(prediction as Double) as prediction";
			else
				selectSQL = selectSQL + ", cast(null as Double) as prediction";


			// escape the model path for use inside a SQL string literal
			selectSQL = selectSQL + ", cast('" + String.valueOf(this.modelPath).replace("\\", "\\\\").replace("'", "\\'") + "' as String) as ml_model_name";
			// current_timestamp is evaluated by Spark SQL when the query runs, not when the string
			// is built.
			selectSQL = selectSQL + ", current_timestamp as ml_timestamp";

			selectSQL = selectSQL + " from " + viewName;

			Dataset<Row> finalDF = step.job.getSparkEngine().runSQL(this.step, selectSQL, "preparing output");

			System.out.println("-->Evaluations");
			predicted.show();

			if (isFirst) {
				step.job.getSparkEngine().writeDataFrame(step, finalDF, true, predictionPath, this.fileCount);
			} else {
				step.job.getSparkEngine().writeDataFrame(step, finalDF, false, predictionPath, this.fileCount);
			}

			return true;
		}
		catch(Exception e)
		{
			// Failures in loading, transforming, SQL or writing all end here, and are reported
			// only through the printed trace and the false return.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Joins the tQuote form of each token with commas, with no leading comma; whitespace around
	 * tokens is kept.
	 */
	String flatten(String[] parts)
	{
		String output = "";
		for(String token : parts){
			if (output.length() == 0)
				output = Helper.tQuote(token);
			else
				output = output + "," + Helper.tQuote(token);
		}

		return output;
	}
	/**
	 * Both helpers write to the step's database log rather than to stdout.
	 */
	void info(String message) {
		step.dbLogInfo(message);
	}
	void error(String message) {
		step.dbLogError(message);
	}
}
