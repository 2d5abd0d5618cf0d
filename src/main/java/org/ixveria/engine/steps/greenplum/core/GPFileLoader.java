/*
 * Loads flat files into Greenplum tables over the MPP connection and publishes the result as a
 * temporary view for later steps. initializeDerivative reads the settings from the step element,
 * and executeDerivative does the work. For each file, executeDerivative creates a column-oriented
 * base table and an external table built from the configured loadQuery, then copies the file's
 * rows into the base table. Every later per-file table is then folded into the first one, by a
 * plain insert or by the configured merge statements, and a view is created over that first table.
 * runCleanup later drops every base and external table whose name executeDerivative recorded.
 */
package org.ixveria.engine.steps.greenplum.core;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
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

public class GPFileLoader extends BaseStep {

    boolean isOnstage;
    boolean isSFTP;
    boolean isLocal;
    boolean enableDeltaLoad;
    String localDir;
    String localFilePattern;
    public String loadQuery;
    public String mergeQuery;
    JdbcConnection jdbcConnection = null; // use mpp connection for it always
    /**
     * Generated base-table names in file order; index 0 is the table the others are folded into
     * and the one the final view reads.
     */
    List<String> tablesList = null;
    /**
     * Generated external-table names, one per loaded file, dropped by runCleanup.
     */
    List<String> externalTablesList = null;
    /**
     * Absolute paths of the files loaded by the latest run; replaced at the start of each load.
     */
    List<String> sourceFilePaths = new ArrayList<>();
    /**
     * Generated name of the view that becomes this step's output object.
     */
    String finalView = "";

    public GPFileLoader(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        // Created here so that runCleanup iterates empty lists rather than null ones when
        // executeDerivative returns before loading anything.
        tablesList = new ArrayList<>();
        externalTablesList = new ArrayList<>();
        isOnstage = Helper.isTrue(getValue("isOnstage", stepDetailElement));
        isSFTP = Helper.isTrue(getValue("isSFTP", stepDetailElement));
        isLocal = Helper.isTrue(getValue("isLocal", stepDetailElement));
        // The configured value only lasts until executeDerivative, which resets it from the
        // presence of key columns.
        enableDeltaLoad = Helper.isTrue(getValue("enableDeltaLoad", stepDetailElement));
        localDir = getValue("localDir", stepDetailElement);
        localFilePattern = getValue("localFilePattern", stepDetailElement);
        loadQuery = getValue("loadQuery", stepDetailElement);
        mergeQuery = getValue("mergeQuery", stepDetailElement);
        return true;
    }

