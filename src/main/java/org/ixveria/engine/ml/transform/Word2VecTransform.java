/*
 * Trains word embeddings on a column of token arrays and maps each row to the average of its
 * words' vectors, keeping the trained model in model. Every option is applied only when arg does
 * not report it as default, so unset ones keep Spark's values.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.Word2Vec;
import org.apache.spark.ml.feature.Word2VecModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: Word2Vec
 */
public class Word2VecTransform extends BaseTransform {
    Word2Vec trans = null;
    Word2VecModel model = null;

    public Word2VecTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new Word2Vec();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        //set parameters.

        if (! arg.isDefault("max.iteration")) {
            trans.setMaxIter(arg.getInt("max.iteration"));
        }
        if (! arg.isDefault("max.sentence.length")) {
            trans.setMaxSentenceLength(arg.getInt("max.sentence.length"));
        }
        if (! arg.isDefault("min.count")) {
            // Words seen fewer than min.count times across the input are left out of the
            // vocabulary and add nothing to a row's average.
            trans.setMinCount(arg.getInt("min.count"));
        }
        if (! arg.isDefault("num.partitions")) {
            trans.setNumPartitions(arg.getInt("num.partitions"));
        }
        if (! arg.isDefault("seed")) {
            // seed is read as a long. Fixing it makes training repeatable for the same input and
            // partitioning.
            trans.setSeed(arg.getLong("seed"));
        }
        if (! arg.isDefault("step.size")) {
            trans.setStepSize(arg.getDouble("step.size"));
        }
        if (! arg.isDefault("vector.size")) {
            // vector.size sets the length of each word vector, and so of every output vector.
            trans.setVectorSize(arg.getInt("vector.size"));
        }
        if (! arg.isDefault("window.size")) {
            // window.size is how many neighbouring words around each word count as its context
            // during training.
            trans.setWindowSize(arg.getInt("window.size"));
        }

        this.model = trans.fit(inDF);
        this.outputDF = model.transform(inDF);
        return true;
    }

    // selected functions are: maxIter, maxSentenceLength, minCount, numPartitions, seed, stepSize, vectorSize, windowSize
}
