/*
 * Binarizes each input column into the matching output column with Spark's Binarizer, after
 * initialize has loaded arg; only the thresholds parameter is read from it.
 */
package org.ixveria.engine.ml.transform.poly;

import java.util.Arrays;

import org.apache.spark.ml.feature.Binarizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. Only 'thresholds' is supported from original API

public class BinarizerTransform extends BasePolyTransform {

    Binarizer trans = null;

    public BinarizerTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new Binarizer();
        trans.setInputCols(transInput);
        trans.setOutputCols(transOutput);

        if (!this.arg.isDefault("thresholds")) {
            // thresholds is a comma list parsed to doubles, one per input column in order, e.g.
            // "0.5,10" thresholds the first input at 0.5 and the second at 10; a non-numeric entry
            // makes parseDouble throw NumberFormatException.
            String[] split = arg.getString("thresholds").split(",");
            double[] doubleArray = Arrays.stream(split).mapToDouble(Double::parseDouble).toArray();
            trans.setThresholds(doubleArray);
        }

        outputDF = trans.transform(inDF);
        return true;
    }

}
