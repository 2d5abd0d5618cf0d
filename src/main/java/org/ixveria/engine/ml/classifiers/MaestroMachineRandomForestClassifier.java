/*
 * Trains a Spark random forest classifier on the DataFrame output by the step's first source step,
 * then saves the fitted pipeline. runTrainer applies every non-default tree and forest argument to
 * the classifier and assembles feature columns into one vector column. It splits rows at random
 * into learning and test parts and fits a one-stage pipeline on the learning part. It prints
 * per-label and weighted metrics from the training summary, then measures accuracy on the test
 * part into the inherited accuracy field. Finally it saves the pipeline. Uncaught exceptions make
 * it return false.
 */
package org.ixveria.engine.ml.classifiers;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.RandomForestClassificationModel;
import org.apache.spark.ml.classification.RandomForestClassificationTrainingSummary;
import org.apache.spark.ml.classification.RandomForestClassifier;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

public class MaestroMachineRandomForestClassifier extends MaestroMachineBaseML {

	/**
	 * Recreated on each runTrainer call; null before the first one.
	 */
	RandomForestClassifier classifier = null;

	public MaestroMachineRandomForestClassifier(BaseStep step_in, String modelType, String modelName, String topicName, String featureColumnsCSV) {
		super(step_in, modelType, modelName,topicName,featureColumnsCSV);
	}

