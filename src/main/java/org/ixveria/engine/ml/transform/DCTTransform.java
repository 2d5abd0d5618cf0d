/*
 * Applies Spark's discrete cosine transform to a vector column, with no fitting step, and writes
 * the result column into outputDF.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.DCT;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: DCT
 */
public class DCTTransform extends BaseTransform {
    DCT trans = null;

    public DCTTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new DCT();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // When inverse is true the inverse transform is used, otherwise the forward one. The
        // output vector has the same length as the input.
        if (! arg.isDefault("inverse")) {
            trans.setInverse(arg.isTrue("inverse"));
        }

        this.outputDF = trans.transform(inDF);
        return true;
    }
}
