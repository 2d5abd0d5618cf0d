/*
 * Multiplies every input vector, element by element, with a fixed scaling vector taken from the
 * transform's stored parameters, with no fitting step. For example, an input of [4, 2] with
 * scaling 2.0,0.5 yields [8, 1].
 */
package org.ixveria.engine.ml.transform;

import java.util.Arrays;

import org.apache.spark.ml.feature.ElementwiseProduct;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: ElementwiseProduct
 */
public class ElementwiseProductTransform extends BaseTransform {
    ElementwiseProduct trans = null;

    public ElementwiseProductTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    /**
     * No fitting; the scaling vector is read from the scalingVec parameter, a comma-separated list
     * of numbers such as 2.0,0.5, and set on trans.
     */
    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new ElementwiseProduct();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        if (! arg.isDefault("scalingVec")) {
            dbLogInfo("scalingVec: " + arg.getString("scalingVec"));
            // Each piece is parsed with Double.parseDouble, which ignores surrounding spaces but
            // throws on any non-numeric piece. Spark needs the vector to have as many entries as
            // the input vectors.
            trans.setScalingVec(Vectors.dense(Arrays.stream(arg.getString("scalingVec").split(",")).mapToDouble(Double::parseDouble).toArray()));
        }

        this.outputDF = trans.transform(inDF);
        return true;
    }
}
