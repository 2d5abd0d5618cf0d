/*
 * Trains every model listed in the model elements against the first source frame, one after
 * another, then hands that frame on as this step's output. initializeDerivative stores the topic,
 * the feature columns and each {modelName, modelType} pair. executeDerivative asks getModel for a
 * model object, calls initialize and then runTrainer on it, and logs its accuracy. An unknown type
 * or a failed training ends the step as FAILED at that model, so later models are not trained and
 * outputMeta is not set.
 */
package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.ml.classifiers.MaestroMachineBaseML;
import org.ixveria.engine.ml.classifiers.MaestroMachineDecisionTreeClassifier;
import org.ixveria.engine.ml.classifiers.MaestroMachineFactorizationMachinesClassifier;
import org.ixveria.engine.ml.classifiers.MaestroMachineGradientBoostedTreeClassifier;
import org.ixveria.engine.ml.classifiers.MaestroMachineLinearSupportVectorMachineClassifier;
import org.ixveria.engine.ml.classifiers.MaestroMachineLogisticRegression;
import org.ixveria.engine.ml.classifiers.MaestroMachineLogisticRegressionOneVsRestClassifier;
import org.ixveria.engine.ml.classifiers.MaestroMachineMultilayerPerceptronClassifier;
import org.ixveria.engine.ml.classifiers.MaestroMachineNaiveBayesClassifier;
import org.ixveria.engine.ml.classifiers.MaestroMachineRandomForestClassifier;
import org.ixveria.engine.ml.clustering.MaestroMachineBisectingKMeansCluster;
import org.ixveria.engine.ml.clustering.MaestroMachineGaussianMixtureModelCluster;
import org.ixveria.engine.ml.clustering.MaestroMachineKMeansCluster;
import org.ixveria.engine.ml.clustering.MaestroMachineLDACluster;
import org.ixveria.engine.ml.regressors.MaestroMachineDecisionTreeRegressor;
import org.ixveria.engine.ml.regressors.MaestroMachineFactorizationMachinesRegressor;
import org.ixveria.engine.ml.regressors.MaestroMachineGeneralizedLinearRegressor;
import org.ixveria.engine.ml.regressors.MaestroMachineGradientBoostedTreeRegressor;
import org.ixveria.engine.ml.regressors.MaestroMachineLinearRegressor;
import org.ixveria.engine.ml.regressors.MaestroMachineRandomForestRegressor;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spark step that trains each configured model on the source frame and saves it under the topic.
 * Model parameters come from the public.ml_models row of the model name. The source is passed
 * through unchanged, so a predictor can follow.
 */
public class MLFeatureTrainer extends BaseStep {

