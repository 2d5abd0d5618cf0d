/*
 * Loads files into the warehouse through a stage. Each source file gets its own temporary table: a
 * configured shell command pushes the file to the stage, a COPY INTO statement fills the table,
 * and a second command unstages the file. Files come from the output list of an upstream WriteFile
 * or PullFile step, from the files an Sftp step reports, or from a local directory scan filtered
 * by pattern and a modified-time watermark. Extra tables are then folded into the first one,
 * either by plain insert or by a keyed delete-then-insert, and that table or a decoding view over
 * it becomes the step's output. runCleanup saves the watermark and drops every table recorded in
 * tablesList.
 */
package org.ixveria.engine.steps.snowflake.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.steps.common.global.PullFile;
import org.ixveria.engine.steps.common.global.Sftp;
import org.ixveria.engine.steps.common.global.WriteFile;
import org.ixveria.engine.steps.general.core.GeneralSQLTransformer;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class SnowFileLoader extends BaseStep {
    /**
     * When true, executeDerivative returns COMPLETE at once and runCleanup skips the table drops.
     */
    boolean isOnstage = false;
    /**
     * Read from the "isSFTP" configuration key.
     */
    boolean isInputStep = false;
    /**
     * Lets the step run without a provider two steps upstream; without it, that case fails with
     * "Cannot determine load type."
     */
    boolean isLocal = false;
    /**
     * The configured value is overwritten in executeDerivative by whether the output metadata has
     * key columns.
     */
    boolean enableDeltaLoad = false;
    boolean isDeleteLocalFile = false;
    String localDir;
    String localFilePattern;
    public String stageName = "";
    public String formatName = "";
    JdbcConnection jdbcConnection = null;
    /**
     * Every temp table created, in creation order; index 0 is the merge target and the final
     * output, and runCleanup drops them all.
     */
    List<String> tablesList = null;
    List<File> localFilesList = null;
    /**
     * Rebuilt from the non-directory files of the Sftp or local list, cleared before each fill.
     */
    List<String> sourceFilePaths = new ArrayList<>();
    /**
     * When true, a view that decodes the columns is created over the first table and becomes the
     * output.
     */
    boolean isEncoded = false;
    /**
     * Placeholder template that getMergeQueryList splits on ';' into two statements: target rows
     * whose keys appear in the source are deleted, then all source rows are inserted, so on a key
     * clash the source row wins.
     */
    String mergeQuery = "DELETE FROM $TARGET WHERE ($KEY_COLUMNS) IN (SELECT $KEY_COLUMNS FROM $SOURCE);\nINSERT INTO $TARGET($COLUMNS) SELECT $COLUMNS FROM $SOURCE;";
    String finalView = null;

    /**
     * Overwritten for each file as it is loaded, so after the loops they hold the values of the
     * last file handled.
     */
    String STAGE_NAME = "";
    String FORMAT_NAME = "";
    String FILENAME = "";
    String LOCALFILE = "";

    /**
     * Formats the file creation and modification times in the JVM default time zone; the strings
     * are later cast to TIMESTAMPNTZ.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Newest modification time found by the local directory scan; it stays 0 on the Sftp path, so
     * runCleanup then stores nothing.
     */
    Long MAX_WATERMARK = 0L;

    /**
     * Defaults to true; initializeDerivative overrides it from configuration.
     */
    public boolean isAutoWatermark = true;

    public SnowFileLoader(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        // Fresh lists on each initialization, so tables and files from a previous run are not
        // carried over.
        tablesList = new ArrayList<>();
        localFilesList = new ArrayList<>();
        // Text settings pass through getVarData here; localDir and localFilePattern are resolved a
        // second time in executeDerivative.
        isOnstage = Helper.isTrue(getValue("isOnstage", stepDetailElement));
        isInputStep = Helper.isTrue(getValue("isSFTP", stepDetailElement));
        isLocal = Helper.isTrue(getValue("isLocal", stepDetailElement));
        enableDeltaLoad = Helper.isTrue(getValue("enableDeltaLoad", stepDetailElement));
        isDeleteLocalFile = Helper.isTrue(getValue("isDeleteLocalFile", stepDetailElement));
        localDir = getVarData(getValue("localDir", stepDetailElement));
        localFilePattern = getVarData(getValue("localFilePattern", stepDetailElement));
        stageName = getVarData(getValue("stageName", stepDetailElement));
        formatName = getVarData(getValue("formatName", stepDetailElement));
        // Any exception while reading this key leaves the current value, true unless set before.
        try {
            isAutoWatermark = Helper.isTrue(getValue("isAutoWatermark", stepDetailElement));
        } catch (Exception e) {

        }

        return true;
    }

    @Override
    public MaestroState executeDerivative() {
        try {
            // Onstage mode does no loading and creates no tables.
            if (isOnstage) {
                dbLogInfo("Onstage Passthrough, returning success..");
                return MaestroState.COMPLETE;
            }

            // The connection is released in the finally block through Helper.unlock, on early
            // returns as well.
            jdbcConnection = getMppConnection();
            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;

            // Delta mode follows the metadata: defined key columns mean keyed merges, none mean
            // plain inserts, whatever the configured value was.
            if (outputMeta.getKeyColumnsCommaCSV_QUOTED() != null) {
                enableDeltaLoad = true;
            } else {
                enableDeltaLoad = false;
            }

            String tempTableName = "";
            String FILE_MODIFIED = "";
            String FILE_CREATED = "";

            // The provider sits two steps upstream: the direct source step and then its own
            // source.
            BaseStep trans1 = getSourceStep1();
            BaseStep providerStep1 = null;
            if (trans1 != null) {
                providerStep1 = trans1.getSourceStep1();
            }

            localDir = getVarData(localDir);
            localFilePattern = getVarData(localFilePattern);

            // With neither a provider nor local mode there is no file source to read, so the step
            // fails.
            if (providerStep1 == null && !isLocal) {
                dbLogError("Cannot determine load type.");
                return MaestroState.FAILED;
            }

            if (providerStep1 != null) {
                // For WriteFile and PullFile providers each reported output object supplies the
                // file name and path.
                if (providerStep1 instanceof WriteFile || providerStep1 instanceof PullFile) {
                    for (MaestroDataObject mdo : providerStep1.getOutputFiles()) {
                        // Each file gets a new GUID-named table. Pointing outputMeta at it makes
                        // getTablePath, the COPY and the metadata update all target this table. It
                        // is listed before the create runs, so runCleanup tries to drop it even
                        // when the create fails.
                        tempTableName = getGuidName();
                        tablesList.add(tempTableName);
                        outputMeta.tableOrViewName = tempTableName;
                        if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath()))) {
                            return MaestroState.FAILED;
                        }

                        STAGE_NAME = stageName;
                        FORMAT_NAME = formatName;
                        FILENAME = mdo.NAME;
                        LOCALFILE = mdo.PATH;

                        // On IOException the time strings keep the previous file's values, or ""
                        // for the first file; the error is only logged and loading continues.
                        try {
                            File f = new File(LOCALFILE);
                            BasicFileAttributes attributes = null;
                            Path filePath = f.toPath();
                            attributes = Files.readAttributes(filePath, BasicFileAttributes.class);
                            long created = attributes.creationTime().to(TimeUnit.MILLISECONDS);
                            long modified = attributes.lastModifiedTime().to(TimeUnit.MILLISECONDS);
                            FILE_CREATED = sdf.format(created);
                            FILE_MODIFIED = sdf.format(modified);
                        } catch (IOException exception) {
                            dbLogError("Cannot get file modified time");
                        }

                        // The stage command comes from the $STAGE_COMMAND variable, with the
                        // shell-quoted local path and file name substituted.
                        String stage_command = getVarData("$STAGE_COMMAND").replace("$LOCALFILE", Helper.shellQuote(LOCALFILE)).replace("$FILENAME", Helper.shellQuote(FILENAME));
                        String load_cmd = getVarData("$LOAD_COMMAND");
                        // The stage path is the last space-separated token of $LOAD_COMMAND that
                        // contains "@"; for "copy into t from @st/in" it is "@st/in". The rest of
                        // the configured command is not used.
                        String[] split = load_cmd.split(" ");
                        String stage_path = "";
                        for (int i = 0; i < split.length; i++) {
                            if (split[i].contains("@")) {
                                stage_path = split[i];
                            }
                        }
                        // Without an "@" token no COPY source can be built, so the step fails.
                        if (Helper.isNullOrEmptyStr(stage_path)) {
                            dbLogError("Malformed copy command syntax on system.cfg");
                            return MaestroState.FAILED;
                        }
                        // $FILENAME is replaced after $STAGEPATH, so a stage path token carrying
                        // $FILENAME resolves to this file's raw name.
                        String load_command_sql = "copy into $TARGET from $STAGEPATH FILE_FORMAT=$FORMAT";
                        if (outputMeta.hasFileMetaColumns()) {
                            // With file-metadata columns present the COPY lists only the data
                            // columns, and the metadata columns are filled by the update below.
                            load_command_sql = load_command_sql.replace("$TARGET", outputMeta.getTablePath() + "(" + outputMeta.getNonFileMetaColumnsCSV() + ")")
                                    .replace("$STAGEPATH", stage_path).replace("$FORMAT", FORMAT_NAME)
                                    .replace("$FILENAME", FILENAME);
                        } else {
                            load_command_sql = load_command_sql.replace("$TARGET", outputMeta.getTablePath())
                                    .replace("$STAGEPATH", stage_path).replace("$FORMAT", FORMAT_NAME)
                                    .replace("$FILENAME", FILENAME);
                        }

                        // Unstage command built from $UNSTAGE_COMMAND with the shell-quoted file
                        // name.
                        String unload_command = getVarData("$UNSTAGE_COMMAND").replace("$FILENAME", Helper.shellQuote(FILENAME));

                        Helper.stdInfo("Running: " + stage_command);
                        // Order is stage, copy, unstage. A failed stage stops the step before any
                        // COPY runs.
                        if (!Helper.executeLocalShell(this, stage_command)) {
                            return MaestroState.FAILED;
                        }
                        Helper.stdInfo("Running: " + load_command_sql);
                        // On copy failure the file is still unstaged before returning FAILED; the
                        // result of the unstage is not checked.
                        if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, load_command_sql)) {
                            dbLogError("Error loading from stage to temp table");
                            Helper.executeLocalShell(this, unload_command);
                            return MaestroState.FAILED;
                        }
                        Helper.executeLocalShell(this, unload_command);

                        // Only the name column is checked, and the update then sets all three
                        // columns. It has no WHERE clause, which is correct here because the table
                        // holds only this file's rows. Single quotes in the name are doubled for
                        // the SQL literal.
                        if (outputMeta.columnExists("_ELTM_META_FILE_NAME")) {
                            String fileMetaQuery = "update " + outputMeta.getTablePath() + " set " + Helper.dQuoteStr("_ELTM_META_FILE_NAME") + "='" + FILENAME.replace("'", "''") + "', " + Helper.dQuoteStr("_ELTM_META_FILE_CREATED") + "='" + FILE_CREATED + "'::TIMESTAMPNTZ, " + Helper.dQuoteStr("_ELTM_META_FILE_MODIFIED") + "='" + FILE_MODIFIED + "'::TIMESTAMPNTZ";
                            if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, fileMetaQuery)) {
                                dbLogError("Error adding file metadata _ELTM_META_FILE_NAME, _ELTM_META_FILE_CREATED, _ELTM_META_FILE_MODIFIED");
                                return MaestroState.FAILED;
                            }
                        }
                    }
                }
                // The Sftp provider is fetched again through casts: the direct source as
                // GeneralSQLTransformer and its source as Sftp.
                if (providerStep1 instanceof Sftp) {
                    Sftp sftp = null;
                    GeneralSQLTransformer trans = (GeneralSQLTransformer)getSourceStep1();
                    sftp = (Sftp)trans.getSourceStep1();
                    sourceFilePaths.clear();
                    for (File f : sftp.getSftpOutputFiles()) {
                        // Directories are skipped before any table is created; every other file
                        // follows the same stage, copy and unstage steps as above.
                        if (!f.isDirectory()) {
                            sourceFilePaths.add(f.getAbsolutePath());
                        } else {
                            continue;
                        }
                        tempTableName = getGuidName();
                        tablesList.add(tempTableName);
                        outputMeta.tableOrViewName = tempTableName;
                        if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath()))) {
                            return MaestroState.FAILED;
                        }

                        STAGE_NAME = stageName;
                        FORMAT_NAME = formatName;
                        FILENAME = f.getName();
                        LOCALFILE = f.getAbsolutePath();

                        try {
                            BasicFileAttributes attributes = null;
                            Path filePath = f.toPath();
                            attributes = Files.readAttributes(filePath, BasicFileAttributes.class);
                            long created = attributes.creationTime().to(TimeUnit.MILLISECONDS);
                            long modified = attributes.lastModifiedTime().to(TimeUnit.MILLISECONDS);
                            FILE_CREATED = sdf.format(created);
                            FILE_MODIFIED = sdf.format(modified);
                        } catch (IOException exception) {
                            dbLogError("Cannot get file modified time");
                        }

                        String stage_command = getVarData("$STAGE_COMMAND").replace("$LOCALFILE", Helper.shellQuote(LOCALFILE)).replace("$FILENAME", Helper.shellQuote(FILENAME));
                        String load_cmd = getVarData("$LOAD_COMMAND");
                        String[] split = load_cmd.split(" ");
                        String stage_path = "";
                        for (int i = 0; i < split.length; i++) {
                            if (split[i].contains("@")) {
                                stage_path = split[i];
                            }
                        }
                        if (Helper.isNullOrEmptyStr(stage_path)) {
                            dbLogError("Malformed copy command syntax on system.cfg");
                            return MaestroState.FAILED;
                        }
                        String load_command_sql = "copy into $TARGET from $STAGEPATH FILE_FORMAT=$FORMAT";
                        if (outputMeta.hasFileMetaColumns()) {
                            load_command_sql = load_command_sql.replace("$TARGET", outputMeta.getTablePath() + "(" + outputMeta.getNonFileMetaColumnsCSV() + ")")
                                    .replace("$STAGEPATH", stage_path).replace("$FORMAT", FORMAT_NAME)
                                    .replace("$FILENAME", FILENAME);
                        } else {
                            load_command_sql = load_command_sql.replace("$TARGET", outputMeta.getTablePath())
                                    .replace("$STAGEPATH", stage_path).replace("$FORMAT", FORMAT_NAME)
                                    .replace("$FILENAME", FILENAME);
                        }

                        String unload_command = getVarData("$UNSTAGE_COMMAND").replace("$FILENAME", Helper.shellQuote(FILENAME));

                        Helper.stdInfo("Running: " + stage_command);
                        if (!Helper.executeLocalShell(this, stage_command)) {
                            return MaestroState.FAILED;
                        }
                        Helper.stdInfo("Running: " + load_command_sql);
                        if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, load_command_sql)) {
                            dbLogError("Error loading from stage to temp table");
                            Helper.executeLocalShell(this, unload_command);
                            return MaestroState.FAILED;
                        }
                        Helper.executeLocalShell(this, unload_command);

                        if (outputMeta.columnExists("_ELTM_META_FILE_NAME")) {
                            String fileMetaQuery = "update " + outputMeta.getTablePath() + " set " + Helper.dQuoteStr("_ELTM_META_FILE_NAME") + "='" + FILENAME.replace("'", "''") + "', " + Helper.dQuoteStr("_ELTM_META_FILE_CREATED") + "='" + FILE_CREATED + "'::TIMESTAMPNTZ, " + Helper.dQuoteStr("_ELTM_META_FILE_MODIFIED") + "='" + FILE_MODIFIED + "'::TIMESTAMPNTZ";
                            if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, fileMetaQuery)) {
                                dbLogError("Error adding file metadata _ELTM_META_FILE_NAME, _ELTM_META_FILE_CREATED, _ELTM_META_FILE_MODIFIED");
                                return MaestroState.FAILED;
                            }
                        }
                    }
                }
            }

            // Sftp sources skip the local directory scan
            if (!(providerStep1 instanceof Sftp)) {
                // The watermark key is "auto.file.<jobId>.<stepID>"; jobId 7 and step 3 give
                // "auto.file.7.3", the same key runCleanup writes.
                Long MIN_WATERMARK = Helper.getStepWatermarkLong("auto.file." + job.jobId + "." + stepID);
                MAX_WATERMARK = Helper.getActualLocalFilesWatermarkMAX(this, localDir, localFilePattern);
                // With isAutoWatermark true the lower bound is reset to 0, so the stored value
                // does not filter files; otherwise the stored value passes through as the lower
                // bound.
                if (isAutoWatermark) {
                    dbLogInfo("Using automatic watermark based on last modified date");
                    MIN_WATERMARK = 0L;
                } else {
                    dbLogInfo("Watermark load is off");
                }

                // A null result becomes an empty list, so the loops below run zero times and
                // tablesList may stay empty.
                localFilesList = Helper.getActualLocalFiles(this, localDir, localFilePattern, MIN_WATERMARK, MAX_WATERMARK);
                if (localFilesList == null) {
                    localFilesList = new ArrayList<>();
                }
                sourceFilePaths.clear();
                if (localFilesList != null) {
                    for (File f : localFilesList) {
                        if (!f.isDirectory()) {
                            sourceFilePaths.add(f.getAbsolutePath());
                        }
                    }
                }

                // Unlike the Sftp branch, this loop does not skip directories.
                for (File f : localFilesList) {
                    tempTableName = getGuidName();
                    tablesList.add(tempTableName);
                    outputMeta.tableOrViewName = tempTableName;
                    if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath()))) {
                        return MaestroState.FAILED;
                    }

                    STAGE_NAME = stageName;
                    FORMAT_NAME = formatName;
                    FILENAME = f.getName();
                    LOCALFILE = f.getAbsolutePath();

                    try {
                        BasicFileAttributes attributes = null;
                        Path filePath = f.toPath();
                        attributes = Files.readAttributes(filePath, BasicFileAttributes.class);
                        long created = attributes.creationTime().to(TimeUnit.MILLISECONDS);
                        long modified = attributes.lastModifiedTime().to(TimeUnit.MILLISECONDS);
                        FILE_CREATED = sdf.format(created);
                        FILE_MODIFIED = sdf.format(modified);
                    } catch (IOException exception) {
                        dbLogError("Cannot get file modified time");
                    }

                    String stage_command = getVarData("$STAGE_COMMAND").replace("$LOCALFILE", Helper.shellQuote(LOCALFILE)).replace("$FILENAME", Helper.shellQuote(FILENAME));
                    String load_cmd = getVarData("$LOAD_COMMAND");
                    String[] split = load_cmd.split(" ");
                    String stage_path = "";
                    for (int i = 0; i < split.length; i++) {
                        if (split[i].contains("@")) {
                            stage_path = split[i];
                        }
                    }
                    if (Helper.isNullOrEmptyStr(stage_path)) {
                        dbLogError("Malformed copy command syntax on system.cfg");
                        return MaestroState.FAILED;
                    }
                    String load_command_sql = "copy into $TARGET from $STAGEPATH FILE_FORMAT=$FORMAT";
                    if (outputMeta.hasFileMetaColumns()) {
                        load_command_sql = load_command_sql.replace("$TARGET", outputMeta.getTablePath() + "(" + outputMeta.getNonFileMetaColumnsCSV() + ")")
                                .replace("$STAGEPATH", stage_path).replace("$FORMAT", FORMAT_NAME)
                                .replace("$FILENAME", FILENAME);
                    } else {
                        load_command_sql = load_command_sql.replace("$TARGET", outputMeta.getTablePath())
                                .replace("$STAGEPATH", stage_path).replace("$FORMAT", FORMAT_NAME)
                                .replace("$FILENAME", FILENAME);
                    }

                    String unload_command = getVarData("$UNSTAGE_COMMAND").replace("$FILENAME", Helper.shellQuote(FILENAME));

                    Helper.stdInfo("Running: " + stage_command);
                    if (!Helper.executeLocalShell(this, stage_command)) {
                        return MaestroState.FAILED;
                    }
                    Helper.stdInfo("Running: " + load_command_sql);
                    if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, load_command_sql)) {
                        dbLogError("Error loading from stage to temp table");
                        Helper.executeLocalShell(this, unload_command);
                        return MaestroState.FAILED;
                    }
                    Helper.executeLocalShell(this, unload_command);

                    if (outputMeta.columnExists("_ELTM_META_FILE_NAME")) {
                        String fileMetaQuery = "update " + outputMeta.getTablePath() + " set " + Helper.dQuoteStr("_ELTM_META_FILE_NAME") + "='" + FILENAME.replace("'", "''") + "', " + Helper.dQuoteStr("_ELTM_META_FILE_CREATED") + "='" + FILE_CREATED + "'::TIMESTAMPNTZ, " + Helper.dQuoteStr("_ELTM_META_FILE_MODIFIED") + "='" + FILE_MODIFIED + "'::TIMESTAMPNTZ";
                        if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, fileMetaQuery)) {
                            dbLogError("Error adding file metadata _ELTM_META_FILE_NAME, _ELTM_META_FILE_CREATED, _ELTM_META_FILE_MODIFIED");
                            return MaestroState.FAILED;
                        }
                    }

                }

                // Deletion happens only after every file has loaded, because any failure above
                // returns first. The boolean result of delete is not checked.
                if (isDeleteLocalFile) {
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

            // MERGE PART
            if (tablesList.size() > 1) {
                if (!enableDeltaLoad) {
                    // direct insert
                    for (int i = 1; i < tablesList.size(); i++) {
                        String merge_from = tablesList.get(i);
                        String merge_to = tablesList.get(0);
                        // SELECT * works because every temp table was created from the same column
                        // list by getCreateStatement.
                        if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, getInsertQuery(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to)))) {
                            return MaestroState.FAILED;
                        }
                    }
                } else {
                    // delta insert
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
            }

            // No tables means no files were loaded, so the step is SKIPPED rather than FAILED; the
            // finally block still releases the connection.
            if (tablesList.size() == 0) {
                dbLogError("File(s) not found..SKIPPING");
                return MaestroState.SKIPPED;
            }
            // By default the first temp table, now holding all rows, is the output.
            outputMeta.tableOrViewName = tablesList.get(0);
            outputMeta.objectType = MetaTypes.TEMP_TABLE;
            finalView = null;

            // The decoding view reads from table 0 and replaces it as the output, typed TEMP_VIEW.
            if (isEncoded) {
                finalView = getGuidName();
                if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, "CREATE OR REPLACE VIEW " + outputMeta.getTablePath(finalView) + " AS SELECT " + outputMeta.getSelectQueryDecodedCSV_With_Alias_Expression() + " FROM " + outputMeta.getTablePath(tablesList.get(0)))) {
                    return MaestroState.FAILED;
                } else {
                    outputMeta.tableOrViewName = finalView;
                    outputMeta.objectType = MetaTypes.TEMP_VIEW;
                }
            }
            return MaestroState.COMPLETE;

        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        } finally {
            Helper.unlock(jdbcConnection);
        }
    }

    @Override
    public boolean runCleanup() {
        // The watermark is saved only when it is positive and the step completed; a failed save is
        // only printed.
        if (MAX_WATERMARK > 0 && stepState == MaestroState.COMPLETE) {
            try {
                dbLogInfo("Setting watermark name: " + "auto.file." + job.jobId + "." + stepID + ", value: " + MAX_WATERMARK);
                Helper.setStepWatermarkLong("auto.file." + job.jobId + "." + stepID, MAX_WATERMARK);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Onstage runs created no tables, so nothing needs to be dropped.
        if (isOnstage) {
            return true;
        }
        try {
            // A new connection is taken to drop every listed table and the metadata's own objects.
            // Any exception ends the cleanup early, and true is returned on every path.
            jdbcConnection = getMppConnection();
            for (String s : tablesList) {
                jdbcConnection.dropTable(outputMeta, s);
            }
            outputMeta.cleanDatabaseObjects(this);
        } catch (Exception e) {
            return true;
        } finally {
            Helper.unlock(jdbcConnection);
        }
        return true;
    }

    // .. supports multi queries
    List<String> getMergeQueryList(String SOURCE, String TARGET) {
        // Fills mergeQuery's placeholders with the quoted column and key lists, splits the result
        // on ';' and keeps the non-empty pieces, giving a DELETE statement and then an INSERT
        // statement.
        List<String> output = new ArrayList<>();

        String newMergeQuery = mergeQuery.replace("$SOURCE", SOURCE).replace("$TARGET", TARGET).replace("$COLUMNS", outputMeta.getColumns_CSV_QUOTED()).replace("$KEY_COLUMNS", outputMeta.getKeyColumnsCommaCSV_QUOTED());
        String[] split = newMergeQuery.split(";");
        for (String statement : split) {
            if (!Helper.isNullOrEmptyStr(statement)) {
                output.add(statement);
            }
        }
        return output;
    }

    /**
     * Plain append of every source row into the target; it relies on both tables having the same
     * column order.
     */
    public String getInsertQuery(String SOURCE, String TARGET) {
        return "INSERT INTO " + TARGET + " SELECT * FROM " + SOURCE;
    }

    /**
     * Uses outputMeta's quoted column list with data types, so every temp table in a run has the
     * same layout.
     */
    public String getCreateStatement(String TABLENAME) {
        if (!enableDeltaLoad) {
            return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
        } else {
            return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
        }
    }

}