	@Override
	public boolean runTrainer() {
		try {
			classifier = new RandomForestClassifier();

			// cache.node.ids is read through isTrue, so its value is treated as a boolean flag
			// rather than parsed as a number.
			if(! arg.isDefault("cache.node.ids")) classifier.setCacheNodeIds(arg.isTrue("cache.node.ids"));
			if(! arg.isDefault("feature.subset.strategy")) classifier.setFeatureSubsetStrategy(arg.getString("feature.subset.strategy"));
			if(! arg.isDefault("features.column")) classifier.setFeaturesCol(arg.getArgValue("features.column"));
			if(! arg.isDefault("impurity")) classifier.setImpurity(arg.getString("impurity"));
			if(! arg.isDefault("label.column")) classifier.setLabelCol(arg.getArgValue("label.column"));
			// leaf.column names an extra output column for leaf indices; when left at its default,
			// no such column is set here.
			if(! arg.isDefault("leaf.column")) classifier.setLeafCol(arg.getArgValue("leaf.column"));
			if(! arg.isDefault("prediction.column")) classifier.setPredictionCol(arg.getArgValue("prediction.column"));
			if(! arg.isDefault("probability.column")) classifier.setProbabilityCol(arg.getArgValue("probability.column"));
			if(! arg.isDefault("raw.prediction.column")) classifier.setRawPredictionCol(arg.getArgValue("raw.prediction.column"));
			// Integer and double options go through getInt, getDouble and getLong. A value that
			// cannot be read as that type raises an exception, and the method then returns false.
			if(! arg.isDefault("max.bins")) classifier.setMaxBins(arg.getInt("max.bins"));
			if(! arg.isDefault("max.depth")) classifier.setMaxDepth(arg.getInt("max.depth"));
			if(! arg.isDefault("max.memory.mb")) classifier.setMaxMemoryInMB(arg.getInt("max.memory.mb"));
			if(! arg.isDefault("min.info.gain")) classifier.setMinInfoGain(arg.getDouble("min.info.gain"));
			if(! arg.isDefault("min.instances.per.node")) classifier.setMinInstancesPerNode(arg.getInt("min.instances.per.node"));
			if(! arg.isDefault("min.weight.fraction.per.node")) classifier.setMinWeightFractionPerNode(arg.getDouble("min.weight.fraction.per.node"));
			if(! arg.isDefault("num.trees")) classifier.setNumTrees(arg.getInt("num.trees"));
			if(! arg.isDefault("seed")) classifier.setSeed(arg.getLong("seed"));
			if(! arg.isDefault("sub.sampling.rate")) classifier.setSubsamplingRate(arg.getDouble("sub.sampling.rate"));
			// thresholds is only logged when set and never reaches the classifier.
			if(! arg.isDefault("thresholds")) info("[Unused Warning!!] thresholds");
			if(! arg.isDefault("weight.column")) classifier.setWeightCol(arg.getArgValue("weight.column"));

			info("preparing stages");
			// "skip" removes rows with null or NaN in any feature column, so the split and
			// training see only complete rows.
			VectorAssembler v = new VectorAssembler().setHandleInvalid("skip");
			v.setInputCols(featureColumnsCSV.split(","));
			v.setOutputCol(arg.getArgValue("features.column"));
			Dataset<Row> inData = v.transform(this.step.getSourceStep1().outputMeta.df);

			double learnPart =  0.8 ;
			double predictPart = 0.2;
			if(!arg.isDefault("learn.predict.split")) {
				String[] split = arg.getString("learn.predict.split").split(",");
				learnPart = Double.parseDouble(split[0].trim());
				// The second weight falls back to the first when only one is supplied, so "0.7"
				// yields 0.7 and 0.7, which randomSplit normalises to an even split. "0.7,0.3"
				// gives about 70% learning and 30% test rows.
				predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
			}
			Dataset<Row>[] splits = inData.randomSplit(new double[]{learnPart, predictPart});
			Dataset<Row> data = splits[0];
			Dataset<Row> testData = splits[1];

			// Set unconditionally, so the classifier reads the assembler's output column and the
			// chosen label even when the checks above skipped these options.
			classifier.setLabelCol(arg.getArgValue("label.column")).setFeaturesCol(arg.getArgValue("features.column"));

			info("building pipeline");

			Pipeline pipeline = new Pipeline()
					.setStages(new PipelineStage[]{classifier});

			PipelineModel pModel =  pipeline.fit(data);

			// With a single pipeline stage, stages()[0] is the fitted forest model, which is what
			// makes the cast valid.
			RandomForestClassificationModel model = (RandomForestClassificationModel) pModel.stages()[0];
			RandomForestClassificationTrainingSummary summary = model.summary();

			// Obtain the loss per iteration.
			try{
				// Each metric block catches and discards its own exception, so a failure here does
				// not stop the later blocks, evaluation or save.
				System.out.println("--------------loss per iteration:");
				for (double lossPerIteration : summary.objectiveHistory()) {
					System.out.println("" + lossPerIteration);
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------false positive rate by label:");
				// i is the array position and is printed as the label index starting at 0.
				int i = 0;
				double[] fprLabel = summary.falsePositiveRateByLabel();
				for (double fpr : fprLabel) {
					System.out.println("label " + i + ": " + fpr);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------true positive rate by label:");
				int i = 0;
				double[] tprLabel = summary.truePositiveRateByLabel();
				for (double tpr : tprLabel) {
					System.out.println("label " + i + ": " + tpr);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------precision by label:");
				int i = 0;

				double[] precLabel = summary.precisionByLabel();
				for (double prec : precLabel) {
					System.out.println("label " + i + ": " + prec);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------recall by label:");
				int i = 0;
				double[] recLabel = summary.recallByLabel();
				for (double rec : recLabel) {
					System.out.println("label " + i + ": " + rec);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				System.out.println("--------------f-measure by label:");
				int i = 0;
				double[] fLabel = summary.fMeasureByLabel();
				for (double f : fLabel) {
					System.out.println("label " + i + ": " + f);
					i++;
				}
			}catch (Exception e) {
			}

			try{
				// These are training-split figures. The weighted rates average per-label values by
				// label frequency, unlike the test accuracy computed below.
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
				// This writes the inherited accuracy field, since the local from the summary block
				// is out of scope. A test accuracy of 0.8 logs an error rate of 0.2.
				accuracy = evaluator.evaluate(predictions);
				info("TrainingRateOfError: (1 - Accuracy) = " + (1-accuracy));
				info("TrainingAccuracy: " +  (accuracy));
				System.out.println("Evaluations:");
				// Prints only the first rows of the test predictions.
				predictions.show();

			}catch (Exception ex) {ex.printStackTrace();}


			// Reached even if evaluation failed, because that block handles its own exceptions.
			// The whole PipelineModel is saved.
			save(pModel);

		} catch (Exception e) {
			// Any failure in configuration, parsing, assembling, fitting or saving lands here, and
			// the caller receives false.
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
