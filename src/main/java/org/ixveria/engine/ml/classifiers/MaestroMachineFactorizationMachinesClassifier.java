/*
 * Trains a Spark factorization machines classifier. It copies the non-default parameters from arg
 * onto an FMClassifier, assembles the first source step's feature columns into a vector, splits
 * the rows at random and fits a one-stage pipeline. Between fitting and saving it prints the
 * training summary (loss per iteration and per-label rates) to standard output and logs weighted
 * metrics. It then logs accuracy on the held-out part. runTrainer returns true only if fitting and
 * saving succeed; other exceptions are printed and yield false.
 */
package org.ixveria.engine.ml.classifiers;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.FMClassificationModel;
import org.apache.spark.ml.classification.FMClassificationTrainingSummary;
import org.apache.spark.ml.classification.FMClassifier;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

public class MaestroMachineFactorizationMachinesClassifier extends MaestroMachineBaseML {

    /**
     * Replaced with a fresh classifier on each runTrainer call.
     */
    FMClassifier classifier = null;

    public MaestroMachineFactorizationMachinesClassifier(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv )
    {
        super(step_in, model_type, model_name, topic_name, feature_columns_csv);
    }
    @Override
    public boolean runTrainer()
    {
        // With arg still null because initialize was skipped, the first isDefault call throws and
        // the run returns false.
        try {

            classifier = new FMClassifier();

            // A setter runs only when its key was supplied; omitted keys keep Spark's defaults.
            if(!arg.isDefault("factor.size"))
                classifier.setFactorSize(arg.getInt("factor.size"));
            if(!arg.isDefault("features.column"))
                classifier.setFeaturesCol(arg.getArgValue("features.column"));
            if(!arg.isDefault("fit.intercept"))
                classifier.setFitIntercept(arg.isTrue("fit.intercept"));
            if(!arg.isDefault("fit.linear"))
                classifier.setFitLinear(arg.isTrue("fit.linear"));
            if(!arg.isDefault("init.std"))
                classifier.setInitStd(arg.getDouble("init.std"));

            if(!arg.isDefault("label.column"))
                classifier.setLabelCol(arg.getArgValue("label.column"));
            if(!arg.isDefault("max.iteration"))
                classifier.setMaxIter(arg.getInt("max.iteration"));
            if(!arg.isDefault("mini.batchfraction"))
                classifier.setMiniBatchFraction(arg.getDouble("mini.batchfraction"));

            if(!arg.isDefault("prediction.column"))
                classifier.setPredictionCol(arg.getArgValue("prediction.column"));
            if(!arg.isDefault("probability.column"))
                classifier.setProbabilityCol(arg.getArgValue("probability.column"));

            if(!arg.isDefault("raw.prediction.column"))
                classifier.setRawPredictionCol(arg.getArgValue("raw.prediction.column"));
            if(!arg.isDefault("regularization.param"))
                classifier.setRegParam(arg.getDouble("regularization.param"));

            if(!arg.isDefault("seed"))
                classifier.setSeed(arg.getLong("seed"));
            if(!arg.isDefault("solver"))
                classifier.setSolver(arg.getArgValue("solver"));

            if(!arg.isDefault("step.size"))
                classifier.setStepSize(arg.getDouble("step.size"));
            // thresholds is reported but never applied to the classifier.
            if(!arg.isDefault("thresholds")) info("[Unused Warning!!] thresholds");

            if(!arg.isDefault("tolerance"))
                classifier.setTol(arg.getDouble("tolerance"));
            // weight.column is only reported here; no weight column is set, so every row counts
            // equally in training.
            if(!arg.isDefault("weight.column"))info("[Unused Warning!!] weight.column");

            info("preparing stages");
            // "skip" drops rows whose feature columns hold null or NaN.
            VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
            v.setInputCols(featureColumnsCSV.split(","));
            v.setOutputCol(arg.getArgValue("features.column"));



            Dataset<Row> inData = v.transform(step.getSourceStep1().outputMeta.df);

            // split data
            double learnPart = 0.8;
            double predictPart = 0.2;
            // "0.7,0.3" gives 0.7 and 0.3, and a single value such as "0.5" is used for both
            // parts; a non-numeric part throws and the run returns false.
            if(!arg.isDefault("learn.predict.split")) {
                String splitArg = arg.getString("learn.predict.split");
                String[] ar = splitArg.split(",");
                learnPart = Double.parseDouble(ar[0].trim());
                predictPart = Double.parseDouble((ar.length > 1 ? ar[1] : ar[0]).trim());
            }

            // Spark normalizes the weights, so "3,1" gives a 75/25 split; without a seed the split
            // differs between runs.
            Dataset<Row>[] splits = inData.randomSplit(new double[]{learnPart, predictPart});
            Dataset<Row> data = splits[0];
            Dataset<Row> testData = splits[1];

            // Set unconditionally so the classifier, assembler and evaluator all use the same
            // column names, whether or not the conditional setters ran.
            classifier.setLabelCol(arg.getArgValue("label.column"));
            classifier.setFeaturesCol(arg.getArgValue("features.column"));


            info("building pipeline");
            Pipeline pipeline = new Pipeline()
                    .setStages(new PipelineStage[]{ classifier});

            // Train model.
            PipelineModel pModel = pipeline.fit(data);
            // Stage 0 is the only stage, so it is the fitted FM model.
            FMClassificationModel model = (FMClassificationModel) pModel.stages()[0];

            // The summary comes from the fit, so every metric printed below describes the training
            // part, not testData.
            FMClassificationTrainingSummary summary = model.summary();

            // print evaluations
            {
                double[] objectiveHistory = null;
                // Each metric block has its own empty catch, so a metric that fails skips only its
                // own printout.
                try {
                    System.out.println("--------------loss per iteration:");
                    objectiveHistory = summary.objectiveHistory();
                    for (double lossPerIteration : objectiveHistory) {
                        System.out.println( "" + lossPerIteration);
                    }
                } catch (Exception e) {
                }
            }

            {
                try {
                    System.out.println("--------------false positive rate by label:");
                    // i is the position in the returned array, printed as the label number, so the
                    // first entry is shown as label 0.
                    int i = 0;
                    double[] fprLabel = summary.falsePositiveRateByLabel();
                    for (double fpr : fprLabel) {
                        System.out.println("label " + i + ": " + fpr);
                        i++;
                    }
                } catch (Exception e) {
                }
            }
            {
                try {
                    System.out.println("--------------true positive rate by label:");
                    int i = 0;
                    double[] tprLabel = summary.truePositiveRateByLabel();
                    for (double tpr : tprLabel) {
                        System.out.println("label " + i + ": " + tpr);
                        i++;
                    }
                } catch (Exception e) {
                }
            }
            {
                try {
                    System.out.println("--------------precision by label:");
                    int i = 0;
                    double[] precLabel = summary.precisionByLabel();
                    for (double prec : precLabel) {
                        System.out.println("label " + i + ": " + prec);
                        i++;
                    }
                } catch (Exception e) {
                }
            }
            {
                try {
                    System.out.println("--------------recall by label:");
                    int i = 0;
                    double[] recLabel = summary.recallByLabel();
                    for (double rec : recLabel) {
                        System.out.println("label " + i + ": " + rec);
                        i++;
                    }
                } catch (Exception e) {
                }
            }
            {
                try {
                    System.out.println("--------------f-measure by label:");
                    int i = 0;
                    double[] fLabel = summary.fMeasureByLabel();
                    for (double f : fLabel) {
                        System.out.println("label " + i + ": " + f);
                        i++;
                    }
                } catch (Exception e) {
                }
            }
            {
                try {
                    // This local accuracy shadows the inherited field; the field is set only by
                    // the held-out evaluation below.
                    double accuracy = summary.accuracy();
                    double falsePositiveRate = summary.weightedFalsePositiveRate();
                    double truePositiveRate = summary.weightedTruePositiveRate();
                    double fMeasure = summary.weightedFMeasure();
                    double precision = summary.weightedPrecision();
                    double recall = summary.weightedRecall();
                    info("Accuracy: " + accuracy);
                    info("FPR: " + falsePositiveRate);
                    info("TPR: " + truePositiveRate);
                    info("F-measure: " + fMeasure);
                    info("Precision: " + precision);
                    info("Recall: " + recall);

                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            try {
                System.out.println("Evaluating Training Accuracy");
                MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator()
                        .setLabelCol(arg.getArgValue("label.column"))
                        .setPredictionCol(arg.getArgValue("prediction.column"))
                        .setMetricName("accuracy");
                // Transforms with the whole pipeline; with one stage this gives the same
                // predictions as the fitted FM model.
                Dataset<Row> predictions = pModel.transform(testData);
                // The fraction of test rows whose prediction equals the label, e.g. 45 correct out
                // of 50 gives 0.9.
                accuracy = evaluator.evaluate(predictions);

                info("TrainingRateOfError: (1 - Accuracy) = " + (1.0 - accuracy));
                info("TrainingAccuracy: " + accuracy);

                System.out.println("Evaluations:");
                predictions.show();

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }


            // Overwrites any model already saved at this model's path.
            save(pModel);

            return true;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
