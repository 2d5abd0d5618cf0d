/*
 * Trains a Spark k-means clustering model on the data frame of the step's first source step and
 * persists the fitted pipeline. runTrainer maps each non-default argument onto a fresh estimator,
 * builds one feature vector per row from the listed columns, and splits the rows randomly into
 * learn and predict sets. It fits a one-stage pipeline on the learn set, prints the centres, and
 * saves the model before computing a silhouette score for the predict set into the inherited
 * accuracy field. Exceptions inside the inner blocks are only printed; any other makes runTrainer
 * return false.
 */
package org.ixveria.engine.ml.clustering;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.clustering.KMeans;
import org.apache.spark.ml.clustering.KMeansModel;
import org.apache.spark.ml.evaluation.ClusteringEvaluator;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;

/**
 * This class, creates a KMeans Cluster Algorithm Object, 
 * a Spark ML Pipelines interface 
 */

public class MaestroMachineKMeansCluster  extends  MaestroMachineBaseML
{


	KMeans classifier  = null;
	
	
	public MaestroMachineKMeansCluster(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv)
	{
		super(step_in, model_type, model_name,  topic_name, feature_columns_csv);
	}

	/* (non-Javadoc)
	 * @see org.ixveria.engine.ml.classifiers.MaestroMachineBaseML#runTrainer()
	 */
	@Override
	public boolean runTrainer() {
		
		try {
			classifier  = new KMeans();
			
			if(arg.isDefault("init.mode") == false) { 
				// Any value containing "k-means", ignoring case, maps to Spark's "k-means||" mode,
				// so "K-Means++" becomes "k-means||". Other values such as "random" pass through
				// unchanged.
				if(arg.getString("init.mode").toLowerCase().contains("k-means")) { classifier.setInitMode("k-means||");
				}else { classifier.setInitMode(arg.getString("init.mode")); }
			}
			if(arg.isDefault("init.steps") == false) { classifier.setInitSteps(arg.getInt("init.steps")); }
			
			if(arg.isDefault("k") == false) { classifier.setK(arg.getInt("k")); }
			if(arg.isDefault("max.iteration") == false) { classifier.setMaxIter(arg.getInt("max.iteration")); }
			if(arg.isDefault("features.column") == false) { classifier.setFeaturesCol(arg.getArgValue("features.column")); }
			if(arg.isDefault("distance.measure") == false) { classifier.setDistanceMeasure(arg.getArgValue("distance.measure")); }
			if(arg.isDefault("prediction.column") == false) { classifier.setPredictionCol(arg.getArgValue("prediction.column")); }
			if(arg.isDefault("seed") == false) { classifier.setSeed(arg.getLong("seed")); }
			if(arg.isDefault("tolerance") == false) { classifier.setTol(arg.getDouble("tolerance")); }
			if(arg.isDefault("weight.column") == false) { classifier.setWeightCol(arg.getArgValue("weight.column")); }
			
			info("preparing stages");
			// Rows with null or NaN feature values are skipped by the assembler instead of raising
			// an error.
			VectorAssembler v = new  VectorAssembler()
					.setHandleInvalid("skip");
			
			// The CSV is split on plain commas without trimming, so a space after a comma becomes
			// part of the column name.
			v.setInputCols(this.featureColumnsCSV.split(","));
			
			v.setOutputCol(arg.getArgValue("features.column"));
			
			Dataset<Row> inData = v.transform(this.step.getSourceStep1().outputMeta.df);
					

			
			double learnPart = 0.8;
			double predictPart = 0.2;
			
			if(arg.isDefault("learn.predict.split") == false) {
				String[] split = arg.getString("learn.predict.split").split(",");
				learnPart = Double.parseDouble(split[0].trim());
				// With one value, that value fills both weights: "0.8" yields 0.8 and 0.8, which
				// randomSplit normalises to an even split; "80,20" keeps 80/20.
				predictPart = Double.parseDouble(split[split.length > 1 ? 1 : 0].trim());
			}
			
			Dataset<Row>[] splits = inData.randomSplit(new double[]{ learnPart,predictPart });
			
			Dataset<Row> data = splits[0];
			Dataset<Row> testData = splits[1];

			// Repeated here so the estimator always reads the column the assembler filled, even
			// when the argument is at its default.
			classifier.setFeaturesCol(arg.getArgValue("features.column"));
			
			info("building pipeline");
			Pipeline pipeline = new Pipeline().setStages(new PipelineStage[] { classifier });
	    	
			PipelineModel pModel = pipeline.fit(data);
			
			// Index 0 is the fitted form of the only stage, the KMeans estimator.
			KMeansModel model = (KMeansModel) pModel.stages()[0];

		    // Shows the result.
	    	try {
			      Vector[] centers = model.clusterCenters();
			      System.out.println("Cluster Centers: ");
			      for (Vector center: centers) {
			        System.out.println(center);
			      }
	    	}catch(Exception ey) { ey.printStackTrace(); }
	    	
	        System.out.println("Saving Model: ");
	        // Saving before evaluation persists the model before the predict rows are transformed
	        // and scored, and a scoring failure is caught and printed either way.
	        save(pModel);
	        
	    	//Evaluate clustering by computing Silhouette score
	    	try {
	    		System.out.println("Evaluating Training Accuracy");
		    	ClusteringEvaluator evaluator = new ClusteringEvaluator().setPredictionCol(arg.getArgValue("prediction.column"))
		    			.setFeaturesCol(arg.getArgValue("features.column"));
	
		    	Dataset<Row> predictions = model.transform(testData);
		
		        // Stores the silhouette of the predict split in the inherited accuracy field; if
		        // scoring throws, the field keeps whatever value it held before.
		        accuracy = evaluator.evaluate(predictions);
		        info("Silhouette with squared euclidean distance: " + accuracy);
		        System.out.println("Evaluations:"); predictions.show();
	    	}catch(Exception | AssertionError ex) { ex.printStackTrace(); } // Spark's silhouette asserts two or more clusters
		    	
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

}
