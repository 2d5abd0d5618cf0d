/*
 * Exports the result of a SQL query on a named connection to a delimited file, optionally gzips
 * it, and publishes it as the step's output file. Settings are read in initializeDerivative and
 * resolved through getVarData in executeDerivative. That method has JdbcDataOutputConverter write
 * a file named with a database timestamp, then renames it to include the row count. The final File
 * is kept in f and added to FILES, so getOutputFiles returns it and runCleanup can delete it when
 * autoClean is set.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.ixveria.util.JdbcDataOutputConverter;
import org.w3c.dom.Element;

public class WriteFile extends BaseStep {
    public String connectionName = "$PLATFORM_ID";
    public String sourceSQL = "select * from <database>.<schema>.<table>";
    public String directory = "/tmp/maestro/exports";
    public String prefix = "mytable";
    public String extension = ".psv";
    public String delimiter = "|";
    public String sizeMB = "128";
    public boolean gzipCompress = false;
    public boolean autoClean = true;
    public boolean sanitize = true;
    /**
     * Gets one entry per successful execution and is returned as is by getOutputFiles.
     */
    List<MaestroDataObject> FILES = new ArrayList<>();
    public int fetchSize = 100;

    public WriteFile(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        connectionName = getValue("connectionName", stepDetailElement);
        sourceSQL = getValue("sourceSQL", stepDetailElement);
        directory = getValue("directory", stepDetailElement);
        prefix = getValue("prefix", stepDetailElement);
        extension = getValue("extension", stepDetailElement);
        delimiter = getValue("delimiter", stepDetailElement);
        sizeMB = getValue("sizeMB", stepDetailElement);
        gzipCompress = Helper.isTrue(getValue("gzipCompress", stepDetailElement));
        autoClean = Helper.isTrue(getValue("autoClean", stepDetailElement));
        // If reading the setting throws, sanitize falls back to true.
        try {
            sanitize = Helper.isTrue(getValue("sanitize", stepDetailElement));
            dbLogInfo("Sanitize is set to " + sanitize);
        } catch (Exception ee) {
            sanitize = true;
            dbLogInfo("Sanitize is not set, setting to " + sanitize);
        }

        // On a parse failure the current value is kept; either way anything below 100 is raised to
        // 100, so 20 becomes 100 and 500 stays 500.
        try {
            fetchSize = Helper.getInt(getValue("fetchSize", stepDetailElement));
        } catch (Exception ee) {
            if (fetchSize < 100) {
                fetchSize = 100;
            }
        }
        if (fetchSize < 100) {
            fetchSize = 100;
        }
        return true;
    }

    /**
     * Points at the current file and is reassigned after the rename and after gzip, so cleanup and
     * the output entry refer to the final file.
     */
    File f = null;
    boolean isVar = false;

    @Override
    public MaestroState executeDerivative() {
        try {
            connectionName = getVarData(connectionName);
            sourceSQL = getVarData(sourceSQL);
            directory = getVarData(directory);
            // Checked on the prefix before getVarData resolves it.
            if (prefix.contains("$")) {
                isVar = true;
            }
            prefix = getVarData(prefix);
            extension = getVarData(extension);
            sizeMB = getVarData(sizeMB);

            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String timestamp = PG.getQueryValueString("select to_char(CURRENT_TIMESTAMP,'YYMMDDHH24MISS') as curtimestr", "curtimestr");
            // Working name, e.g. prefix "mytable" and extension ".psv" give
            // "mytable.<timestamp>.0.psv".
            String fileName = prefix + "." + timestamp + ".0" + extension;
            f = new File(dir.getAbsolutePath() + "/" + fileName);
            JdbcDataOutputConverter downloader = new JdbcDataOutputConverter(this, f, connectionName, "default", sourceSQL, delimiter, false);
            // With sanitize off the converter writes in raw format.
            if (sanitize) {
                downloader.rawFormat = false;
            } else {
                downloader.rawFormat = true;
            }
            downloader.FETCH_SIZE = fetchSize;
            if (downloader.downloadData(this)) {
                //rename file here ...
                String newFileName = prefix + "." + timestamp + "." + downloader.rowCount + ".0" + extension;
                // A prefix that held a variable gives just the resolved prefix plus extension,
                // with no timestamp or count.
                if (isVar) {
                    newFileName = prefix + extension;
                }
                f.renameTo(new File(dir.getAbsolutePath() + "/" + newFileName));
                f = new File(dir.getAbsolutePath() + "/" + newFileName);
                // gzip replaces the file with a ".gz" copy, so f is moved to that name.
                if (gzipCompress) {
                    Helper.runLocalShellSilent("gzip " + f.getAbsolutePath());
                    f = new File(f.getAbsolutePath() + ".gz");
                }
                // Size and modified time are read from the final file at this point.
                MaestroDataObject mdo = new MaestroDataObject(f.getName(), f.getAbsolutePath(), "File", f.getAbsolutePath(), f.getParent(), f.length(), f.lastModified());
                FILES.add(mdo);
                dbLogInfo("DataFileAvailable: " + f.getAbsolutePath());
                return MaestroState.COMPLETE;

            } else {

                dbLogError("Download failed");
                return MaestroState.FAILED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            dbLogError("Scanner could not find required elements, SKIPPING");
            return MaestroState.SKIPPED;
        }
    }

    @Override
    public boolean runCleanup() {
        try {
            if (autoClean) {
                // If execution never assigned f, this throws and the catch only prints it, so
                // cleanup still returns true.
                if (f.exists()) {
                    f.delete();
                    dbLogInfo("Deleted: " + f.getAbsolutePath());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public List<MaestroDataObject> getOutputFiles() {
        return FILES;
    }
}
