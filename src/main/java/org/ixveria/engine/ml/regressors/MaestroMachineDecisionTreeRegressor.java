/*
 * Trains a Spark decision tree regression model. Each explicitly set argument is copied onto a
 * DecisionTreeRegressor, the feature columns are packed into the configured features column, and
 * the source data is split into training and test parts. A one-stage pipeline is fitted on the
 * training part. The RMSE on the test part is stored in the inherited accuracy field and logged,
 * then the fitted pipeline is saved through the base class. Evaluation errors are printed and
 * ignored; any other error makes runTrainer return false.
 */
package org.ixveria.engine.ml.regressors;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.regression.DecisionTreeRegressionModel;
import org.apache.spark.ml.regression.DecisionTreeRegressor;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

public class MaestroMachineDecisionTreeRegressor extends MaestroMachineBaseML {

	/**
	 * A new regressor is built on every runTrainer call, so settings from an earlier run never
	 * carry over.
	 */
	DecisionTreeRegressor regressor  = null;

	public MaestroMachineDecisionTreeRegressor(BaseStep step_in,
								 String model_type,
								 String model_name,
								 String topic_name,
								 String feature_columns_csv)
	{
		super(step_in, model_type, model_name, topic_name, feature_columns_csv);
	}

	@Override
	public boolean runTrainer()
	{
		try {

			regressor = new DecisionTreeRegressor();

			// apply only the arguments that were explicitly set
			if (!arg.isDefault("cache.node.ids"))
				this.regressor.setCacheNodeIds(arg.isTrue("cache.node.ids"));
			if (!arg.isDefault("features.column"))
				this.regressor.setFeaturesCol(arg.getArgValue("features.column"));
			if (!arg.isDefault("impurity"))
				this.regressor.setImpurity(arg.getString("impurity"));
			if (!arg.isDefault("label.column"))
				this.regressor.setLabelCol(arg.getArgValue("label.column"));
			if (!arg.isDefault("leaf.column"))
				this.regressor.setLeafCol(arg.getArgValue("leaf.column"));
			if (!arg.isDefault("prediction.column"))
				this.regressor.setPredictionCol(arg.getArgValue("prediction.column"));
			if (!arg.isDefault("max.bins"))
				this.regressor.setMaxBins(arg.getInt("max.bins"));
			if (!arg.isDefault("max.depth"))
				this.regressor.setMaxDepth(arg.getInt("max.depth"));
			if (!arg.isDefault("max.memory.mb"))
				this.regressor.setMaxMemoryInMB(arg.getInt("max.memory.mb"));
			if (!arg.isDefault("min.info.gain"))
				this.regressor.setMinInfoGain(arg.getDouble("min.info.gain"));
			if (!arg.isDefault("min.instances.per.node"))
				this.regressor.setMinInstancesPerNode(arg.getInt("min.instances.per.node"));
			if (!arg.isDefault("min.weight.fraction.per.node"))
				this.regressor.setMinWeightFractionPerNode(arg.getDouble("min.weight.fraction.per.node"));
			if (!arg.isDefault("seed"))
				this.regressor.setSeed(arg.getLong("seed"));
			if (!arg.isDefault("variance.column"))
				this.regressor.setVarianceCol(arg.getString("variance.column"));
			// The regressor has no thresholds setting, so the argument is only flagged in the log.
			if (!arg.isDefault("thresholds"))
				this.info("[Unused Warning!!] thresholds");
			if (!arg.isDefault("weight.column"))
				this.regressor.setWeightCol(arg.getArgValue("weight.column"));

			info("preparing stages");

			//assemble input
			VectorAssembler assembler = new VectorAssembler().setHandleInvalid("skip");
			assembler.setInputCols(featureColumnsCSV.split(","));
			// The output column always comes from features.column, default or not, so it matches
			// the column the regressor is told to read.
			assembler.setOutputCol(arg.getArgValue("features.column"));

			Dataset<Row> inData = assembler.transform(step.getSourceStep1().outputMeta.df);

			double learnPart = 0.8;
			double predictPart = 0.2;

			// "0.7,0.3" gives 0.7 and 0.3, and a single value such as "0.5" is used for both
			// parts. randomSplit normalises the weights, so "3,1" gives 75% and 25%.
			if (!arg.isDefault("learn.predict.split"))
			{
				String[] split = arg.getString("learn.predict.split").split(",");
				learnPart  =Double.parseDouble(split[0].trim());
				predictPart=Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
			}

			// No seed is passed here, so the rows in each part change between runs; the seed
			// argument affects only the regressor.
			Dataset<Row>[] splits = inData.randomSplit(new double[]{learnPart, predictPart});
			Dataset<Row> data = splits[0];
			Dataset<Row> testData = splits[1];

			// Label and feature columns are set even when left at default, so the regressor always
			// uses the argument values that the assembler and evaluator also use.
			this.regressor.setLabelCol(arg.getArgValue("label.column"))
					.setFeaturesCol(arg.getArgValue("features.column"));

			info("building pipeline");
			Pipeline pipeline = new Pipeline()
					.setStages(new PipelineStage[] {regressor});

			PipelineModel pModel = pipeline.fit(data);
			// The pipeline has a single stage, so stage 0 is the fitted tree.
			DecisionTreeRegressionModel model = (DecisionTreeRegressionModel)pModel.stages()[0];
			try {

				System.out.println("Evaluating..");
				// The evaluator reads prediction.column, which must name the column the model
				// actually writes.
				RegressionEvaluator evaluator = new RegressionEvaluator()
						.setLabelCol(arg.getArgValue("label.column"))
						.setPredictionCol(arg.getArgValue("prediction.column"))
						.setMetricName("rmse");

				Dataset<Row> predictions = pModel.transform(testData);
				// The inherited accuracy field holds RMSE here, where lower is better.
				accuracy = evaluator.evaluate(predictions);
				info("Root mean squared error: " + accuracy);


				System.out.println("Evaluations:");
				predictions.show();
				System.out.println("Learned Model Debug:\n" +  model.toDebugString());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			// The model is saved even when evaluation threw.
			save(pModel);

			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
