/*
 * Removes stop words from each input column of string arrays and writes the filtered arrays to the
 * matching output column; caseSensitive, locale and a custom stop-word list are applied from arg
 * when present, otherwise Spark's defaults stay in place.
 */
package org.ixveria.engine.ml.transform.poly;

import org.apache.spark.ml.feature.StopWordsRemover;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. 'caseSensitive', 'locale', 'stopWords' are supported from original API

public class StopWordsRemoverTransform extends BasePolyTransform {

    StopWordsRemover trans = null;

    public StopWordsRemoverTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new StopWordsRemover();
        trans.setInputCols(transInput);
        trans.setOutputCols(transOutput);

        if (!this.arg.isDefault("caseSensitive")) {
            trans.setCaseSensitive(arg.isTrue("caseSensitive"));
        }

        if (!this.arg.isDefault("locale")) {
            trans.setLocale(arg.getString("locale"));
        }

        if (!this.arg.isDefault("stopWords")) {
            // The list is split on commas only, with no trimming, so spaces after commas stay part
            // of the words: "a, the" gives "a" and " the".
            trans.setStopWords(arg.getString("stopWords").split(","));
        }

        outputDF = trans.transform(inDF);
        return true;
    }

}
