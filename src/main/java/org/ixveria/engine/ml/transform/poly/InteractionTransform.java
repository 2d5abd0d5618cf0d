/*
 * Combines all input columns into one interaction vector named by the first output entry, using
 * Spark's Interaction; arg is loaded by initialize but none of its parameters are read.
 */
package org.ixveria.engine.ml.transform.poly;

import org.apache.spark.ml.feature.Interaction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

// 1. no additional parameters

public class InteractionTransform  extends BasePolyTransform{

   Interaction trans = null;

   public InteractionTransform (BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
       super(step_in, trans_name, trans_type, trans_input, trans_output);
   }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception{
        initialize();
        inputDF = inDF;
        trans = new Interaction();
        trans.setInputCols(transInput);
        // Output names after the first are ignored.
        trans.setOutputCol(transOutput[0]);

        outputDF = trans.transform(inDF);
        return true;
    }
}
