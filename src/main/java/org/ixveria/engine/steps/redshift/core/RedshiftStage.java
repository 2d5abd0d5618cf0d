/*
 * Stages the first input's Spark DataFrame into a new Redshift table by way of parquet files in
 * S3. executeDerivative sizes the columns from the data and creates a table named by a fresh GUID.
 * It writes the DataFrame as snappy parquet to a local GUID folder, uploads those files under the
 * resolved prefix through the named connection, and issues a copy using either an IAM role or key
 * credentials. The prefix and TEMP_FOLDER set during execution are what runCleanup uses to remove
 * the uploaded and local files before dropping the database objects.
 */
package org.ixveria.engine.steps.redshift.core;

import java.io.File;
import java.util.List;

import org.apache.spark.sql.SaveMode;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.metadata.SQLTypes;
import org.ixveria.engine.steps.spark.core.SparkLocalFile;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class RedshiftStage extends BaseStep {

    JdbcConnection	jdbcConnection	= null;

    /**
     * Name passed to GeneralConnectionProvider both when uploading and in runCleanup, so both
     * reach the same storage.
     */
    public String	connection		= "S3_CONNECTION";

    /**
     * Overwritten in initializeDerivative; in executeDerivative $GUID is replaced by the
     * lowercased table name, then getVarData resolves the rest.
     */
    public String	prefix			= "$ELTMAESTRO_PIPE_NAME/stage/$GUID";

    public boolean	isIAM			= true;

    /**
     * Local folder holding the parquet output; assigned only once execution reaches the write, and
     * deleted in runCleanup.
     */
    File			TEMP_FOLDER		= null;

    public RedshiftStage(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        connection = getVarData(getValue("connection", stepDetailElement));
        prefix = getVarData(getValue("prefix", stepDetailElement));
        isIAM = Helper.isTrue(getVarData(getValue("isIAM", stepDetailElement)));
        return true;
    }

    @Override
    public MaestroState executeDerivative() {
        try {
            jdbcConnection = getMppConnection();

            // Preparation
            outputMeta = getInputMeta1();

            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;
            outputMeta.tableOrViewName = this.getGuidName();
            outputMeta.objectType = MetaTypes.TEMP_TABLE;

            jdbcConnection.connect(this, outputMeta.catalogName);

            if (outputMeta == null) {
                dbLogError("Source inputs are null..");
                return MaestroState.FAILED;
            }

            if (outputMeta.isEmpty()) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }

            SparkEngine se = job.getSparkEngine();

            // Falls back to the DataFrame of a SparkLocalFile two steps upstream when the input
            // metadata carries none.
            if (outputMeta.df == null && getSourceStep1().getSourceStep1() instanceof SparkLocalFile) {
                SparkLocalFile ss = (SparkLocalFile) getSourceStep1().getSourceStep1();
                outputMeta.df = ss.df;
            }

            // Determine and adjust data length
            outputMeta.columnsList = se.getColumnsWithSize(this, outputMeta.df, 4);

            // Column sizes are measured from the DataFrame first, then each type is mapped for the
            // job type and overridden by the rules below.
            for (Column c : outputMeta.columnsList) {
                c.updateDataType(job.jobType);
                // Name-based overrides come first; any other string-like type gets at least
                // varchar(256), widened to its measured length when longer, so length 100 gives
                // varchar(256) and length 300 gives varchar(300).
                if (Helper.match(c.columnName, "_file_md5")) {
                    c.dataType = "char(32)";
                } else if (Helper.match(c.columnName, "_file_name")) {
                    c.dataType = "varchar(512)";
                } else if (c.isVarchar() || //
                        c.sqlType == SQLTypes.CHAR || c.sqlType == SQLTypes.VARCHAR //
                        || c.sqlType == SQLTypes.LONGVARCHAR || c.sqlType == SQLTypes.REF //
                        || c.sqlType == SQLTypes.ROWID || c.sqlType == SQLTypes.NCHAR //
                        || c.sqlType == SQLTypes.NVARCHAR || c.sqlType == SQLTypes.LONGNVARCHAR || c.sqlType == SQLTypes.SQLXML) {
                    c.dataType = "varchar(256)";
                    if (c.length > 256) {
                        c.dataType = "varchar(" + c.length + ")";
                    }
                }

            }

            String createSQL = "create table if not exists " + outputMeta.getTablePath() + "(" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";

            if (!jdbcConnection.executeQuery(this, outputMeta, createSQL)) {
                dbLogError("Cannot assert temp table");
                return MaestroState.FAILED;
            }

            // Save file to specific bucket
            GeneralConnection gc = GeneralConnectionProvider.getGeneralConnection(connection);

            // With table name AB12, the default template becomes $ELTMAESTRO_PIPE_NAME/stage/ab12
            // before getVarData resolves it.
            prefix = prefix.replace("$GUID", outputMeta.tableOrViewName.toLowerCase());
            prefix = getVarData(prefix);

            TEMP_FOLDER = Helper.getGUIDFolder(this);

            // SaveMode.Overwrite replaces anything already in the GUID folder, so only this run's
            // parquet files are uploaded.
            srcMeta1.df.write().mode(SaveMode.Overwrite).option("compression", "snappy").parquet("file://" + TEMP_FOLDER.getAbsolutePath());

            List<MaestroDataObject> FILES = Helper.getLocalFolderMDO(TEMP_FOLDER);

            gc.putFiles(this, FILES, prefix);

            String copyCommand = "";
            // Template placeholders for bucket, role and keys are filled by the connection's
            // getVarData, and then the target table and prefix are substituted.
            if (this.isIAM) {

                copyCommand = "copy $target.table from 's3://$bucket.name/$prefix' iam_role '$iam.role' format PARQUET";

            } else {
                copyCommand = "copy $target.table from 's3://$bucket.name/$prefix' credentials 'aws_access_key_id=$access.key;aws_secret_access_key=$secret.key' format PARQUET";
            }

            // Logs the template before any placeholder is filled, so resolved role or key values
            // never reach this log line.
            dbLogInfo("Using Copy Command: " + copyCommand);

            String actualCommand = gc.getVarData(copyCommand).replace("$target.table", outputMeta.getTablePath()).replace("$prefix", prefix);

            if (!jdbcConnection.executeQuery(this, outputMeta, actualCommand)) {
                dbLogError("Cannot load temp table");
                return MaestroState.FAILED;
            }

            return MaestroState.COMPLETE;

        } catch (Exception e) {
            e.printStackTrace();
            this.dbLogError(e);
            return MaestroState.FAILED;
        } finally {

            Helper.unlock(jdbcConnection);

            // Stops the Spark engine on every exit path, so a later step that needs Spark has to
            // start it again.
            job.stopSparkEngine();

        }

    }

    @Override
    public boolean runCleanup() {
        try {
            GeneralConnection gc = GeneralConnectionProvider.getGeneralConnection(connection);
            gc.cleanFiles(this, prefix);

            Helper.deleteFolder(this.TEMP_FOLDER);

        } catch (Exception e) {}

        try {
            return outputMeta.cleanDatabaseObjects(this);
        } catch (Exception e) {
            dbLogError(e);
            return false;
        }
    }
}
