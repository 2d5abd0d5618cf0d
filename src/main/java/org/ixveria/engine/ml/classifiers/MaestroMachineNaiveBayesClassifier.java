/*
 * Trains a Spark naive Bayes classifier on the output of the step's first source step and saves
 * the fitted pipeline. runTrainer copies each non-default argument onto the classifier and wraps
 * it in a one-stage pipeline. It assembles the feature columns into one vector column and splits
 * the rows at random into learning and test parts. It fits on the learning part, then records
 * accuracy on the test part in the inherited accuracy field. The method returns true once the
 * model is saved, and false on any uncaught exception.
 */
package org.ixveria.engine.ml.classifiers;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.NaiveBayes;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

public class MaestroMachineNaiveBayesClassifier extends MaestroMachineBaseML {

    NaiveBayes classifier = null;

    public MaestroMachineNaiveBayesClassifier(BaseStep step_in, String modelType,String modelName,String topicName, String featureColumnsCSV) {
        super(step_in,modelType,modelName,topicName,featureColumnsCSV);
    }

    @Override
    public boolean runTrainer() {
        try {
            // Built anew on each call. Options left at their argument defaults keep Spark's
            // NaiveBayes defaults.
            classifier = new NaiveBayes();
            if(! arg.isDefault("features.column")) classifier.setFeaturesCol(arg.getArgValue("features.column"));
            if(! arg.isDefault("label.column")) classifier.setLabelCol(arg.getArgValue("label.column"));
            // model.type is passed as given, for example "multinomial" or "bernoulli"; Spark
            // rejects an unknown name, and the outer catch then returns false.
            if(! arg.isDefault("model.type")) classifier.setModelType(arg.getArgValue("model.type"));
            if(! arg.isDefault("prediction.column")) classifier.setPredictionCol(arg.getArgValue("prediction.column"));
            if(! arg.isDefault("probability.column")) classifier.setProbabilityCol(arg.getArgValue("probability.column"));
            if(! arg.isDefault("raw.prediction.column")) classifier.setRawPredictionCol(arg.getArgValue("raw.prediction.column"));
            if(! arg.isDefault("smoothing")) classifier.setSmoothing(arg.getDouble("smoothing"));
            // thresholds is only reported when set; no value is given to the classifier.
            if(! arg.isDefault("thresholds")) info("[Unused Warning!!] thresholds");
            if(! arg.isDefault("weight.column")) classifier.setWeightCol(arg.getArgValue("weight.column"));

            info("creating pipeline stages");

            Pipeline pipeline = new Pipeline();
            pipeline.setStages(new PipelineStage[]{classifier});
            info("fitting pipeline model");

            // "skip" drops rows with null or NaN in any feature column before the split, so they
            // are neither learned from nor tested.
            VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
            v.setInputCols(featureColumnsCSV.split(","));
            v.setOutputCol(arg.getArgValue("features.column"));
            
            Dataset<Row> vectorDF  = v.transform(this.step.getSourceStep1().outputMeta.df);

            double learnPart =  0.8 ;
            double predictPart = 0.2;
            if(!arg.isDefault("learn.predict.split")) {
                // A single value such as "0.6" is used for both weights, giving an even split
                // after randomSplit normalises them. With no argument, about 80% of rows go to
                // learning and 20% to testing.
                String[] split = arg.getString("learn.predict.split").split(",");
                learnPart = Double.parseDouble(split[0].trim());
                predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
            }
            Dataset<Row>[] splits = vectorDF.randomSplit(new double[]{learnPart, predictPart});
            Dataset<Row> df = splits[0];
            Dataset<Row> testData = splits[1];

            // Fitting uses only the learning split; testData stays unseen until evaluation.
            PipelineModel model = pipeline.fit(df);
            try {

                System.out.println("Evaluating Training Accuracy");
                MulticlassClassificationEvaluator evaluator =
                        new MulticlassClassificationEvaluator()
                                .setLabelCol(arg.getArgValue("label.column"))
                                .setPredictionCol(arg.getArgValue("prediction.column"))
                                .setMetricName("accuracy");

                Dataset<Row> predictions = model.transform(testData);
                // Stores test-split accuracy in the inherited accuracy field. An accuracy of 0.75
                // logs an error rate of 0.25.
                accuracy = evaluator.evaluate(predictions);
                info("TrainingRateOfError: (1 - Accuracy) = " + (1-accuracy));
                info("TrainingAccuracy: " +  (accuracy));
                System.out.println("Evaluations:");
                predictions.show();

            }catch (Exception ex) {ex.printStackTrace();}

            // The full PipelineModel is saved, not only the NaiveBayes stage.
            save(model);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
