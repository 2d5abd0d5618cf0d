/*
 * Runs as a worker thread that moves one record's files from a local folder into a database table.
 * run() first stages each file with a command template, then loads the files into a uniquely named
 * table through one of three platform paths: parallel copy nodes, one local shell loader run per
 * file, or an external table read over gpfdist. merge() and cleanup() are public and are not
 * called by run(). merge() uses the table name that run() stored in tmpTable, and it always ends
 * by calling cleanup(), which drops the temporary objects and deletes the local folder.
 */
package org.ixveria.engine.metadata;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelSQLNode;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

@SuppressWarnings("CallToPrintStackTrace")
public class OnstageRecordLoader extends Thread {
    OnstageRecord record;
    /**
     * Outcome of run(): RUNNING while it works, then COMPLETE or FAILED.
     */
    public MaestroState state = MaestroState.RUNNING;
    File localFolder = null;
    /**
     * Size and timing of the file being staged, overwritten on each pass of the staging loop and
     * used only for its log line.
     */
    long stage_size, stage_start, stage_end;

    public OnstageRecordLoader(OnstageRecord onstage_record, File local_folder) {
        record = onstage_record;
        localFolder = local_folder;
    }

    @Override
    public void run() {
        state = MaestroState.RUNNING;
        // Loading is attempted only after staging completes; a staging failure ends the thread as
        // FAILED without loading anything.
        if (stage() != MaestroState.COMPLETE) {
            state = MaestroState.FAILED;
            return;
        }

        if (load2Temp() != MaestroState.COMPLETE) {
            state = MaestroState.FAILED;
            return;
        }

        state = MaestroState.COMPLETE;
    }

