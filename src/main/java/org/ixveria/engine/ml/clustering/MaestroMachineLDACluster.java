/*
 * Fits a Spark LDA topic model to the data frame of the step's first source step and saves the
 * fitted pipeline. runTrainer configures a fresh estimator from each non-default argument,
 * assembles the listed feature columns into one vector column, randomly splits the rows into learn
 * and predict sets, and fits a one-stage pipeline on the learn set. It then logs log-likelihood
 * and perplexity bounds, shows the top terms of each topic, and prints topic distributions for the
 * predict set. No score goes into the accuracy field. Only exceptions outside the inner blocks
 * make runTrainer return false.
 */
package org.ixveria.engine.ml.clustering;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.clustering.LDA;
import org.apache.spark.ml.clustering.LDAModel;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

/**
 * This class, creates a LDA  Cluster Algorithm Object, 
 * a Spark ML Pipelines interface 
 */

public class MaestroMachineLDACluster  extends  MaestroMachineBaseML {

	LDA classifier  = null;
	
	
	public MaestroMachineLDACluster(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv)
	{
		super(step_in, model_type, model_name,  topic_name, feature_columns_csv);
	}

	/* (non-Javadoc)
	 * @see org.ixveria.engine.ml.classifiers.MaestroMachineBaseML#runTrainer()
	 */
	@Override
	public boolean runTrainer() {
		
		try {
			classifier  = new LDA();
			
			if(arg.isDefault("checkpoint.interval") == false) { classifier.setCheckpointInterval(arg.getInt("checkpoint.interval")); }
			// A single double is passed, so every topic gets the same document concentration.
			if(arg.isDefault("doc.concentration") == false) { classifier.setDocConcentration(arg.getDouble("doc.concentration")); }
			if(arg.isDefault("features.column") == false) { classifier.setFeaturesCol(arg.getArgValue("features.column")); }
			if(arg.isDefault("k") == false) { classifier.setK(arg.getInt("k")); }
			// Both boolean options are read with isTrue, not parsed as numbers.
			if(arg.isDefault("keep.last.checkpoint") == false) { classifier.setKeepLastCheckpoint(arg.isTrue("keep.last.checkpoint")); }
			if(arg.isDefault("learning.decay") == false) { classifier.setLearningDecay(arg.getDouble("learning.decay")); }
			if(arg.isDefault("learning.offset") == false) { classifier.setLearningOffset(arg.getDouble("learning.offset")); }
			if(arg.isDefault("max.iteration") == false) { classifier.setMaxIter(arg.getInt("max.iteration")); }
			if(arg.isDefault("optimize.doc.concentration") == false) { classifier.setOptimizeDocConcentration(arg.isTrue("optimize.doc.concentration")); }
			// Spark accepts "online" or "em" here; the choice decides whether the fitted model is
			// local or distributed.
			if(arg.isDefault("optimizer") == false) { classifier.setOptimizer(arg.getString("optimizer")); }
			if(arg.isDefault("seed") == false) { classifier.setSeed(arg.getLong("seed")); }
			if(arg.isDefault("sub.sampling.rate") == false) { classifier.setSubsamplingRate(arg.getDouble("sub.sampling.rate")); }
			if(arg.isDefault("topic.concentration") == false) { classifier.setTopicConcentration(arg.getDouble("topic.concentration")); }
			if(arg.isDefault("topic.distribution.column") == false) { classifier.setTopicDistributionCol(arg.getString("topic.distribution.column")); }
			
			info("preparing stages");
			VectorAssembler v = new  VectorAssembler()
					.setHandleInvalid("skip");
			
			// Column names are taken verbatim between commas, so surrounding spaces must match the
			// source columns.
			v.setInputCols(this.featureColumnsCSV.split(","));
			
			v.setOutputCol(arg.getArgValue("features.column"));
			
			// Skip mode in the assembler drops rows with null or NaN feature values before the
			// split.
			Dataset<Row> inData = v.transform(this.step.getSourceStep1().outputMeta.df);
					

			
			double learnPart = 0.8;
			double predictPart = 0.2;
			
			if(arg.isDefault("learn.predict.split") == false) {
				String[] split = arg.getString("learn.predict.split").split(",");
				learnPart = Double.parseDouble(split[0].trim());
				// "75,25" gives a 75/25 split. A single value is used for both weights, and
				// randomSplit normalises them, giving an even split.
				predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
			}
			
			Dataset<Row>[] splits = inData.randomSplit(new double[]{ learnPart,predictPart });
			
			Dataset<Row> data = splits[0];
			Dataset<Row> testData = splits[1];

			// Repeated so LDA reads the assembler's output column even when the non-default check
			// above skipped it.
			classifier.setFeaturesCol(arg.getArgValue("features.column"));
			
			info("building pipeline");
			Pipeline pipeline = new Pipeline().setStages(new PipelineStage[] { classifier });
	    	
			PipelineModel pModel = pipeline.fit(data);
			
			// LDAModel covers both the local and the distributed form, so the cast holds whichever
			// optimizer ran.
			LDAModel model = (LDAModel) pModel.stages()[0];

		    // Shows the result.
	    	try {
	    		// Both bounds are computed on the learn set the model was fitted to, not on the
	    		// predict set.
	    		double ll = model.logLikelihood(data);
	    		double lp = model.logPerplexity(data);
	    		info("The lower bound on the log likelihood of the entire corpus: " + ll);
	    		info("The upper bound on perplexity: " + lp);
	
	    		// Describe topics.
	    		Dataset<Row> topics = model.describeTopics(10);
	    		// describeTopics(10) gives each topic's ten highest-weighted term indices with
	    		// their weights, and show(false) prints them without truncation.
	    		System.out.println("The topics described by their top-weighted terms:");
	    		topics.show(false);
	
	    	}catch(Exception ey) { ey.printStackTrace(); }
	    	
		    // Shows the result.
	    	try {
	    		
	    		// No evaluator runs for LDA; the transform only adds each predict row's topic
	    		// distribution for display.
	    		Dataset<Row> predictions = model.transform(testData);
	    		info("LDA Evaluation: ");
		        predictions.show();
	    	}catch(Exception ex) { ex.printStackTrace(); }
		    	
	    	// Reached even if the summaries or the predict display threw, since each has its own
	    	// catch; a save failure makes the method return false.
	    	save(pModel);
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}


}
