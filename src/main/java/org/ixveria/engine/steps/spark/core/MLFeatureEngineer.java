/*
 * Builds a chain of feature transformations from the transformation elements and applies them one
 * after another to the first source frame. initializeDerivative reads each element's four values
 * into a String array. executeDerivative passes the frame through runTransformation, which asks
 * getTransform for a transform object and returns that object's output frame. The first unknown
 * type or failed transformation ends the step as FAILED before outputMeta is set; otherwise the
 * last frame becomes a new Spark view, whose objects runCleanup later removes through outputMeta.
 */
package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.ml.transform.BaseTransform;
import org.ixveria.engine.ml.transform.CountVectorizerTransform;
import org.ixveria.engine.ml.transform.DCTTransform;
import org.ixveria.engine.ml.transform.ElementwiseProductTransform;
import org.ixveria.engine.ml.transform.HashingTransform;
import org.ixveria.engine.ml.transform.IDFTransform;
import org.ixveria.engine.ml.transform.MaxAbsScalerTransform;
import org.ixveria.engine.ml.transform.MinMaxScalerTransform;
import org.ixveria.engine.ml.transform.NGramTransform;
import org.ixveria.engine.ml.transform.NormalizerTransform;
import org.ixveria.engine.ml.transform.PCATransform;
import org.ixveria.engine.ml.transform.PolynomialExpansionTransform;
import org.ixveria.engine.ml.transform.RegexTokenizerTransform;
import org.ixveria.engine.ml.transform.RobustScalerTransform;
import org.ixveria.engine.ml.transform.StandardScalerTransform;
import org.ixveria.engine.ml.transform.TokenizerTransform;
import org.ixveria.engine.ml.transform.VectorIndexerTransform;
import org.ixveria.engine.ml.transform.Word2VecTransform;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spark step that runs its list of single-column feature transformations, in the configured order,
 * over the source frame and publishes the result as a new view. Each transformation's parameters
 * come from its public.ml_feature_transformation row.
 */
public class MLFeatureEngineer extends BaseStep {

	/**
	 * Only hands the step settings to BaseStep; the transformation list stays empty until
	 * initializeDerivative runs.
	 */
	public MLFeatureEngineer(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	// each entry is {transName, transType, transInput, transOutput}
	List<String[]> transformations = new ArrayList<String[]>();

	@Override
	public boolean initializeDerivative() {
		try {
			// getElementsByTagName returns matching descendants in document order, so the XML
			// order of transformation elements is the order in which they are applied.
			NodeList transformationNodes = stepDetailElement.getElementsByTagName("transformation");
			for (int i = 0; i < transformationNodes.getLength(); i++) {
				Node currentNode = transformationNodes.item(i);
				// The array positions are fixed: runTransformation and getTransform read index 0
				// as name, 1 as type, 2 as input column and 3 as output column.
				transformations.add(new String[] {
						getValue("transName", currentNode),
						getValue("transType", currentNode),
						getValue("transInput", currentNode),
						getValue("transOutput", currentNode) });
			}
			return true;
		}
		catch (Exception e) {
			// Entries added before the exception stay in the list; only the false return signals
			// that initialization failed.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			// The source is checked before srcMeta1.df is read, so an empty source input fails the
			// step instead of starting the chain.
			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			// Each transformation reads the frame the previous one produced.
			Dataset<Row> df = srcMeta1.df;
			// With no transformation elements the loop does nothing and the source frame itself is
			// published as the view. For transformations A, B, C where B returns null, C never
			// runs and the step fails.
			for (String[] t : transformations) {
				df = runTransformation(t, df);
				if (df == null) return MaestroState.FAILED;
			}

			// outputMeta is set only after every transformation has succeeded, so a failed run
			// leaves it untouched.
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
			// Any exception during cleanup is logged and reported as false rather than rethrown.
			return outputMeta.cleanDatabaseObjects(this);
		}
		catch (Exception e) {
			dbLogError(e);
			return false;
		}
	}

	/**
	 * Runs one transformation {transName, transType, transInput, transOutput} over the frame; its output frame, or
	 * null (logged) when the type is unknown or the transformation fails.
	 */
	Dataset<Row> runTransformation(String[] t, Dataset<Row> df) throws Exception {
		// A null result means getTransform found no match for the type in t[1]; it is checked
		// before runTransform is called on it.
		BaseTransform transform = getTransform(t[0], t[1], t[2], t[3]);
		if (transform == null) {
			dbLogError("Unsupported transformation type: " + t[1] + ", name: " + t[0]);
			return null;
		}
		// outputDF is read only when runTransform reported success; on false the caller receives
		// null and stops the chain.
		if (!transform.runTransform(df)) {
			dbLogError("Transformation failed: " + t[0]);
			return null;
		}
		return transform.outputDF;
	}

	/**
	 * Maps the Spark feature name stored as transType to its transform class; null when unknown.
	 */
	BaseTransform getTransform(String transName, String transType, String transInput, String transOutput) {
		// Checks run top to bottom and the first match returns, so the order decides the result
		// when a type could match more than one entry.
		if (Helper.match(transType, "CountVectorizer"))
			return new CountVectorizerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "DCT"))
			return new DCTTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "ElementwiseProduct"))
			return new ElementwiseProductTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "HashingTF"))
			return new HashingTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "IDF"))
			return new IDFTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "MaxAbsScaler"))
			return new MaxAbsScalerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "MinMaxScaler"))
			return new MinMaxScalerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "NGram"))
			return new NGramTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "Normalizer"))
			return new NormalizerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "PCA"))
			return new PCATransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "PolynomialExpansion"))
			return new PolynomialExpansionTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "RegexTokenizer"))
			return new RegexTokenizerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "RobustScaler"))
			return new RobustScalerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "StandardScaler"))
			return new StandardScalerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "Tokenizer"))
			return new TokenizerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "VectorIndexer"))
			return new VectorIndexerTransform(this, transName, transType, transInput, transOutput);
		if (Helper.match(transType, "Word2Vec"))
			return new Word2VecTransform(this, transName, transType, transInput, transOutput);
		// A null result makes runTransformation log the unsupported type and return null, which
		// fails the step.
		return null;
	}

}
