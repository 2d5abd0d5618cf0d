/*
 * Loads one or more data files into Redshift staging tables through shell-driven uploads and
 * configurable copy statements, then folds them into a single table that becomes the step's
 * output. initializeDerivative reads the flags and command templates from the step's XML element.
 * executeDerivative takes its files either from the Sftp step two levels upstream or from a shell
 * listing of a local directory. For each file it creates a fresh table, runs the upload command
 * and then the copy statement. The first table then gathers every row, by plain insert or by a
 * keyed delete-then-insert, and runCleanup later drops every recorded table and runs the delete
 * command for the run's GUID.
 */
package org.ixveria.engine.steps.redshift.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.steps.common.global.Sftp;
import org.ixveria.engine.steps.general.core.GeneralSQLTransformer;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class RSFileLoader extends BaseStep {
    /**
     * When true, executeDerivative returns COMPLETE at once, without opening a connection or
     * creating any table.
     */
    boolean							isOnstage;
    boolean							isSFTP;
    boolean							isLocal;
    /**
     * Read from configuration, but executeDerivative overwrites it from whether outputMeta defines
     * key columns.
     */
    boolean							enableDeltaLoad;

    boolean							isDeleteLocalFile = false;

    String							localDir;
    String							localFilePattern;
    /**
     * Command templates filled per file by plain string replacement of $LOCALFILE, $GUID,
     * $FILENAME and $TARGET; deleteCommand only uses $GUID.
     */
    String							copyCommand = "";
    String							uploadCommand = "";
    String							deleteCommand = "";

    JdbcConnection					jdbcConnection = null;
    /**
     * Every table created in a run, in creation order; index 0 is the merge target and final
     * output, and runCleanup drops them all.
     */
    List<String>					tablesList = null;
    List<String>					sourceFilePaths = new ArrayList<>();
    List<File>						localFilesList = null;

    /**
     * One value per execution, shared by every file's upload and copy so that deleteCommand can
     * remove them together; while it stays empty, runCleanup skips the delete command.
     */
    String							GUID = "";

    boolean							isEncoded = false;

    /**
     * Two statements separated by semicolons; getMergeQueryList substitutes the placeholders and
     * then splits on ";" to run them one at a time.
     */
    String							mergeQuery = "" + "DELETE FROM $TARGET WHERE ($KEY_COLUMNS) IN (SELECT $KEY_COLUMNS FROM $SOURCE);\n"
            + "INSERT INTO $TARGET($COLUMNS) SELECT $COLUMNS FROM $SOURCE;";

    String							finalView = null;

    public RSFileLoader(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        tablesList = new ArrayList<>();
        localFilesList = new ArrayList<>();

        isOnstage = Helper.isTrue(getValue("isOnstage", stepDetailElement));
        isSFTP = Helper.isTrue(getValue("isSFTP", stepDetailElement));
        isLocal = Helper.isTrue(getValue("isLocal", stepDetailElement));
        enableDeltaLoad = Helper.isTrue(getValue("enableDeltaLoad", stepDetailElement));

        isDeleteLocalFile = Helper.isTrue(getValue("isDeleteLocalFile", stepDetailElement));

        localDir = getVarData(getValue("localDir", stepDetailElement));
        localFilePattern = getVarData(getValue("localFilePattern", stepDetailElement));

        copyCommand = getVarData(getValue("copyCommand", stepDetailElement));
        uploadCommand = getVarData(getValue("uploadCommand", stepDetailElement));
        deleteCommand = getVarData(getValue("deleteCommand", stepDetailElement));

        return true;
    }

    @Override
    public MaestroState executeDerivative() {
        try {
            if (isOnstage) {
                dbLogInfo("Onstage Passthrough..");
                return MaestroState.COMPLETE;
            }

            // GUID is taken once per run, while each file below gets its own getGuidName for its
            // table.
            GUID = getGuidName();
            jdbcConnection = getMppConnection();
            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;

            // Key columns decide the merge mode: with keys, later files replace matching rows in
            // the first table; without keys, their rows are simply appended.
            if (outputMeta.getKeyColumnsCommaCSV_QUOTED() != null) {
                // we have primary keys defined
                enableDeltaLoad = true;
            } else {
                enableDeltaLoad = false;
            }

            String tempTableName = "";
            if (isSFTP) {
                Sftp sftp = null;

                // Assumes the step chain is Sftp feeding a GeneralSQLTransformer feeding this
                // step; any other chain throws ClassCastException, which the outer catch turns
                // into FAILED.
                GeneralSQLTransformer trans = (GeneralSQLTransformer) getSourceStep1();
                sftp = (Sftp) trans.getSourceStep1();

                sourceFilePaths.clear();
                for (File f : sftp.getSftpOutputFiles()) {
                    if (f.isDirectory()) {
                        continue;
                    }
                    sourceFilePaths.add(f.getAbsolutePath());

                    // Reassigning tableOrViewName makes getTablePath name the new table in both
                    // the create and the copy statements for this file.
                    tempTableName = getGuidName();
                    tablesList.add(tempTableName);
                    outputMeta.tableOrViewName = tempTableName;

                    // Order per file is create table, upload, copy; any failure returns FAILED at
                    // once, and tables already added to tablesList are left for runCleanup. The
                    // file name is shell-quoted for the upload, but for the copy statement its
                    // single quotes are doubled as in a SQL literal, so it's.csv becomes
                    // it''s.csv.
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath())))
                        return MaestroState.FAILED;

                    // Load to S3
                    if (!Helper.executeLocalShell(this,
                            uploadCommand.replace("$LOCALFILE", shellQuote(f.getAbsolutePath())).replace("$GUID", GUID)
                                    .replace("$FILENAME", shellQuote(f.getName())))) {
                        return MaestroState.FAILED;
                    }

                    // Copy to Redshift
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName,
                            copyCommand.replace("$GUID", GUID).replace("$FILENAME", f.getName().replace("'", "''")).replace("$TARGET", outputMeta.getTablePath()))) {
                        return MaestroState.FAILED;
                    }

                }
            } else if (isLocal) {
                // The listing comes from a shell glob, so localFilePattern may contain wildcards
                // such as *.csv.
                localFilesList = this.getActualLocalFiles(localDir, localFilePattern);
                sourceFilePaths.clear();
                if (localFilesList != null) {
                    for (File f : localFilesList) {
                        if (!f.isDirectory()) {
                            sourceFilePaths.add(f.getAbsolutePath());
                        }
                    }
                }

                dbLogInfo("Found " + localFilesList.size() + " file(s)");

                // Each listed file is loaded the same way as in the SFTP branch: one new table,
                // one upload and one copy.
                for (File f : localFilesList) {
                    tempTableName = getGuidName();
                    tablesList.add(tempTableName);
                    outputMeta.tableOrViewName = tempTableName;

                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath())))
                        return MaestroState.FAILED;

                    // Load to S3
                    if (!Helper.executeLocalShell(this,
                            uploadCommand.replace("$LOCALFILE", shellQuote(f.getAbsolutePath())).replace("$GUID", GUID)
                            .replace("$FILENAME", shellQuote(f.getName())))) {
                        return MaestroState.FAILED;
                    }

                    // Copy to Redshift
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName,
                            copyCommand.replace("$GUID", GUID).replace("$FILENAME", f.getName().replace("'", "''")).replace("$TARGET", outputMeta.getTablePath()))) {
                        return MaestroState.FAILED;
                    }
                }
                // After successful copy to redshift, do a check and delete local
                if (isDeleteLocalFile) {
                    // Reached only when every file was copied, because any earlier failure already
                    // returned.
                    for (File f : localFilesList) {
                        try {
                            f.delete();
                        } catch (Exception ee) {
                            dbLogError("Cannot delete " + f.getPath());
                            ee.printStackTrace();
                        }
                    }
                }

            }

            else {
                dbLogError("Cannot determine load type.");
                return MaestroState.FAILED;
            }

            // Merging only happens with two or more tables. With tables A, B and C, B is merged
            // into A and then C into A.
            if (tablesList.size() > 1) {
                if (!enableDeltaLoad) {
                    // Just dump
                    for (int i = 1; i < tablesList.size(); i++) {
                        String merge_from = tablesList.get(i);
                        String merge_to = tablesList.get(0);

                        // INSERT ... SELECT * relies on all tables sharing one column order, which
                        // holds because each was created from the same getCreateStatement column
                        // list.
                        if (!jdbcConnection.executeQuery(this, outputMeta.catalogName,
                                getInsertQuery(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from),
                                        outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to)))) {
                            return MaestroState.FAILED;
                        }
                    }
                } else {
                    // Each later table runs DELETE and then INSERT against table 0, so for a
                    // duplicate key the row from the later file wins.
                    for (int i = 1; i < tablesList.size(); i++) {
                        String merge_from = tablesList.get(i);
                        String merge_to = tablesList.get(0);

                        for (String query : getMergeQueryList(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from),
                                outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to))) {
                            if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, query)) {
                                return MaestroState.FAILED;
                            }
                        }
                    }
                }
            }

            // With no files, tablesList stays empty and the merge block is skipped, so the step
            // ends as SKIPPED instead of failing.
            if (tablesList.size() == 0) {
                dbLogError("File(s) not found..SKIPPING");
                return MaestroState.SKIPPED;
            }

            outputMeta.tableOrViewName = tablesList.get(0);
            outputMeta.objectType = MetaTypes.TEMP_TABLE;

            finalView = null;
            // Wraps the first table in a view that selects the decoded column expressions, and the
            // view becomes the output in place of the table.
            if (isEncoded) {
                finalView = getGuidName();

                // Decoded select and create view..
                if (!jdbcConnection.executeQuery(this, outputMeta.catalogName,
                        "CREATE OR REPLACE VIEW " + outputMeta.getTablePath(finalView) + " AS SELECT "
                                + outputMeta.getSelectQueryDecodedCSV_With_Alias_Expression() + " FROM " + outputMeta.getTablePath(tablesList.get(0)))) {
                    return MaestroState.FAILED;
                }
                outputMeta.tableOrViewName = finalView;
                outputMeta.objectType = MetaTypes.TEMP_VIEW;

            }

            return MaestroState.COMPLETE;
        } catch (Exception e) {
            e.printStackTrace();
            this.dbLogError(e);
            return MaestroState.FAILED;
        } finally {
            // Runs on every exit path, so the connection is released whether the load completed,
            // failed or threw.
            Helper.unlock(jdbcConnection);
        }
    }

    @Override
    public boolean runCleanup() {
        try {
            jdbcConnection = getMppConnection();
            // Cleanup temp tables
            for (String s : tablesList) {
                jdbcConnection.dropTable(outputMeta, s);
            }

            // Clean temp view
            outputMeta.cleanDatabaseObjects(this);

            // Delete temp file in S3

            if (!Helper.isNullOrEmptyStr(GUID)
                    && !Helper.executeLocalShell(this, this.deleteCommand.replace("$GUID", GUID))) {
                dbLogError("Error deleting file in S3");
            }

            return true;
        } catch (Exception e) {
            return true;
        } finally {

            Helper.unlock(jdbcConnection);

        }
    }

    /**
     * For SOURCE s.t1 and TARGET s.t0 this returns two statements: the DELETE from s.t0 whose key
     * columns appear in s.t1, then the INSERT of the quoted columns from s.t1.
     */
    List<String> getMergeQueryList(String SOURCE, String TARGET) {

        List<String> output = new ArrayList<String>();

        String newMergeQuery = mergeQuery.replace("$SOURCE", SOURCE).replace("$TARGET", TARGET)
                .replace("$COLUMNS", outputMeta.getColumns_CSV_QUOTED()).replace("$KEY_COLUMNS", outputMeta.getKeyColumnsCommaCSV_QUOTED());

        // split drops the trailing empty piece after the last ";", and the check skips any other
        // blank piece.
        for (String str : newMergeQuery.split(";")) {
            if (!Helper.isNullOrEmptyStr(str))
                output.add(str);
        }

        return output;
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '\'' so the shell
     * sees it literally; a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public String getInsertQuery(String SOURCE, String TARGET) {
        return "INSERT INTO " + TARGET + " SELECT * FROM " + SOURCE;

    }

    public String getCreateStatement(String TABLENAME) {

        if (!enableDeltaLoad) {
            return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
        } else {
            return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
        }

    }

    /**
     * Runs "ls -1 directory/pattern" in a shell with both parts unquoted so the glob expands, then
     * keeps only output lines that name existing regular files.
     */
    List<File> getActualLocalFiles(String directory, String pattern) throws Exception {

        List<File> actualFiles = new ArrayList<File>();

        String command = "ls -1 " + directory + "/" + pattern;
        command = this.getVarData(command);

        for (String fname : Helper.executeLocalShellGetOutput(this.getVarData(command))) {

            File f = new File(fname);
            if (f.exists() && f.isFile()) {
                actualFiles.add(f);
            }

        }

        return actualFiles;
    }

}