    private MaestroState stage() {
        String STAGE_COMMAND = record.step.getVarData("$STAGE_COMMAND");

        // The existing comment treats an unchanged placeholder as "not passed", so staging is
        // skipped and counts as success.
        if (Helper.match(STAGE_COMMAND, "$STAGE_COMMAND")) {
            //$STAGE_COMMAND is not passed
            record.info("Staging skipped...");
            return MaestroState.COMPLETE;
        }

        try {
            // Only these two job types stage files; any other type with a staging command set
            // falls through to FAILED. A Yellowbrick or Greenplum job therefore reaches load2Temp
            // only when the placeholder is left unset.
            if (record.step.job.jobType == JobTypes.SNOWFLAKE || record.step.job.jobType == JobTypes.REDSHIFT) {
                // listFiles() returns null when the folder is missing, and the loop then throws;
                // the catch below logs it and the method returns FAILED.
                for (File f : localFolder.listFiles()) {
                    // For example, a template "put $LOCALFILE" with the file /data/a.csv becomes
                    // "put /data/a.csv"; $FILENAME would become "a.csv".
                    String query = STAGE_COMMAND.replace("$LOCALFILE", f.getAbsolutePath()).replace("$FILENAME", f.getName());
                    stage_size = f.length();
                    stage_start = Helper.getEpochSeconds();
                    // The first file that fails stops staging, and files staged before it stay
                    // staged.
                    if (!Helper.runStageCommand(record.step, query, false))
                        return MaestroState.FAILED;
                    stage_end = Helper.getEpochSeconds();
                    record.info("Staging complete for filename: " + f.getName() +
                            ", size: " + FileUtils.byteCountToDisplaySize(stage_size) +
                            ", time: " + (stage_end - stage_start) + " second(s)");
                }
                return MaestroState.COMPLETE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            record.step.dbLogError(e);
        }

        return MaestroState.FAILED;
    }

    String tmpTable = "";
    /**
     * Shared group that runs the Snowflake copy nodes, capped at 8 concurrent threads.
     */
    ParallelGroupNode load2TempManager = new ParallelGroupNode(8);

    private MaestroState load2Temp() {
        // A fresh name per load; merge() and cleanup() read it from this field, so they depend on
        // load2Temp having run.
        tmpTable = record.step.getGuidName();
        if (record.step.job.jobType == JobTypes.SNOWFLAKE) {
            load2TempManager.setMaxThreads(8);

            JdbcConnection jc = null;

            try {
                jc = record.step.getMppConnection();

                //create temp table
                String createTempTableQuery =
                        "create table " + jc.tbl(tmpTable) + " (" + record.getColumnsDDLCSVQuoted() + ")";

                jc.connect(record.step, jc.mppCatalog);

                if (!jc.executeQueryLessVerbose(record, jc.mppCatalog, createTempTableQuery)) {
                    return MaestroState.FAILED;
                }

                // Each file gets its own copy command and node, named after the file, all writing
                // into the same temporary table.
                for (File f : localFolder.listFiles()) {
                    String copyCommand = record.step.getVarData("$LOAD_COMMAND")
                            .replace("$TARGET", jc.tbl(tmpTable))
                            .replace("$FORMAT_NAME", record.step.getVarData("$FORMAT_NAME"))
                            .replace("$FILENAME", f.getName());

                    ParallelSQLNode thread = new ParallelSQLNode(record.step, "Parallel-Loader_" + f.getName(),
                            jc.connectionName, jc.mppCatalog, copyCommand);

                    load2TempManager.addNodeStart(thread);

                    // The one-second pause between launches means N files take at least N seconds
                    // to submit.
                    Helper.sleepSeconds(1);
                }

                // The load result is the group's exit status rather than any single node's result.
                MaestroState return_state = load2TempManager.getExitStatus();

                return return_state;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Helper.unlock(jc);
            }
        } else if (record.step.job.jobType == JobTypes.YELLOWBRICK) {
            JdbcConnection jc = null;

            try {
                jc = record.step.getMppConnection();

                //create temp table
                String createTempTableQuery =
                        "create table " + jc.tbl(tmpTable) + " (" + record.getColumnsDDLCSVQuoted() + ")";

                jc.connect(record.step, jc.mppCatalog);

                if (!jc.executeQuery(record.step, jc.mppCatalog, createTempTableQuery)) {
                    return MaestroState.FAILED;
                }

                for (File f : localFolder.listFiles()) {
                    String copyCommand = record.step.getVarData("$LOAD_COMMAND")
                            .replace("$YBHOST", Helper.getEnvironmentValue("YBHOST"))
                            .replace("$YBPORT", Helper.getEnvironmentValue("YBPORT"))
                            .replace("$YBUSER", Helper.getEnvironmentValue("YBUSER"))
                            .replace("$YBDATABASE", jc.mppCatalog)
                            .replace("$TARGET", jc.tbl(tmpTable).replace("\"", "\\\""))
                            .replace("$FILENAME", f.getAbsolutePath())
                            .replace("$LOGFILE", f.getAbsolutePath() + ".log")
                            .replace("$BADFILE", f.getAbsolutePath() + ".bad");

                    // A shell run that does not succeed fails this step; the remaining files are
                    // not loaded.
                    if (!Helper.executeLocalShell(record.step, copyCommand))
                        return MaestroState.FAILED;
                    record.step.dbLogInfo("Success: " + copyCommand);
                }

                return MaestroState.COMPLETE;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Helper.unlock(jc);
            }
        } else if (record.step.job.jobType == JobTypes.GREENPLUM) {
            String extTable = "ext_" + tmpTable;
            String stageFolder = localFolder.getParentFile().getAbsolutePath();

            // This wildcard value is replaced inside the loop before it is used.
            String fileName = localFolder.getName() + "/" + "*.*";
            String ext_table_query = "CREATE EXTERNAL TABLE $EXTERNAL_TABLE (like $TARGET) " +
                    "LOCATION ('gpfdist://$INTEGRATOR_HOST:$GPFDISTPORT/$FILENAME') " +
                    "FORMAT 'CSV' (DELIMITER '|' null '')";

            JdbcConnection jc = null;

            try {
                jc = record.step.getMppConnection();

                //create temp table
                String createTempTableQuery =
                        "create table " + jc.tbl(tmpTable) + " (" + record.getColumnsDDLCSVQuoted() + ")";

                jc.connect(record.step, jc.mppCatalog);

                if (!jc.executeQuery(record.step, jc.mppCatalog, createTempTableQuery)) {
                    return MaestroState.FAILED;
                }

                // The port in $GPFDISTPORT is passed to startGpfDistPort, and the port it returns
                // is the one written into each external table location.
                int gpfDistPort = Helper.startGpfDistPort(record.step, stageFolder,
                        Integer.parseInt(record.step.getVarData("$GPFDISTPORT")));

                for (File f : localFolder.listFiles()) {
                    fileName = localFolder.getName() + "/" + f.getName();

                    //remove the first line from the stage file
                    Helper.executeLocalShellGetOutput("sed -i '1d' " + f.getAbsolutePath());
                    record.info("loading: " + f.getAbsolutePath() + " using gpfdist port: " + gpfDistPort);
                    record.info(record.step.getVarData(ext_table_query));

                    String load2Ext = ext_table_query
                            .replace("$TARGET", jc.tbl(tmpTable))
                            .replace("$FILENAME", fileName)
                            .replace("$GPFDISTPORT", "" + gpfDistPort)
                            .replace("$EXTERNAL_TABLE", jc.tbl(extTable));

                    // Every file reuses the same external table name, so any earlier definition is
                    // dropped before the new one is created.
                    jc.dropExternalTable(record.step.job, jc.tbl(extTable));
                    if (!jc.executeQuery(record.step, jc.mppCatalog, load2Ext))
                        return MaestroState.FAILED;
                    // Each file's rows are appended to the temporary table through the external
                    // table, so after the loop the table holds the rows of every file.
                    if (!jc.executeQuery(record.step, jc.mppCatalog, "insert into " + jc.tbl(tmpTable) + " select * from " + jc.tbl(extTable)))
                        return MaestroState.FAILED;
                }
                return MaestroState.COMPLETE;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The external table is dropped whatever the outcome. If getMppConnection
                    // threw, jc is null, and the resulting exception is caught here, not
                    // propagated.
                    jc.dropExternalTable(record.step.job, jc.tbl(extTable));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Helper.unlock(jc);
            }
        } else {
            record.step.dbLogError("Unsupported platform..");
            return MaestroState.FAILED;
        }

        // Reached only when a supported branch caught an exception.
        record.step.dbLogError("Unknown error..");
        return MaestroState.FAILED;
    }

    String tmpView = "";

    /**
     * Checks the target against the temporary table, optionally wraps the table in a decoding
     * view, then runs the delete and insert templates into the target; cleanup() runs on every
     * path, so a failed merge cannot be retried on the same loader.
     */
    public MaestroState merge() {
        JdbcConnection jc = null;
        String QUERY_CDC_DELETE = record.step.getVarData("$QUERY_CDC_DELETE");
        String QUERY_CDC_INSERT = record.step.getVarData("$QUERY_CDC_INSERT");

        try {
            jc = record.step.getMppConnection();

            jc.connect(record.step, jc.mppCatalog);

            // A failed assertion stops the merge before the target is touched.
            if(!jc.assertTargetMppTable(record.step, jc.mppCatalog, jc.mppSchema, tmpTable,
                    record.targetCatalog, record.targetSchema, record.targetTable, this)) {
                record.error("Asserting metadata for: " + record.targetTable + " [FAILED]");
                return MaestroState.FAILED;
            }

            // For encoded data, a view that decodes the columns of tmpTable becomes the source for
            // both the delete and the insert queries.
            if (record.isEncodedData) {
                tmpView = record.step.getGuidName();
                jc.connect(record.step, jc.mppCatalog);

                String createViewQuery = record.step.getVarData("$QUERY_VIEW_CREATE")
                        .replace("$TARGET", jc.tbl(tmpView))
                        .replace("$SELECT_QUERY", "select " + Helper.getSelectQueryDecodedCSV_With_Alias_ExpressionGlobal(record.step, record.jdbcColumnMap)
                                + " from " + jc.tbl(tmpTable));

                if (!jc.executeQueryLessVerbose(record, jc.mppCatalog, createViewQuery)) {
                    record.error("Cannot create decoder view");
                    return MaestroState.FAILED;
                }
            }

            String deleteQuery = null;
            // A delete runs only when the first key is non-blank; with no keys or a blank first
            // key, deleteQuery stays null and only the insert runs.
            if (record.keyArray.length > 0) {
                if (record.keyArray[0].trim().length() > 0) {
                    deleteQuery = QUERY_CDC_DELETE.replace("$TARGET", jc.tbl(record.step, record.targetCatalog, record.targetSchema, record.targetTable))
                            .replace("$SOURCE", jc.tbl(tmpTable))
                            .replace("$KEY_COLUMNS", arrayDQTarget(record.keyArray));

                    if (record.isEncodedData) {
                        deleteQuery = QUERY_CDC_DELETE.replace("$TARGET", jc.tbl(record.step, record.targetCatalog, record.targetSchema, record.targetTable))
                                .replace("$SOURCE", jc.tbl(tmpView))
                                .replace("$KEY_COLUMNS", arrayDQTarget(record.keyArray));
                    }

                } else {
                    deleteQuery = null;
                }
            }

            String insertQuery = QUERY_CDC_INSERT.replace("$TARGET", jc.tbl(record.step, record.targetCatalog, record.targetSchema, record.targetTable))
                    .replace("$SOURCE", jc.tbl(tmpTable)).replace("$COLUMNS", record.getColumnsCSVQuoted());

            if (record.isEncodedData) {
                insertQuery = QUERY_CDC_INSERT.replace("$TARGET", jc.tbl(record.step, record.targetCatalog, record.targetSchema, record.targetTable))
                        .replace("$SOURCE", jc.tbl(tmpView)).replace("$COLUMNS", record.getColumnsCSVQuoted());
            }

            // The delete runs before the insert, and both run against targetCatalog.
            if (deleteQuery != null) {
                if (!jc.executeQueryLessVerbose(record, record.targetCatalog, deleteQuery)) {
                    return MaestroState.FAILED;
                }
            }
            if (!jc.executeQueryLessVerbose(record, record.targetCatalog, insertQuery)) {
                return MaestroState.FAILED;
            }


            return MaestroState.COMPLETE;
        } catch (Exception e) {
            e.printStackTrace();
            record.step.dbLogError(e);
        } finally {
            Helper.unlock(jc);
            // Because cleanup() sits in finally, the temporary table, any view and the local
            // folder are removed even after an assertion or query failure.
            cleanup();
        }

        return MaestroState.FAILED;
    }

    /**
     * Drops the view (encoded data only) and the temporary table, unstages Snowflake files, then
     * deletes the local folder. An exception at any step skips the steps after it, logs the error
     * and returns FAILED.
     */
    public MaestroState cleanup() {
        JdbcConnection jc = null;

        try {
            jc = record.step.getMppConnection();
            jc.connect(record.step, jc.mppCatalog);

            if (record.isEncodedData) {
                jc.dropView(record.step, jc.tbl(tmpView));
            }
            jc.dropTable(record.step, jc.tbl(tmpTable));


            if (record.step.job.jobType == JobTypes.SNOWFLAKE) {
                // Unstaging needs the file names, so it has to run before the folder is deleted
                // below; its boolean result is ignored.
                for (File f : localFolder.listFiles()) {
                    Helper.runStageCommand(record.step,
                            record.step.getVarData("$UNSTAGE_COMMAND")
                                    .replace("$FILENAME", f.getName()), true);
                }
            }

            Helper.deleteFolder(localFolder);
            return MaestroState.COMPLETE;
        } catch (Exception e) {
            record.step.dbLogError(e);
        } finally {
            Helper.unlock(jc);
        }

        return MaestroState.FAILED;
    }

    /**
     * Joins the non-empty entries, each passed through dQuoteStr, with ", ". An empty array or
     * all-empty entries give "". A null entry throws, and the catch returns whatever was built up
     * to that point.
     */
    String arrayDQTarget(String[] arr) {
        String output = "";

        try {
            for (String s : arr) {
                if (s.length() > 0) {
                    if (output.length() == 0) {
                        output = Helper.dQuoteStr(s);
                    } else
                        output = output + ", " + Helper.dQuoteStr(s);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return output;
    }

    /**
     * Same joining rule as above, applied to each column's columnName.
     */
    String arrayDQTarget(List<Column> arr) {
        String output = "";

        try {
            for (Column s : arr) {
                if (s.columnName.length() > 0) {
                    if (output.length() == 0) {
                        output = Helper.dQuoteStr(s.columnName);
                    } else
                        output = output + ", " + Helper.dQuoteStr(s.columnName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return output;
    }
}
