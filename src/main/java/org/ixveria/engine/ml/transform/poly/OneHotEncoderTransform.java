/*
 * One-hot encodes each input index column into the matching output column. The encoder is fit on
 * inDF to learn each column's category count, then the fitted model, held in model, transforms the
 * same frame; dropLast and handleInvalid are taken from arg when set.
 */
package org.ixveria.engine.ml.transform.poly;

import org.apache.spark.ml.feature.OneHotEncoder;
import org.apache.spark.ml.feature.OneHotEncoderModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. Only 'dropLast' and 'handleInvalid' are supported from original API

public class OneHotEncoderTransform  extends BasePolyTransform{

    OneHotEncoder trans = null;
    OneHotEncoderModel model = null;

    public OneHotEncoderTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new OneHotEncoder();
        trans.setInputCols(transInput);
        trans.setOutputCols(transOutput);

        if (!this.arg.isDefault("dropLast")) {
            // With dropLast true the last category gets no slot, so a column with 3 categories
            // becomes a vector of size 2.
            trans.setDropLast(arg.isTrue("dropLast"));
        }

        if (!this.arg.isDefault("handleInvalid")) {
            trans.setHandleInvalid(arg.getString("handleInvalid"));
        }

        model = trans.fit(inDF);
        outputDF = model.transform(inDF);
        return true;
    }
}
