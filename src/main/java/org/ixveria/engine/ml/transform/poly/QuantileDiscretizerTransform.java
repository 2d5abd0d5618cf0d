/*
 * Buckets each input column into quantile-based ranges and writes the bucket indices to the
 * matching output column. The discretizer is fit on inDF to compute split points, then applied to
 * the same frame in one expression; handleInvalid, relativeError and numBucketsArray are optional
 * settings from arg.
 */
package org.ixveria.engine.ml.transform.poly;

import java.util.Arrays;

import org.apache.spark.ml.feature.QuantileDiscretizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. Only 'numBucketsArray', 'handleInvalid' and 'relativeError' are supported from original API

public class QuantileDiscretizerTransform extends BasePolyTransform{

    QuantileDiscretizer trans = null;

    public QuantileDiscretizerTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new QuantileDiscretizer();
        trans.setInputCols(transInput);
        trans.setOutputCols(transOutput);

        if (!this.arg.isDefault("handleInvalid")) {
            trans.setHandleInvalid(arg.getString("handleInvalid"));
        }

        if (!this.arg.isDefault("relativeError")) {
            trans.setRelativeError(arg.getDouble("relativeError"));
        }

        if (!this.arg.isDefault("numBucketsArray")) {
            // numBucketsArray is a comma list of integers, one bucket count per input column in
            // order, e.g. "4,10" gives quartiles for the first column and ten buckets for the
            // second; a non-integer entry makes parseInt throw NumberFormatException.
            String[] split = arg.getString("numBucketsArray").split(",");
            int[] numArray = Arrays.stream(split).mapToInt(Integer::parseInt).toArray();
            trans.setNumBucketsArray(numArray);
        }

        outputDF = trans.fit(inDF).transform(inDF);
        return true;
    }

}
