/*
 * Wraps one SparkSession and one Hadoop FileSystem handle as a connection, so pipeline steps can
 * read files into DataFrames, write DataFrames back, list and copy files, and register tables on a
 * Hive thrift connection. connectChild builds both handles lazily from configArg site XMLs and
 * reuses them while isConnected can still reach the fs.prefix tmp directory. Most public methods
 * call connect() first and then resolve paths through step.getVarData and the fs.prefix setting.
 * runSQL, runCreateView and persist use the spark field directly, so a connect must already have
 * happened. Column listing, sizing and type mapping feed metadata profiling and the Hive DDL.
 * TEMP_FILES collects local scratch files that cleanup and destroySC remove.
 */
package org.ixveria.meta.connection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.storage.StorageLevel;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.DataFrameMerger;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.SQLTypes;
import org.ixveria.engine.steps.spark.core.SparkDataFrame;
import org.ixveria.engine.steps.spark.udf.IPInCIDR;
import org.ixveria.engine.steps.spark.udf.MDecode;
import org.ixveria.engine.steps.spark.udf.MEncode;
import org.ixveria.engine.steps.spark.udf.MToLong0;
import org.ixveria.engine.steps.spark.udf.MTrim;
import org.ixveria.engine.steps.spark.udf.MUtf8;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.ixveria.share.Printer;
import org.ixveria.util.MaestroJsonParser;

import scala.Tuple2;

/**
 * Connection to Spark
 *
 *
 */
public class SparkEngine extends GeneralConnection {
    /**
     * Null until connectChild builds the session and null again after destroySC; runSQL,
     * runCreateView and persist dereference it without calling connect.
     */
    public SparkSession spark = null;
    /**
     * Created by FileSystem.newInstance, so it is a separate instance rather than the shared
     * cached one; disconnectChild and destroySC close it but leave the reference set.
     */
    public FileSystem hdfs = null;

    /**
     * Fallbacks handed to resolveHiveVar when a step defines no $HIVE_DATABASE or $HIVE_SCHEMA;
     * connectChild replaces them with the thrift.hive2 settings.
     */
    String extDatabase = "default", extSchema = "iext";
    /**
     * Fallback for resolveHiveConnectionName; also replaced from configuration in connectChild.
     */
    String hiveConnection = "HIVE_EMBEDDED1";

    /**
     * Local files and folders registered through addTempFile; cleanup deletes those still on disk
     * and destroySC empties the list.
     */
    List<File> TEMP_FILES = new ArrayList<File>();

