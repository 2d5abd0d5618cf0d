/*
 * Trains a Spark logistic regression on the data of the step's first source and saves the fitted
 * pipeline. runTrainer copies each user-set option onto a LogisticRegression and puts it as the
 * only stage of a pipeline. It then assembles the feature columns into one vector, splits the rows
 * into learning and test parts, and fits twice on the learning part. The pipeline fit is used for
 * test-set accuracy and for saving, and a direct fit of the same estimator is used to print
 * coefficients, intercepts and the training summary. Diagnostic blocks catch their own errors, so
 * only setup, fitting, taking the summary or saving can make the method return false.
 */
package org.ixveria.engine.ml.classifiers;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.LogisticRegression;
import org.apache.spark.ml.classification.LogisticRegressionModel;
import org.apache.spark.ml.classification.LogisticRegressionTrainingSummary;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

public class MaestroMachineLogisticRegression extends MaestroMachineBaseML {

    /**
     * Replaced on each runTrainer call; the pipeline built below refers to this same object, so
     * every option set on it is in place before either fit.
     */
    LogisticRegression classifier = null;

    public MaestroMachineLogisticRegression(BaseStep step_in,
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
            // Options are applied only when changed from their defaults; otherwise Spark's
            // LogisticRegression defaults hold, including the "auto" family that chooses binomial
            // or multinomial from the labels.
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
            // The coefficient and intercept bound options, and thresholds, are only reported and
            // are never set on the classifier.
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

            info("creating pipeline stages");
            // The pipeline is built before the data is prepared; this order is harmless because
            // nothing is fitted until both are ready.
            Pipeline pipeline = new Pipeline();
            pipeline.setStages(new PipelineStage[]{classifier});
            info("fitting pipeline model");

            // Rows with invalid values in any input column are dropped, and the column list is
            // split on commas without trimming spaces.
            VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
            v.setInputCols(featureColumnsCSV.split(","));
            // The vector is written to the column named by features.column, which the classifier
            // reads only if that option was changed above.
            v.setOutputCol(arg.getArgValue("features.column"));
            Dataset<Row> vectorDF = v.transform(step.getSourceStep1().outputMeta.df);


            double learnPart = 0.8;
            double predictPart = 0.2;
            if (!arg.isDefault("learn.predict.split")) {
                // "learn,predict" weights; a single value is used for both parts
                String[] split = arg.getString("learn.predict.split").split(",");
                learnPart = Double.parseDouble(split[0].trim());
                // One value fills both weights, for example "1" gives 1 and 1, which is a 50/50
                // split; "0.8,0.2" keeps the default 80/20.
                predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
            }
            // randomSplit normalises the weights and runs with no seed, so the learning and test
            // rows differ on each run.
            Dataset<Row>[] splits = vectorDF.randomSplit(new double[]{learnPart, predictPart});
            Dataset<Row> df = splits[0];
            Dataset<Row> testData = splits[1];

            // The pipeline model is the one evaluated and saved below.
            PipelineModel model = pipeline.fit(df);
            // This second fit trains the same estimator again on the same rows, because its model
            // is needed directly for coefficients and the training summary; the two fits are
            // separate training runs.
            LogisticRegressionModel lrModel = classifier.fit(df);
            try {
                System.out.println("Evaluating Training Accuracy");
                MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator()
                        .setLabelCol(arg.getArgValue("label.column"))
                        .setPredictionCol(arg.getArgValue("prediction.column"))
                        .setMetricName("accuracy");
                // The evaluator reads the label and prediction columns named by the arguments, so
                // they must match what the classifier writes.
                Dataset<Row> predictions = model.transform(testData);
                // Stores into the accuracy field declared outside this class, and 1 − accuracy is
                // logged as the test error rate.
                accuracy = evaluator.evaluate(predictions);
                info("TrainingRateOfError: (1 - Accuracy) = " + (1 - accuracy));
                info("TrainingAccuracy: " + accuracy);
                System.out.println("Evaluations:");
                predictions.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // intercept() is defined only for binomial models, so this line fails quietly for
                // multinomial ones, and the two separate blocks below still log the matrix and the
                // vector that exist in both cases.
                info(classifier.getFamily() + " coefficients:\n" +
                        lrModel.coefficientMatrix() + "\nIntercept: " +
                        lrModel.intercept());
            } catch (Exception e) {

            }
            try {
                info(classifier.getFamily() + " coefficient matrix:\n" + lrModel.coefficientMatrix().toString());
            } catch (Exception e) {

            }
            try {
                info(classifier.getFamily() + " intercept vector:\n" + lrModel.interceptVector().toString());
            } catch (Exception e) {

            }

            //printing the training explanation
            LogisticRegressionTrainingSummary trainingSummary = lrModel.summary();
            // Each metric is printed in its own try with an empty catch, so one that is not
            // available skips only its own output.
            try {
                System.out.println("--------------loss per iteration:");
                for (double lossPerIteration : trainingSummary.objectiveHistory())
                    System.out.println("" + lossPerIteration);
            } catch (Exception e) {
            }
            try {
                System.out.println("--------------false positive rate by label:");
                // The printed index is the array position, which is the label value the metric
                // refers to.
                int i = 0;
                double[] fprLabel = trainingSummary.falsePositiveRateByLabel();
                for (double fpr : fprLabel) {
                    System.out.println("label " + i + ": " + fpr);
                    i++;
                }
            } catch (Exception e) {
            }
            try {
                System.out.println("--------------true positive rate by label:");
                int i = 0;
                double[] tprLabel = trainingSummary.truePositiveRateByLabel();
                for (double tpr : tprLabel) {
                    System.out.println("label " + i + ": " + tpr);
                    i++;
                }
            } catch (Exception e) {
            }
            try {
                System.out.println("--------------precision by label:");
                int i = 0;
                double[] precLabel = trainingSummary.precisionByLabel();
                for (double prec : precLabel) {
                    System.out.println("label " + i + ": " + prec);
                    i++;
                }
            } catch (Exception e) {
            }
            try {
                System.out.println("--------------recall by label:");
                int i = 0;
                double[] recLabel = trainingSummary.recallByLabel();
                for (double rec : recLabel) {
                    System.out.println("label " + i + ": " + rec);
                    i++;
                }
            } catch (Exception e) {
            }
            try {
                System.out.println("--------------f-measure by label:");
                int i = 0;
                double[] fLabel = trainingSummary.fMeasureByLabel();
                for (double f : fLabel) {
                    System.out.println("label " + i + ": " + f);
                    i++;
                }
            } catch (Exception e) {
            }
            try {
                // This local accuracy shadows the field only inside this block; it is the
                // training-summary accuracy, not the test accuracy computed earlier.
                double accuracy = trainingSummary.accuracy();
                double falsePositiveRate = trainingSummary.weightedFalsePositiveRate();
                double truePositiveRate = trainingSummary.weightedTruePositiveRate();
                double fMeasure = trainingSummary.weightedFMeasure();
                double precision = trainingSummary.weightedPrecision();
                double recall = trainingSummary.weightedRecall();
                info("Accuracy: " + accuracy);
                info("FPR: " + falsePositiveRate);
                info("TPR: " + truePositiveRate);
                info("F-measure: " + fMeasure);
                info("Precision: " + precision);
                info("Recall: " + recall);
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            // Saves the pipeline model from the first fit, not lrModel from the second.
            save(model);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
