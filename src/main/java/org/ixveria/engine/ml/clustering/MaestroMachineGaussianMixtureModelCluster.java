/*
 * Fits a Spark Gaussian mixture model to the rows of the step's first source step and saves the
 * fitted pipeline. runTrainer applies each non-default argument to a fresh estimator, packs the
 * listed feature columns into one vector column, splits the rows randomly into learn and predict
 * parts, and fits a single-stage pipeline on the learn part. It then prints each component's
 * weight, mean and covariance and writes a silhouette score for the predict part into the
 * inherited accuracy field. Printing and scoring failures are only logged; other exceptions make
 * runTrainer return false.
 */
package org.ixveria.engine.ml.clustering;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.clustering.GaussianMixture;
import org.apache.spark.ml.clustering.GaussianMixtureModel;
import org.apache.spark.ml.evaluation.ClusteringEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

/**
 * This class, creates a Gaussian Mixture Model Cluster Algorithm Object, 
 * a Spark ML Pipelines interface 
 */

public class MaestroMachineGaussianMixtureModelCluster extends  MaestroMachineBaseML
{

	GaussianMixture classifier  = null;
	
	
	public MaestroMachineGaussianMixtureModelCluster(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv)
	{
		super(step_in, model_type, model_name,  topic_name, feature_columns_csv);
	}

	/* (non-Javadoc)
	 * @see org.ixveria.engine.ml.classifiers.MaestroMachineBaseML#runTrainer()
	 */
	@Override
	public boolean runTrainer() {
		
		try {
			classifier  = new GaussianMixture();
			
			if(arg.isDefault("aggregation.depth") == false) { classifier.setAggregationDepth(arg.getInt("aggregation.depth")); }
			if(arg.isDefault("features.column") == false) { classifier.setFeaturesCol(arg.getArgValue("features.column")); }
			if(arg.isDefault("k") == false) { classifier.setK(arg.getInt("k")); }
			if(arg.isDefault("max.iteration") == false) { classifier.setMaxIter(arg.getInt("max.iteration")); }
			if(arg.isDefault("prediction.column") == false) { classifier.setPredictionCol(arg.getArgValue("prediction.column")); }
			// This column receives each row's membership probabilities over the k components,
			// alongside the hard cluster index.
			if(arg.isDefault("probability.column") == false) { classifier.setProbabilityCol(arg.getArgValue("probability.column")); }
			if(arg.isDefault("seed") == false) { classifier.setSeed(arg.getLong("seed")); }
			if(arg.isDefault("tolerance") == false) { classifier.setTol(arg.getDouble("tolerance")); }
			if(arg.isDefault("weight.column") == false) { classifier.setWeightCol(arg.getArgValue("weight.column")); }
			
			info("preparing stages");
			// Skip mode drops rows whose feature columns hold null or NaN values, so fewer rows
			// may reach the split than the source holds.
			VectorAssembler v = new  VectorAssembler()
					.setHandleInvalid("skip");
			
			v.setInputCols(this.featureColumnsCSV.split(","));
			
			v.setOutputCol(arg.getArgValue("features.column"));
			
			Dataset<Row> inData = v.transform(this.step.getSourceStep1().outputMeta.df);
					

			
			double learnPart = 0.8;
			double predictPart = 0.2;
			
			if(arg.isDefault("learn.predict.split") == false) {
				String[] split = arg.getString("learn.predict.split").split(",");
				learnPart = Double.parseDouble(split[0].trim());
				// "60, 40" trims to weights 0.6 and 0.4. A lone value is reused for both weights,
				// and randomSplit normalises them to an even split.
				predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
			}
			
			Dataset<Row>[] splits = inData.randomSplit(new double[]{ learnPart,predictPart });
			
			Dataset<Row> data = splits[0];
			Dataset<Row> testData = splits[1];

			// Forces the estimator onto the assembler's output column whatever the non-default
			// check above decided.
			classifier.setFeaturesCol(arg.getArgValue("features.column"));
			
			info("building pipeline");
			Pipeline pipeline = new Pipeline().setStages(new PipelineStage[] { classifier });
	    	
			PipelineModel pModel = pipeline.fit(data);
			
			// The single pipeline stage is the estimator, so its fitted model is stage 0.
			GaussianMixtureModel model = (GaussianMixtureModel) pModel.stages()[0];

		    // Shows the result.
	    	try {
	    		// Component i's weight and its Gaussian share index i in weights() and
	    		// gaussians(), so one loop up to getK() prints them together.
	    		for (int i = 0; i < model.getK(); i++) {
		            System.out.printf("Gaussian %d:\nweight=%f\nmu=%s\nsigma=\n%s\n\n", i,
		                model.weights()[i], model.gaussians()[i].mean(), model.gaussians()[i].cov());
		          }
	    	}catch(Exception ey) { ey.printStackTrace(); }
	    	
	    	//Evaluate clustering by computing Silhouette score
	    	try {
	    		System.out.println("Evaluating Training Accuracy");
		    	ClusteringEvaluator evaluator = new ClusteringEvaluator().setPredictionCol(arg.getArgValue("prediction.column"))
		    			.setFeaturesCol(arg.getArgValue("features.column"));
	
		    	Dataset<Row> predictions = model.transform(testData);
		
		        // The silhouette uses only the hard prediction column of the predict rows; the
		        // probability column plays no part in it.
		        accuracy = evaluator.evaluate(predictions);
		        info("GMM Evaluation: " + accuracy);
		        System.out.println("Evaluations:"); predictions.show();
	    	}catch(Exception | AssertionError ex) { ex.printStackTrace(); } // Spark's silhouette asserts two or more clusters
		  
	    	// Runs even if the printout or the scoring above threw, because each has its own
	    	// catch.
	    	save(pModel);
	    	
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

			
}
