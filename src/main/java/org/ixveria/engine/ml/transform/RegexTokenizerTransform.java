/*
 * Splits a text column into arrays of tokens using a regular expression, with no fitting step.
 * Each option is set only when arg does not report it as default, so the others keep Spark's
 * values.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.RegexTokenizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: RegexTokenizer
 */
public class RegexTokenizerTransform  extends BaseTransform {
    RegexTokenizer trans = null;

    public RegexTokenizerTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new RegexTokenizer();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // With gaps true the pattern matches the separators between tokens. With gaps false it
        // matches the tokens themselves.
        if (! arg.isDefault("gaps")) {
            trans.setGaps(arg.isTrue("gaps"));
        }
        // Tokens shorter than minTokenLength are dropped from the output array.
        if (! arg.isDefault("minTokenLength")) {
            trans.setMinTokenLength(arg.getInt("minTokenLength"));
        }
        if (! arg.isDefault("pattern")) {
            trans.setPattern(arg.getString("pattern"));
        }
        // Lowercasing happens before the text is tokenized.
        if (! arg.isDefault("toLowercase")) {
            trans.setToLowercase(arg.isTrue("toLowercase"));
        }

        this.outputDF = trans.transform(inDF);
        return true;
    }

}
