/*
 * Maps each input string column to numeric label indices in the matching output column.
 * StringIndexer is fit on inDF to build the label-to-index mapping, and the fitted model
 * immediately transforms the same frame; handleInvalid and stringOrderType come from arg when set.
 */
package org.ixveria.engine.ml.transform.poly;

import org.apache.spark.ml.feature.StringIndexer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. Only 'stringOrderType' and 'handleInvalid' are supported from original API

public class StringIndexerTransform extends BasePolyTransform{
    StringIndexer trans = null;

    public StringIndexerTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new StringIndexer();
        trans.setInputCols(transInput);
        trans.setOutputCols(transOutput);

        if (!this.arg.isDefault("handleInvalid")) {
            trans.setHandleInvalid(arg.getString("handleInvalid"));
        }

        if (!this.arg.isDefault("stringOrderType")) {
            trans.setStringOrderType(arg.getString("stringOrderType"));
        }

        // The fitted model is not kept in a field, so only outputDF remains after the call.
        outputDF = trans.fit(inDF).transform(inDF);
        return true;
    }

}
