/*
 * Pulls the result of one source SQL query into local files, gets those files to the chosen target
 * platform and loads them into a temporary table there, then merges that table into the real
 * target and tidies up afterwards. execute() runs the first half in a set order: download, widen
 * the column metadata, stage the files, then load them into the temporary table. Its work is kept
 * in fields (localFolder, jdbcColumnMap, tmpTable, jdbcDownloader) that mergeUnlocked() and
 * cleanupUnlocked() read later, so those two should only be called after execute() has completed.
 * Each stage picks its SQL or shell command by branching on the job's platform type.
 */
package org.ixveria.engine.parallel.steps;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.OnstageRecordV2;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.ixveria.util.JdbcDataOutputConverter;

/**
 * Parallel node that handles a single onstage record from its source query through to the target;
 * an instance holds per-run state, so reuse it only for one record.
 */
public class ParallelJdbcProcessorNode extends ParallelNode
{
    /**
     * Whether the downloader writes compressed files; set on for Snowflake, Redshift and
     * Yellowbrick jobs and forced off for Exasol.
     */
    boolean compress = false;
    /**
     * Folder that holds the downloaded part files; stage, load and cleanup all walk it with
     * listFiles(), and cleanupUnlocked() deletes it.
     */
    File localFolder;
    long byteSize;
    /**
     * Record that supplies source connection, catalog, table, key columns, target names and
     * identifier quoting for every statement built here.
     */
    public OnstageRecordV2 record;

    /**
     * Source SQL that the downloader runs; when execute() fails it is also logged so the failing
     * statement can be seen.
     */
    String query = "";

    /**
     * Column metadata keyed by 1-based column position. It may be set before execute() and is then
     * merged into rather than replaced, and it drives every column list and DDL string built
     * below.
     */
    public HashMap<Integer, Column> jdbcColumnMap = null;

    /**
     * Keeps the record and query only; no connection or folder work happens until execute() is
     * called.
     */
    public ParallelJdbcProcessorNode(BaseStep base_step, String alias_name, OnstageRecordV2 onstage_record, String sql)
    {
        super(base_step, alias_name);

        record = onstage_record;

        query = sql;
    }

    /**
     * Kept as a field because mergeUnlocked() reads its delimiter for the Firebolt external table
     * after execute() has finished.
     */
    JdbcDataOutputConverter jdbcDownloader = null;

