/*
 * Hashes all input columns together into one feature vector column, named by the first output
 * entry; no stored parameter is applied, and the unused ones are only logged.
 */
package org.ixveria.engine.ml.transform.poly;

import org.apache.spark.ml.feature.FeatureHasher;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. 'categorical.columns' / 'num.features' are not used

public class FeatureHasherTransform extends BasePolyTransform {

    FeatureHasher trans = null;

    public FeatureHasherTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new FeatureHasher();
        trans.setInputCols(transInput);
        // Only transOutput[0] is used, so an output spec of "vec,other" still produces a single
        // column named vec.
        trans.setOutputCol(transOutput[0]);

        dbLogInfo("Unused parameters are [categorical.columns] and [num.features]");

        outputDF = trans.transform(inDF);
        return true;
    }

}
