/*
 * Trains a Spark gradient-boosted tree regression model on the first source step's data frame and
 * saves the fitted pipeline. runTrainer builds a GBTRegressor from the non-default arguments and
 * merges the comma-separated feature columns into one vector column. It then randomly splits the
 * rows into learn and test sets and fits a one-stage pipeline on the learn set. It scores the test
 * set by RMSE into the inherited accuracy field, then saves the model. The arg, step,
 * featureColumnsCSV, info and save members come from the base class.
 */
package org.ixveria.engine.ml.regressors;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.regression.GBTRegressionModel;
import org.apache.spark.ml.regression.GBTRegressor;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

public class MaestroMachineGradientBoostedTreeRegressor extends  MaestroMachineBaseML {
    /**
     * Holds the estimator built by the latest runTrainer call; each run replaces it with a fresh
     * instance.
     */
    GBTRegressor classifier = null;

    public MaestroMachineGradientBoostedTreeRegressor(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv) {
        super(step_in, model_type, model_name, topic_name, feature_columns_csv);
    }

    @Override
    public boolean runTrainer() {
        try{
            classifier  = new GBTRegressor();
            // Each option is set only when its argument differs from its default, so Spark's own
            // default applies otherwise.
            if(!arg.isDefault("cache.node.ids")) classifier.setCacheNodeIds(arg.isTrue("cache.node.ids"));
            if(!arg.isDefault("feature.subset.strategy")) classifier.setFeatureSubsetStrategy(arg.getString("feature.subset.strategy"));
            if(!arg.isDefault("features.column")) classifier.setFeaturesCol(arg.getArgValue("features.column"));
            if(!arg.isDefault("impurity")) classifier.setImpurity(arg.getString("impurity"));
            if(!arg.isDefault("label.column")) classifier.setLabelCol(arg.getArgValue("label.column"));
            if(!arg.isDefault("leaf.column")) classifier.setLeafCol(arg.getArgValue("leaf.column"));
            if(!arg.isDefault("prediction.column")) classifier.setPredictionCol(arg.getArgValue("prediction.column"));
            if(!arg.isDefault("max.bins")) classifier.setMaxBins(arg.getInt("max.bins"));
            if(!arg.isDefault("max.depth")) classifier.setMaxDepth(arg.getInt("max.depth"));
            if(!arg.isDefault("max.memory.mb")) classifier.setMaxMemoryInMB(arg.getInt("max.memory.mb"));
            if(!arg.isDefault("max.iteration")) classifier.setMaxIter(arg.getInt("max.iteration"));
            if(!arg.isDefault("min.info.gain")) classifier.setMinInfoGain(arg.getDouble("min.info.gain"));
            if(!arg.isDefault("min.instances.per.node")) classifier.setMinInstancesPerNode(arg.getInt("min.instances.per.node"));
            if(!arg.isDefault("min.weight.fraction.per.node")) classifier.setMinWeightFractionPerNode(arg.getDouble("min.weight.fraction.per.node"));
            if(!arg.isDefault("seed")) classifier.setSeed(arg.getLong("seed"));
            if(!arg.isDefault("sub.sampling.rate")) classifier.setSubsamplingRate(arg.getDouble("sub.sampling.rate"));

            if(!arg.isDefault("weight.column")) classifier.setWeightCol(arg.getArgValue("weight.column"));

            if(!arg.isDefault("loss.type")) classifier.setLossType(arg.getArgValue("loss.type"));
            if(!arg.isDefault("step.size")) classifier.setStepSize(arg.getDouble("step.size"));

            // These two options are accepted but never applied to the estimator; a log line is
            // their only effect.
            if(!arg.isDefault("validation.indicator.column")) info("[Unused Warning!!] validation.indicator.column");
            if(!arg.isDefault("validation.tolerance")) info("[Unused Warning!!] validation.tolerance");


            info("preparing stages");


            // With "skip", rows whose feature columns hold null or NaN are dropped, so they appear
            // in neither split.
            VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
            v.setInputCols(featureColumnsCSV.split(","));
            // This name is read even when left at default and must match the features column the
            // estimator is given below.
            v.setOutputCol (arg.getArgValue("features.column"));
            Dataset<Row> inData = v.transform(step.getSourceStep1().outputMeta.df);


            double learnPart = 0.8;
            double predictPart = 0.2;
            // "0.7,0.3" gives 0.7 and 0.3, while a single value "0.5" gives 0.5 and 0.5 because
            // the index falls back to 0. randomSplit normalizes the weights, so "3,1" yields about
            // 75% and 25%.
            if(!arg.isDefault("learn.predict.split")) {
                String[] split = arg.getString("learn.predict.split").split(",");
                learnPart = Double.parseDouble(split[0].trim());
                predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
            }
            // No seed is passed, so the rows in each split differ from run to run.
            Dataset<Row>[] splits = inData.randomSplit(new double []{learnPart, predictPart} );
            Dataset<Row> data = splits[0];
            Dataset<Row> testData = splits[1];

            // Label and features columns are set again without a guard, so the estimator always
            // reads the assembler's output column even when the guarded setters above were
            // skipped.
            classifier
                    .setLabelCol(arg.getArgValue("label.column"))
                    .setFeaturesCol(arg.getArgValue("features.column"));


            info("building pipeline");
            Pipeline pipeline = new Pipeline().setStages( new PipelineStage[] { classifier } );

            PipelineModel pModel = pipeline.fit(data);
            // The pipeline has exactly one stage, so stage 0 is the fitted GBT model.
            GBTRegressionModel model =(GBTRegressionModel) pModel.stages()[0];

            {
                try{
                    System.out.println("Evaluating..");
                    // The prediction name is read even at its default, while the model then writes
                    // under Spark's default name, so the two must agree or evaluate throws into
                    // the catch below.
                    RegressionEvaluator evaluator = new RegressionEvaluator()
                            .setLabelCol(arg.getArgValue("label.column"))
                            .setPredictionCol(arg.getArgValue("prediction.column"))
                            .setMetricName("rmse");
                    Dataset<Row> predictions = pModel.transform(testData);
                    // accuracy receives RMSE in label units, where lower means a better fit.
                    accuracy = evaluator.evaluate(predictions);
                    info("Root mean squared error: " + accuracy);

                    System.out.println("Learned Model Debug:\n" + model.toDebugString());
                    System.out.println("Evaluations:");
                    predictions.show();
                }catch(Exception ex){ex.printStackTrace();}
            }
            // Runs whether or not evaluation succeeded.
            save(pModel);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
