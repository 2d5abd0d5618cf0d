/*
 * Trains a Spark random forest regression model on the first source step's data frame and saves
 * the fitted pipeline. runTrainer configures a RandomForestRegressor from the non-default
 * arguments and assembles the listed feature columns into one vector column. It then splits the
 * rows at random into learn and test sets and fits a one-stage pipeline on the learn set. It
 * records the test-set RMSE in the inherited accuracy field and prints the learned trees before
 * saving.
 */
package org.ixveria.engine.ml.regressors;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.regression.RandomForestRegressionModel;
import org.apache.spark.ml.regression.RandomForestRegressor;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

public class MaestroMachineRandomForestRegressor extends  MaestroMachineBaseML  {
    /**
     * Estimator from the most recent runTrainer call; each run creates a new one.
     */
    RandomForestRegressor regressor = null;

    public MaestroMachineRandomForestRegressor(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv) {
        super(step_in, model_type, model_name, topic_name, feature_columns_csv);
    }

    @Override
    public boolean runTrainer() {
        try{
            regressor  = new RandomForestRegressor();
            // Only arguments set away from their defaults override Spark's defaults.
            if(!arg.isDefault("cache.node.ids")) regressor.setCacheNodeIds(arg.isTrue("cache.node.ids"));
            if(!arg.isDefault("feature.subset.strategy")) regressor.setFeatureSubsetStrategy(arg.getString("feature.subset.strategy"));
            if(!arg.isDefault("features.column")) regressor.setFeaturesCol(arg.getArgValue("features.column"));
            if(!arg.isDefault("impurity")) regressor.setImpurity(arg.getString("impurity"));
            if(!arg.isDefault("label.column")) regressor.setLabelCol(arg.getArgValue("label.column"));
            if(!arg.isDefault("leaf.column")) regressor.setLeafCol(arg.getArgValue("leaf.column"));
            if(!arg.isDefault("prediction.column")) regressor.setPredictionCol(arg.getArgValue("prediction.column"));
            if(!arg.isDefault("max.bins")) regressor.setMaxBins (arg.getInt("max.bins"));
            if(!arg.isDefault("max.depth")) regressor.setMaxDepth(arg.getInt("max.depth"));
            if(!arg.isDefault("max.memory.mb")) regressor.setMaxMemoryInMB(arg.getInt("max.memory.mb"));
            if(!arg.isDefault("min.info.gain")) regressor.setMinInfoGain(arg.getDouble("min.info.gain"));
            if(!arg.isDefault("min.instances.per.node")) regressor.setMinInstancesPerNode(arg.getInt("min.instances.per.node"));
            if(!arg.isDefault("min.weight.fraction.per.node")) regressor.setMinWeightFractionPerNode(arg.getDouble("min.weight.fraction.per.node"));
            // num.trees sets how many trees are averaged for each prediction.
            if(!arg.isDefault("num.trees")) regressor.setNumTrees(arg.getInt("num.trees"));
            if(!arg.isDefault("seed")) regressor.setSeed(arg.getLong("seed"));
            if(!arg.isDefault("sub.sampling.rate")) regressor.setSubsamplingRate(arg.getDouble("sub.sampling.rate"));
            // thresholds is accepted but not applied to the regressor; only a log line records it.
            if(!arg.isDefault("thresholds")) info("[Unused Warning!!] thresholds");
            if(!arg.isDefault("weight.column")) regressor.setWeightCol(arg.getArgValue("weight.column"));


            info("preparing stages");

            // Rows with null or NaN feature values are skipped and end up in neither split.
            VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
            v.setInputCols(featureColumnsCSV.split(","));
            v.setOutputCol (arg.getArgValue("features.column"));
            Dataset<Row> inData = v.transform(step.getSourceStep1().outputMeta.df);


            double learnPart = 0.8;
            double predictPart = 0.2;
            // "0.75,0.25" splits about 3 to 1, and a single "0.5" gives equal halves because the
            // second index reuses index 0.
            if(!arg.isDefault("learn.predict.split")) {
                String[] split = arg.getString("learn.predict.split").split(",");
                learnPart = Double.parseDouble(split[0].trim());
                predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
            }
            // Without a seed, the learn and test rows change between runs.
            Dataset<Row>[] splits = inData.randomSplit(new double []{learnPart, predictPart} );
            Dataset<Row> data = splits[0];
            Dataset<Row> testData = splits[1];

            // Label and features columns are forced here, so the regressor reads the assembler's
            // output regardless of the guarded setters above.
            regressor
                    .setLabelCol(arg.getArgValue("label.column"))
                    .setFeaturesCol(arg.getArgValue("features.column"));


            info("building pipeline");
            Pipeline pipeline = new Pipeline().setStages( new PipelineStage[] { regressor } );

            PipelineModel pModel = pipeline.fit(data);
            // Single-stage pipeline, so stage 0 is the fitted forest.
            RandomForestRegressionModel model = (RandomForestRegressionModel)pModel.stages()[0];

            {
                try{

                    System.out.println("Evaluating..");
                    // Evaluator column names come from the arguments even at their defaults and
                    // must match the model's label and prediction columns.
                    RegressionEvaluator evaluator = new RegressionEvaluator()
                            .setLabelCol(arg.getArgValue("label.column"))
                            .setPredictionCol(arg.getArgValue("prediction.column"))
                            .setMetricName("rmse");
                    Dataset<Row> predictions = pModel.transform(testData);
                    // accuracy receives RMSE over the test rows; lower is better.
                    accuracy = evaluator.evaluate(predictions);

                    info("Evaluation Metrics Value (RMSE): " + accuracy);

                    System.out.println("Learned Model Debug:\n" + model.toDebugString());
                    System.out.println("Evaluations:");
                    predictions.show();
                }catch(Exception ex){ex.printStackTrace();}
            }
            // Reached whether or not evaluation succeeded.
            save(pModel);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

    }
}
