package org.ixveria.engine.ml.transform.poly;

import java.util.Arrays;

import org.apache.spark.ml.feature.Bucketizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. Only 'splits' and 'handleInvalid' are supported from original API

public class BucketizerTransform extends BasePolyTransform{

    Bucketizer trans = null;

    public BucketizerTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new Bucketizer();
        trans.setInputCols(transInput);
        trans.setOutputCols(transOutput);

        // Without 'splits' no split points are set on the Bucketizer before transform.
        if (!this.arg.isDefault("splits")) {
            String[] split = arg.getString("splits").split(",");

            // the given values are the inner split points; -infinity and +infinity
            // are added at both ends. for example, 0.1, 0.2, 0.3, 0.4
            // gives [-infinite,0.1), [0.1,0.2), [0.2,0.3), [0.3,0.4), [0.4,+infinite)
            double[] doubleArray = Arrays.stream(split).mapToDouble(Double::parseDouble).toArray();
            // The array is two longer than the given points. For example, 3 points give 5 split
            // values and 4 buckets.
            double[] splits = new double[doubleArray.length + 2];
            splits[0] = Double.NEGATIVE_INFINITY;
            splits[splits.length - 1] = Double.POSITIVE_INFINITY;
            for (int i = 0; i < doubleArray.length; i++) {
                splits[i + 1] = doubleArray[i];
            }

            // with input columns Spark takes one splits array per column: the same points for each
            double[][] splitsArray = new double[transInput.length][];
            Arrays.fill(splitsArray, splits);
            trans.setSplitsArray(splitsArray);
        }

        if (!this.arg.isDefault("handleInvalid")) {
            // The value goes to Spark as given and Spark checks it there.
            trans.setHandleInvalid(arg.getString("handleInvalid"));
        }

        outputDF = trans.transform(inDF);
        return true;
    }
}
