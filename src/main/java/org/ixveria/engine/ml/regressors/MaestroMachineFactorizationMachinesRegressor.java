/*
 * Trains a Spark factorization machines regression model. Arguments that are explicitly set are
 * applied to an FMRegressor, and the chosen feature columns are assembled into one vector column.
 * The data is then divided into training and test parts, and a single-stage pipeline is fitted on
 * the training rows. The learned factors, linear terms and intercept are printed, the test RMSE is
 * stored in the inherited accuracy field, and the pipeline is saved through the base class. Only a
 * failure outside the evaluation and printing blocks makes runTrainer return false.
 */
package org.ixveria.engine.ml.regressors;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.regression.FMRegressionModel;
import org.apache.spark.ml.regression.FMRegressor;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

public class MaestroMachineFactorizationMachinesRegressor extends MaestroMachineBaseML {

	/**
	 * Built again on each runTrainer call.
	 */
	FMRegressor classifier  = null;

	public MaestroMachineFactorizationMachinesRegressor(BaseStep step_in,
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

			classifier = new FMRegressor();

			// apply only the arguments that were explicitly set
			if (!arg.isDefault("factor.size"))
				classifier.setFactorSize(arg.getInt("factor.size"));
			if (!arg.isDefault("features.column"))
				classifier.setFeaturesCol(arg.getArgValue("features.column"));
			if (!arg.isDefault("fit.intercept"))
				classifier.setFitIntercept(arg.isTrue("fit.intercept"));
			if (!arg.isDefault("fit.linear"))
				classifier.setFitLinear(arg.isTrue("fit.linear"));
			if (!arg.isDefault("init.std"))
				classifier.setInitStd(arg.getDouble("init.std"));
			if (!arg.isDefault("label.column"))
				classifier.setLabelCol(arg.getArgValue("label.column"));
			if (!arg.isDefault("max.iteration"))
				classifier.setMaxIter(arg.getInt("max.iteration"));
			// This argument key is spelled "mini.batchfraction", without a second dot.
			if (!arg.isDefault("mini.batchfraction"))
				classifier.setMiniBatchFraction(arg.getDouble("mini.batchfraction"));
			if (!arg.isDefault("prediction.column"))
				classifier.setPredictionCol(arg.getArgValue("prediction.column"));
			if (!arg.isDefault("regularization.param"))
				classifier.setRegParam(arg.getDouble("regularization.param"));
			if (!arg.isDefault("seed"))
				classifier.setSeed(arg.getLong("seed"));
			if (!arg.isDefault("solver"))
				classifier.setSolver(arg.getArgValue("solver"));
			if (!arg.isDefault("step.size"))
				classifier.setStepSize(arg.getDouble("step.size"));
			// Neither thresholds nor weight.column is applied to FMRegressor; each only produces a
			// warning in the log.
			if (!arg.isDefault("thresholds"))
				this.info("[Unused Warning!!] thresholds");
			if (!arg.isDefault("tolerance"))
				classifier.setTol(arg.getDouble("tolerance"));
			if (!arg.isDefault("weight.column"))
				this.info("[Unused Warning!!] weight.column");

			info("preparing stages");

			//assemble input
			VectorAssembler assembler = new VectorAssembler().setHandleInvalid("skip");
			assembler.setInputCols(featureColumnsCSV.split(","));
			assembler.setOutputCol(arg.getArgValue("features.column"));

			Dataset<Row> inData = assembler.transform(step.getSourceStep1().outputMeta.df);

			double learnPart = 0.8;
			double predictPart = 0.2;

			// A value like "0.9,0.1" sets both parts, and a lone "0.6" is used for both; the
			// weights are normalised by randomSplit.
			if (!arg.isDefault("learn.predict.split"))
			{
				String[] split = arg.getString("learn.predict.split").split(",");
				learnPart  =Double.parseDouble(split[0].trim());
				predictPart=Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
			}

			// The split is unseeded, so its rows vary between runs even when a seed argument is
			// set.
			Dataset<Row>[] splits = inData.randomSplit(new double[]{learnPart, predictPart});
			Dataset<Row> data = splits[0];
			Dataset<Row> testData = splits[1];

			// Always applied, so the columns agree with the assembler output and the evaluator
			// settings.
			this.classifier.setLabelCol(arg.getArgValue("label.column"))
					.setFeaturesCol(arg.getArgValue("features.column"));

			info("building pipeline");

			Pipeline pipeline = new Pipeline()
					.setStages(new PipelineStage[] {classifier});

			PipelineModel pModel = pipeline.fit(data);
			FMRegressionModel model = (FMRegressionModel)pModel.stages()[0];
			// Printing the learned parameters is best effort, and an error here does not stop
			// evaluation or saving.
			try {
				System.out.println("Factors: "+String.valueOf(model.factors()));
				System.out.println("Linear: "+String.valueOf(model.linear()));
				System.out.println("Intercept: "+ model.intercept());
			}
			catch(Exception e)
			{
				//ignore
			}

			try {

				System.out.println("Evaluating..");
				RegressionEvaluator evaluator = new RegressionEvaluator()
						.setLabelCol(arg.getArgValue("label.column"))
						.setPredictionCol(arg.getArgValue("prediction.column"))
						.setMetricName("rmse");

				Dataset<Row> predictions = pModel.transform(testData);
				// RMSE is stored in the field named accuracy; smaller values mean a better fit.
				accuracy = evaluator.evaluate(predictions);
				info("Root mean squared error: " + accuracy);


				System.out.println("Evaluations:");
				predictions.show();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}


			// Saved whether or not the evaluation block succeeded.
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
