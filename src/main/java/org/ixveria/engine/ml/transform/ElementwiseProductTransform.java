package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.ElementwiseProduct;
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
     * No fitting; the scaling vector is never set on trans, so applying it relies on whatever
     * default Spark has.
     */
    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new ElementwiseProduct();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        if (! arg.isDefault("scalingVec")) { // scalingVec is only logged, not applied
            dbLogInfo("[Unused Warning!!] scalingVec: " + arg.getString("scalingVec"));
        }

        this.outputDF = trans.transform(inDF);
        return true;
    }
}