    /**
     * Runs download, metadata merge, stage and load to the temporary table in that order, stopping
     * at the first step that does not report success; any exception logs the query and gives
     * FAILED.
     */
    @Override
    public MaestroState execute()
    {
        try
        {
            state = MaestroState.RUNNING;

            // Only created when absent, so a map set by a caller is widened by updateMetaData()
            // rather than thrown away.
            if (jdbcColumnMap == null)
                jdbcColumnMap = new HashMap<>();

            // Default part size is 268435456 bytes (256 MiB). The configured
            // $SCHEMALOADERPARTSIZEBYTES replaces it only when its extracted number is above
            // 4294967296; for example a setting of 1073741824 keeps the 256 MiB default.
            long byteSize = 268435456L;

            if (Helper.extractNumber(step.getVarData("$SCHEMALOADERPARTSIZEBYTES")) > 4294967296L)
                byteSize = Long.parseLong(step.getVarData("$SCHEMALOADERPARTSIZEBYTES"));

            if (step.job.jobType == JobTypes.SNOWFLAKE || step.job.jobType == JobTypes.REDSHIFT || step.job.jobType == JobTypes.YELLOWBRICK)
                compress = true;

            // An empty tag gives a folder name with no dot suffix.
            localFolder = generateTempFolder("");

            jdbcDownloader = new JdbcDataOutputConverter(step, localFolder, record.sourceConnectionName, record.sourceCatalog, query, record.isEncodedData);

            // ClickHouse, Firebolt and Exasol get plain HH:mm:ss time and yyyy-MM-dd HH:mm:ss
            // timestamp text in the files; the other platforms keep whatever formats the
            // downloader already has.
            if (step.job.jobType == JobTypes.CLICKHOUSE)
            {
                jdbcDownloader.timeFormat = new SimpleDateFormat("HH:mm:ss");
                jdbcDownloader.timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else if (step.job.jobType == JobTypes.FIREBOLT)
            {
                jdbcDownloader.timeFormat = new SimpleDateFormat("HH:mm:ss");
                jdbcDownloader.timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else if (step.job.jobType == JobTypes.EXASOL)
            {
                jdbcDownloader.timeFormat = new SimpleDateFormat("HH:mm:ss");
                jdbcDownloader.timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                compress = false;

                step.info("Compress: " + compress);
            }

            // The downloader splits its output into part files of about byteSize bytes inside
            // localFolder, and each later step works per file.
            if (!jdbcDownloader.downloadDataToFolder(this, localFolder, byteSize, compress))
                return MaestroState.FAILED;

            // Must run before stage and load, because the temporary table DDL is built from
            // jdbcColumnMap.
            updateMetaData(jdbcDownloader.jdbcColumnMap);

            // Copy to stage
            if (stage() != MaestroState.COMPLETE)
                return MaestroState.FAILED;

            // Load 2 Temp
            if (load2Temp() != MaestroState.COMPLETE)
                return MaestroState.FAILED;

            return MaestroState.COMPLETE;
        }
        catch (Exception e)
        {
            // Logging the SQL is best effort; a failure here is swallowed so that the original
            // error still ends in FAILED.
            try {
                // store the failed SQL for humans to read it
                step.dbLogErrorSQL(query, e.toString());
            } catch (Exception e2) {}; // we don't care if we log OK or not from this point in time

            e.printStackTrace();
            return MaestroState.FAILED;
        }
    }

    /**
     * Builds a path under the temp directory from batch run number, job id, step id, a Helper
     * counter value, and the lower-cased, trimmed names of the source connection and table; a
     * non-empty tag is added after a dot, so tag "csv" ends the name with ".csv".
     */
    protected File generateTempFolder(String tag)
    {
        if (Helper.isNullOrEmptyStr(tag))
            return new File(PG.MAESTRO_TMP_DIR + "/tmp_" + this.step.job.batchRunNumber + "_" + this.step.job.jobId + "_" + this.step.stepID + "_" + Helper.getGuidCounter() + "_" + Helper.getProperName(record.sourceConnectionName).toLowerCase().trim() + "_" + Helper.getProperName(record.sourceTable).toLowerCase().trim());

        return new File(PG.MAESTRO_TMP_DIR + "/tmp_" + this.step.job.batchRunNumber + "_" + this.step.job.jobId + "_" + this.step.stepID + "_" + Helper.getGuidCounter() + "_" + Helper.getProperName(record.sourceConnectionName).toLowerCase().trim() + "_" + Helper.getProperName(record.sourceTable).toLowerCase().trim() + "." + tag);
    }

    /**
     * Merges a freshly read column map into jdbcColumnMap position by position. It assumes keys
     * run from 1 to size with no gaps. Where a position already exists only the length can grow,
     * for example 20 widened by a new 35 becomes 35; new positions are stored as clones so the
     * downloader's own objects are never shared.
     */
    public void updateMetaData(HashMap<Integer, Column> jdbc_column_map)
    {
        for(int i=1;i<=jdbc_column_map.size();i++)
        {
            if (jdbcColumnMap.containsKey(i))
            {
                Column existing = jdbcColumnMap.get(i);
                Column newColumn = jdbc_column_map.get(i);

                if (newColumn.length > existing.length)
                    existing.length = newColumn.length;
            }
            else
                jdbcColumnMap.put(i, jdbc_column_map.get(i).clone());
        }
    }

    /**
     * Joins the quoted target names of all columns in position order with ", ", for example a and
     * b give quoteTarget(a) + ", " + quoteTarget(b); this is the column list used by the CDC
     * insert.
     */
    public String getTargetColumnsCSVQuoted()
    {
        String output = "";

        for(int i=1;i<=jdbcColumnMap.size();i++)
        {
            Column c = jdbcColumnMap.get(i);

            if (output.length() > 0)
                output = output + ", " + record.quoteTarget(c.columnName);
            else
                output = record.quoteTarget(c.columnName);
        }

        return output;
    }

    /**
     * Builds the "name type, name type" body of CREATE TABLE statements. It changes the Column
     * objects themselves, mapping each type for the job's platform and, for ClickHouse, wrapping
     * every non-key column as Nullable(type).
     */
    public String getTargetColumnsDDLCSVQuoted()
    {
        String output = "";

        for(int i=1;i<=jdbcColumnMap.size();i++)
        {
            Column c = jdbcColumnMap.get(i);

            c.updateDataType(step.job.jobType);

            // The "nullable" check stops a second wrap when this method runs again on the same
            // columns, as it does several times during a Firebolt merge; key columns stay non-null
            // so they can be used in ORDER BY.
            if (record.step.job.jobType == JobTypes.CLICKHOUSE && !Arrays.asList(record.keyArray).contains(c.columnName) && !c.dataType.toLowerCase().contains("nullable"))
                    c.dataType = "Nullable(" + c.dataType + ")";

            if (output.length() > 0)
                output = output + ", " + record.quoteTarget(c.columnName) + " " + c.dataType;
            else
                output = record.quoteTarget(c.columnName) + " " + c.dataType;
        }

        return output;
    }

    /**
     * Gives the ORDER BY list for the ClickHouse MergeTree table, preferring the record's key
     * columns.
     */
    public String getSortColumnsCSV()
    {
        int counter = 1;
        String output = "";

        if (record.keyArray.length > 0)
        {
            step.info("Key array length found");

            // The break comes after appending, so at most the first three keys are used: keys a,
            // b, c, d give the quoted forms of a, b and c joined by "," with no space.
            for(int i=0;i<record.keyArray.length;i++) {

                if (output.length() > 0)
                    output = output + "," + record.quoteTarget(record.keyArray[i]);
                else
                    output = record.quoteTarget(record.keyArray[i]);

                if (i >= 2)
                    break;
            }

            return output;
        }

        step.info("Key array length not found");

        // With no keys, the leading columns in position order are used, up to Helper.SORT_COL_MAX
        // of them, joined by ", ".
        for(int i=1;i<=jdbcColumnMap.size();i++)
        {
            Column c = jdbcColumnMap.get(i);

            if (output.isEmpty())
                output = record.quoteTarget(c.columnName);
            else
                output = output + ", " + record.quoteTarget(c.columnName);

            if (counter >= Helper.SORT_COL_MAX)
                break;

            counter++;
        }

        return output;
    }

    /**
     * Copies every local part file to the platform's staging area. Only Snowflake, Redshift and
     * Firebolt have an upload step; every other platform reads the files straight from localFolder
     * during the load, so it returns COMPLETE here without doing anything.
     */
    private MaestroState stage()
    {
        GeneralConnection gc = null;

        // Only used as it stands by the Snowflake branch; the Redshift and Firebolt branches
        // replace it with the agent argument "uploadCommand".
        String STAGE_COMMAND = record.step.getVarData("$STAGE_COMMAND");

        try
        {
            if (record.step.job.jobType == JobTypes.SNOWFLAKE)
            {
                // One stage command per file, with $LOCALFILE set to the full path and $FILENAME
                // to the bare name; the first failing command ends the stage with FAILED.
                for (final File f : localFolder.listFiles())
                {
                    String query = STAGE_COMMAND.replace("$LOCALFILE", f.getAbsolutePath()).replace("$FILENAME", f.getName());

                    if (!Helper.runStageCommand(record.step, query, true))
                        return MaestroState.FAILED;
                }

                return MaestroState.COMPLETE;
            }
            else if (record.step.job.jobType == JobTypes.REDSHIFT)
            {
                // The S3 connection name itself goes through variable substitution before lookup,
                // and the connection's getVarData later fills its own values into the upload
                // template.
                gc = GeneralConnectionProvider.getGeneralConnection(step.getVarData(record.agentArg.getArgValue("s3Connection")));
                STAGE_COMMAND = record.agentArg.getArgValue("uploadCommand");

                String s3command = gc.getVarData(STAGE_COMMAND);

                for (final File f : localFolder.listFiles()) {
                    // Files are uploaded under the record's group GUID, which mergeUnlocked()
                    // later uses as the temporary table name and in the COPY command, so all files
                    // of a group land under one prefix.
                    if (!Helper.runStageCommand(record.step, gc.getVarData(s3command).replace("$LOCALFILE", f.getAbsolutePath()).replace("$GUID", record.getGroupGuid()), false))
                        return MaestroState.FAILED;
                }

                return MaestroState.COMPLETE;
            }
            else if (record.step.job.jobType == JobTypes.FIREBOLT)
            {
                gc = GeneralConnectionProvider.getGeneralConnection(step.getObjectStorageConnectionName());
                STAGE_COMMAND = record.agentArg.getArgValue("uploadCommand");

                // Credentials go to the upload shell command's environment, not onto its command line.
                for (final File f : localFolder.listFiles()) {
                    // Firebolt takes its object storage connection from the step rather than from
                    // an agent argument.
                    if (!Helper.runStageCommand(record.step, gc.getVarData(STAGE_COMMAND).replace("$LOCALFILE", f.getAbsolutePath()).replace("$GUID", record.getGroupGuid()), true, Helper.awsCredentials(gc)))
                        return MaestroState.FAILED;
                }

                return MaestroState.COMPLETE;
            }

            return MaestroState.COMPLETE;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            record.step.dbLogError(e);
        }
        finally
        {
            // The connection is disconnected and disposed on every path, including early returns;
            // any errors during this teardown are ignored.
            try {
                if (gc != null)
                    gc.disconnect();

                Helper.dispose(gc);
            } catch (Exception e) {}
        }

        return MaestroState.FAILED;
    }

    /**
     * Name of the temporary table; set by load2Temp() and, for Redshift and Firebolt, replaced by
     * the group GUID in mergeUnlocked(), and cleanupUnlocked() drops whatever name it holds last.
     */
    String tmpTable = "";

    /**
     * Runs the Snowflake per-file COPY statements as parallel SQL nodes, up to eight at once.
     */
    ParallelGroupNode load2TempManager = new ParallelGroupNode(8);

    /**
     * Set when a ClickHouse file load command fails; the load still returns COMPLETE, and
     * cleanupUnlocked() reports the folder as an error.
     */
    boolean hasLoadErrors = false;

    /**
     * Creates a fresh temporary table named from the step's GUID and fills it from the local or
     * staged files in whatever way the platform supports. Leaving a branch through its catch
     * reaches the final "Unknown error.." log and returns FAILED.
     */
    private MaestroState load2Temp()
    {
        tmpTable = record.step.getGuidName();

        if (record.step.job.jobType == JobTypes.SNOWFLAKE)
        {
            // PARALLELIZE
            load2TempManager.setMaxThreads(8);

            // Each branch takes the MPP connection from the step and releases it in its finally
            // block through Helper.unlock.
            JdbcConnection jc = null;

            try
            {
                jc = record.step.getMppConnection();

                String createTempTableQuery = "create table " + jc.tbl(tmpTable) + " (" + getTargetColumnsDDLCSVQuoted() + ")";

                jc.connect(record.step, jc.mppCatalog);

                if (!jc.executeQueryLessVerbose(record, jc.mppCatalog, createTempTableQuery))
                    return MaestroState.FAILED;

                for (final File f : localFolder.listFiles())
                {
                    // $FILENAME is the bare file name, which matches the names used by the stage
                    // command, so each COPY reads the file uploaded by stage().
                    String copyCommand = record.step.getVarData("$LOAD_COMMAND").replace("$TARGET", jc.tbl(tmpTable)).replace("$FORMAT_NAME", record.step.getVarData("$FORMAT_NAME")).replace("$FILENAME", f.getName());

                    ParallelSQLNode thread = new ParallelSQLNode(record.step, "Parallel-Loader_" + f.getName(), jc.connectionName, jc.mppCatalog, copyCommand);
                    load2TempManager.addNodeStart(thread);

                    // A 100 ms pause between starts spreads out when the loader threads begin.
                    Helper.sleepMilliSeconds(100);
                }

                // The group's combined exit status is used as the result for Snowflake.
                MaestroState return_state = load2TempManager.getExitStatus();

                return return_state;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally {
                Helper.unlock(jc);
            }
        }
        else if (record.step.job.jobType == JobTypes.REDSHIFT)
        {
            // Already loaded
            return MaestroState.COMPLETE;
        }
        else if (record.step.job.jobType == JobTypes.FIREBOLT)
        {
            // Already loaded
            return MaestroState.COMPLETE;
        }
        else if (record.step.job.jobType == JobTypes.YELLOWBRICK)
        {
            // Yellowbrick loads each file by running a local shell loader whose connection details
            // come from the YBHOST, YBPORT and YBUSER environment values.
            JdbcConnection jc = null;

            try
            {
                jc = record.step.getMppConnection();

                String createTempTableQuery = "create table " + jc.tbl(tmpTable) + " (" + getTargetColumnsDDLCSVQuoted() + ")";

                jc.connect(record.step, jc.mppCatalog);

                if (!jc.executeQuery(record.step, jc.mppCatalog, createTempTableQuery))
                    return MaestroState.FAILED;

                for (final File f : localFolder.listFiles())
                {
                    // Double quotes in the table name are escaped with backslashes because the
                    // name goes inside a shell command; each file gets its own .log and .bad file
                    // next to it.
                    String copyCommand = record.step.getVarData("$LOAD_COMMAND").replace("$YBHOST", Helper.getEnvironmentValue("YBHOST")).replace("$YBPORT", Helper.getEnvironmentValue("YBPORT")).replace("$YBUSER", Helper.getEnvironmentValue("YBUSER")).replace("$YBDATABASE", jc.mppCatalog).replace("$TARGET", jc.tbl(tmpTable).replace("\"", "\\\"")).replace("$FILENAME", f.getAbsolutePath()).replace("$LOGFILE", f.getAbsolutePath() + ".log").replace("$BADFILE", f.getAbsolutePath() + ".bad");
                    // A failed loader run fails the whole load before "Success" is logged.
                    if (!Helper.executeLocalShell(record.step, copyCommand))
                        return MaestroState.FAILED;

                    record.step.dbLogInfo("Success: " + copyCommand);
                }

                return MaestroState.COMPLETE;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                Helper.unlock(jc);
            }
        }
        else if (record.step.job.jobType == JobTypes.GREENPLUM)
        {
            // Greenplum reads files over gpfdist: a gpfdist process serves the parent of
            // localFolder, so each file's address is the folder name plus "/" plus the file name.
            String extTable = "ext_" + tmpTable;
            String stageFolder = localFolder.getParentFile().getAbsolutePath();
            String fileName = localFolder.getName() + "/*.*";
            // The external table copies the temporary table's layout with LIKE and reads
            // pipe-delimited text whose first line is a header.
            String ext_table_query = "CREATE EXTERNAL TABLE $EXTERNAL_TABLE (like $TARGET) LOCATION ('gpfdist://$INTEGRATOR_HOST:$GPFDISTPORT/$FILENAME') FORMAT 'TEXT' (DELIMITER '|' null '' HEADER)";

            JdbcConnection jc = null;

            try
            {
                jc = record.step.getMppConnection();

                String createTempTableQuery = "create table " + jc.tbl(tmpTable) + " (" + getTargetColumnsDDLCSVQuoted() + ")";

                jc.connect(record.step, jc.mppCatalog);

                if (!jc.executeQuery(record.step, jc.mppCatalog, createTempTableQuery))
                    return MaestroState.FAILED;

                // The port actually used comes back from Helper.startGpfDistPort, starting from
                // $GPFDISTPORT, and is the one put into the LOCATION address.
                int gpfDistPort = Helper.startGpfDistPort(record.step, stageFolder, Integer.parseInt(record.step.getVarData("$GPFDISTPORT")));

                for (final File f : localFolder.listFiles())
                {
                    fileName = localFolder.getName() + "/" + f.getName();

                    record.info("loading: " + f.getAbsolutePath() + " using gpfdist port: " + gpfDistPort);
                    record.info(record.step.getVarData(ext_table_query));

                    String load2Ext = ext_table_query.replace("$TARGET", jc.tbl(tmpTable)).replace("$FILENAME", fileName).replace("$EXTERNAL_TABLE", jc.tbl(extTable)).replace("$GPFDISTPORT", "" + gpfDistPort);

                    // The external table has one fixed name for every file, so it is dropped after
                    // each file's insert, before the next create.
                    if (!jc.executeQuery(record.step, jc.mppCatalog, load2Ext))
                        return MaestroState.FAILED;
                    if (!jc.executeQuery(record.step, jc.mppCatalog, "insert into " + jc.tbl(tmpTable) + " select * from " + jc.tbl(extTable)))
                        return MaestroState.FAILED;

                    jc.dropExternalTable(record.step.job, jc.tbl(extTable));
                }

                return MaestroState.COMPLETE;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try {
                    // Drops the external table again on every exit, so one left behind by a failed
                    // create or insert does not remain; this runs even when the loop already
                    // dropped it.
                    jc.dropExternalTable(record.step.job, jc.tbl(extTable));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Helper.unlock(jc);
            }
        }
        else if (record.step.job.jobType == JobTypes.NETEZZA)
        {
            // Netezza load options: a JDBC remote source, pipe delimiter, backslash escapes, CR
            // and control characters allowed inside strings, the header row skipped, and logs
            // written to the load log directory.
            String options = "";

            options =  "REMOTESOURCE 'JDBC'";
            options += " delimiter '|'";
            options += " EscapeChar '\\'";
            options += " CRinString 'True'";
            options += " CtrlChars 'True'";
            options += " SkipRows 1";
            options += " LogDir '" + PG.MAESTRO_LOAD_LOG_DIR + "'";

            JdbcConnection jc = null;

            try
            {
                jc = record.step.getMppConnection();

                String createTempTableQuery = "create table " + jc.tbl(tmpTable) + " (" + getTargetColumnsDDLCSVQuoted() + ")";

                jc.connect(record.step, jc.mppCatalog);

                if (!jc.executeQuery(record.step, jc.mppCatalog, createTempTableQuery))
                    return MaestroState.FAILED;

                for (final File f : localFolder.listFiles())
                {
                    // Each file is inserted on its own through a transient EXTERNAL table, using
                    // its full local path.
                    String sql = "INSERT INTO " + jc.tbl(tmpTable) + " SELECT * FROM EXTERNAL '" + f.getAbsolutePath() + "' USING (" + options + ")";

                    try
                    {
                        // A file that fails to load fails the whole branch.
                        if (!jc.executeQuery(record.step, jc.mppCatalog, sql))
                            return MaestroState.FAILED;
                        record.step.dbLogInfo("Success: " + sql);
                    }
                    catch (Exception s)
                    {
                        record.step.dbLogError("Failed: " + sql);
                        record.step.dbLogError(s);
                        s.printStackTrace();
                        return MaestroState.FAILED;
                    }
                }

                return MaestroState.COMPLETE;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                Helper.unlock(jc);
            }
        }
        else if (record.step.job.jobType == JobTypes.EXASOL)
        {
            // The Exasol load statement comes from the agent argument "load.command" after
            // variable substitution, and $TARGET, $FILENAME and $LOCALFILE are then filled in for
            // each file.
            String LOAD_SQL = record.step.agentArg.getArgValue("load.command");
            LOAD_SQL = record.step.getVarData(LOAD_SQL);

            // Quote target identifiers to match the CSV header case
            record.isTargetQuoted = true;

            JdbcConnection jc = null;

            try
            {
                jc = record.step.getMppConnection();

                // Logged so the quoting in force when the DDL is built can be seen in the job log.
                step.dbLogInfo("Quote: (" + record.isTargetQuoted + "), Character: (" + record.quoteCharTarget + ")");

                String createTempTableQuery = "create table " + jc.tbl(tmpTable) + " (" + getTargetColumnsDDLCSVQuoted() + ")";

                jc.connect(record.step, jc.mppCatalog);

                if (!jc.executeQuery(record.step, jc.mppCatalog, createTempTableQuery))
                    return MaestroState.FAILED;

                for (final File f : localFolder.listFiles())
                {
                    String sql = LOAD_SQL.replace("$TARGET", jc.tbl(tmpTable)).replace("$FILENAME", f.getAbsolutePath()).replace("$LOCALFILE", f.getAbsolutePath());

                    try
                    {
                        if (!jc.executeQuery(record.step, jc.mppCatalog, sql))
                            return MaestroState.FAILED;
                        record.step.dbLogInfo("Success: " + sql);
                    }
                    catch (Exception s)
                    {
                        record.step.dbLogError("Failed: " + sql);
                        record.step.dbLogError(s);
                        s.printStackTrace();
                        return MaestroState.FAILED;
                    }
                }

                return MaestroState.COMPLETE;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                Helper.unlock(jc);
            }
        }
        else if (record.step.job.jobType == JobTypes.CLICKHOUSE)
        {
            // The ClickHouse client command is read from job variables; the file is piped into it
            // as pipe-delimited CSV with a header row, and date-time values are parsed leniently
            // through best_effort.
            String CLICKHOUSE_CMD = step.job.jobVariables.getVariableValue("$CLICKHOUSE_CMD");
            String LOAD_COMMAND = CLICKHOUSE_CMD + " --date_time_input_format best_effort --format_csv_delimiter=\"|\" --query=\"INSERT INTO $TARGET FORMAT CSVWithNames\" < $LOCALFILE";

            JdbcConnection jc = null;

            try
            {
                jc = record.step.getMppConnection();

                // A MergeTree table needs an ORDER BY, which getSortColumnsCSV() supplies from the
                // keys or the leading columns.
                String createTempTableQuery = "create table " + jc.tbl(tmpTable) + " (" + getTargetColumnsDDLCSVQuoted() + ") ENGINE = MergeTree ORDER BY (" + getSortColumnsCSV() + ")";

                jc.connect(record.step, jc.mppCatalog);

                if (!jc.executeQuery(record.step, jc.mppCatalog, createTempTableQuery))
                    return MaestroState.FAILED;

                for (final File f : localFolder.listFiles()) {
                    // The target here is written as mppSchema + "." + tmpTable rather than through
                    // jc.tbl, because it goes inside the shell's double-quoted query text.
                    String copyCommand = LOAD_COMMAND.replace("$TARGET", jc.mppSchema + "." + tmpTable).replace("$LOCALFILE", f.getAbsolutePath());

                    // A failed file does not stop the loop; it only sets hasLoadErrors, and the
                    // following line logs "Success" either way.
                    if (!Helper.executeLocalShell(record.step, copyCommand))
                    {
                        hasLoadErrors = true;
                    }

                    record.step.dbLogInfo("Success: " + copyCommand);
                }

                return MaestroState.COMPLETE;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                Helper.unlock(jc);
            }
        }
        else
        {
            record.step.dbLogError("Unsupported platform..");
            return MaestroState.FAILED;
        }

        record.step.dbLogError("Unknown error..");

        return MaestroState.FAILED;
    }

    /**
     * Name of the decoder view that is created only for encoded data; cleanupUnlocked() drops it.
     */
    String tmpView = null;

    /**
     * Moves the rows of the temporary table into the real target using the caller's connection.
     * Redshift and Firebolt first build their group table from the staged files. Then the target
     * is made sure to exist or to match, an optional decoder view is put in front of the data, and
     * a keyed delete is run before the insert. Any exception is logged and gives FAILED.
     */
    public MaestroState mergeUnlocked(JdbcConnection jc)
    {
        String QUERY_CDC_DELETE = record.step.getVarData("$QUERY_CDC_DELETE");
        String QUERY_CDC_INSERT = record.step.getVarData("$QUERY_CDC_INSERT");

        try
        {
            tmpView = record.step.getGuidName();

            jc.connect(record.step, jc.mppCatalog);

            if (record.step.job.jobType == JobTypes.REDSHIFT)
            {
                // For Redshift the temporary table is the group GUID that the uploads used, shared
                // by the nodes of one group, which is why it is created with "if not exists".
                tmpTable = record.getGroupGuid();

                String createTempTableQuery = "create table if not exists " + jc.tbl(tmpTable) + " (" + getTargetColumnsDDLCSVQuoted() + ")";

                if (!jc.executeQuery(step, jc.mppCatalog, createTempTableQuery))
                    return MaestroState.FAILED;

                info("Created temp table: " + jc.tbl(tmpTable));

                String COPY_COMMAND = record.agentArg.getArgValue("copyCommand");
                GeneralConnection gc = GeneralConnectionProvider.getGeneralConnection(record.agentArg.getArgValue("s3Connection"));

                COPY_COMMAND = gc.getVarData(COPY_COMMAND).replace("$TARGET", jc.tbl(tmpTable)).replace("$GUID", tmpTable);

                // The COPY reads the uploaded files from the GUID prefix into the group table.
                if (!jc.executeQueryLessVerbose(record, jc.mppCatalog, COPY_COMMAND))
                    return MaestroState.FAILED;
            }

            if (record.step.job.jobType == JobTypes.FIREBOLT)
            {
                tmpTable = record.getGroupGuid();

                GeneralConnection gc = GeneralConnectionProvider.getGeneralConnection(step.getObjectStorageConnectionName());

                // For Firebolt the temporary table is an external table over the staged files,
                // with its column list made from the same DDL text used elsewhere.
                String EXTERNAL_TABLE_QUERY = record.agentArg.getArgValue("copyCommand").replace("$COLUMNS_LIST", getTargetColumnsDDLCSVQuoted()).replace("$TARGET", jc.tbl(tmpTable)).replace("$GUID", tmpTable);
                EXTERNAL_TABLE_QUERY = gc.getVarData(EXTERNAL_TABLE_QUERY);

                jc.execute("set advanced_mode=1");
                // The session delimiter must equal the one the downloader wrote, otherwise the
                // external table would split columns wrongly.
                jc.execute("set format_csv_delimiter=" + jdbcDownloader.getDelimiter());

                if (!jc.executeQueryLessVerbose(record, jc.mppCatalog, EXTERNAL_TABLE_QUERY))
                    return MaestroState.FAILED;
            }

            if (record.step.job.jobType == JobTypes.FIREBOLT)
            {
                // Firebolt creates the target as a fact table indexed on Helper.ELTM_TXID when it
                // is missing; the result of this statement is not checked.
                String create_table_query = "CREATE FACT TABLE IF NOT EXISTS " + record.targetSchema + "." + record.targetTable + " (" + getTargetColumnsDDLCSVQuoted() + ") PRIMARY INDEX " + Helper.ELTM_TXID;

                jc.executeQuery(record.step, jc.mppCatalog, create_table_query);
            }
            else
            {
                // Make sure the target table has the right structure and then perform merge upsert/delete/insert)
                if (!jc.assertTargetMppTable(record.step, jc.mppCatalog, jc.mppSchema, tmpTable, record.targetCatalog, record.targetSchema, record.targetTable, this))
                {
                    record.error("Asserting metadata for: " + record.targetTable + " [FAILED]");
                    return MaestroState.FAILED;
                }
            }

            if (record.isEncodedData)
            {
                jc.connect(record.step, jc.mppCatalog);

                // The view selects decoded expressions with aliases from the temporary table, so
                // the delete and insert below read decoded values by reading from the view.
                String createViewQuery = record.step.getVarData("$QUERY_VIEW_CREATE").replace("$TARGET", jc.tbl(tmpView)).replace("$SELECT_QUERY", "select " + record.getSelectQueryDecodedCSV_With_Alias_Expression(step, jdbcColumnMap) + " from " + jc.tbl(tmpTable));

                if (!jc.executeQueryLessVerbose(record, jc.mppCatalog, createViewQuery))
                {
                    record.error("Cannot create decoder view");
                    return MaestroState.FAILED;
                }
            }

            String deleteQuery = null;

            // A delete is built only when the first key is non-blank; with no keys or a blank
            // first key, deleteQuery stays null and the merge is insert only.
            if (record.keyArray.length > 0)
            {
                if (record.keyArray[0].trim().length() > 0)
                {
                    // $KEY_COLUMNS is the quoted, comma-separated key list from arrayDQTarget.
                    deleteQuery = QUERY_CDC_DELETE.replace("$TARGET", jc.tbl(record.step, record.targetCatalog, record.targetSchema, record.targetTable)).replace("$SOURCE", jc.tbl(tmpTable)).replace("$KEY_COLUMNS", arrayDQTarget(record.keyArray));

                    // Patch for decoder
                    if (record.isEncodedData)
                        deleteQuery = QUERY_CDC_DELETE.replace("$TARGET", jc.tbl(record.step, record.targetCatalog, record.targetSchema, record.targetTable)).replace("$SOURCE", jc.tbl(tmpView)).replace("$KEY_COLUMNS", arrayDQTarget(record.keyArray));
                }
                else
                    deleteQuery = null;
            }

            String insertQuery = QUERY_CDC_INSERT.replace("$TARGET", jc.tbl(record.step, record.targetCatalog, record.targetSchema, record.targetTable)).replace("$SOURCE", jc.tbl(tmpTable)).replace("$COLUMNS", getTargetColumnsCSVQuoted());

            // Patch for decoder
            if (record.isEncodedData)
                insertQuery = QUERY_CDC_INSERT.replace("$TARGET", jc.tbl(record.step, record.targetCatalog, record.targetSchema, record.targetTable)).replace("$SOURCE", jc.tbl(tmpView)).replace("$COLUMNS", getTargetColumnsCSVQuoted());

            // Firebolt never runs the delete, so on that platform rows are only appended.
            if (record.step.job.jobType != JobTypes.FIREBOLT)
            {
                if (deleteQuery != null)
                {
                    if (!jc.executeQueryLessVerbose(record, record.targetCatalog, deleteQuery))
                        return MaestroState.FAILED;
                }
            }

            // The delete runs before the insert, so rows whose keys match are replaced rather than
            // doubled.
            if (!jc.executeQueryLessVerbose(record, record.targetCatalog, insertQuery))
                return MaestroState.FAILED;

            return MaestroState.COMPLETE;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            record.step.dbLogError(e);
        }

        return MaestroState.FAILED;
    }

    /**
     * Removes everything this node created: the decoder view, the temporary table, staged copies
     * and the local folder. Staged-file removal commands have their results ignored, so only an
     * exception turns the result into FAILED.
     */
    public MaestroState cleanupUnlocked(JdbcConnection jc)
    {
        GeneralConnection gc = null;

        try
        {
            if (record.isEncodedData)
                jc.dropView(record.step, jc.tbl(tmpView));

            // For Redshift and Firebolt this drops the group table named after the group GUID.
            jc.dropTable(record.step, jc.tbl(tmpTable));

            if (record.step.job.jobType == JobTypes.SNOWFLAKE)
            {
                // Unstaging names come from the local file names, which is why the local folder is
                // deleted only further down.
                for (final File f : localFolder.listFiles())
                    Helper.runStageCommand(record.step, record.step.getVarData("$UNSTAGE_COMMAND").replace("$FILENAME", f.getName()), true);
            }
            else if (record.step.job.jobType == JobTypes.REDSHIFT)
            {
                String DELETE_COMMAND = record.agentArg.getArgValue("deleteCommand");

                gc = GeneralConnectionProvider.getGeneralConnection(record.agentArg.getArgValue("s3Connection"));
                DELETE_COMMAND = gc.getVarData(DELETE_COMMAND).replace("$TARGET", jc.tbl(tmpTable)).replace("$GUID", tmpTable);

                Helper.runStageCommand(step, DELETE_COMMAND, true);
            }
            else if (record.step.job.jobType == JobTypes.FIREBOLT)
            {
                String DELETE_COMMAND = record.agentArg.getArgValue("deleteCommand");

                gc = GeneralConnectionProvider.getGeneralConnection(step.getObjectStorageConnectionName());
                DELETE_COMMAND = gc.getVarData(DELETE_COMMAND).replace("$TARGET", jc.tbl(tmpTable)).replace("$GUID", tmpTable);

                Helper.runStageCommand(step, DELETE_COMMAND, true);
            }

            // Runs after all the platform cleanup because the Snowflake loop above still needs the
            // folder's file listing.
            Helper.deleteFolder(localFolder);

            // ClickHouse load failures are recorded here instead of failing the load step.
            if (hasLoadErrors)
                dbLogError("Error Loading: " + localFolder.getAbsolutePath());

            return MaestroState.COMPLETE;
        }
        catch (Exception e)
        {
            record.step.dbLogError(e);
        }
        finally
        {
            try {
                if (gc != null)
                    gc.disconnect();

                Helper.dispose(gc);
            } catch (Exception e) {}
        }

        return MaestroState.FAILED;
    }

    /**
     * Joins the quoted names of the non-empty strings with ", ": {"id", "", "ts"} gives
     * quoteTarget(id) + ", " + quoteTarget(ts). An exception part way through returns whatever was
     * built so far.
     */
    public String arrayDQTarget(String[] arr)
    {
        String output = "";

        try
        {
            for (String s : arr) {

                if (s.length() > 0)
                {
                    if (output.length() == 0)
                        output = record.quoteTarget(s);
                    else
                        output = output + ", " + record.quoteTarget(s);
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Same joining rule as the String[] form, applied to the columns' names; columns with empty
     * names are skipped.
     */
    String arrayDQTarget(List<Column> arr)
    {
        String output = "";

        try {
            for (Column s : arr) {
                if (s.columnName.length() > 0) {
                    if (output.length() == 0)
                        output = record.quoteTarget(s.columnName);
                    else
                        output = output + ", " + record.quoteTarget(s.columnName);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return output;
    }
}
