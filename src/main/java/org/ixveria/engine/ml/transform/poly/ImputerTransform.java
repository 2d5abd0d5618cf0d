/*
 * Fills missing values in each input column and writes the filled column to the matching output
 * name. Imputer must first be fit on inDF to compute a fill value per column; the fitted model,
 * kept in the model field, is then applied to the same frame. missingValue, relativeError and
 * strategy come from arg when set.
 */
package org.ixveria.engine.ml.transform.poly;

import org.apache.spark.ml.feature.Imputer;
import org.apache.spark.ml.feature.ImputerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. Only 'missingValue', 'relativeError', and 'strategy' are supported from original API

public class ImputerTransform extends BasePolyTransform{

    Imputer trans = null;
    ImputerModel model = null;

    public ImputerTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new Imputer();
        trans.setInputCols(transInput);
        trans.setOutputCols(transOutput);

        if (!this.arg.isDefault("missingValue")) {
            trans.setMissingValue(arg.getDouble("missingValue"));
        }

        if (!this.arg.isDefault("relativeError")) {
            trans.setRelativeError(arg.getDouble("relativeError"));
        }

        if (!this.arg.isDefault("strategy")) {
            trans.setStrategy(arg.getString("strategy"));
        }

        // Fit and transform use the same inDF, so the fill statistics come from the data being
        // filled.
        model = trans.fit(inDF);
        outputDF = model.transform(inDF);
        return true;
    }
}