    @Override
    public MaestroState executeDerivative() {
        try {
            //isLocal is defaulted
            if (isOnstage) {
                dbLogInfo("Onstage Passthrough..");
                return MaestroState.COMPLETE;
            }
            jdbcConnection = getMppConnection();
            // Points outputMeta at the MPP catalog and schema so every getTablePath call below
            // resolves there.
            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;
            finalView = getGuidName();
            // Delta load is on exactly when key columns are defined. This choice sets both the
            // table distribution in getCreateStatement and whether the fold below uses merge
            // statements or plain inserts.
            if (outputMeta.getKeyColumnsCommaCSV_QUOTED() != null) {
                enableDeltaLoad = true;
            } else {
                enableDeltaLoad = false;
            }
            if (isSFTP) {
                Sftp sftp = null;
                // Expects the upstream chain Sftp, then GeneralSQLTransformer, then this step. Any
                // other chain throws ClassCastException, which the catch turns into FAILED.
                GeneralSQLTransformer trans = (GeneralSQLTransformer) getSourceStep1();
                sftp = (Sftp) trans.getSourceStep1();
                List<String> localFiles = new ArrayList<>();
                for (File f : sftp.getSftpOutputFiles()) {
                    // Directories in the SFTP output are ignored; only regular entries get a
                    // table.
                    if (!f.isDirectory())
                    {
                        localFiles.add(f.getAbsolutePath());
                    }
                }
                sourceFilePaths.clear();
                sourceFilePaths.addAll(localFiles);
                tablesList.clear();
                for (int i = 0; i < localFiles.size(); i++) {
                    String table_name = getGuidName();
                    String ext_table_name = getGuidName();
                    tablesList.add(table_name);
                    externalTablesList.add(ext_table_name);
                    // Setting tableOrViewName first makes the no-argument getTablePath() return
                    // this file's base table. The create, external and insert statements below all
                    // depend on that order.
                    outputMeta.tableOrViewName = table_name;
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath())))// create base table
                    {
                        return MaestroState.FAILED;
                    }
                    // The new base table is passed as the $TARGET of loadQuery, and the file's
                    // name and gpfdist port are filled in by getCreateExternalStatement.
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateExternalStatement(outputMeta.getTablePath(ext_table_name), outputMeta.getTablePath(), localFiles.get(i)))) // create gpfdist external using getTablePath
                    {
                        return MaestroState.FAILED;
                    }
                    // Copies every row the external table reads from the file into the base table.
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, "INSERT INTO " + outputMeta.getTablePath() + " SELECT * FROM " + outputMeta.getTablePath(ext_table_name))) // insert to physical target with TABLENAME
                    {
                        return MaestroState.FAILED;
                    }
                }
                // With a single file there is nothing to fold, so the view goes straight over its
                // table.
                if (tablesList.size() == 1) {
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, "CREATE OR REPLACE VIEW " + outputMeta.getTablePath(finalView) + " AS SELECT " + outputMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + outputMeta.getTablePath(tablesList.get(0)))) {
                        return MaestroState.FAILED;
                    }
                    outputMeta.tableOrViewName = finalView;
                    outputMeta.objectType = MetaTypes.TEMP_VIEW;
                    return MaestroState.COMPLETE;
                }
                else if (tablesList.size()==0){
                  dbLogError("File(s) not found..SKIPPING");
                  return MaestroState.SKIPPED;
                }
                // Without key columns, rows are simply appended. For example, three files give
                // tables t0, t1 and t2; t1 and then t2 are inserted into t0.
                if (!enableDeltaLoad) {
                    for (int i = 1; i < tablesList.size(); i++) {
                        String merge_from = tablesList.get(i);
                        String merge_to = tablesList.get(0);
                        if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getInsertQuery(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to)))) {
                            return MaestroState.FAILED;
                        }
                    }
                } else {
                    // With key columns, each later table is merged into table 0 by running the
                    // statements of mergeQuery in order; the first failure stops the step.
                    for (int i = 1; i < tablesList.size(); i++) {
                        String merge_from = tablesList.get(i);
                        String merge_to = tablesList.get(0);
                        for (String query : getMergeQueryList(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to))) {
                            if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, query)) {
                                return MaestroState.FAILED;
                            }
                        }
                    }
                }
                // The view selects the aliased output columns from table 0. outputMeta is then
                // switched to the view as a TEMP_VIEW, so later steps read the view rather than
                // the base tables.
                if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, "CREATE OR REPLACE VIEW " + outputMeta.getTablePath(finalView) + " AS SELECT " + outputMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + outputMeta.getTablePath(tablesList.get(0)))) {
                    return MaestroState.FAILED;
                }
                outputMeta.tableOrViewName = finalView;
                outputMeta.objectType = MetaTypes.TEMP_VIEW;
                return MaestroState.COMPLETE;
            } else {
                tablesList.clear();
                // The list is sorted, so table 0 holds the file whose absolute path sorts first.
                List<String> localFiles = getActualLocalFiles(localDir, localFilePattern);
                sourceFilePaths.clear();
                sourceFilePaths.addAll(localFiles);
                tablesList.clear();
                for (int i = 0; i < localFiles.size(); i++) {
                    String table_name = getGuidName();
                    String ext_table_name = getGuidName();
                    tablesList.add(table_name);
                    externalTablesList.add(ext_table_name);
                    outputMeta.tableOrViewName = table_name;
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath())))// create base table
                    {
                        return MaestroState.FAILED;
                    }
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateExternalStatement(outputMeta.getTablePath(ext_table_name), outputMeta.getTablePath(), localFiles.get(i)))) // create gpfdist external using getTablePath
                    {
                        return MaestroState.FAILED;
                    }
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, "INSERT INTO " + outputMeta.getTablePath() + " SELECT * FROM " + outputMeta.getTablePath(ext_table_name))) // insert to physical target with TABLENAME
                    {
                        return MaestroState.FAILED;
                    }
                }
                if (tablesList.size() == 1) {
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, "CREATE OR REPLACE VIEW " + outputMeta.getTablePath(finalView) + " AS SELECT " + outputMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + outputMeta.getTablePath(tablesList.get(0)))) {
                        return MaestroState.FAILED;
                    }
                    outputMeta.tableOrViewName = finalView;
                    outputMeta.objectType = MetaTypes.TEMP_VIEW;
                    return MaestroState.COMPLETE;
                }
                else if (tablesList.size()==0){
                  dbLogError("File(s) not found..SKIPPING");
                  return MaestroState.SKIPPED;
                }
                if (!enableDeltaLoad) {
                    for (int i = 1; i < tablesList.size(); i++) {
                        String merge_from = tablesList.get(i);
                        String merge_to = tablesList.get(0);
                        if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getInsertQuery(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to)))) {
                            return MaestroState.FAILED;
                        }
                    }
                } else {
                    for (int i = 1; i < tablesList.size(); i++) {
                        String merge_from = tablesList.get(i);
                        String merge_to = tablesList.get(0);
                        for (String query : getMergeQueryList(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to))) {
                            if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, query)) {
                                return MaestroState.FAILED;
                            }
                        }
                    }
                }
                if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, "CREATE OR REPLACE VIEW " + outputMeta.getTablePath(finalView) + " AS SELECT " + outputMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + outputMeta.getTablePath(tablesList.get(0)))) {
                    return MaestroState.FAILED;
                }
                outputMeta.tableOrViewName = finalView;
                outputMeta.objectType = MetaTypes.TEMP_VIEW;
                return MaestroState.COMPLETE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
        } finally {
            // Runs on every exit from the try, including the early returns, so the connection is
            // unlocked on success, skip and failure alike.
            Helper.unlock(jdbcConnection);
        }
        return MaestroState.FAILED;
    }

    @Override
    public boolean runCleanup() {
        try {
            // A fresh connection is taken here, since executeDerivative unlocked its own in its
            // finally block.
            jdbcConnection = getMppConnection();
            // don't clear views table
            for (String s : tablesList) {
                jdbcConnection.dropTable(outputMeta, s);
            }
            for (String s : externalTablesList) {
                jdbcConnection.dropExternalTable(outputMeta, s);
            }
            // Any exception during the drops is swallowed, so cleanup always reports true.
            outputMeta.cleanDatabaseObjects(this);
        } catch (Exception e) {
            return true;
        } finally {
            Helper.unlock(jdbcConnection);
        }
        return true;
    }

    /**
     * Substitutes the placeholders, splits the result on semicolons and drops empty pieces. For
     * example, "DELETE ...; INSERT ...;" yields two statements. It is only called when key columns
     * exist, so the $KEY_COLUMNS replacement never receives null.
     */
    List<String> getMergeQueryList(String SOURCE, String TARGET) {
        List<String> output = new ArrayList<>();
        String newMergeQuery = mergeQuery.replace("$SOURCE", SOURCE).replace("$TARGET", TARGET).replace("$COLUMNS", outputMeta.getColumns_CSV_QUOTED()).replace("$KEY_COLUMNS", outputMeta.getKeyColumnsCommaCSV_QUOTED());
        //Split here
        for (String str : newMergeQuery.split(";")) {
            if (!Helper.isNullOrEmptyStr(str)) {
                output.add(str);
            }
        }
        return output;
    }

    /**
     * Uses SELECT * with no column list; this works because both tables are created by
     * getCreateStatement from the same metadata, so their columns match in order.
     */
    public String getInsertQuery(String SOURCE, String TARGET) {
        return "INSERT INTO " + TARGET + " SELECT * FROM " + SOURCE;
    }

    /**
     * Without keys, rows are spread randomly. With keys, rows are distributed by the key columns,
     * so equal keys in the source and target tables land on the same segment for the merge.
     */
    public String getCreateStatement(String TABLENAME) {
        if (!enableDeltaLoad) {
            return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ") WITH (appendoptimized=true, orientation=column) DISTRIBUTED RANDOMLY";
        }
        return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ") WITH (appendoptimized=true, orientation=column) DISTRIBUTED BY (" + outputMeta.getKeyColumnsCommaCSV_QUOTED() + ")";
    }

    /**
     * Serves the file's parent directory on a port derived from the $GPFDISTPORT variable; a
     * non-numeric value throws NumberFormatException. Only the bare file name goes into $FILENAME.
     * For example, /data/in/a.csv is served from /data/in and given as a.csv. Paths come in
     * absolute, so a parent directory always exists.
     */
    public String getCreateExternalStatement(String EXTERNAL_TABLE, String LIKE_TABLE, String FILE_PATH) throws Exception {
        File f = new File(FILE_PATH);
        File dir = f.getParentFile();
        int gpfDistPort = Helper.startGpfDistPort(this, dir.getAbsolutePath(), Integer.parseInt(getVarData("$GPFDISTPORT")));
        dbLogInfo("Using gpfdistport: " + gpfDistPort);
        return loadQuery.replace("$GPFDISTPORT", "" + gpfDistPort).replace("$EXTERNAL_TABLE", EXTERNAL_TABLE).replace("$TARGET", LIKE_TABLE).replace("$FILENAME", f.getName());
    }

    /**
     * The directory and pattern are both resolved through getVarData, and the pattern is a
     * DirectoryStream glob such as *.csv. A missing directory yields an empty list, which
     * executeDerivative turns into SKIPPED.
     */
    List<String> getActualLocalFiles(String directory, String pattern) throws Exception {
        List<String> actualFiles = new ArrayList<>();
        Path dir = Paths.get(getVarData(directory));
        if (!Files.isDirectory(dir)) {
            return actualFiles;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, getVarData(pattern))) {
            for (Path p : stream) {
                File f = p.toFile();
                // Keeps only existing regular files, so subdirectories that match the glob are not
                // loaded.
                if (f.exists() && f.isFile()) {
                    actualFiles.add(f.getAbsolutePath());
                }
            }
        }
        Collections.sort(actualFiles);
        return actualFiles;
    }
}
