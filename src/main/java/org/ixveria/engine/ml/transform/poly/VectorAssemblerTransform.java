/*
 * Merges all input columns into one vector column named by the first output entry; only
 * handleInvalid is read from arg, and no fitting step is needed.
 */
package org.ixveria.engine.ml.transform.poly;

import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. Only 'handleInvalid' is supported from original API

public class VectorAssemblerTransform extends BasePolyTransform {

    VectorAssembler trans = null;

    public VectorAssemblerTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new VectorAssembler();
        trans.setInputCols(transInput);
        trans.setOutputCol(transOutput[0]);

        if (!this.arg.isDefault("handleInvalid")) {
            // The value is passed on as given; Spark's VectorAssembler accepts error, skip or keep
            // for rows with null or NaN inputs.
            trans.setHandleInvalid(arg.getString("handleInvalid"));
        }

        outputDF = trans.transform(inDF);
        return true;
    }

 }
