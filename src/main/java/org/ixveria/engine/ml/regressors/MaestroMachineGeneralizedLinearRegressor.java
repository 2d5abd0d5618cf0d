/*
 * Trains a Spark generalized linear regression model. Explicitly set arguments configure a
 * GeneralizedLinearRegression, the feature columns are assembled into one vector column, and the
 * input is randomly split into training and test parts. A one-stage pipeline is fitted on the
 * training part, and the test RMSE goes into the inherited accuracy field and the log. The
 * coefficients, intercept and training summary statistics are then logged and the fitted pipeline
 * is saved through the base class. Errors during evaluation and summary reporting are contained;
 * any other error makes runTrainer return false.
 */
package org.ixveria.engine.ml.regressors;

import java.util.Arrays;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.regression.GeneralizedLinearRegression;
import org.apache.spark.ml.regression.GeneralizedLinearRegressionModel;
import org.apache.spark.ml.regression.GeneralizedLinearRegressionTrainingSummary;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

public class MaestroMachineGeneralizedLinearRegressor extends MaestroMachineBaseML {

	/**
	 * Recreated at the start of every runTrainer call.
	 */
	GeneralizedLinearRegression regressor  = null;

	public MaestroMachineGeneralizedLinearRegressor(BaseStep step_in,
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

			regressor = new GeneralizedLinearRegression();

			// apply only the arguments that were explicitly set
			if (!arg.isDefault("aggregation.depth"))
				this.regressor.setAggregationDepth(arg.getInt("aggregation.depth"));
			// Family, link and link.power are passed through unchecked; an invalid value or
			// combination is rejected by Spark and leads to the false return.
			if (!arg.isDefault("family"))
				this.regressor.setFamily(arg.getString("family"));
			if (!arg.isDefault("features.column"))
				this.regressor.setFeaturesCol(arg.getArgValue("features.column"));
			if (!arg.isDefault("fit.intercept"))
				this.regressor.setFitIntercept(arg.isTrue("fit.intercept"));
			if (!arg.isDefault("label.column"))
				this.regressor.setLabelCol(arg.getArgValue("label.column"));
			if (!arg.isDefault("link"))
				this.regressor.setLink(arg.getArgValue("link"));
			if (!arg.isDefault("link.power"))
				this.regressor.setLinkPower(arg.getDouble("link.power"));
			// link.prediction.column and tolerance are read only to warn; neither changes the
			// regressor.
			if (!arg.isDefault("link.prediction.column"))
				this.info("[Unused Warning!!] link.prediction.column");
			if (!arg.isDefault("max.iteration"))
				this.regressor.setMaxIter(arg.getInt("max.iteration"));
			// The offset column is read from the assembled data, so it must be a column of the
			// source DataFrame.
			if (!arg.isDefault("offset.column"))
				this.regressor.setOffsetCol(arg.getArgValue("offset.column"));
			if (!arg.isDefault("prediction.column"))
				this.regressor.setPredictionCol(arg.getArgValue("prediction.column"));
			if (!arg.isDefault("regularization.param"))
				this.regressor.setRegParam(arg.getDouble("regularization.param"));
			if (!arg.isDefault("solver"))
				this.regressor.setSolver(arg.getString("solver"));
			if (!arg.isDefault("tolerance"))
				this.info("[Unused Warning!!] tolerance");
			if (!arg.isDefault("variance.power"))
				this.regressor.setVariancePower(arg.getDouble("variance.power"));
			if (!arg.isDefault("weight.column"))
				this.regressor.setWeightCol(arg.getArgValue("weight.column"));

			info("preparing stages");

			//assemble input
			VectorAssembler assembler = new VectorAssembler().setHandleInvalid("skip");
			assembler.setInputCols(featureColumnsCSV.split(","));
			assembler.setOutputCol(arg.getArgValue("features.column"));

			Dataset<Row> inData = assembler.transform(step.getSourceStep1().outputMeta.df);

			double learnPart = 0.8;
			double predictPart = 0.2;

			// "0.75,0.25" sets the two weights directly, and a single value such as "0.5" is used
			// for both, giving an even split after randomSplit normalises them.
			if (!arg.isDefault("learn.predict.split"))
			{
				String[] split = arg.getString("learn.predict.split").split(",");
				learnPart  =Double.parseDouble(split[0].trim());
				predictPart=Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
			}

			// No seed is given, so each run may train and test on different rows.
			Dataset<Row>[] splits = inData.randomSplit(new double[]{learnPart, predictPart});
			Dataset<Row> data = splits[0];
			Dataset<Row> testData = splits[1];

			// Set unconditionally so the label and features columns match the assembler and
			// evaluator, even at default values.
			this.regressor.setLabelCol(arg.getArgValue("label.column"))
					.setFeaturesCol(arg.getArgValue("features.column"));

			info("building pipeline");

			Pipeline pipeline = new Pipeline()
					.setStages(new PipelineStage[] {regressor});

			PipelineModel pModel = pipeline.fit(data);
			// Stage 0 is the fitted GLR model, since the pipeline has only one stage.
			GeneralizedLinearRegressionModel model = (GeneralizedLinearRegressionModel)pModel.stages()[0];
			try {

				System.out.println("Evaluating..");
				RegressionEvaluator evaluator = new RegressionEvaluator()
						.setLabelCol(arg.getArgValue("label.column"))
						.setPredictionCol(arg.getArgValue("prediction.column"))
						.setMetricName("rmse");

				Dataset<Row> predictions = pModel.transform(testData);
				// accuracy holds the RMSE from the test part.
				accuracy = evaluator.evaluate(predictions);
				info("Evaluation Metrics Value (RMSE): " + accuracy);


				System.out.println("Evaluations:");
				predictions.show();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			// Reporting is kept separate from evaluation, so a failure in either block does not
			// stop the other or the save.
			try {

				this.info("Coefficients:\n" + model.coefficients() + "\nIntercept: " + model.intercept());

				// Print the training summary
				GeneralizedLinearRegressionTrainingSummary summary = model.summary();
				info("Coefficient Standard Errors: " + Arrays.toString(summary.coefficientStandardErrors()));
				this.info("T Values: " + Arrays.toString(summary.tValues()));
				this.info("P Values: " + Arrays.toString(summary.pValues()));
				this.info("Dispersion: " + summary.dispersion());
				this.info("Null Deviance: " + summary.nullDeviance());
				this.info("Residual Degree Of Freedom Null: " + summary.residualDegreeOfFreedomNull());
				this.info("Deviance: " + summary.deviance());
				this.info("Residual Degree Of Freedom: " + summary.residualDegreeOfFreedom());
				this.info("AIC: " + summary.aic());
				System.out.println("Deviance Residuals: ");
				// The residuals are printed to stdout, not to the step log.
				summary.residuals().show();
			}
			catch(Exception e)
			{
				//ignore
			}

			// Saved regardless of whether evaluation or summary reporting failed.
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
