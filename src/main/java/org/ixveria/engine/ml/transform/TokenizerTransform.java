/*
 * Lowercases a text column and splits it into an array of words, writing the array column into
 * outputDF with no fitting step.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.Tokenizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: Tokenizer
 */
public class TokenizerTransform extends BaseTransform  {
    Tokenizer trans = null;

    public TokenizerTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        // A fresh Tokenizer is built on each call. initialize still loads arg, although none of
        // its values are read here.
        trans = new Tokenizer();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);
        // no parameters besides the input and output columns; splits on whitespace

        this.outputDF = trans.transform(inDF);
        return true;
    }
}
