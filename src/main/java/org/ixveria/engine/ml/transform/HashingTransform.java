/*
 * Maps each row's terms to a term-frequency vector by hashing each term to an index, with no
 * fitting step and no stored vocabulary.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.HashingTF;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: HashingTF
 */
public class HashingTransform extends BaseTransform {
    HashingTF trans = null;

    public HashingTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new HashingTF();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // With binary true, every nonzero count is written as 1.
        if (! arg.isDefault("binary")) {
            trans.setBinary(arg.isTrue("binary"));
        }

        // num.features sets the vector length. Distinct terms whose hashes land on the same index
        // add to the same count.
        if (! arg.isDefault("num.features")) {
            trans.setNumFeatures(arg.getInt("num.features"));
        }

        this.outputDF = trans.transform(inDF);
        return true;
    }

}
