/*
 * Stages one or more files in the MPP database. Each file gets its own staging table, named by
 * getGuidName, and is loaded into it by the configured load statement. The staging tables are then
 * folded into the first one, which becomes the step's output as a temp table. Files come either
 * from an Sftp step two hops upstream, reached through a GeneralSQLTransformer, or from a local
 * directory glob. initializeDerivative must run before executeDerivative so the query templates
 * and tablesList exist, and runCleanup later drops every table named in tablesList. outputMeta is
 * shared mutable state: its table name is rewritten before each statement that needs a table path.
 */
package org.ixveria.engine.steps.dashdb.core;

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
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class DashFileLoader extends BaseStep
{
    boolean isOnstage, isSFTP, isLocal, enableDeltaLoad;
    String localDir, localFilePattern, loadQuery, mergeQuery;
    JdbcConnection jdbcConnection = null;
    /**
     * Staging table names in creation order, index-aligned with sourceFilePaths; index 0 is the
     * master table that the others are merged into and that becomes the output.
     */
    List<String> tablesList = null;
    /**
     * Absolute paths of the files handled in the latest execute, in the same order as tablesList;
     * cleared at the start of each run.
     */
    List<String> sourceFilePaths = new ArrayList<>();

    public DashFileLoader(String step_type, int step_id, String step_name, Element step_element, Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }


    @Override
    public boolean initializeDerivative()
    {
        // process xml and extract arguments
        tablesList = new ArrayList<>();
        isOnstage = Helper.isTrue(getValue("isOnstage", stepDetailElement));
        isSFTP = Helper.isTrue(getValue("isSFTP", stepDetailElement));
        isLocal = Helper.isTrue(getValue("isLocal", stepDetailElement));
        enableDeltaLoad = Helper.isTrue(getValue("enableDeltaLoad", stepDetailElement));
        // The directory, pattern and both query templates pass through getVarData here, so job
        // variables are substituted at initialize time; the flags are only parsed as booleans.
        localDir = getVarData(getValue("localDir", stepDetailElement));
        localFilePattern = getVarData(getValue("localFilePattern", stepDetailElement));
        loadQuery = getVarData(getValue("loadQuery", stepDetailElement));
        mergeQuery = getVarData(getValue("mergeQuery", stepDetailElement));
        return true;
    }

    @Override
    public MaestroState executeDerivative()
    {
        try
        {
            // The connection is released by Helper.unlock in the finally block on every return
            // path, including the early FAILED and SKIPPED returns.
            jdbcConnection = getMppConnection();
            // Catalog and schema come from the connection, so every table path built below lands
            // in the connection's own schema.
            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;

            // if key is specified set delta load true by default
            if (outputMeta.getKeyColumnsCommaCSV_QUOTED() != null)
                enableDeltaLoad = true;
            else
                enableDeltaLoad = false;

            // two different modes of operation
            if (isSFTP)
            {
                // depending upon how many files were downloaded, setup master table and insert others in it
                Sftp sftp = null;
                GeneralSQLTransformer trans;
                // The upstream chain must be Sftp, then GeneralSQLTransformer, then this step; any
                // other step type in either position makes a cast throw ClassCastException, which
                // the catch turns into FAILED.
                trans = (GeneralSQLTransformer) getSourceStep1();
                sftp = (Sftp) trans.getSourceStep1();

                List<String> localFiles = new ArrayList<>();
                for (File f : sftp.getSftpOutputFiles())
                {
                    // Directories in the SFTP output are skipped, so the file count, and thus the
                    // table count, can be lower than the number of downloaded entries.
                    if (f.isDirectory())
                        continue;
                    localFiles.add(f.getAbsolutePath());
                }

                // cache the list
                sourceFilePaths.clear();
                sourceFilePaths.addAll(localFiles);

                //create tables to stage each input file
                tablesList.clear();
                // create staging tables for each file
                for (int i = 0; i < localFiles.size(); i++)
                {
                    // All tables are created before any load starts; the name is added before its
                    // CREATE runs, so even a table whose creation failed is in tablesList for
                    // runCleanup to drop.
                    String table_name = getGuidName();
                    tablesList.add(table_name);
                    outputMeta.tableOrViewName = table_name;
                    // getCreateStatement reads enableDeltaLoad, which was just recomputed from
                    // whether key columns exist, replacing the XML flag; with keys every staging
                    // table is organized by them.
                    if (jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath())) == false)
                        return MaestroState.FAILED;
                }

                // load the data in the above tables
                for (int i = 0; i < localFiles.size(); i++)
                {
                    String table_name = tablesList.get(i);
                    outputMeta.tableOrViewName = table_name;
                    // getLoadQuery fills $FILENAME with the i-th absolute path and $TARGET with
                    // the i-th table path, pairing files and tables by index.
                    if (jdbcConnection.executeQuery(this, outputMeta.catalogName, getLoadQuery(localFiles.get(i), outputMeta.getTablePath())) == false)
                        return MaestroState.FAILED;
                }

                // Zero files means zero tables, so nothing was created or loaded; the step reports
                // SKIPPED rather than FAILED.
                if (tablesList.size() == 0)
                {
                    dbLogError("File(s) not found..SKIPPING");
                    return MaestroState.SKIPPED;
                }
                // From here the output points at the master staging table at index 0; with a
                // single file no merge is needed.
                outputMeta.tableOrViewName = tablesList.get(0);
                outputMeta.objectType = MetaTypes.TEMP_TABLE;

                if (tablesList.size() == 1)
                    return MaestroState.COMPLETE;
                else
                {
                    // merge together all the staging tables
                    if (enableDeltaLoad == false) // append merge
                    {
                        // Example with tables T0, T1, T2: this runs INSERT INTO schema.T0 SELECT *
                        // FROM schema.T1, then the same from T2, so T0 ends with all rows appended
                        // in file order. SELECT * works positionally because every staging table
                        // was created from the same column list.
                        for (int i = 1; i < tablesList.size(); i++)
                        {
                            String merge_from = tablesList.get(i);
                            String merge_to = tablesList.get(0);
                            if (jdbcConnection.executeQuery(this, outputMeta.catalogName, getInsertQuery(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to))) == false)
                                return MaestroState.FAILED;
                        }
                    }
                    else // delta load
                    {
                        for (int i = 1; i < tablesList.size(); i++)
                        {
                            String merge_from = tablesList.get(i);
                            String merge_to = tablesList.get(0);
                            // Every statement from the merge template runs in order for each
                            // source table; the first failing statement returns FAILED, and merges
                            // already run stay applied.
                            for (String query : getMergeQueryList(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to)))
                                if (jdbcConnection.executeQuery(this, outputMeta.catalogName, query) == false)
                                    return MaestroState.FAILED;
                        }
                    }
                    return MaestroState.COMPLETE;
                }
            }
            else
            {
                //create tables to stage each input file
                tablesList.clear();
                // This branch serves every non-SFTP run. Files come from the directory glob
                // already sorted by path, so the alphabetically first file's table becomes the
                // master.
                List<String> localFiles = getActualLocalFiles(localDir, localFilePattern);

                // cache the list
                sourceFilePaths.clear();
                sourceFilePaths.addAll(localFiles);

                // create staging tables for each file
                for (int i = 0; i < localFiles.size(); i++)
                {
                    String table_name = getGuidName();
                    tablesList.add(table_name);
                    outputMeta.tableOrViewName = table_name;
                    if (jdbcConnection.executeQuery(this, outputMeta.catalogName, getCreateStatement(outputMeta.getTablePath())) == false)
                        return MaestroState.FAILED;
                }

                // load the data in the above tables
                for (int i = 0; i < localFiles.size(); i++)
                {
                    String table_name = tablesList.get(i);
                    outputMeta.tableOrViewName = table_name;
                    if (jdbcConnection.executeQuery(this, outputMeta.catalogName, getLoadQuery(localFiles.get(i), outputMeta.getTablePath())) == false)
                        return MaestroState.FAILED;
                }
                if (tablesList.size() == 0)
                {
                    dbLogError("File(s) not found..SKIPPING");
                    return MaestroState.SKIPPED;
                }
                outputMeta.tableOrViewName = tablesList.get(0);
                outputMeta.objectType = MetaTypes.TEMP_TABLE;
                if (tablesList.size() == 1)
                {
                    return MaestroState.COMPLETE;
                }
                else
                {
                    // merge together all the staging tables
                    if (enableDeltaLoad == false)
                    {
                        for (int i = 1; i < tablesList.size(); i++)
                        {
                            String merge_from = tablesList.get(i);
                            String merge_to = tablesList.get(0);
                            // Same append-or-delta merge as in the SFTP branch, applied to the
                            // locally found files.
                            if (jdbcConnection.executeQuery(this, outputMeta.catalogName, getInsertQuery(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to))) == false)
                                return MaestroState.FAILED;
                        }
                    }
                    else
                    {
                        for (int i = 1; i < tablesList.size(); i++)
                        {
                            String merge_from = tablesList.get(i);
                            String merge_to = tablesList.get(0);
                            for (String query : getMergeQueryList(outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_from), outputMeta.getSchemaPath() + "." + outputMeta.quote(merge_to)))
                                if (jdbcConnection.executeQuery(this, outputMeta.catalogName, query) == false)
                                    return MaestroState.FAILED;
                        }
                    }
                    return MaestroState.COMPLETE;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception, including a ClassCastException from the upstream casts or an I/O
            // error from the glob, is logged and reported as FAILED.
            dbLogError(e);
            return MaestroState.FAILED;
        }
        finally
        {
            Helper.unlock(jdbcConnection);
        }
    }

    @Override
    public boolean runCleanup()
    {
        try
        {
            jdbcConnection = getMppConnection();
            // Drops every staging table, master included, so the output table is gone after
            // cleanup; a drop that throws ends the loop and the method still returns true.
            for (String s : tablesList)
            {
                jdbcConnection.dropTable(outputMeta, outputMeta.getTablePath(s));
            }
        }
        catch (Exception e)
        {
            return true;
        }
        finally
        {
            Helper.unlock(jdbcConnection);
        }
        return true;
    }

    String getLoadQuery(String FILENAME, String TARGET)
    {
        // Replacement is literal and hits every occurrence. Example: template "LOAD $FILENAME INTO
        // $TARGET LOG $LOGDIR" with /data/in/a.csv and target S.X yields "LOAD /data/in/a.csv INTO
        // S.X LOG " followed by the load log directory.
        return loadQuery.replace("$FILENAME", FILENAME).replace("$TARGET", TARGET).replace("$LOGDIR", PG.MAESTRO_LOAD_LOG_DIR);
    }

    List<String> getMergeQueryList(String SOURCE, String TARGET)
    {
        List<String> output = new ArrayList<>();
        // $COLUMNS cannot clobber $KEY_COLUMNS, because there the character before COLUMNS is an
        // underscore, not $. This is only reached in delta mode, which executeDerivative enables
        // only when key columns are non-null.
        String newMergeQuery = mergeQuery.replace("$SOURCE", SOURCE).replace("$TARGET", TARGET)
                .replace("$COLUMNS", outputMeta.getColumns_CSV_QUOTED())
                .replace("$KEY_COLUMNS", outputMeta.getKeyColumnsCommaCSV_QUOTED());

        // The filled template is split at every semicolon, including any inside quoted text, and
        // empty pieces are dropped, so a trailing semicolon adds no empty statement.
        for (String str : newMergeQuery.split(";"))
        {
            if (!Helper.isNullOrEmptyStr(str))
                output.add(str);
        }
        return output;
    }

    public String getInsertQuery(String SOURCE, String TARGET)
    {
        // Positional insert: SOURCE and TARGET must have the same column order.
        return "INSERT INTO " + TARGET + " SELECT * FROM " + SOURCE;
    }

    // Dig "organize by" into more for staging tables
    public String getCreateStatement(String TABLENAME)
    {
        if (enableDeltaLoad == false)
        {
            return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ") DISTRIBUTE BY RANDOM";
        }
        else
        {
            // Delta mode adds ORGANIZE BY on the key columns; in executeDerivative this branch is
            // only taken when those columns exist.
            return "CREATE TABLE " + TABLENAME + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ") DISTRIBUTE BY RANDOM ORGANIZE BY (" + outputMeta.getKeyColumnsCommaCSV_QUOTED() + ")";
        }
    }

    List<String> getActualLocalFiles(String directory, String pattern) throws Exception
    {
        List<String> actualFiles = new ArrayList<>();
        // get full path pattern
        String fullPattern = getVarData(directory + "/" + pattern);
        int slash = fullPattern.lastIndexOf('/');
        String parent = fullPattern.substring(0, slash);
        String glob = fullPattern.substring(slash + 1);
        Path searchDir = Paths.get(parent.isEmpty() ? "/" : parent);
        // A nonexistent directory is not an error: the empty list leads executeDerivative to
        // SKIPPED.
        if (!Files.isDirectory(searchDir))
            return actualFiles;
        // get list of files filter by pattern
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(searchDir, glob))
        {
            for (Path p : stream)
            {
                File f = p.toFile();
                // Only regular files are kept; subdirectories matching the glob are ignored.
                if (f.exists() && f.isFile())
                {
                    actualFiles.add(f.getAbsolutePath());
                }
            }
        }
        // Sorting by absolute path fixes the file-to-table order, which decides which file's table
        // is the master.
        Collections.sort(actualFiles);
        return actualFiles;
    }
}
