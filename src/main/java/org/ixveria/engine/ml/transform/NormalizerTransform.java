/*
 * Scales every vector in the input column to unit p-norm, row by row, with no fitting step.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.Normalizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: Normalizer
 */
public class NormalizerTransform extends BaseTransform {
    Normalizer trans = null;

    public NormalizerTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new Normalizer();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        if (! arg.isDefault("p")) { // p: the normalization value.
            // With p of 2, the vector [3, 4] has norm 5 and becomes [0.6, 0.8]. A p of 1 would
            // instead divide by the sum of absolute values, 7.
            trans.setP(arg.getDouble("p"));
        }

        this.outputDF = trans.transform(inDF);
        return true;
    }
}
