/*
 * Turns each row's array of tokens into an array of n-grams, each a space-joined run of
 * consecutive tokens, with no fitting step.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.NGram;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: NGram
 */
public class NGramTransform extends BaseTransform {
    NGram trans = null;

    public NGramTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new NGram();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // With n of 2, the tokens a, b, c become "a b" and "b c". A row with fewer than n tokens
        // yields an empty array.
        if (! arg.isDefault("n")) {
            trans.setN(arg.getInt("n"));
        }

        this.outputDF = trans.transform(inDF);
        return true;
    }

}
