package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.ml.transform.poly.BasePolyTransform;
import org.ixveria.engine.ml.transform.poly.BinarizerTransform;
import org.ixveria.engine.ml.transform.poly.BucketizerTransform;
import org.ixveria.engine.ml.transform.poly.FeatureHasherTransform;
import org.ixveria.engine.ml.transform.poly.ImputerTransform;
import org.ixveria.engine.ml.transform.poly.InteractionTransform;
import org.ixveria.engine.ml.transform.poly.OneHotEncoderTransform;
import org.ixveria.engine.ml.transform.poly.QuantileDiscretizerTransform;
import org.ixveria.engine.ml.transform.poly.StopWordsRemoverTransform;
import org.ixveria.engine.ml.transform.poly.StringIndexerTransform;
import org.ixveria.engine.ml.transform.poly.VectorAssemblerTransform;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spark step that runs its list of multi-column feature transformations, in the configured order,
 * over the source frame and publishes the result as a new view. Inputs and outputs of each
 * transformation are comma lists; parameters come from its public.ml_feature_transformation row.
 */
public class MLPolyFeatureEngineer extends BaseStep {

	public MLPolyFeatureEngineer(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	// each entry is {transName, transType, transInput, transOutput}
	List<String[]> transformations = new ArrayList<String[]>();

	@Override
	public boolean initializeDerivative() {
		try {
			NodeList transformationNodes = stepDetailElement.getElementsByTagName("transformation");
			for (int i = 0; i < transformationNodes.getLength(); i++) {
				Node currentNode = transformationNodes.item(i);
				transformations.add(new String[] {
						getValue("transName", currentNode),
						getValue("transType", currentNode),
						getValue("transInput", currentNode),
						getValue("transOutput", currentNode) });
			}
			return true;
		}
		catch (Exception e) {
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

			// Each transformation reads the frame the previous one produced.
			Dataset<Row> df = srcMeta1.df;
			for (String[] t : transformations) {
				BasePolyTransform transform = getTransform(t[0], t[1], t[2], t[3]);
				if (transform == null) {
					dbLogError("Unsupported transformation type: " + t[1] + ", name: " + t[0]);
					return MaestroState.FAILED;
				}
				if (!transform.runTransform(df)) {
					dbLogError("Transformation failed: " + t[0]);
					return MaestroState.FAILED;
				}
				df = transform.outputDF;
			}

			outputMeta.df = df;
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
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
			return outputMeta.cleanDatabaseObjects(this);
		}
		catch (Exception e) {
			dbLogError(e);
			return false;
		}
	}

	/**
	 * Maps the Spark feature name stored as transType to its transform class; null when unknown.
	 */
	BasePolyTransform getTransform(String transName, String transType, String transInput, String transOutput) {
		if (Helper.match(transType, "Binarizer"))
			return new BinarizerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "Bucketizer"))
			return new BucketizerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "FeatureHasher"))
			return new FeatureHasherTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "Imputer"))
			return new ImputerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "Interaction"))
			return new InteractionTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "OneHotEncoder"))
			return new OneHotEncoderTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "QuantileDiscretizer"))
			return new QuantileDiscretizerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "StopWordsRemover"))
			return new StopWordsRemoverTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "StringIndexer"))
			return new StringIndexerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "VectorAssembler"))
			return new VectorAssemblerTransform(this, transName, transType, transInput, transOutput);
		return null;
	}

}