    /**
     * Only stores the arguments through the parent; no session or filesystem is opened until
     * connect runs.
     */
    public SparkEngine(AgentArg connection_arg,
                       String connection_type, String connection_name) {
        super(connection_arg, connection_type, connection_name);
    }
    /**
     * Paths here carry no object-name prefix.
     */
    @Override
    public String getPrefix()
    {
        return "";
    }
    /**
     * A non-null pair of handles is not enough, because a closed or broken filesystem still has a
     * reference; the probe of fs.prefix + "/tmp" decides. If that path is missing, is a plain
     * file, or the call throws, the result is false and connectChild rebuilds the handles.
     */
    boolean isConnected()
    {
        if (hdfs != null && spark != null) {
            // the session counts as live only while the tmp directory is reachable
            try {
                if (!hdfs.getFileStatus(new Path(configArg.getString("fs.prefix") + "/tmp")).isDirectory()) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
    /**
     * Static, so it is shared by every instance in the JVM and flips to true on the first
     * successful connect.
     */
    static boolean isWebUIPrinted = false;
    /**
     * Builds the connection only when isConnected reports false. It first creates the filesystem
     * from the hdfs-site and core-site files, then reads the thrift.hive2 settings, then gets or
     * creates the Spark session, ships the dependency jars, fixes the session's filesystem
     * implementations and registers the UDFs. Any failure is printed and rethrown. If the failure
     * comes after hdfs was assigned but before spark was, isConnected stays false and the next
     * connect starts over.
     */
    @Override
    public boolean connectChild() throws Exception {
        try {
            if (isConnected()) {
                return true;
            }
            // get an HDFS filesystem instance
            Configuration conf = new Configuration();
            // hdfs-site is added before core-site, and both paths come from configArg, so the
            // cluster addressing is set by these two files.
            conf.addResource(new Path(configArg.getString("file.hdfs.site.xml.path")));
            conf.addResource(new Path(configArg.getString("file.core.site.xml.path")));

            hdfs = FileSystem.newInstance(conf);

            //set carbon and hive variable
            extDatabase = "default1"; extSchema = "iext"; hiveConnection = "HIVE_EMBEDDED";

            // These configured values replace the hard-coded defaults just above, and they become
            // the fallbacks that resolveHiveVar and resolveHiveConnectionName return.
            extDatabase = configArg.getArgValue("thrift.hive2.db");
            extSchema = configArg.getArgValue("thrift.hive2.schema");
            hiveConnection = configArg.getArgValue("thrift.hive2.connection.name");

            // getOrCreate returns an already running session in this JVM if there is one. Spark
            // scratch space goes to the application's local temp folder. The LEGACY int96 rebase
            // setting controls how Parquet INT96 timestamps are written.
            spark = SparkSession.builder().appName(Helper.RUNTIME_APP_NAME)
                    .config("spark.local.dir", PG.getAppTempDirLocal("_spark").getAbsolutePath())
                    .config("spark.sql.parquet.int96RebaseModeInWrite", "LEGACY")
                    .getOrCreate();

            // Cuts Spark's own logging down to errors for the whole context.
            spark.sparkContext().setLogLevel("ERROR");

            int dependencyCount = 0;
            // The library list is a single space-separated string, and each token is sent to the
            // executors; for "a.jar b.jar" the loop calls addJar twice and logs 2.
            String jars = PG.getLibraryFilesSparkCSV();
            for (String f : jars.split(" ")) {
                spark.sparkContext().addJar(f);
                dependencyCount++;
            }
            Helper.stdInfo("Added " + dependencyCount + " dependent jar file(s)");
            // This is a nuance for Spark that does not know about the hdfs:// schema
            // and therefore will find HDFS config wrong for remote cluster
            Configuration hadoopConfig = spark.sparkContext().hadoopConfiguration();
            // These keys go on the session's own Hadoop configuration, not on the conf used for
            // the hdfs field, so they affect only paths that Spark resolves.
            hadoopConfig.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
            hadoopConfig.set("fs.file.impl", LocalFileSystem.class.getName());
            // Register UDF
            this.registerUDF();

            if (!isWebUIPrinted) {
                isWebUIPrinted = true;
            }
            return true;
        } catch (Exception e) {
            // The stack trace is printed here and the same exception still reaches the caller, so
            // connect() sees the failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only the filesystem is closed; the Spark session stays alive. The hdfs reference is kept, so
     * the next connect rebuilds only if isConnected's tmp-directory probe fails on the closed
     * handle.
     */
    @Override
    public boolean disconnectChild() {
        try {
            hdfs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * distinct works on whole rows, so it runs before limit and before column 0 is taken. Two rows
     * (a,1) and (a,2) both survive and give "a" twice. Null first values are dropped after the
     * limit, so the list can be shorter than limit.
     */
    public List<String> getQueryTupleDistinctList(Dataset<Row> df, int limit) {
        List<String> output = new ArrayList<>();
        Dataset<Row> limited = df.distinct().limit(limit);
        for (Row r : limited.collectAsList()) {
            if (!r.isNullAt(0)) output.add(r.get(0).toString());
        }
        return output;
    }

    /**
     * Same as getQueryTupleDistinctList without the distinct: the first limit rows in the frame's
     * order, column 0 as text, nulls skipped.
     */
    public List<String> getQueryTupleList(Dataset<Row> df, int limit) {
        List<String> output = new ArrayList<>();
        Dataset<Row> limited = df.limit(limit);
        for (Row r : limited.collectAsList()) {
            if (!r.isNullAt(0)) output.add(r.get(0).toString());
        }
        return output;
    }

    //unexpected by the parent class
    public void destroySC() {
        // Temp files are deleted first, while their paths are still listed. Each close then runs
        // in its own try, so a failure closing the filesystem does not keep the session open.
        // Setting spark to null makes isConnected false, so a later connect builds a new session.
        cleanup();
        try {
            hdfs.close();
        } catch (Exception e) {}
        try {
            spark.close();
        } catch (Exception e) {}
        try {
            spark = null;
            TEMP_FILES.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists one level of path with no fs.prefix added and returns directories (size 0) and files
     * (their length); entries that are neither are skipped. An empty listing throws. A single
     * entry whose scheme-less path matches path per Helper.match returns null, as when path names
     * a file, which Hadoop lists as itself.
     */
    @Override
    public List<MaestroDataObject> getChildrenDerivative(String path) throws Exception {
        connect();
        //do not prepend fs.prefix here
        List<MaestroDataObject> output = new ArrayList<>();

        FileStatus[] all_child = hdfs.listStatus(new Path(path));
        if (all_child.length == 0) {
            //keep track of null directories
            throw new Exception("Provided path has no child elements");
        }

        if (all_child.length == 1) {
            Path p = all_child[0].getPath();
            Path absVal = Path.getPathWithoutSchemeAndAuthority(p);
            if (Helper.match(absVal.toString(), path)) {
                //what return? must be a flag
                return null;
            }
        }
        if (all_child.length >= 1) {
            for (FileStatus child : all_child) {
                if (child.isDirectory()) {
                    String NAME = child.getPath().getName();
                    String DISPLAY_NAME = child.getPath().getName();
                    String TYPE = "directory";
                    // PATH and PARENT_PATH drop scheme and authority, so they can be passed
                    // straight back in as path for the next level.
                    String PATH = Path.getPathWithoutSchemeAndAuthority(child.getPath()).toString();
                    String PARENT_PATH = Path.getPathWithoutSchemeAndAuthority(child.getPath().getParent()).toString();
                    Long SIZE = 0L;
                    Long LAST_MODIFIED_DATE = child.getModificationTime();

                    MaestroDataObject mdo = new MaestroDataObject(NAME, DISPLAY_NAME,
                            TYPE, PATH, PARENT_PATH, SIZE,
                            LAST_MODIFIED_DATE);
                    output.add(mdo);
                } else if (child.isFile()) {
                    String NAME = child.getPath().getName();
                    String DISPLAY_NAME = child.getPath().getName();
                    String TYPE = "file";
                    String PATH = Path.getPathWithoutSchemeAndAuthority(child.getPath()).toString();
                    String PARENT_PATH = Path.getPathWithoutSchemeAndAuthority(child.getPath().getParent()).toString();
                    Long SIZE = child.getLen();
                    Long LAST_MODIFIED_DATE = child.getModificationTime();

                    MaestroDataObject mdo = new MaestroDataObject(NAME, DISPLAY_NAME,
                            TYPE, PATH, PARENT_PATH, SIZE,
                            LAST_MODIFIED_DATE);
                    output.add(mdo);
                }
            }
        }
        return output;
    }
    /**
     * Walks path recursively and collects files whose modification time is in the half-open window
     * (LOW_WATERMARK, HIGH_WATERMARK], skipping empty files and names starting with ".". With
     * LOW=1000 and HIGH=2000, a file stamped 1000 is left out and one stamped 2000 is kept. Unlike
     * the one-argument overload, an empty directory returns an empty list.
     */
    @Override
    public List<MaestroDataObject> getChildrenDerivative(BaseStep step, String path,
                                                         long LOW_WATERMARK, long HIGH_WATERMARK)
            throws Exception {
        connect();
        //do not prepend fs.prefix here
        List<MaestroDataObject> output = new ArrayList<>();

        FileStatus[] all_child = hdfs.listStatus(new Path(path));
        if (all_child.length == 0) {
            //an empty directory holds no files to list
            return output;
        }

        if (all_child.length == 1) {
            Path p = all_child[0].getPath();
            Path absVal = Path.getPathWithoutSchemeAndAuthority(p);
            if (Helper.match(absVal.toString(), path)) {
                //what return? must be a flag
                return null;
            }
        }
        if (all_child.length >= 1) {
            for (FileStatus child : all_child) {
                if (child.isFile()) {
                    String NAME = child.getPath().getName();
                    String DISPLAY_NAME = child.getPath().getName();
                    String TYPE = "file";
                    String PATH = Path.getPathWithoutSchemeAndAuthority(child.getPath()).toString();
                    String PARENT_PATH = Path.getPathWithoutSchemeAndAuthority(child.getPath().getParent()).toString();
                    Long SIZE = child.getLen();
                    Long LAST_MODIFIED_DATE = child.getModificationTime();

                    if (LAST_MODIFIED_DATE > LOW_WATERMARK &&
                            LAST_MODIFIED_DATE <= HIGH_WATERMARK) {
                        MaestroDataObject mdo = new MaestroDataObject(NAME, DISPLAY_NAME,
                                TYPE, PATH, PARENT_PATH, SIZE,
                                LAST_MODIFIED_DATE);
                        // The window, size and dot-name tests all have to pass; a zero-byte file
                        // or a ".crc"-style hidden file inside the window is still skipped.
                        if (mdo.SIZE > 0 && !mdo.NAME.startsWith(".")) {
                            output.add(mdo);
                        }
                    }
                    // The test is "greater than", so with a cap of 1000 the method returns on the
                    // 1001st collected entry and logs the cap through the step.
                    if (output.size() > Helper.MAX_METADATA_RESULT) {
                        //cap the result size
                        dbLogError(step, "Max resultset reached (" +
                                Helper.MAX_METADATA_RESULT + ")");
                        return output;
                    }
                } else if (child.isDirectory()) {
                    //go down just for new watermark
                    List<MaestroDataObject> children = getChildrenDerivative(step,
                            Path.getPathWithoutSchemeAndAuthority(child.getPath()).toString(),
                            LOW_WATERMARK, HIGH_WATERMARK);

                    //do we have children lower than NEW WATERMARK?
                    for (MaestroDataObject mdo : children) {
                        if (mdo.LAST_MODIFIED_DATE > LOW_WATERMARK &&
                                mdo.LAST_MODIFIED_DATE <= HIGH_WATERMARK) {
                            output.add(mdo);
                        }
                        // This break only stops copying entries from this subdirectory; the outer
                        // loop carries on with the remaining siblings and checks the cap again
                        // after the next file.
                        if (output.size() > Helper.MAX_METADATA_RESULT) {
                            //cap the result size
                            dbLogError(step, "Max resultset reached (" +
                                    Helper.MAX_METADATA_RESULT + ")");
                            break;
                        }
                    }
                }
            }
        }
        return output;
    }

    /**
     * RUNTIME: check if S3 folder has Spark readable data with proper schema
     * @return true is has
     */
    public boolean hasDataFrame(BaseStep step, AgentArg arg, String objectPathCustom) {
        // Reads through getDataFrame and counts at most 5 rows, so the cost does not grow with the
        // folder. Any exception (missing path, bad format, unsupported format) gives false, just
        // like an empty result.
        Dataset<Row> df = null;
        try {
            df = getDataFrame(step, arg, objectPathCustom);
            long count = df.limit(5).count();
            if (count <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception x) {
            return false;
        }
    }

    public Dataset<Row> getParquetFileDataFrame(String sql_query_spark_direct, String hdfs_path) throws Exception {
        connect();
        Dataset<Row> df = spark.sql(sql_query_spark_direct.replace("$path", configArg.getString("fs.prefix") + hdfs_path));
        return df;
    }
    /**
     * Reads a local pipe-delimited file or folder with a header row, inferred types and the fixed
     * date and timestamp patterns; DROPMALFORMED discards rows that do not parse. Only errors
     * raised while the frame is built (such as schema inference) are caught; they are logged on
     * the step and return null. Errors in later actions still reach the caller.
     */
    public Dataset<Row> getDataFrameLocalFSOnstagePsvHeader(BaseStep step, File localDir) throws Exception {
        connect();
        try {
            String objectPath = step.getVarData("file://" + localDir.getAbsolutePath());
            DataFrameReader reader = spark.read();
            // pipe delimiter
            int iDelim = 124;
            // 124 is the character code for '|', matching the comment above.
            String sep = Character.toString((char) iDelim);
            reader.option("sep", sep);
            reader.option("header", "true");
            reader.option("inferSchema", "true");
            reader.option("ignoreLeadingWhiteSpace", "true");
            reader.option("ignoreTrailingWhiteSpace", "true");
            reader.option("dateFormat", "yyyy-MM-dd");
            reader.option("timestampFormat", "yyyy-MM-dd HH:mm:ss");
            reader.option("mode", "DROPMALFORMED");
            return reader.csv(objectPath);

        } catch (Exception e) {
            step.dbLogError("Data frame is empty or not available: " + localDir.getPath());
            step.dbLogError(e);
            return null;
        }
    }

    public Dataset<Row> getDataFrame(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception {
        connect();

        String objectPath = "";
        if (Helper.isNullOrEmptyStr(objectPathCustom)) {
            objectPath = arg.getString("objectPath");
        } else {
            objectPath = objectPathCustom;
        }
        //file://should be here only locally!
        if (step != null) {
            objectPath = step.getVarData(objectPath);
        }
        objectPath = configArg.getString("fs.prefix") + objectPath;

        DataFrameReader reader = spark.read();

        Printer.println("Reading: " + objectPath);
        if (arg.isValue("fileFormat", "Csv")) {
            //ToDo have to enforce UTF8 before reading to DF
            int iDelim = arg.getInt("sep");
            String sep = Character.toString((char) iDelim);
            reader.option("sep", sep);
            // Each option is passed to Spark only when arg reports it as not default, so an
            // untouched setting keeps Spark's own default.
            if (!arg.isDefault("quote")) reader.option("quote", arg.getString("quote"));
            if (!arg.isDefault("header")) reader.option("header", arg.getString("header"));
            if (!arg.isDefault("enforceSchema"))
                reader.option("enforceSchema", arg.getString("enforceSchema"));
            if (!arg.isDefault("inferSchema")) reader.option("inferSchema", arg.getString("inferSchema"));
            if (!arg.isDefault("ignoreLeadingWhiteSpace"))
                reader.option("ignoreLeadingWhiteSpace", arg.getString("ignoreLeadingWhiteSpace"));
            if (!arg.isDefault("ignoreTrailingWhiteSpace"))
                reader.option("ignoreTrailingWhiteSpace", arg.getString("ignoreTrailingWhiteSpace"));
            if (!arg.isDefault("dateFormat")) reader.option("dateFormat", arg.getString("dateFormat"));
            if (!arg.isDefault("timestampFormat"))
                reader.option("timestampFormat", arg.getString("timestampFormat"));
            if (!arg.isDefault("maxColumns")) reader.option("maxColumns", arg.getString("maxColumns"));
            if (!arg.isDefault("maxCharsPerColumn"))
                reader.option("maxCharsPerColumn", arg.getString("maxCharsPerColumn"));
            if (!arg.isDefault("mode")) reader.option("mode", arg.getString("mode"));
            if (!arg.isDefault("multiLine")) reader.option("multiLine", arg.getString("multiLine"));
            // Calls like csv, json, parquet, orc and text set the reader's source format as a side
            // effect; the Dataset they return is discarded, and load below builds the returned
            // frame with that format.
            reader.csv(objectPath);
        } else if (arg.isValue("fileFormat", "Json")) {
            if (!arg.isDefault("primitivesAsString"))
                reader.option("primitivesAsString", arg.getString("primitivesAsString"));
            if (!arg.isDefault("prefersDecimal")) reader.option("prefersDecimal", arg.getString("prefersDecimal"));
            if (!arg.isDefault("allowComments")) reader.option("allowComments", arg.getString("allowComments"));
            if (!arg.isDefault("allowUnquotedFieldNames"))
                reader.option("allowUnquotedFieldNames", arg.getString("allowUnquotedFieldNames"));
            if (!arg.isDefault("allowSingleQuotes"))
                reader.option("allowSingleQuotes", arg.getString("allowSingleQuotes"));
            if (!arg.isDefault("dropFieldIfAllNull"))
                reader.option("dropFieldIfAllNull", arg.getString("dropFieldIfAllNull"));
            if (!arg.isDefault("allowNumericLeadingZeros"))
                reader.option("allowNumericLeadingZeros", arg.getString("allowNumericLeadingZeros"));
            if (!arg.isDefault("dateFormat")) reader.option("dateFormat", arg.getString("dateFormat"));
            if (!arg.isDefault("timestampFormat"))
                reader.option("timestampFormat", arg.getString("timestampFormat"));
            if (!arg.isDefault("allowBackslashEscapingAnyCharacter"))
                reader.option("allowBackslashEscapingAnyCharacter", arg.getString("allowBackslashEscapingAnyCharacter"));
            if (!arg.isDefault("allowUnquotedControlChars"))
                reader.option("allowUnquotedControlChars", arg.getString("allowUnquotedControlChars"));
            if (!arg.isDefault("mode")) reader.option("mode", arg.getString("mode"));
            if (!arg.isDefault("multiLine")) reader.option("multiLine", arg.getString("multiLine"));
            reader.json(objectPath);
        } else if (arg.isValue("fileFormat", "Parquet")) {
            reader.parquet(objectPath);
        } else if (arg.isValue("fileFormat", "Carbon")) {
            // Carbon and Avro both end the read with an exception before any data is touched.
            throw new Exception("Carbon format is no longer supported (carbondata-spark dependency removed in the Spark 4 migration; see _dev_jdoe/spark4-migration-plan.md).");
        } else if (arg.isValue("fileFormat", "Orc")) {
            reader.orc(objectPath);
        } else if (arg.isValue("fileFormat", "Avro")) {
            throw new Exception("Avro read is not yet supported..");
        } else if (arg.isValue("fileFormat", "Text")) {
            reader.text(objectPath);
        }

        //load dataset
        Dataset<Row> dataSet = reader.load(objectPath);

        return dataSet;
    }

    public Dataset<Row> getDataFrameLocal(AgentArg arg, String objectPathCustom) throws Exception {
        connect();
        DataFrameReader reader = spark.read();

        String objectPath = objectPathCustom.replace("file://", "");
        objectPath = "file:///" + Helper.trim(objectPath);

        Printer.println("Reading: " + objectPath);
        // This branch is tested before the "Json" one below; whether both spellings can reach it
        // depends on how isValue compares values.
        if (arg.isValue("fileFormat", "json")) {
            File jf = new File("/" + Helper.trim(objectPathCustom));
            MaestroJsonParser parser = new MaestroJsonParser(this, jf);
            return parser.getDataFrame();
        } else if (arg.isValue("fileFormat", "Csv")) {
            int iDelim = arg.getInt("sep");
            String sep = Character.toString((char) iDelim);
            reader.option("sep", sep);
            if (!arg.isDefault("quote")) reader.option("quote", arg.getString("quote"));
            if (!arg.isDefault("header")) reader.option("header", arg.getString("header"));
            if (!arg.isDefault("enforceSchema"))
                reader.option("enforceSchema", arg.getString("enforceSchema"));
            if (!arg.isDefault("inferSchema")) reader.option("inferSchema", arg.getString("inferSchema"));
            if (!arg.isDefault("ignoreLeadingWhiteSpace"))
                reader.option("ignoreLeadingWhiteSpace", arg.getString("ignoreLeadingWhiteSpace"));
            if (!arg.isDefault("ignoreTrailingWhiteSpace"))
                reader.option("ignoreTrailingWhiteSpace", arg.getString("ignoreTrailingWhiteSpace"));
            if (!arg.isDefault("dateFormat")) reader.option("dateFormat", arg.getString("dateFormat"));
            if (!arg.isDefault("timestampFormat"))
                reader.option("timestampFormat", arg.getString("timestampFormat"));
            if (!arg.isDefault("maxColumns")) reader.option("maxColumns", arg.getString("maxColumns"));
            if (!arg.isDefault("maxCharsPerColumn"))
                reader.option("maxCharsPerColumn", arg.getString("maxCharsPerColumn"));
            if (!arg.isDefault("mode")) reader.option("mode", arg.getString("mode"));
            if (!arg.isDefault("multiLine")) reader.option("multiLine", arg.getString("multiLine"));
            reader.csv(objectPath);
        } else if (arg.isValue("fileFormat", "Json")) {
            if (!arg.isDefault("primitivesAsString"))
                reader.option("primitivesAsString", arg.getString("primitivesAsString"));
            if (!arg.isDefault("prefersDecimal")) reader.option("prefersDecimal", arg.getString("prefersDecimal"));
            if (!arg.isDefault("allowComments")) reader.option("allowComments", arg.getString("allowComments"));
            if (!arg.isDefault("allowUnquotedFieldNames"))
                reader.option("allowUnquotedFieldNames", arg.getString("allowUnquotedFieldNames"));
            if (!arg.isDefault("allowSingleQuotes"))
                reader.option("allowSingleQuotes", arg.getString("allowSingleQuotes"));
            if (!arg.isDefault("dropFieldIfAllNull"))
                reader.option("dropFieldIfAllNull", arg.getString("dropFieldIfAllNull"));
            if (!arg.isDefault("allowNumericLeadingZeros"))
                reader.option("allowNumericLeadingZeros", arg.getString("allowNumericLeadingZeros"));
            if (!arg.isDefault("dateFormat")) reader.option("dateFormat", arg.getString("dateFormat"));
            if (!arg.isDefault("timestampFormat"))
                reader.option("timestampFormat", arg.getString("timestampFormat"));
            if (!arg.isDefault("allowBackslashEscapingAnyCharacter"))
                reader.option("allowBackslashEscapingAnyCharacter", arg.getString("allowBackslashEscapingAnyCharacter"));
            if (!arg.isDefault("allowUnquotedControlChars"))
                reader.option("allowUnquotedControlChars", arg.getString("allowUnquotedControlChars"));
            if (!arg.isDefault("mode")) reader.option("mode", arg.getString("mode"));
            if (!arg.isDefault("multiLine")) reader.option("multiLine", arg.getString("multiLine"));
            reader.json(objectPath);
        } else if (arg.isValue("fileFormat", "Parquet")) {
            reader.parquet(objectPath);
        } else if (arg.isValue("fileFormat", "Carbon")) {
            throw new Exception("Carbon format is no longer supported (carbondata-spark dependency removed in the Spark 4 migration; see _dev_jdoe/spark4-migration-plan.md).");
        } else if (arg.isValue("fileFormat", "Orc")) {
            reader.orc(objectPath);
        } else if (arg.isValue("fileFormat", "Avro")) {
            throw new Exception("Avro read is not yet supported..");
        } else if (arg.isValue("fileFormat", "Text")) {
            reader.text(objectPath);
        }

        //load dataset
        Dataset<Row> dataSet = reader.load(objectPath);

        return dataSet;
    }

    public void getJsonDataFrame(File f) throws Exception {

    }

    @Override
    public Dataset<Row> getDataFrameLocalParquet(String objectPathCustom) throws Exception {
        connect();
        DataFrameReader reader = spark.read();

        String objectPath = objectPathCustom.replace("file://", "");
        objectPath = "file:///" + Helper.trim(objectPath);

        Printer.println("Reading: " + objectPath);

        reader.parquet(objectPath);

        //load dataset
        Dataset<Row> dataSet = reader.load(objectPath);

        return dataSet;
    }

    /**
     * Writes Parquet with snappy compression under fs.prefix + "/" + path, after step variable
     * substitution. isTruncate picks Overwrite, otherwise Append. parts > 0 coalesces first; with
     * parts=4 the write produces at most 4 part files. Coalesce can only lower the partition
     * count, and 0 or a negative value keeps the frame's partitioning.
     */
    public boolean writeDataFrame(BaseStep step, Dataset<?> df,
                                  boolean isTruncate,
                                  String object_Path_Custom, int parts
    )
            throws Exception {
        connect();

        String objectPath = object_Path_Custom;
        if (step != null) {
            objectPath = step.getVarData(objectPath);
        }
        objectPath = configArg.getString("fs.prefix") + "/" + objectPath;

        DataFrameWriter<?> writer = null;

        if (parts > 0) {
            writer = df.coalesce(parts).write();
        } else {
            writer = df.write();
        }
        if (isTruncate) {
            writer.mode(SaveMode.Overwrite);
        } else {
            writer.mode(SaveMode.Append);
        }
        writer.option("compression", "snappy");
        writer.parquet(objectPath);

        return true;
    }

    /**
     * Same path rule, coalesce and save mode as the Parquet-only overload. The partition count and
     * compression codec come from arg, and the output format and its options follow arg's
     * fileFormat. The format call (csv, json, parquet, orc or text) is the action that performs
     * the write, so true is returned only after it completes.
     */
    public boolean writeDataFrame(BaseStep step, Dataset<?> df, AgentArg arg,
                                  boolean isTruncate, String objectPathCustom)
            throws Exception {
        connect();

        String objectPath = "";
        if (Helper.isNullOrEmptyStr(objectPathCustom)) {
            objectPath = arg.getString("objectPath");
        } else {
            objectPath = objectPathCustom;
        }

        if (step != null) {
            objectPath = step.getVarData(objectPath);
        }
        objectPath = configArg.getString("fs.prefix") + "/" + objectPath;

        int parts = arg.getInt("partitions");
        DataFrameWriter<?> writer = null;

        if (parts > 0) {
            writer = df.coalesce(parts).write();
        } else {
            writer = df.write();
        }
        if (isTruncate) {
            writer.mode(SaveMode.Overwrite);
        } else {
            writer.mode(SaveMode.Append);
        }
        writer.option("compression", arg.getString("compression"));

        if (step != null) {
            // The logged format goes through arg's own variable substitution.
            step.dbLogInfo("Write format: " + arg.getVarData("fileFormat"));
        }

        if (arg.isValue("fileFormat", "Csv")) {
            // The character-code rule is the same as on the read side: 59 writes ";"-separated
            // files.
            int iDelim = arg.getInt("sep");

            String sep = Character.toString((char) iDelim);
            writer.option("sep", sep);
            if (!arg.isDefault("quote")) writer.option("quote", arg.getString("quote"));
            if (!arg.isDefault("header")) writer.option("header", arg.getString("header"));
            if (!arg.isDefault("enforceSchema"))
                writer.option("enforceSchema", arg.getString("enforceSchema"));
            if (!arg.isDefault("inferSchema")) writer.option("inferSchema", arg.getString("inferSchema"));
            if (!arg.isDefault("ignoreLeadingWhiteSpace"))
                writer.option("ignoreLeadingWhiteSpace", arg.getString("ignoreLeadingWhiteSpace"));
            if (!arg.isDefault("ignoreTrailingWhiteSpace"))
                writer.option("ignoreTrailingWhiteSpace", arg.getString("ignoreTrailingWhiteSpace"));
            if (!arg.isDefault("dateFormat")) writer.option("dateFormat", arg.getString("dateFormat"));
            if (!arg.isDefault("timestampFormat"))
                writer.option("timestampFormat", arg.getString("timestampFormat"));
            if (!arg.isDefault("maxColumns")) writer.option("maxColumns", arg.getString("maxColumns"));
            if (!arg.isDefault("maxCharsPerColumn"))
                writer.option("maxCharsPerColumn", arg.getString("maxCharsPerColumn"));
            if (!arg.isDefault("mode")) writer.option("mode", arg.getString("mode"));
            if (!arg.isDefault("multiLine")) writer.option("multiLine", arg.getString("multiLine"));

            //ToDo remove header
            writer.csv(objectPath);
            //ToDo remove header
        } else if (arg.isValue("fileFormat", "Json")) {
            if (!arg.isDefault("primitivesAsString"))
                writer.option("primitivesAsString", arg.getString("primitivesAsString"));
            if (!arg.isDefault("prefersDecimal")) writer.option("prefersDecimal", arg.getString("prefersDecimal"));
            if (!arg.isDefault("allowComments")) writer.option("allowComments", arg.getString("allowComments"));
            if (!arg.isDefault("allowUnquotedFieldNames"))
                writer.option("allowUnquotedFieldNames", arg.getString("allowUnquotedFieldNames"));
            if (!arg.isDefault("allowSingleQuotes"))
                writer.option("allowSingleQuotes", arg.getString("allowSingleQuotes"));
            if (!arg.isDefault("dropFieldIfAllNull"))
                writer.option("dropFieldIfAllNull", arg.getString("dropFieldIfAllNull"));
            if (!arg.isDefault("allowNumericLeadingZeros"))
                writer.option("allowNumericLeadingZeros", arg.getString("allowNumericLeadingZeros"));
            if (!arg.isDefault("dateFormat")) writer.option("dateFormat", arg.getString("dateFormat"));
            if (!arg.isDefault("timestampFormat"))
                writer.option("timestampFormat", arg.getString("timestampFormat"));
            if (!arg.isDefault("allowBackslashEscapingAnyCharacter"))
                writer.option("allowBackslashEscapingAnyCharacter", arg.getString("allowBackslashEscapingAnyCharacter"));
            if (!arg.isDefault("allowUnquotedControlChars"))
                writer.option("allowUnquotedControlChars", arg.getString("allowUnquotedControlChars"));
            if (!arg.isDefault("mode")) writer.option("mode", arg.getString("mode"));
            if (!arg.isDefault("multiLine")) writer.option("multiLine", arg.getString("multiLine"));
            writer.json(objectPath);
        } else if (arg.isValue("fileFormat", "Parquet")) {
            writer.parquet(objectPath);
        } else if (arg.isValue("fileFormat", "Carbon")) {
            throw new Exception("Carbon format is no longer supported (carbondata-spark dependency removed in the Spark 4 migration; see _dev_jdoe/spark4-migration-plan.md).");
        } else if (arg.isValue("fileFormat", "Orc")) {
            writer.orc(objectPath);
        } else if (arg.isValue("fileFormat", "Avro")) {
            throw new Exception("Avro write is not yet supported..");
        } else if (arg.isValue("fileFormat", "Text")) {
            writer.text(objectPath);
        }
        return true;
    }

    public boolean writeDataFrameLocalFS(BaseStep step, Dataset<?> df, AgentArg arg,
                                         boolean isTruncate, String objectPathCustom)
            throws Exception {
        connect();

        String objectPath = "";
        if (Helper.isNullOrEmptyStr(objectPathCustom)) {
            objectPath = arg.getString("objectPath");
        } else {
            objectPath = objectPathCustom;
        }

        if (step != null) {
            objectPath = step.getVarData(objectPath);
        }
        objectPath = "file://" + objectPath;

        int parts = arg.getInt("partitions");
        DataFrameWriter<?> writer = null;

        if (parts > 0) {
            writer = df.coalesce(parts).write();
        } else {
            writer = df.write();
        }
        if (isTruncate) {
            writer.mode(SaveMode.Overwrite);
        } else {
            writer.mode(SaveMode.Append);
        }
        writer.option("compression", arg.getString("compression"));

        if (arg.isValue("fileFormat", "Csv")) {
            int iDelim = arg.getInt("sep");

            String sep = Character.toString((char) iDelim);
            writer.option("sep", sep);
            if (!arg.isDefault("quote")) writer.option("quote", arg.getString("quote"));
            if (!arg.isDefault("header")) writer.option("header", arg.getString("header"));
            if (!arg.isDefault("enforceSchema"))
                writer.option("enforceSchema", arg.getString("enforceSchema"));
            if (!arg.isDefault("inferSchema")) writer.option("inferSchema", arg.getString("inferSchema"));
            if (!arg.isDefault("ignoreLeadingWhiteSpace"))
                writer.option("ignoreLeadingWhiteSpace", arg.getString("ignoreLeadingWhiteSpace"));
            if (!arg.isDefault("ignoreTrailingWhiteSpace"))
                writer.option("ignoreTrailingWhiteSpace", arg.getString("ignoreTrailingWhiteSpace"));
            if (!arg.isDefault("dateFormat")) writer.option("dateFormat", arg.getString("dateFormat"));
            if (!arg.isDefault("timestampFormat"))
                writer.option("timestampFormat", arg.getString("timestampFormat"));
            if (!arg.isDefault("maxColumns")) writer.option("maxColumns", arg.getString("maxColumns"));
            if (!arg.isDefault("maxCharsPerColumn"))
                writer.option("maxCharsPerColumn", arg.getString("maxCharsPerColumn"));
            if (!arg.isDefault("mode")) writer.option("mode", arg.getString("mode"));
            if (!arg.isDefault("multiLine")) writer.option("multiLine", arg.getString("multiLine"));


            //ToDo remove header
            writer.csv(objectPath);
            //ToDo remove header
        } else if (arg.isValue("fileFormat", "Json")) {
            if (!arg.isDefault("primitivesAsString"))
                writer.option("primitivesAsString", arg.getString("primitivesAsString"));
            if (!arg.isDefault("prefersDecimal")) writer.option("prefersDecimal", arg.getString("prefersDecimal"));
            if (!arg.isDefault("allowComments")) writer.option("allowComments", arg.getString("allowComments"));
            if (!arg.isDefault("allowUnquotedFieldNames"))
                writer.option("allowUnquotedFieldNames", arg.getString("allowUnquotedFieldNames"));
            if (!arg.isDefault("allowSingleQuotes"))
                writer.option("allowSingleQuotes", arg.getString("allowSingleQuotes"));
            if (!arg.isDefault("dropFieldIfAllNull"))
                writer.option("dropFieldIfAllNull", arg.getString("dropFieldIfAllNull"));
            if (!arg.isDefault("allowNumericLeadingZeros"))
                writer.option("allowNumericLeadingZeros", arg.getString("allowNumericLeadingZeros"));
            if (!arg.isDefault("dateFormat")) writer.option("dateFormat", arg.getString("dateFormat"));
            if (!arg.isDefault("timestampFormat"))
                writer.option("timestampFormat", arg.getString("timestampFormat"));
            if (!arg.isDefault("allowBackslashEscapingAnyCharacter"))
                writer.option("allowBackslashEscapingAnyCharacter", arg.getString("allowBackslashEscapingAnyCharacter"));
            if (!arg.isDefault("allowUnquotedControlChars"))
                writer.option("allowUnquotedControlChars", arg.getString("allowUnquotedControlChars"));
            if (!arg.isDefault("mode")) writer.option("mode", arg.getString("mode"));
            if (!arg.isDefault("multiLine")) writer.option("multiLine", arg.getString("multiLine"));
            writer.json(objectPath);
        } else if (arg.isValue("fileFormat", "Parquet")) {
            writer.parquet(objectPath);
        } else if (arg.isValue("fileFormat", "Carbon")) {
            throw new Exception("Carbon format is no longer supported (carbondata-spark dependency removed in the Spark 4 migration; see _dev_jdoe/spark4-migration-plan.md).");
        } else if (arg.isValue("fileFormat", "Orc")) {
            writer.orc(objectPath);
        } else if (arg.isValue("fileFormat", "Avro")) {
            throw new Exception("Avro write is not yet supported..");
        } else if (arg.isValue("fileFormat", "Text")) {
            writer.text(objectPath);
        }
        return true;
    }

    /**
     * Builds the frame through getDataFrame and maps Spark's dtypes names to Column types by
     * removing every "Type" substring: "IntegerType" becomes "Integer" and
     * "ArrayType(StringType,true)" becomes "Array(String,true)". Exceptions pass through
     * unchanged.
     */
    @Override
    public List<Column> getColumns(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception {
        List<Column> output = new ArrayList<>();
        try {

            Dataset<Row> dataSet = getDataFrame(step, arg, objectPathCustom);

            for (Tuple2<String, String> tuple2 : dataSet.dtypes()) {
                Column col = new Column(tuple2._1, tuple2._2.replace("Type", ""));
                output.add(col);
            }
            return output;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Variables are resolved with this connection's getVarData, not the step's. Underscores are
     * then stripped from both ends and the name is lowercased and trimmed, so a name
     * "__Raw_Events_" becomes "raw_events".
     */
    String getHiveTableName(BaseStep step, String objectPath) {
        String table_name = StringUtils.stripStart(Helper.getProperHiveTableName(getVarData(objectPath)), "_");
        return StringUtils.stripEnd(table_name, "_").toLowerCase().trim();
    }

    /** Resolves the object-storage location (paths with a scheme as given, otherwise under the configured fs.prefix). */
    public Path resolveObjectStoragePath(BaseStep step, String objectPathCustom) {
        String objectPath = objectPathCustom;
        if (step != null) {
            objectPath = step.getVarData(objectPath);
        }
        if (objectPath.contains("://")) {
            return new Path(objectPath);
        }
        return new Path(configArg.getString("fs.prefix") + "/" + StringUtils.stripStart(objectPath, "/"));
    }

    /**
     * Makes sure the object-storage directory exists for this path even when no data was staged.
     * @return true if the directory was created
     */
    public boolean ensureObjectStorageDirectory(BaseStep step, String objectPathCustom) {
        // Returns false when the directory already exists and also when anything throws; a thrown
        // error is logged on the step when there is one.
        try {
            connect();
            Path p = resolveObjectStoragePath(step, objectPathCustom);
            if (hdfs.exists(p)) {
                return false;
            }
            hdfs.mkdirs(p);
            if (step != null) {
                step.info("Created empty object-storage directory (no staged data): " + p.toString());
            }
            return true;
        } catch (Exception e) {
            if (step != null) {
                step.dbLogError(e);
            }
            return false;
        }
    }

    /**
     * True if the object-storage folder already contains staged data worth scanning.
     * An existing but empty folder returns false.
     */
    public boolean objectStorageHasData(BaseStep step, String objectPathCustom) {
        // Entries named with a leading "_" or "." are ignored, which skips markers such as
        // _SUCCESS and checksum files. Any other subdirectory counts as data without looking
        // inside it, and a file counts only when it is longer than zero bytes. A folder holding
        // just _SUCCESS and a 0-byte part file gives false, and so do a missing path and any
        // error.
        try {
            connect();
            Path p = resolveObjectStoragePath(step, objectPathCustom);
            if (!hdfs.exists(p)) {
                return false;
            }
            for (FileStatus s : hdfs.listStatus(p)) {
                String name = s.getPath().getName();
                if (name.startsWith("_") || name.startsWith(".")) {
                    continue;
                }
                if (s.isDirectory()) {
                    return true;
                }
                if (s.getLen() > 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A value that comes back empty, or still begins with "$", counts as unresolved, and the
     * fallback is returned instead. A null step throws here.
     */
    public String resolveHiveVar(BaseStep step, String var, String fallback) {
        String v = step.getVarData(var);
        if (Helper.isNullOrEmptyStr(v) || v.startsWith("$")) {
            return fallback;
        }
        return v;
    }

    /**
     * Connection name from the $HIVE_CONNECTION job variable, else the configured
     * thrift.hive2.connection.name.
     */
    public String resolveHiveConnectionName(BaseStep step) {
        return resolveHiveVar(step, "$HIVE_CONNECTION", hiveConnection);
    }

    /**
     * This OPTIONAL method in SPARK meta directory used by Spark thrift 2 by Hive
     * Execute "CREATE TABLE IF NOT EXISTS ..." query on Hive Spark Thrift 2
     */
    public void updateThriftMeta(BaseStep step, AgentArg arg, String sourceObject) {
        // Registers a table on the Hive thrift connection that points at the data location, and
        // only for SPARKSQL jobs. When the folder has no data, it creates the directory and
        // returns without touching Hive. Otherwise it reads the schema from the data itself, drops
        // the table if the connection already lists it, and creates it again. Errors are logged as
        // a warning and not rethrown, so the step carries on, and the JDBC connection is unlocked
        // in every case.
        if (step.job.jobType != JobTypes.SPARKSQL) {
            return;
        }

        String columns = "";
        JdbcConnection jc = null;

        String hdfsFileObject = step.getVarData(sourceObject);
        String hdfsPATH = hdfsFileObject;
        if (!hdfsFileObject.contains("hdfs://")) {
            hdfsPATH = StringUtils.stripStart(configArg.getString("fs.prefix"), "/") + "/" + step.getVarData(StringUtils.stripStart(hdfsFileObject, "/"));
        }

        String table_name = getHiveTableName(step, hdfsFileObject);
        // The data check comes before any schema read, so an empty folder never triggers a
        // getColumns call that would fail on missing files.
        if (!objectStorageHasData(step, hdfsFileObject)) {
            // Keep the directory (Spark) but skip HIVE/Thrift registration — nothing to register yet.
            ensureObjectStorageDirectory(step, hdfsFileObject);
            step.info("No staged data at " + hdfsPATH + " — skipped spark.thriftserver registration for " + table_name);
            return;
        }

        try {
            // Columns come from reading the files through getColumns, and the whole list, type
            // names included, is lowercased afterwards, so "Integer" goes into the DDL as
            // "integer".
            for (Column c : getColumns(step, arg, hdfsFileObject)) {
                if (columns.length() == 0) {
                    columns = Helper.tQuote(c.columnName) + " " + c.dataType;
                } else {
                    columns += "," + Helper.tQuote(c.columnName) + " " + c.dataType;
                }
            }
            columns = columns.toLowerCase().trim();

            jc = PG.jdbcConnectionManager.getJdbcConnection(resolveHiveConnectionName(step));

            // job variables first, then the configured thrift.hive2 values
            String hiveDb = resolveHiveVar(step, "$HIVE_DATABASE", extDatabase);
            String hiveSchema = resolveHiveVar(step, "$HIVE_SCHEMA", extSchema);

            // The lookup uses both database and schema, but the drop names only the schema.
            // Dropping first means the "if not exists" create below always runs against the
            // current columns and location.
            if (Helper.listContains(jc.getOnstageTableNames(hiveDb, hiveSchema), table_name)) {
                // DDL
                jc.executeIgnore("drop table if exists `" + hiveSchema + "`.`" + table_name + "`");
            }
            // DDL
            String ddl = "create table if not exists" + " `"
                    + hiveSchema + "`.`" + table_name + "` (" + columns.toLowerCase() + ") "
                    + "USING " + arg.getString("fileFormat") + " LOCATION '" + hdfsPATH + "'";
            step.info(ddl);
            jc.execute(ddl);
        } catch (Exception e) {
            step.dbLogInfo("Warning!! Could not update spark.thriftserver meta reference");
            e.printStackTrace();
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }

    /**
     * The same dtypes mapping as the path-based getColumns, applied to a frame the caller already
     * holds.
     */
    public List<Column> getColumns(Dataset<Row> df) throws Exception {
        List<Column> output = new ArrayList<>();
        try {
            for (Tuple2<String, String> tuple2 : df.dtypes()) {
                Column col = new Column(tuple2._1, tuple2._2.replace("Type", ""));
                output.add(col);
            }
            return output;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sets sqlType from the Spark-derived dataType name. Branches are tested in order and the
     * first Helper.match wins. Float maps to DOUBLE, and Time maps to VARCHAR with length forced
     * to 15. Anything unmatched, such as String or Binary, becomes VARCHAR and keeps its current
     * length.
     */
    void setDataTypeID(Column c) {

        if (Helper.match(c.dataType, "Boolean")) {
            c.sqlType = SQLTypes.BOOLEAN;
        } else if (Helper.match(c.dataType, "Integer")) {
            //in case of Java Integer limit
            c.sqlType = SQLTypes.INTEGER;
        } else if (Helper.match(c.dataType, "Long")) {
            c.sqlType = SQLTypes.BIGINT;
        } else if (Helper.match(c.dataType, "Float")) {
            c.sqlType = SQLTypes.DOUBLE;
        } else if (Helper.match(c.dataType, "Double")) {
            c.sqlType = SQLTypes.DOUBLE;
        } else if (Helper.match(c.dataType, "Date")) {
            c.sqlType = SQLTypes.DATE;
        } else if (Helper.match(c.dataType, "Time")) {
            c.sqlType = SQLTypes.VARCHAR;
            c.length = 15;
        } else if (Helper.match(c.dataType, "SmallInteger")) {
            c.sqlType = SQLTypes.INTEGER;
        } else if (Helper.match(c.dataType, "SmallInt")) {
            c.sqlType = SQLTypes.INTEGER;
        } else if (Helper.match(c.dataType, "Small")) {
            c.sqlType = SQLTypes.INTEGER;
        } else if (Helper.match(c.dataType, "BigInteger")) {
            c.sqlType = SQLTypes.BIGINT;
        } else if (Helper.match(c.dataType, "BigInt")) {
            c.sqlType = SQLTypes.BIGINT;
        } else if (Helper.match(c.dataType, "Big")) {
            c.sqlType = SQLTypes.BIGINT;
        } else if (Helper.match(c.dataType, "Timestamp")) {
            c.sqlType = SQLTypes.TIMESTAMP;
        } else {
            // String, Binary and other SQL Types
            c.sqlType = SQLTypes.VARCHAR;
        }
    }

    /**
     * Registers df as a temp view and runs one query that takes max(length(col)) for each column.
     * Each result is scaled by multiplier, or set to 256 when it is null, capped and rounded by
     * getProperSizing. Types are then set and two bookkeeping columns are fixed up. An aggregate
     * without grouping always returns one row, so get(0) succeeds even on an empty frame; all its
     * values are null and every column starts at 256.
     */
    public List<Column> getColumnsWithSize(BaseStep step, Dataset<Row> df, int multiplier) throws Exception {
        List<Column> output = new ArrayList<>();
        try {
            //column sizing is here
            //sample max length here.
            String view_name = runCreateView(step, df);
            String expression = "";

            output = getColumns(df);
            for (Column c : output) {
                if (expression.length() == 0) {
                    expression = "max(length(" + Helper.tQuote(c.columnName) + ")) as " + Helper.tQuote(c.columnName);
                } else {
                    expression += ", max(length(" + Helper.tQuote(c.columnName) + ")) as " + Helper.tQuote(c.columnName);
                }
            }
            String selectSQL = "select " + expression + " from " + view_name;
            Dataset<Row> sdf = runSQL(step, selectSQL, "profiling metadata size changes..");
            Row firstRow = sdf.collectAsList().get(0);
            String tVal = "<null>";
            Object tObject = null;
            for (int i = 0; i < firstRow.size(); i++) {
                int size = 15;
                tVal = "<null>";
                tObject = firstRow.get(i);
                if (tObject != null) {
                    tVal = firstRow.get(i).toString();
                    // Worked example: a max length of 10 with multiplier 2 gives 20, which
                    // getProperSizing turns into 24.
                    size = Integer.parseInt(tVal);
                    size = size * multiplier;
                } else {
                    //in some cases we just read 100 files that might have no data for the column
                    //this is also the casing that blocks of data might be larger
                    size = 256;
                }
                // Anything above 60000 is clamped to 32767 before rounding, which then gives
                // 32768.
                if (size > 60000) {
                    size = 32767;
                }
                output.get(i).length = size;

                //Oracle fix
                output.get(i).length = getProperSizing(size);
            }
            for (Column c : output) {
                // setDataTypeID runs after sizing, so a Time column has its sampled length
                // replaced by 15.
                setDataTypeID(c);
                // _file_md5 is fixed at VARCHAR(32), whatever was sampled.
                if (Helper.match(c.columnName, "_file_md5")) {
                    c.sqlType = SQLTypes.VARCHAR;
                    c.length = 32;
                }
                // _file_name is raised to at least 128 but keeps a larger sampled length.
                if (Helper.match(c.columnName, "_file_name")) {
                    c.sqlType = SQLTypes.VARCHAR;
                    // file name length is in data object
                    if (c.length < 128L) {
                        c.length = 128L;
                    }
                }
            }
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Rounds up to the next multiple of 8 strictly above size: 9 gives 16, 20 gives 24, and an
     * exact 16 still gives 24. Any size of 8 or less, including zero or a negative value, gives 8.
     */
    int getProperSizing(int size) {
        if (size <= 8) {
            return 8;
        } else {
            int dividor = size / 8;
            int multiplier = dividor + 1;
            return multiplier * 8;
        }
    }

    /**
     * Builds a preview of at most 100 rows. The first line holds the encoded column names, and
     * each row follows on its own line with values encoded one by one and joined by commas. Nulls
     * show as "<null>", and values longer than 125 characters are cut to their first 120 plus
     * "...", so a 130-character value becomes 123 characters. There is no trailing newline.
     */
    @Override
    public String getDataGrid(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception {
        connect();
        try {

            Dataset<Row> dataSet = getDataFrame(step, arg, objectPathCustom);
            Dataset<Row> limited = dataSet.limit(100);
            String retval = "";
            for (Tuple2<String, String> tuple2 : limited.dtypes()) {
                if (retval.length() == 0) {
                    retval = Crypt.encodeStr(tuple2._1);
                } else {
                    retval += "," + Crypt.encodeStr(tuple2._1);
                }
            }

            String tVal = "<null>";
            Object tObject = null;
            for (Row r : limited.collectAsList()) {
                retval += "\n";
                for (int i = 0; i < r.size(); i++) {
                    tVal = "<null>";
                    tObject = r.get(i);
                    if (tObject != null) {
                        tVal = r.get(i).toString();
                    }
                    if (tVal.length() > 125) {
                        tVal = tVal.substring(0, 120) + "...";
                    }
                    if (i == 0) {
                        retval += Crypt.encodeStr(tVal);
                    } else {
                        retval += "," + Crypt.encodeStr(tVal);
                    }
                }
            }
            return retval;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same preview format as getDataGrid, but read through getDataFrameLocal, so it follows the
     * local path rules and the lowercase "json" parser route.
     */
    public String getDataGridLocal(AgentArg arg, String objectPathCustom) throws Exception {
        connect();
        try {

            Dataset<Row> dataSet = getDataFrameLocal(arg, objectPathCustom);
            Dataset<Row> limited = dataSet.limit(100);
            String retval = "";
            for (Tuple2<String, String> tuple2 : limited.dtypes()) {
                if (retval.length() == 0) {
                    retval = Crypt.encodeStr(tuple2._1);
                } else {
                    retval += "," + Crypt.encodeStr(tuple2._1);
                }
            }

            String tVal = "<null>";
            Object tObject = null;
            for (Row r : limited.collectAsList()) {
                retval += "\n";
                for (int i = 0; i < r.size(); i++) {
                    tVal = "<null>";
                    tObject = r.get(i);
                    if (tObject != null) {
                        tVal = r.get(i).toString();
                    }
                    if (tVal.length() > 125) {
                        tVal = tVal.substring(0, 120) + "...";
                    }
                    if (i == 0) {
                        retval += Crypt.encodeStr(tVal);
                    } else {
                        retval += "," + Crypt.encodeStr(tVal);
                    }
                }
            }
            return retval;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same preview format as getDataGrid, but over a local Parquet path read by
     * getDataFrameLocalParquet.
     */
    public String getDataGridLocalParquet(String objectPathCustom) throws Exception {
        connect();
        try {

            Dataset<Row> dataSet = getDataFrameLocalParquet(objectPathCustom);
            Dataset<Row> limited = dataSet.limit(100);
            String retval = "";
            for (Tuple2<String, String> tuple2 : limited.dtypes()) {
                if (retval.length() == 0) {
                    retval = Crypt.encodeStr(tuple2._1);
                } else {
                    retval += "," + Crypt.encodeStr(tuple2._1);
                }
            }

            String tVal = "<null>";
            Object tObject = null;
            for (Row r : limited.collectAsList()) {
                retval += "\n";
                for (int i = 0; i < r.size(); i++) {
                    tVal = "<null>";
                    tObject = r.get(i);
                    if (tObject != null) {
                        tVal = r.get(i).toString();
                    }
                    if (tVal.length() > 125) {
                        tVal = tVal.substring(0, 120) + "...";
                    }
                    if (i == 0) {
                        retval += Crypt.encodeStr(tVal);
                    } else {
                        retval += "," + Crypt.encodeStr(tVal);
                    }
                }
            }
            return retval;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Cached after the first non-null read of dir.data.
     */
    String dataDir = null;

    /**
     * A null setting is looked up again on every call. An empty one is cached and throws each
     * time, just like null.
     */
    public String getDataDir() throws Exception {
        if (dataDir == null) {
            dataDir = configArg.getString("dir.data");
        }
        if (Helper.isNullOrEmptyStr(dataDir)) {
            throw new Exception("Data dir cannot be initialized");
        }
        return dataDir;
    }

    /**
     * Cache, tmp and magic folders all sit directly under the configured data directory.
     */
    public String getCacheDir() throws Exception {
        return getDataDir() + "/cache";
    }

    public String getTempDir() throws Exception {
        return getDataDir() + "/tmp";
    }

    public String getMagicDir() throws Exception {
        return getDataDir() + "/magic";
    }

    /**
     * Step variables are substituted before parsing, and spark.sql parses and analyses now but
     * runs nothing until an action. On a parse or analysis error, the unsubstituted text is logged
     * and the exception is rethrown.
     */
    public Dataset<Row> runSQL(BaseStep step, String selectSQL, String comment) throws Exception {
        try {
            String query = step.getVarData(selectSQL);
            Dataset<Row> df = spark.sql(query);
            //ToDo should print failures in step and after logged in ProcessFlow as reference.
            step.dbLogInfo("[" + Helper.caps(comment) + " -> DataFrame] " + query);
            return df;
        } catch (Exception e) {
            step.dbLogError("[" + Helper.caps(comment) + " -> DataFrame] Error: " + selectSQL);
            throw e;
        }
    }

    /**
     * The name comes from the step's temp-table GUID, and createOrReplace silently replaces any
     * view already using it. The view lives only in this Spark session.
     */
    public String runCreateView(BaseStep step, Dataset<Row> df) throws Exception {
        try {
            String view_name = step.getTempTableGuid();
            df.createOrReplaceTempView(view_name);
            step.dbLogInfo(Helper.caps("DataFrame -> View [" + view_name + "]"));
            return view_name;
        } catch (Exception e) {
            step.dbLogError(Helper.caps("Error converting data frame to view"));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * count() is the action that fills the cache requested by persist and also gives the row count
     * reported in the metrics. The metrics key is the objectPath argument for SparkDataFrame steps
     * and the step name otherwise.
     */
    public void persist(BaseStep step, Dataset<Row> df, StorageLevel storageLevel, String comment) throws Exception {
        try {
            df.persist(storageLevel);
            long rows = df.count();
            String object_name = step.stepName;
            if (step instanceof SparkDataFrame) {
                object_name = ((SparkDataFrame)step).arg.getString("objectPath");
            }
            step.addMetrics(object_name, MetricsType.Rows_Cached, "" + rows, storageLevel.toString());
            String str = "[" + Helper.caps("Persist " + comment) + "] -> " +
                    Helper.caps(storageLevel.toString() + " with rowcount of " + rows + " rows");
            step.dbLogInfoSQL(rows, str);
        } catch (Exception e) {
            step.dbLogError("Error while attempting to persist using " + storageLevel.toString());
            throw e;
        }
    }
    /**
     * Deletes fs.prefix + directory recursively with no separator added, so directory needs its
     * own leading "/". Every failure, including connect errors, is ignored.
     */
    public void dropHdfsDirectory(String directory) {
        try {
            connect();
            hdfs.delete(new Path(configArg.getString("fs.prefix") + directory), true);
        }
        catch (Exception e) {

        }
    }

    /**
     * The path gets step variables but no fs.prefix, and the delete is recursive. True only means
     * nothing threw; a missing path also returns true. The finally block disconnects on every
     * exit, so the next call reconnects.
     */
    @Override
    public boolean cleanFiles(BaseStep step, String path) {
        Path targetPath = new Path(step.getVarData(path));
        try {
            connect();
            hdfs.delete(targetPath, true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(step, "Cannot delete target path: " + targetPath);
            return false;
        } finally {
            disconnect();
        }
    }

    /**
     * Copies to the local target only files stamped after the step's current watermark; with a
     * watermark of 1000, a file at 1000 is skipped and one at 1001 is copied. Each copy pushes the
     * step's next watermark forward, and file count and byte size are recorded as metrics. Unlike
     * cleanFiles and putFiles, the connection is left open.
     */
    @Override
    public boolean pullFiles(BaseStep step, List<MaestroDataObject> remoteFiles, String target_path) {
        try {
            connect();

            //transfer each files that we found after this watermark
            File dir = new File(step.getVarData(target_path));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            int downloadCount = 0;
            long size = 0;
            for (MaestroDataObject mdo : remoteFiles) {
                if (mdo.LAST_MODIFIED_DATE > step.getCurrentWatermark()) {
                    // Both source and destination go through step variable substitution; the
                    // remote PATH is used without fs.prefix.
                    hdfs.copyToLocalFile(
                            new Path(step.getVarData(mdo.PATH)),
                            new Path(step.getVarData(dir.getAbsolutePath() + "/" + mdo.NAME))
                    );
                    step.dbLogInfo("Pulling: " + mdo.PATH + " --> " + dir.getAbsolutePath());
                    downloadCount++;

                    step.updateNextWatermark(mdo.LAST_MODIFIED_DATE);
                }
            }
            try {
                //Last modified date will seize folders that are used in HDFS etc. Lets calculate the size
                for (File f : dir.listFiles()) {
                    size += f.length();
                }
            } catch (Exception e) {

            }
            dbLogInfo(step, "Downloaded " + downloadCount + " file(s) to " + target_path);
            step.addMetrics("[" + connectionType + "] " + target_path, MetricsType.Files_Staged, "" + downloadCount);
            step.addMetrics("[" + connectionType + "] " + target_path, MetricsType.Size_Bytes_Staged, "" + size);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(step, "Cannot download files");
            return false;
        }
    }

    /**
     * Creates the target directory, ignoring any mkdirs failure, then copies each local file into
     * it. byte_counter adds up the SIZE values the caller supplied, not sizes measured after the
     * copy. The connection is closed in finally.
     */
    @Override
    public boolean putFiles(BaseStep step, List<MaestroDataObject> files, String path) {
        Path targetPath = new Path(step.getVarData(path));
        long byte_counter = 0;
        try {
            connect();
            try {
                hdfs.mkdirs(targetPath);
            } catch (Exception e) {

            }
            for (MaestroDataObject f : files) {
                hdfs.copyFromLocalFile(
                        new Path(f.PATH), targetPath
                );
                byte_counter += f.SIZE;
            }
            dbLogInfo(step, "Copied " + files.size() + " file(s) to " + targetPath);
            step.addMetrics("[" + connectionType + "] " + path, MetricsType.Files_Staged, files.size());
            step.addMetrics("[" + connectionType + "] " + path, MetricsType.Size_Bytes_Staged, "" + byte_counter);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(step, "Error transferring file to S3");
            return false;
        } finally {
            disconnect();
        }
    }

    /**
     * Column names and types for a local source, read through getDataFrameLocal and mapped the
     * same way as getColumns.
     */
    public List<Column> getColumnsLocal(AgentArg arg, String objectPathCustom) throws Exception {
        List<Column> output = new ArrayList<>();
        try {
            Dataset<Row> dataSet = getDataFrameLocal(arg, objectPathCustom);

            for (Tuple2<String, String> tuple2 : dataSet.dtypes()) {
                Column col = new Column(tuple2._1, tuple2._2.replace("Type", ""));
                output.add(col);
            }
            return output;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Column names and types for a local Parquet path, read through getDataFrameLocalParquet.
     */
    public List<Column> getColumnsLocalParquet(String objectPathCustom) throws Exception {
        List<Column> output = new ArrayList<>();
        try {
            Dataset<Row> dataSet = getDataFrameLocalParquet(objectPathCustom);

            for (Tuple2<String, String> tuple2 : dataSet.dtypes()) {
                Column col = new Column(tuple2._1, tuple2._2.replace("Type", ""));
                output.add(col);
            }
            return output;
        } catch (Exception e) {
            throw e;
        }
    }

    //register UDF library available to this session
    public void registerUDF() {
        // Each UDF becomes callable by the quoted name in any SQL on this session, with the
        // declared return type. Any failure is logged only, so connectChild goes on as if the UDFs
        // were present.
        try {
            spark.udf().register("iEncode", new MEncode(), DataTypes.StringType);
            spark.udf().register("iDecode", new MDecode(), DataTypes.StringType);
            spark.udf().register("iUtf8", new MUtf8(), DataTypes.StringType);
            spark.udf().register("iM2Long0", new MToLong0(), DataTypes.LongType);
            spark.udf().register("iTrim", new MTrim(), DataTypes.StringType);
            spark.udf().register("cidrContainsIP", new IPInCIDR(), DataTypes.BooleanType);
            Helper.stdInfo("Registered ELTMaestro Spark UDF(s)");
        } catch (Exception e) {
            Helper.stdErr("Error Registering ELTMaestro Spark UDF(s)");
        }
    }
    /**
     * Reads each local file newer than the step's watermark and merges them. Then it either writes
     * a metadata profile and returns null, or reshapes the merged frame to match a saved profile,
     * registers it as a view and returns it. A path that is a file is read alone; for a directory,
     * only its direct entries are taken, with no recursion. A missing path throws.
     */
    public Dataset<Row> getDataFrameLocalMerged(BaseStep step, AgentArg arg,
                                                String folderPathLocal) throws Exception {
        connect();
        List<File> localFiles = new ArrayList<File>();

        // The path goes through this connection's variable substitution twice, once here and once
        // when the File is built.
        String pattern = this.getVarData(folderPathLocal);

        pattern = "/" + Helper.trim(pattern);
        File f = new File(this.getVarData(pattern));
        if (!f.exists()) {
            throw new Exception("Path does not exist: " + pattern);
        }
        if (!f.isDirectory()) {
            localFiles.add(f);
        }
        if (f.isDirectory()) {
            for (File fr : f.listFiles()) {
                localFiles.add(fr);
            }
        }

        boolean runProfile = false;
        DataFrameMerger merger = new DataFrameMerger(
                Helper.isTrue(arg.getArgValue("isEnforceUTF8")));
        for (File lFile : localFiles) {
            // The file's millisecond timestamp is compared with the watermark, while the merger
            // gets it in seconds (lastModified / 1000). The next watermark is advanced after each
            // file is added.
            if (lFile.lastModified() > step.getCurrentWatermark()) {
                String checksum = Helper.getMd5(lFile);
                Dataset<Row> df = getDataFrameLocal(arg, lFile.getAbsolutePath());
                merger.addDataFrame(step, this, df, lFile.getName(), lFile.lastModified() / 1000, checksum);

                //update watermark here, no solution about tracing back during ex
                step.updateNextWatermark(lFile.lastModified());
            }
        }
        Dataset<Row> ds = merger.getMergedDataFrame();
        // Profiling runs when no profile exists yet for objectPath or when isEnforceMetadata is
        // true. It writes the merged frame's metadata file and returns null, so a caller gets no
        // frame on that run.
        if (!Helper.hasMetaProfile(arg.getString("objectPath"))) {
            runProfile = true;
        }
        if (Helper.isTrue(arg.getArgValue("isEnforceMetadata"))) {
            //add column or any type of metadata changes, remade the meta
            runProfile = true;
        }
        if (runProfile) {
            step.info("Schema lock: off");

            Helper.writeMetaFileData(ds, Helper.getMetaFilePathLocal(arg.getString("objectPath")));

            return null;
        } else {
            step.info("Schema lock: on");

            //should enforce schema, align the local df metadata with the data schema in the parquet schema
            Dataset<Row> df2 = getDataFrameLocalParquet(Helper.getMetaFilePathLocal(arg.getString("objectPath")).getAbsolutePath());

            List<Column> meta_columns = getColumns(df2);
            List<Column> data_columns = getColumns(ds);

            String expression = "";

            // The profile's columns decide the output order and set. With profile (id, name) and
            // data (id, extra), the select is "id, cast(null as String) as name": extra is dropped
            // and the missing name is filled with typed nulls.
            for (Column mc : meta_columns) {
                String expr = "";
                if (Helper.columnExists(mc.columnName, data_columns)) {
                    expr = mc.columnName;
                } else {
                    expr = "cast(null as " + mc.dataType + ") as " + mc.columnName;
                }
                if (expression.length() == 0) {
                    expression = expr;
                } else {
                    expression += ", " + expr;
                }
            }
            String view_name = runCreateView(step, ds);

            String selectSQL = "select " + expression + " from " + view_name;

            Dataset<Row> castedDF = runSQL(step, selectSQL, "prepare sql");
            // The step's outputMeta points at a second temp view of the aligned frame, with the
            // profile's column list and the system default catalog and schema placeholders.
            step.outputMeta.df = castedDF;
            step.outputMeta.tableOrViewName = runCreateView(step, castedDF);
            step.outputMeta.objectType = MetaTypes.SPARK_VIEW;
            step.outputMeta.columnsList= meta_columns;
            step.outputMeta.catalogName = "$SYSTEM_DEFAULT_DATABASE";
            step.outputMeta.schemaName = "$SYSTEM_DEFAULT_SCHEMA";

            return castedDF;
        }
    }

    /**
     * Registered files are deleted by cleanup, which destroySC runs first.
     */
    public void addTempFile(File f) {
        TEMP_FILES.add(f);
    }

    /**
     * Folders and files still on disk are deleted through Helper.deleteFolder. The list is not
     * cleared here, and the first exception stops the loop and is only printed.
     */
    public void cleanup() {
        try {
            for (File f : TEMP_FILES) {
                if (f.exists()) {
                    Helper.deleteFolder(f);
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
}
