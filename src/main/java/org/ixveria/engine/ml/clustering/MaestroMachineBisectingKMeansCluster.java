/*
 * Trains a Spark bisecting k-means model on the data frame of the step's first source step, then
 * saves the fitted pipeline. runTrainer copies each non-default argument onto a fresh estimator,
 * packs the listed feature columns into one vector column, randomly splits the rows into learn and
 * predict sets, and fits a one-stage pipeline on the learn set. It then prints the cluster centres
 * and stores a silhouette score for the predict set in the inherited accuracy field. Only a
 * failure outside the two inner try blocks makes runTrainer return false.
 */
package org.ixveria.engine.ml.clustering;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.clustering.BisectingKMeans;
import org.apache.spark.ml.clustering.BisectingKMeansModel;
import org.apache.spark.ml.evaluation.ClusteringEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

/**
 * This class, creates a Bisecting KMeans Cluster Algorithm Object, 
 * a Spark ML Pipelines interface 
 */
public class MaestroMachineBisectingKMeansCluster  extends  MaestroMachineBaseML
{
	
	BisectingKMeans classifier  = null;
	
	
	public MaestroMachineBisectingKMeansCluster(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv)
	{
		super(step_in, model_type, model_name,  topic_name, feature_columns_csv);
	}

	/* (non-Javadoc)
	 * @see org.ixveria.engine.ml.classifiers.MaestroMachineBaseML#runTrainer()
	 */
	@Override
	public boolean runTrainer() {
		
		try {
			classifier  = new BisectingKMeans();
			
			// Each setter runs only when its argument is not at its default, so Spark's own
			// default stays in force otherwise.
			if(arg.isDefault("distance.measure") == false) { classifier.setDistanceMeasure(arg.getArgValue("distance.measure")); }
			if(arg.isDefault("features.column") == false) { classifier.setFeaturesCol(arg.getArgValue("features.column")); }
			if(arg.isDefault("k") == false) { classifier.setK(arg.getInt("k")); }
			if(arg.isDefault("max.iteration") == false) { classifier.setMaxIter(arg.getInt("max.iteration")); }
			if(arg.isDefault("min.divisible.cluster.size") == false) { classifier.setMinDivisibleClusterSize(arg.getDouble("min.divisible.cluster.size")); }
			if(arg.isDefault("prediction.column") == false) { classifier.setPredictionCol(arg.getArgValue("prediction.column")); }
			if(arg.isDefault("seed") == false) { classifier.setSeed(arg.getLong("seed")); }
			if(arg.isDefault("weight.column") == false) { classifier.setWeightCol(arg.getArgValue("weight.column")); }
			
			info("preparing stages");
			// With skip, rows holding a null or NaN in any feature column are dropped instead of
			// failing the transform.
			VectorAssembler v = new  VectorAssembler()
					.setHandleInvalid("skip");
			
			// Names are split on bare commas and not trimmed, so each one must match a source
			// column exactly.
			v.setInputCols(this.featureColumnsCSV.split(","));
			
			v.setOutputCol(arg.getArgValue("features.column"));
			
			Dataset<Row> inData = v.transform(this.step.getSourceStep1().outputMeta.df);
					

			
			double learnPart = 0.8;
			double predictPart = 0.2;
			
			if(arg.isDefault("learn.predict.split") == false) {
				String[] split = arg.getString("learn.predict.split").split(",");
				learnPart = Double.parseDouble(split[0].trim());
				// A single number serves as both weights. Spark normalises weights that do not sum
				// to one, so "0.9" gives a 50/50 split while "70,30" gives 70/30.
				predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
			}
			
			Dataset<Row>[] splits = inData.randomSplit(new double[]{ learnPart,predictPart });
			
			Dataset<Row> data = splits[0];
			Dataset<Row> testData = splits[1];

			// Set again unconditionally so the estimator reads the vector column the assembler
			// wrote, even when the check above skipped it.
			classifier.setFeaturesCol(arg.getArgValue("features.column"));
			
			info("building pipeline");
			Pipeline pipeline = new Pipeline().setStages(new PipelineStage[] { classifier });
	    	
			PipelineModel pModel = pipeline.fit(data);
			
			// The pipeline holds only the estimator, so its fitted model sits at index 0.
			BisectingKMeansModel model = (BisectingKMeansModel) pModel.stages()[0];

		    // Shows the result.
	    	try {
			      Vector[] centers = model.clusterCenters();
			      System.out.println("Cluster Centers: ");
			      for (Vector center: centers) {
			        System.out.println(center);
			      }
	    	}catch(Exception ey) { ey.printStackTrace(); }
	    	
	    	//Evaluate clustering by computing Silhouette score
	    	try {
	    		System.out.println("Evaluating Training Accuracy");
		    	ClusteringEvaluator evaluator = new ClusteringEvaluator().setPredictionCol(arg.getArgValue("prediction.column"))
		    			.setFeaturesCol(arg.getArgValue("features.column"));
	
		    	Dataset<Row> predictions = model.transform(testData);
		
		        // The inherited accuracy field gets the evaluator's silhouette score for the
		        // held-out rows, not a classification accuracy.
		        accuracy = evaluator.evaluate(predictions);
		        info("Silhouette with squared euclidean distance: " + accuracy);
		        System.out.println("Evaluations:"); predictions.show();
	    	}catch(Exception | AssertionError ex) { ex.printStackTrace(); } // Spark's silhouette asserts two or more clusters
	    	
	    	// Reached even when printing or scoring failed, since both are caught in their own
	    	// blocks. An exception here falls to the outer catch and the method returns false.
	    	save(pModel);
	    	
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

}
