/*
 * Trains a Spark multilayer perceptron classifier on the DataFrame output by the step's first
 * source step, then saves the fitted pipeline. runTrainer applies each non-default argument to the
 * classifier and assembles the feature columns into one vector column. It splits the rows at
 * random into a learning part and a test part and fits a one-stage pipeline on the learning part.
 * It prints the training summary metrics, then measures accuracy on the test part, storing it in
 * the inherited accuracy field before saving. Any exception outside the metric blocks makes the
 * method return false.
 */
package org.ixveria.engine.ml.classifiers;

import java.util.Arrays;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.MultilayerPerceptronClassificationModel;
import org.apache.spark.ml.classification.MultilayerPerceptronClassificationTrainingSummary;
import org.apache.spark.ml.classification.MultilayerPerceptronClassifier;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

public class MaestroMachineMultilayerPerceptronClassifier extends MaestroMachineBaseML {

	/**
	 * Built anew on each runTrainer call and left null until the first one.
	 */
	MultilayerPerceptronClassifier classifier = null;

	public MaestroMachineMultilayerPerceptronClassifier(BaseStep step_in, String modelType, String modelName, String topicName, String featureColumnsCSV) {
		super(step_in, modelType, modelName,topicName,featureColumnsCSV);
	}

	@Override
	public boolean runTrainer() {
		try {
			classifier = new MultilayerPerceptronClassifier();
			// Each option reaches the classifier only when its argument is not at its default, so
			// otherwise Spark's own default for that parameter stays in force.
			if(! arg.isDefault("block.size")) classifier.setBlockSize(arg.getInt("block.size"));
			if(! arg.isDefault("features.column")) classifier.setFeaturesCol(arg.getArgValue("features.column"));
			if(! arg.isDefault("label.column")) classifier.setLabelCol(arg.getArgValue("label.column"));
			if(! arg.isDefault("layers")) {
				// Turns a list such as "4,5,3" into layer sizes {4, 5, 3}. Entries are not
				// trimmed, so "4, 5" throws NumberFormatException, which the outer catch turns
				// into a false return.
				String[] strLayers = arg.getArgValue("layers").split(",");
				classifier.setLayers(Arrays.stream(strLayers).mapToInt(Integer::parseInt).toArray());
			}
			if(! arg.isDefault("max.iteration")) classifier.setMaxIter(arg.getInt("max.iteration"));
			if(! arg.isDefault("prediction.column")) classifier.setPredictionCol(arg.getArgValue("prediction.column"));
			if(! arg.isDefault("probability.column")) classifier.setProbabilityCol(arg.getArgValue("probability.column"));
			if(! arg.isDefault("raw.prediction.column")) classifier.setRawPredictionCol(arg.getArgValue("raw.prediction.column"));
			// solver and tolerance are only reported through info when set; neither value is
			// passed to the classifier.
			if(! arg.isDefault("solver")) info("[Unused Warning!!] solver");
			if(! arg.isDefault("step.size")) classifier.setStepSize(arg.getDouble("step.size"));
			if(! arg.isDefault("seed")) classifier.setSeed(arg.getLong("seed"));
			if(! arg.isDefault("tolerance")) info("[Unused Warning!!] tolerance");

			info("preparing stages");
			// With "skip", rows that have null or NaN in any input column are dropped from the
			// assembled DataFrame, so they are neither trained on nor tested.
			VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
			v.setInputCols(featureColumnsCSV.split(","));
			v.setOutputCol(arg.getArgValue("features.column"));
			Dataset<Row> inData = v.transform(this.step.getSourceStep1().outputMeta.df);

			// Relative weights for randomSplit, which normalises them. With the default 0.8 and
			// 0.2, about 80% of rows go to training and 20% to testing.
			double learnPart = 0.8;
			double predictPart = 0.2;
			if(!arg.isDefault("learn.predict.split")) {
				String[] split = arg.getString("learn.predict.split").split(",");
				learnPart = Double.parseDouble(split[0].trim());
				// With a single value, the same number is used for both parts. For example, "0.5"
				// gives weights 0.5 and 0.5, an even split. Values after the second are ignored.
				predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
			}
			Dataset<Row>[] splits = inData.randomSplit(new double[]{learnPart, predictPart});
			Dataset<Row> data = splits[0];
			Dataset<Row> testData = splits[1];

			// This runs unconditionally, so label and features columns always come from the
			// arguments, even when the earlier isDefault checks skipped them.
			classifier.setLabelCol(arg.getArgValue("label.column")).setFeaturesCol(arg.getArgValue("features.column"));

			info("building pipeline");

			Pipeline pipeline = new Pipeline()
					.setStages(new PipelineStage[]{classifier});

			PipelineModel pModel = pipeline.fit(data);

			// The pipeline has one stage, so index 0 is the fitted classifier model and the cast
			// holds.
			MultilayerPerceptronClassificationModel model = (MultilayerPerceptronClassificationModel) pModel.stages()[0];
			MultilayerPerceptronClassificationTrainingSummary trainingSummary = model.summary();


			// Each metric block has its own try, and its exception is discarded, so a failure in
			// one leaves the later blocks, evaluation and save to run.
			try{
				System.out.println("--------------loss per iteration:");
				for (double lossPerIteration : trainingSummary.objectiveHistory()) {
					System.out.println("" + lossPerIteration);
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------false positive rate by label:");
				// i is the position in the per-label array, printed as the label number starting
				// at 0.
				int i = 0;
				double[] fprLabel = trainingSummary.falsePositiveRateByLabel();
				for (double fpr : fprLabel) {
					System.out.println("label " + i + ": " + fpr);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------true positive rate by label:");
				int i = 0;
				double[] tprLabel = trainingSummary.truePositiveRateByLabel();
				for (double tpr : tprLabel) {
					System.out.println("label " + i + ": " + tpr);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------precision by label:");
				int i = 0;

				double[] precLabel = trainingSummary.precisionByLabel();
				for (double prec : precLabel) {
					System.out.println("label " + i + ": " + prec);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------recall by label:");
				int i = 0;
				double[] recLabel = trainingSummary.recallByLabel();
				for (double rec : recLabel) {
					System.out.println("label " + i + ": " + rec);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------f-measure by label:");
				int i = 0;
				double[] fLabel = trainingSummary.fMeasureByLabel();
				for (double f : fLabel) {
					System.out.println("label " + i + ": " + f);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				// These summary figures come from the learning split. The weighted variants
				// average per-label values weighted by each label's frequency.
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
			}catch (Exception ee){
				ee.printStackTrace();
			}


			try {

				System.out.println("Evaluating Training Accuracy");
				MulticlassClassificationEvaluator evaluator =
						new MulticlassClassificationEvaluator()
								.setLabelCol(arg.getArgValue("label.column"))
								.setPredictionCol(arg.getArgValue("prediction.column"))
								.setMetricName("accuracy");

				Dataset<Row> predictions = pModel.transform(testData);
				// This sets the inherited accuracy field; the local accuracy from the summary
				// block is out of scope here. It measures the test split, so 0.9 is logged as
				// error 0.1.
				accuracy = evaluator.evaluate(predictions);
				info("TrainingRateOfError: (1 - Accuracy) = " + (1-accuracy));
				info("TrainingAccuracy: " +  (accuracy));
				System.out.println("Evaluations:");
				// show prints only the first rows of the predictions.
				predictions.show();

			}catch (Exception ex) {ex.printStackTrace();}


			// Saves the whole PipelineModel. It is reached even when evaluation failed, because
			// that block catches its own exceptions.
			save(pModel);

		} catch (Exception e) {
			// Configuration, parsing, assembling, fitting and saving failures all end here, so the
			// caller sees false and no model is saved.
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
