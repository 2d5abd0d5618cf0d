/*
 * Trains a Spark linear regression model on the first source step's data frame and saves the
 * fitted pipeline. runTrainer sets a LinearRegression from the non-default arguments and merges
 * the listed feature columns into one vector column. It then splits the rows at random into learn
 * and test sets and fits a one-stage pipeline on the learn set. It logs the coefficients and
 * training summary, and stores the test-set RMSE in the inherited accuracy field before saving.
 * Errors in logging or evaluation are swallowed so that saving still happens.
 */
package org.ixveria.engine.ml.regressors;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.ml.regression.LinearRegression;
import org.apache.spark.ml.regression.LinearRegressionModel;
import org.apache.spark.ml.regression.LinearRegressionTrainingSummary;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

public class MaestroMachineLinearRegressor extends  MaestroMachineBaseML {
    /**
     * Estimator built anew on each runTrainer call.
     */
    LinearRegression regressor = null;

    public MaestroMachineLinearRegressor(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv) {
        super(step_in, model_type, model_name, topic_name, feature_columns_csv);
    }

    @Override
    public boolean runTrainer() {
        try{
            regressor  = new LinearRegression();
            // An option reaches the estimator only when its argument is not at its default;
            // otherwise Spark's default stays.
            if(!arg.isDefault("aggregation.depth")) regressor.setAggregationDepth(arg.getInt("aggregation.depth"));
            if(!arg.isDefault("elastic.net.param")) regressor.setElasticNetParam(arg.getDouble("elastic.net.param"));
            if(!arg.isDefault("epsilon")) regressor.setEpsilon(arg.getDouble("epsilon"));
            if(!arg.isDefault("features.column")) regressor.setFeaturesCol(arg.getArgValue("features.column"));
            if(!arg.isDefault("fit.intercept")) regressor.setFitIntercept(arg.isTrue("fit.intercept"));
            if(!arg.isDefault("label.column")) regressor.setLabelCol(arg.getArgValue("label.column"));
            if(!arg.isDefault("loss")) regressor.setLoss(arg.getArgValue("loss"));
            if(!arg.isDefault("max.bock.size.mb")) regressor.setMaxBlockSizeInMB(arg.getDouble("max.bock.size.mb"));
            if(!arg.isDefault("max.iteration")) regressor.setMaxIter(arg.getInt("max.iteration"));
            if(!arg.isDefault("prediction.column")) regressor.setPredictionCol(arg.getArgValue("prediction.column"));
            if(!arg.isDefault("regularization.param")) regressor.setRegParam(arg.getDouble("regularization.param"));
            if(!arg.isDefault("solver")) regressor.setSolver(arg.getString("solver"));
            if(!arg.isDefault("standardization")) regressor.setStandardization(arg.isTrue("standardization"));
            // tolerance is accepted but not applied to the estimator; it is only logged.
            if(!arg.isDefault("tolerance")) info("[Unused Warning!!] tolerance");
            if(!arg.isDefault("weight.column")) regressor.setWeightCol(arg.getArgValue("weight.column"));


            info("preparing stages");


            // "skip" drops rows with null or NaN features before the split.
            VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
            v.setInputCols(featureColumnsCSV.split(","));
            // The assembler output column must be the same name the estimator reads as features.
            v.setOutputCol (arg.getArgValue("features.column"));
            Dataset<Row> inData = v.transform(step.getSourceStep1().outputMeta.df);


            double learnPart = 0.8;
            double predictPart = 0.2;
            // "0.9,0.1" gives 0.9 and 0.1, and "0.6" alone gives 0.6 and 0.6 because the second
            // index falls back to 0. Weights are normalized by randomSplit, so they need not sum
            // to 1.
            if(!arg.isDefault("learn.predict.split")) {
                String[] split = arg.getString("learn.predict.split").split(",");
                learnPart = Double.parseDouble(split[0].trim());
                predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
            }
            // No seed is given, so each run gets a different partition.
            Dataset<Row>[] splits = inData.randomSplit(new double []{learnPart, predictPart} );
            Dataset<Row> data = splits[0];
            Dataset<Row> testData = splits[1];

            // These setters run unconditionally so that label and features always match the
            // assembler and the evaluator, even when the guarded calls above were skipped.
            regressor
                    .setLabelCol(arg.getArgValue("label.column"))
                    .setFeaturesCol(arg.getArgValue("features.column"))

                    ;


            info("building pipeline");
            Pipeline pipeline = new Pipeline().setStages( new PipelineStage[] { regressor } );

            PipelineModel pModel = pipeline.fit(data);
            // The pipeline's single stage is the fitted linear model.
            LinearRegressionModel model = (LinearRegressionModel)pModel.stages()[0];

            // Summary logging is best effort: any exception, such as a model without a summary, is
            // silently ignored.
            try{
                try {
                    info("Coefficients:\n"
                            + model.coefficients() + "\nIntercept: "
                            + model.intercept());
                }catch(Exception ex){}

                // These figures describe fit on the learn set, unlike the test-set RMSE computed
                // below.
                LinearRegressionTrainingSummary trainingSummary = model.summary();
                info("Iterations: " + trainingSummary.totalIterations());
                info("Objective History: " + Vectors.dense(trainingSummary.objectiveHistory()));
                // Prints the residual rows to standard output instead of the info log.
                trainingSummary.residuals().show();
                info("Root mean squared error: " + trainingSummary.rootMeanSquaredError());
                info("r2: " + trainingSummary.r2());
            }catch(Exception ex){}

            try{
                System.out.println("Evaluating..");
                // Prediction name is read even when left at default, so it must equal the column
                // the model writes.
                RegressionEvaluator evaluator = new RegressionEvaluator()
                        .setLabelCol(arg.getArgValue("label.column"))
                        .setPredictionCol(arg.getArgValue("prediction.column"))
                        .setMetricName("rmse");
                Dataset<Row> predictions = pModel.transform(testData);
                // accuracy holds RMSE, so smaller values mean a closer fit.
                accuracy = evaluator.evaluate(predictions);
                info("Evaluation Metrics Value (RMSE): " + accuracy);

                System.out.println("Evaluations:");
                predictions.show();
            }catch(Exception ex){ex.printStackTrace();}

            // Saves even if evaluation failed.
            save(pModel);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
