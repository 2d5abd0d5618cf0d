/*
 * Trains a Spark decision tree classifier from the parameters loaded into arg, then evaluates and
 * saves it. runTrainer copies each parameter that is not at its default onto the classifier and
 * assembles the feature columns of the first source step's DataFrame into one vector column. It
 * then splits the rows into a training part and a test part, fits a one-stage pipeline and logs
 * test accuracy into the inherited accuracy field. Finally it writes the pipeline model through
 * save. It returns true only when fitting and saving both succeed; any other exception is printed
 * and yields false.
 */
package org.ixveria.engine.ml.classifiers;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.DecisionTreeClassificationModel;
import org.apache.spark.ml.classification.DecisionTreeClassifier;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

//decision tree classifier
public class MaestroMachineDecisionTreeClassifier extends MaestroMachineBaseML {

    /**
     * Replaced with a fresh classifier on each runTrainer call.
     */
    DecisionTreeClassifier classifier=null;

    public MaestroMachineDecisionTreeClassifier(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv )
    {
        super(step_in, model_type, model_name, topic_name, feature_columns_csv);
    }

    @Override
    public boolean runTrainer()
    {
        // initialize must have run first: with arg still null, the first isDefault call throws and
        // the outer catch returns false.
        try {

            classifier = new DecisionTreeClassifier();

            // Each setter runs only when the key was supplied, so Spark's own default stays in
            // force for every omitted key.
            if(!arg.isDefault("cache.node.ids"))
                classifier.setCacheNodeIds(arg.isTrue("cache.node.ids"));
            if(!arg.isDefault("features.column"))
                classifier.setFeaturesCol(arg.getArgValue("features.column"));
            if(!arg.isDefault("impurity"))
                classifier.setImpurity(arg.getString("impurity"));
            if(!arg.isDefault("label.column"))
                classifier.setLabelCol(arg.getArgValue("label.column"));
            if(!arg.isDefault("leaf.column"))
                classifier.setLeafCol(arg.getArgValue("leaf.column"));
            if(!arg.isDefault("prediction.column"))
                classifier.setPredictionCol(arg.getArgValue("prediction.column"));
            if(!arg.isDefault("probability.column"))
                classifier.setProbabilityCol(arg.getArgValue("probability.column"));
            if(!arg.isDefault("raw.prediction.column"))
                classifier.setRawPredictionCol(arg.getArgValue("raw.prediction.column"));
            if(!arg.isDefault("max.bins"))
                classifier.setMaxBins(arg.getInt("max.bins"));
            if(!arg.isDefault("max.depth"))
                classifier.setMaxDepth(arg.getInt("max.depth"));
            if(!arg.isDefault("max.memory.mb"))
                classifier.setMaxMemoryInMB(arg.getInt("max.memory.mb"));
            if(!arg.isDefault("min.info.gain"))
                classifier.setMinInfoGain(arg.getDouble("min.info.gain"));
            if(!arg.isDefault("min.instances.per.node"))
                classifier.setMinInstancesPerNode(arg.getInt("min.instances.per.node"));
            if(!arg.isDefault("min.weight.fraction.per.node"))
                classifier.setMinWeightFractionPerNode(arg.getDouble("min.weight.fraction.per.node"));
            if(!arg.isDefault("seed"))
                classifier.setSeed(arg.getLong("seed"));
            // thresholds are not applied; only a warning is logged
            if(!arg.isDefault("thresholds")) info("[Unused Warning!!] thresholds");
            if(!arg.isDefault("weight.column"))
                classifier.setWeightCol(arg.getArgValue("weight.column"));


            info("preparing stages");
            // "skip" drops rows whose feature columns hold null or NaN instead of failing the
            // transform.
            VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
            v.setInputCols(featureColumnsCSV.split(","));
            v.setOutputCol(arg.getArgValue("features.column"));
            Dataset<Row> inData = v.transform(step.getSourceStep1().outputMeta.df);

            // split data
            double learnPart = 0.8;
            double predictPart = 0.2;
            // "0.7,0.3" gives 0.7 and 0.3; a single value such as "0.5" is used for both parts; a
            // non-numeric part throws NumberFormatException, which ends the run with false.
            if(!arg.isDefault("learn.predict.split")) {
                String splitArg = arg.getString("learn.predict.split");
                String[] ar = splitArg.split(",");
                learnPart = Double.parseDouble(ar[0].trim());
                predictPart = Double.parseDouble((ar.length > 1 ? ar[1] : ar[0]).trim());
            }

            // Spark normalizes the weights, so "3,1" also gives a 75/25 split; no seed is passed,
            // so the split changes from run to run.
            Dataset<Row>[] splits = inData.randomSplit(new double[]{learnPart, predictPart});
            Dataset<Row> data = splits[0];
            Dataset<Row> testData = splits[1];

            // Set unconditionally so the features column matches the assembler's output and the
            // label column matches the evaluator's, whether or not the conditional setters above
            // ran.
            classifier.setLabelCol(arg.getArgValue("label.column"));
            classifier.setFeaturesCol(arg.getArgValue("features.column"));


            info("building pipeline");
            Pipeline pipeline = new Pipeline()
                    .setStages(new PipelineStage[]{ classifier});

            // Train model.
            PipelineModel pModel = pipeline.fit(data);
            // The pipeline has a single stage, so stage 0 is the fitted tree, and transforming
            // with it gives the same result as transforming with pModel.
            DecisionTreeClassificationModel model = (DecisionTreeClassificationModel) pModel.stages()[0];

            // Evaluation failures are printed and swallowed, so the model is still saved and
            // accuracy keeps its earlier value.
            try {
                System.out.println("Evaluating Training Accuracy");
                MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator()
                        .setLabelCol(arg.getArgValue("label.column"))
                        .setPredictionCol(arg.getArgValue("prediction.column"))
                        .setMetricName("accuracy");
                Dataset<Row> predictions = model.transform(testData);
                accuracy = evaluator.evaluate(predictions);

                info("TrainingRateOfError: (1 - Accuracy) = " + (1.0 - accuracy));
                info("TrainingAccuracy: " + accuracy);

                System.out.println("Evaluations:");
                predictions.show();

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }


            // Saves the whole pipeline model rather than the bare tree, replacing any model
            // already at the path.
            save(pModel);

            return true;
        }catch (Exception e)
        {
            // Catches failures from parameter parsing, fitting and saving, so callers see only the
            // false return.
            e.printStackTrace();
        }
        return false;
    }
}
