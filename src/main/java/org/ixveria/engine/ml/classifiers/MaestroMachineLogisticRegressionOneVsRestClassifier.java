/*
 * Trains a one-vs-rest classifier that fits one logistic regression per class on the data of the
 * step's first source, then saves the fitted pipeline. runTrainer configures the base
 * LogisticRegression from the options the user set and assembles the feature columns into one
 * vector. It splits the rows into learning and test parts, wraps the base classifier in OneVsRest
 * with its own column and parallelism options, and fits a one-stage pipeline. Test-set accuracy is
 * logged, and the model is saved even when evaluation fails.
 */
package org.ixveria.engine.ml.classifiers;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.LogisticRegression;
import org.apache.spark.ml.classification.OneVsRest;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

public class MaestroMachineLogisticRegressionOneVsRestClassifier extends MaestroMachineBaseML {

    /**
     * Acts as the template handed to OneVsRest, so every option set on it reaches each per-class
     * model.
     */
    LogisticRegression classifier = null;

    public MaestroMachineLogisticRegressionOneVsRestClassifier(BaseStep step_in,
                                                               String model_type,
                                                               String model_name,
                                                               String topic_name,
                                                               String feature_columns_csv
    ) {
        super(step_in, model_type, model_name, topic_name, feature_columns_csv);
    }

    @Override
    public boolean runTrainer() {
        try {
            classifier = new LogisticRegression();
            // Each option is applied only when changed from its default; the bound options and
            // thresholds are only reported and never set.
            if (!arg.isDefault("aggregation.depth"))
                classifier.setAggregationDepth(arg.getInt("aggregation.depth"));
            if (!arg.isDefault("elastic.net.param"))
                classifier.setElasticNetParam(arg.getDouble("elastic.net.param"));
            if (!arg.isDefault("family"))
                classifier.setFamily(arg.getString("family"));
            if (!arg.isDefault("features.column"))
                classifier.setFeaturesCol(arg.getArgValue("features.column"));
            if (!arg.isDefault("label.column"))
                classifier.setLabelCol(arg.getArgValue("label.column"));
            if (!arg.isDefault("fit.intercept"))
                classifier.setFitIntercept(arg.isTrue("fit.intercept"));
            if (!arg.isDefault("lower.bounds.on.coefficients"))
                info("[Unused Warning!!] lower.bounds.on.coefficients");
            if (!arg.isDefault("lower.bounds.on.intercepts"))
                info("[Unused Warning!!] lower.bounds.on.intercepts");
            if (!arg.isDefault("max.iteration"))
                classifier.setMaxIter(arg.getInt("max.iteration"));
            if (!arg.isDefault("prediction.column"))
                classifier.setPredictionCol(arg.getArgValue("prediction.column"));
            if (!arg.isDefault("probability.column"))
                classifier.setProbabilityCol(arg.getArgValue("probability.column"));
            if (!arg.isDefault("raw.prediction.column"))
                classifier.setRawPredictionCol(arg.getArgValue("raw.prediction.column"));
            if (!arg.isDefault("regularization.param"))
                classifier.setRegParam(arg.getDouble("regularization.param"));
            if (!arg.isDefault("standardization"))
                classifier.setStandardization(arg.isTrue("standardization"));
            if (!arg.isDefault("threshold"))
                classifier.setThreshold(arg.getDouble("threshold"));
            if (!arg.isDefault("thresholds"))
                info("[Unused Warning!!] thresholds");
            if (!arg.isDefault("tolerance"))
                classifier.setTol(arg.getDouble("tolerance"));
            if (!arg.isDefault("upper.bounds.on.coefficients"))
                info("[Unused Warning!!] upper.bounds.on.coefficients");
            if (!arg.isDefault("upper.bounds.on.intercepts"))
                info("[Unused Warning!!] upper.bounds.on.intercepts");
            if (!arg.isDefault("weight.column"))
                classifier.setWeightCol(arg.getArgValue("weight.column"));

            // Rows with invalid values in any input column are skipped, and the comma-separated
            // names are used untrimmed.
            VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
            v.setInputCols(featureColumnsCSV.split(","));
            v.setOutputCol(arg.getArgValue("features.column"));
            Dataset<Row> vectorDF = v.transform(step.getSourceStep1().outputMeta.df);

            double learnPart = 0.8;
            double predictPart = 0.2;
            if (!arg.isDefault("learn.predict.split")) {
                // "learn,predict" weights; a single value is used for both parts
                String[] split = arg.getString("learn.predict.split").split(",");
                learnPart = Double.parseDouble(split[0].trim());
                // A single value is used for both weights, so "2" gives an even split, while
                // "0.6,0.4" gives 60/40.
                predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
            }
            // Weights are normalised by randomSplit, and no seed is given, so the parts change
            // between runs.
            Dataset<Row>[] splits = vectorDF.randomSplit(new double[]{learnPart, predictPart});
            Dataset<Row> data = splits[0];
            Dataset<Row> test = splits[1];

            info("creating pipeline stages");
            // OneVsRest uses its own column settings, so the columns are set here again and are
            // not only taken from the base classifier.
            OneVsRest ovr = new OneVsRest().setClassifier(classifier);
            if (!arg.isDefault("features.column"))
                ovr.setFeaturesCol(arg.getArgValue("features.column"));
            if (!arg.isDefault("label.column"))
                ovr.setLabelCol(arg.getArgValue("label.column"));
            // Parallelism sets how many of the per-class binary models are trained at the same
            // time.
            if (!arg.isDefault("parallelism"))
                ovr.setParallelism(arg.getInt("parallelism"));
            if (!arg.isDefault("prediction.column"))
                ovr.setPredictionCol(arg.getArgValue("prediction.column"));
            // The probability column is applied only to the base classifier above; on OneVsRest it
            // is only reported.
            if (!arg.isDefault("probability.column"))
                info("[Unused Warning!!] probability.column");
            if (!arg.isDefault("raw.prediction.column"))
                ovr.setRawPredictionCol(arg.getArgValue("raw.prediction.column"));
            if (!arg.isDefault("weight.column"))
                ovr.setWeightCol(arg.getArgValue("weight.column"));

            //executing only the classifier as a pipeline
            Pipeline pipeline = new Pipeline();
            pipeline.setStages(new PipelineStage[]{ovr});
            // The pipeline has exactly one stage, the OneVsRest estimator, so its fitted model is
            // the whole saved model.
            PipelineModel pModel = pipeline.fit(data);

            try {
                System.out.println("Evaluating Training Accuracy");

                MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator()
                        .setLabelCol(arg.getArgValue("label.column"))
                        .setPredictionCol(arg.getArgValue("prediction.column"))
                        .setMetricName("accuracy");
                Dataset<Row> predictions = pModel.transform(test);
                // Stores the test accuracy in the accuracy field declared outside this class; the
                // label and prediction columns must match those the model writes.
                accuracy = evaluator.evaluate(predictions);
                info("TrainingRateOfError: (1 - Accuracy) = " + (1 - accuracy));
                info("TrainingAccuracy: " + accuracy);
                System.out.println("Evaluations:");
                predictions.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Reached even if evaluation threw, since that block catches its own errors.
            save(pModel);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
