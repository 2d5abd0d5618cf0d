/*
 * Trains a Spark linear support vector machine on the data of the step's first source and saves
 * the fitted pipeline. runTrainer copies each user-set option onto a LinearSVC, packs the listed
 * feature columns into one vector column, and splits the rows at random into a learning part and a
 * test part. It then fits a one-stage pipeline, prints the training summary and the test-set
 * accuracy, and saves the model. The diagnostic blocks catch their own errors, so only a failure
 * in setup, splitting, fitting or saving makes the method return false.
 */
package org.ixveria.engine.ml.classifiers;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.LinearSVC;
import org.apache.spark.ml.classification.LinearSVCModel;
import org.apache.spark.ml.classification.LinearSVCTrainingSummary;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

public class MaestroMachineLinearSupportVectorMachineClassifier extends MaestroMachineBaseML {

    /**
     * Replaced with a new LinearSVC on each runTrainer call, so options from an earlier run never
     * carry over.
     */
    LinearSVC classifier = null;

    public MaestroMachineLinearSupportVectorMachineClassifier(BaseStep step_in,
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
            classifier = new LinearSVC();
            // Each option is applied only when the user changed it from its default, so anything
            // left untouched keeps the Spark default of LinearSVC.
            if (!arg.isDefault("max.block.size.mb"))
                classifier.setMaxBlockSizeInMB(arg.getDouble("max.block.size.mb"));
            if (!arg.isDefault("fit.intercept"))
                classifier.setFitIntercept(arg.isTrue("fit.intercept"));
            if (!arg.isDefault("label.column"))
                classifier.setLabelCol(arg.getArgValue("label.column"));
            if (!arg.isDefault("features.column"))
                classifier.setFeaturesCol(arg.getArgValue("features.column"));
            if (!arg.isDefault("aggregation.depth"))
                classifier.setAggregationDepth(arg.getInt("aggregation.depth"));
            if (!arg.isDefault("prediction.column"))
                classifier.setPredictionCol(arg.getArgValue("prediction.column"));
            // LinearSVC has no probability output, so this option is only reported and not
            // applied.
            if (!arg.isDefault("probability.column"))
                info("[Unused Warning!!] probability column");
            if (!arg.isDefault("raw.prediction.column"))
                classifier.setRawPredictionCol(arg.getArgValue("raw.prediction.column"));
            if (!arg.isDefault("max.iteration"))
                classifier.setMaxIter(arg.getInt("max.iteration"));
            if (!arg.isDefault("standardization"))
                classifier.setStandardization(arg.isTrue("standardization"));
            if (!arg.isDefault("threshold"))
                classifier.setThreshold(arg.getDouble("threshold"));
            // The tolerance option is only reported here; it is never set on the classifier.
            if (!arg.isDefault("tolerance"))
                info("[Unused Warning!!] tolerance");
            if (!arg.isDefault("regularization.param"))
                classifier.setRegParam(arg.getDouble("regularization.param"));
            if (!arg.isDefault("weight.column"))
                classifier.setWeightCol(arg.getArgValue("weight.column"));

            info("preparing stages");
            // With "skip", rows that hold invalid values in any input column are dropped rather
            // than failing the transform.
            VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
            // The list is split on commas with no trimming, so "a, b" asks for a column named " b"
            // with its leading space.
            v.setInputCols(featureColumnsCSV.split(","));
            // The assembled vector goes into the column named by features.column, which is the
            // column the classifier is later told to read.
            v.setOutputCol(arg.getArgValue("features.column"));
            Dataset<Row> inData = v.transform(step.getSourceStep1().outputMeta.df);

            double learnPart = 0.8;
            double predictPart = 0.2;
            if (!arg.isDefault("learn.predict.split")) {
                // "learn,predict" weights; a single value is used for both parts
                String[] split = arg.getString("learn.predict.split").split(",");
                learnPart = Double.parseDouble(split[0].trim());
                // A single weight fills both slots: "3" gives weights 3 and 3, which is an even
                // half-and-half split, while "0.7,0.3" gives 70/30.
                predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
            }
            // randomSplit normalises the weights to sum to one and is given no seed, so the rows
            // in each part change from run to run.
            Dataset<Row>[] splits = inData.randomSplit(new double[]{learnPart, predictPart});
            Dataset<Row> data = splits[0];
            Dataset<Row> testData = splits[1];

            // Label and features columns are set again unconditionally so that the classifier
            // reads the assembler's output column even when the user kept the defaults above.
            classifier.
                    setLabelCol(arg.getArgValue("label.column")).
                    setFeaturesCol(arg.getArgValue("features.column"));

            info("building pipeline");
            Pipeline pipeline = new Pipeline().setStages(new PipelineStage[]{classifier});
            PipelineModel pModel = pipeline.fit(data);
            // The pipeline has exactly one stage, so stage 0 of the fitted model is the trained
            // LinearSVCModel, whose summary describes the training part.
            LinearSVCModel model = (LinearSVCModel) pModel.stages()[0];

            /*Printing the model explanation*/
            LinearSVCTrainingSummary trainingSummary = model.summary();
            // Each metric sits in its own try with an empty catch, so a metric that cannot be
            // computed skips only its own printout.
            try {
                System.out.println("--------------loss per iteration:");
                for (double lossPerIteration : trainingSummary.objectiveHistory())
                    System.out.println("" + lossPerIteration);
            } catch (Exception e) {
            }
            try {
                System.out.println("--------------false positive rate by label:");
                // The counter i is the position in the returned array, printed as the label index;
                // label 0 is the first entry.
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
                // These locals exist only inside this block; the weighted figures average the
                // per-label values, and a failure here is printed but does not stop training.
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

            try {
                System.out.println("Evaluating Training Accuracy");
                // The evaluator must read the same label and prediction columns the model writes,
                // so both come from the same arguments used to configure the classifier.
                MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator()
                        .setLabelCol(arg.getArgValue("label.column"))
                        .setPredictionCol(arg.getArgValue("prediction.column"))
                        .setMetricName("accuracy");
                Dataset<Row> predictions = model.transform(testData);
                // This assigns the accuracy field declared outside this class, because the local
                // accuracy from the block above is out of scope here; 1 − accuracy is logged as
                // the error rate on the held-out test rows.
                accuracy = evaluator.evaluate(predictions);
                info("TrainingRateOfError: (1 - Accuracy) = " + (1 - accuracy));
                info("TrainingAccuracy: " + accuracy);
                System.out.println("Evaluations:");
                predictions.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //writer
            save(pModel);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
