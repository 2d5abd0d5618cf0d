/*
 * Overrides the base feature step's per-transformation hook. Each entry t carries a name, a type,
 * an input list and an output list. The type picks a BasePolyTransform subclass, that transform
 * runs over the incoming frame, and its outputDF comes back. An unknown type and a failed run are
 * both logged and answered with null instead of an exception.
 */
package org.ixveria.engine.steps.spark.core;


import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.Job;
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

/**
 * Spark step that runs its list of multi-column feature transformations, in the configured order,
 * over the source frame and publishes the result as a new view. Inputs and outputs of each
 * transformation are comma lists; parameters come from its public.ml_feature_transformation row.
 */
public class MLPolyFeatureEngineer extends MLFeatureEngineer {

	public MLPolyFeatureEngineer(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	Dataset<Row> runTransformation(String[] t, Dataset<Row> df) throws Exception {
		// t needs at least four entries, in the order name, type, inputs, outputs; the transform
		// is built with this step as its owner.
		BasePolyTransform transform = getPolyTransform(t[0], t[1], t[2], t[3]);
		// Null here means the type matched none of the names checked in getPolyTransform.
		if (transform == null) {
			dbLogError("Unsupported transformation type: " + t[1] + ", name: " + t[0]);
			return null;
		}
		// runTransform reports success as a boolean, so outputDF is read only after a true result.
		if (!transform.runTransform(df)) {
			dbLogError("Transformation failed: " + t[0]);
			return null;
		}
		return transform.outputDF;
	}

	/**
	 * Maps the Spark feature name stored as transType to its transform class; null when unknown.
	 */
	BasePolyTransform getPolyTransform(String transName, String transType, String transInput, String transOutput) {
		// Tests run top to bottom and the first match returns; for example the type OneHotEncoder
		// fails the first five checks and builds a OneHotEncoderTransform with the same four
		// arguments.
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
		// Any type outside these ten names ends here, and runTransformation then logs it as
		// unsupported.
		return null;
	}

}