	/**
	 * Only hands the step settings to BaseStep; the model list is filled later by
	 * initializeDerivative.
	 */
	public MLFeatureTrainer(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	/**
	 * topicName and featureColumns are shared by every model object that getModel builds.
	 */
	String topicName;
	String featureColumns;
	// each entry is {modelName, modelType}
	List<String[]> models = new ArrayList<String[]>();

	@Override
	public boolean initializeDerivative() {
		try {
			this.topicName = getValue("topicName", stepDetailElement);
			this.featureColumns = getValue("featureColumns", stepDetailElement);
			NodeList modelNodes = stepDetailElement.getElementsByTagName("model");
			// Models are trained in the document order returned by getElementsByTagName.
			for (int i = 0; i < modelNodes.getLength(); i++) {
				Node currentNode = modelNodes.item(i);
				// Each pair is stored as {name, type}, while getModel takes the type first, so
				// callers must swap the indexes.
				models.add(new String[] { getValue("modelName", currentNode), getValue("modelType", currentNode) });
			}
			return true;
		}
		catch (Exception e) {
			// Pairs already added stay in the list; only the false return marks the failure.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			// The model classes read the source frame themselves, through getSourceStep1().
			for (String[] m : models) {
				// m[1] is the type and m[0] the name, the reverse of the array order.
				MaestroMachineBaseML model = getModel(m[1], m[0]);
				if (model == null) {
					dbLogError("Unsupported model type: " + m[1] + ", name: " + m[0]);
					return MaestroState.FAILED;
				}
				dbLogInfo("Training: " + m[0] + " [" + m[1] + "]");
				// initialize is called before runTrainer for each model; only runTrainer's boolean
				// result decides whether the loop goes on.
				model.initialize();
				if (!model.runTrainer()) {
					dbLogError("Training failed: " + m[0]);
					return MaestroState.FAILED;
				}
				// accuracy is read only after runTrainer returned true.
				dbLogInfo("Trained: " + m[0] + ", accuracy: " + model.accuracy);
			}

			// No new view is created: the output points at the source's own frame and view name.
			outputMeta.df = srcMeta1.df;
			outputMeta.tableOrViewName = srcMeta1.tableOrViewName;
			outputMeta.objectType = MetaTypes.SPARK_VIEW;

			return MaestroState.COMPLETE;
		}
		catch (Exception e) {
			dbLogError(e);
			return MaestroState.FAILED;
		}
	}

	@Override
	public boolean runCleanup() {
		try {
			// Exceptions are logged and turned into a false return.
			return outputMeta.cleanDatabaseObjects(this);
		}
		catch (Exception e) {
			dbLogError(e);
			return false;
		}
	}

	/**
	 * Maps the Spark estimator name stored as modelType to its model class; null when unknown.
	 */
	MaestroMachineBaseML getModel(String modelType, String modelName) {
		// classifiers
		if (Helper.match(modelType, "LogisticRegression"))
			return new MaestroMachineLogisticRegression(this, modelType, modelName, topicName, featureColumns);
		// From here on each check runs only when every earlier one failed, so the first matching
		// name wins; the order is classifiers, then regressors, then clustering.
		if (Helper.match(modelType, "OneVsRest"))
			return new MaestroMachineLogisticRegressionOneVsRestClassifier(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "DecisionTreeClassifier"))
			return new MaestroMachineDecisionTreeClassifier(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "GBTClassifier"))
			return new MaestroMachineGradientBoostedTreeClassifier(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "RandomForestClassifier"))
			return new MaestroMachineRandomForestClassifier(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "NaiveBayes"))
			return new MaestroMachineNaiveBayesClassifier(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "MultilayerPerceptronClassifier"))
			return new MaestroMachineMultilayerPerceptronClassifier(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "LinearSVC"))
			return new MaestroMachineLinearSupportVectorMachineClassifier(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "FMClassifier"))
			return new MaestroMachineFactorizationMachinesClassifier(this, modelType, modelName, topicName, featureColumns);
		// regressors
		if (Helper.match(modelType, "LinearRegression"))
			return new MaestroMachineLinearRegressor(this, modelType, modelName, topicName, featureColumns);
		// Each model receives this step, its type and name, the topic and the shared feature
		// columns.
		if (Helper.match(modelType, "GeneralizedLinearRegression"))
			return new MaestroMachineGeneralizedLinearRegressor(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "DecisionTreeRegressor"))
			return new MaestroMachineDecisionTreeRegressor(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "RandomForestRegressor"))
			return new MaestroMachineRandomForestRegressor(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "GBTRegressor"))
			return new MaestroMachineGradientBoostedTreeRegressor(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "FMRegressor"))
			return new MaestroMachineFactorizationMachinesRegressor(this, modelType, modelName, topicName, featureColumns);
		// clustering
		if (Helper.match(modelType, "KMeans"))
			return new MaestroMachineKMeansCluster(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "BisectingKMeans"))
			return new MaestroMachineBisectingKMeansCluster(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "GaussianMixture"))
			return new MaestroMachineGaussianMixtureModelCluster(this, modelType, modelName, topicName, featureColumns);
		if (Helper.match(modelType, "LDA"))
			return new MaestroMachineLDACluster(this, modelType, modelName, topicName, featureColumns);
		// A null result tells executeDerivative to log the unsupported type and fail the step.
		return null;
	}

}
