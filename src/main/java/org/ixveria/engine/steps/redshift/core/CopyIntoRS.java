package org.ixveria.engine.steps.redshift.core;

import static org.ixveria.share.Helper.isNullOrEmptyStr;
import static org.ixveria.share.Helper.isTrue;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

/* STAGE LOAD STEP TO LOAD A STAGED S3 OBJECT INTO A TEMP TABLE IN REDSHIFT */
public class CopyIntoRS extends BaseStep
{
    // Database Connection
    JdbcConnection jdbcConnection = null;

    // Object storage connection name
    String connection = "";
    // Object path in the cloud provider; may contain variables.
    String rawObjectPath = "";    // value as specified, unresolved -- the resolved path is in objectPath below
    String objectPath = "";
    // Reference name in Maestro Table Metadata.
    String profileName = "";

    // How the staged S3 file is laid out. For csv, formatOptions
    // (DELIMITER/QUOTE/HEADER...) are appended to the format clause.
    String format = "csv"; // csv | parquet
    String formatOptions = "";

    // IAM-role (true) vs access-key (false) auth on the COPY command.
    boolean isIAM = true;

    private static final String WM_FAIL = "\u0000WM_FAIL"; // sentinel -> caller fails the step

    public CopyIntoRS(String step_type,
                      int step_id,
                      String step_name,
                      Element step_element,
                      Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }


    @Override
    public boolean initializeDerivative()
    {
        connection = getVarData(getValue("connection", stepDetailElement));

        // Fall back to the object storage connection name when none is given.
        if (isNullOrEmptyStr(connection))
            connection = getObjectStorageConnectionName();

        rawObjectPath = getValue("objectPath", stepDetailElement);
        profileName = getValue("profileName", stepDetailElement);

        format = getVarData(getValue("format", stepDetailElement));
        formatOptions = getVarData(getValue("formatOptions", stepDetailElement));
        isIAM = isTrue(getValue("isIAM", stepDetailElement));
        return true;
    }

    /** Resolve a $WM{JobName::StepId} reference to the value the upstream export job
     *  recorded under that key (upper-cased), resolved with this job's variables.
     *  Returns null if rawPath is not a $WM ref. Logs an error and returns WM_FAIL when
     *  the ref is well-formed but no watermark exists -- callers must treat WM_FAIL as fatal.
     */
    private String resolveWatermarkRef(String rawPath)
    {
        String t = (rawPath == null) ? "" : rawPath.trim();
        if (!(t.startsWith("$WM{") && t.endsWith("}"))) return null; // not a $WM ref

        String inner = t.substring(4, t.length() - 1);
        int idx = inner.indexOf("::");
        String job = (idx < 0 ? inner : inner.substring(0, idx)).trim();
        String stepId = (idx < 0 ? "" : inner.substring(idx + 2)).trim();
        // Key is JOB::STEP, upper-cased; a missing step part stays blank.
        String wmKey = (job + "::" + stepId).toUpperCase().trim();

        String wmVal = readWatermarkByName(wmKey);
        if (isNullOrEmptyStr(wmVal))
        {
            dbLogError("No export watermark for [" + wmKey + "] referenced by " + t
                    + ". Run the source export job first.");
            return WM_FAIL; // signal failure to executeDerivative (not "" or a fake path)
        }
        // the recorded value may contain variables; resolve them with this job's vars
        dbLogInfo("Resolved watermark ref " + t + " [wm " + wmKey + "] -> " + wmVal);
        return getVarData(wmVal);
    }

    @Override
    public MaestroState executeDerivative()
    {
        try
        {
            // $WM{job::step} -> the location the upstream export recorded. A null return
            // = not a $WM ref (use objectPath as-is); WM_FAIL = a $WM ref whose watermark
            // is missing -> fail the step.
            String wmResolved = resolveWatermarkRef(rawObjectPath);
            if (WM_FAIL.equals(wmResolved)) return MaestroState.FAILED; // hard-fail
            objectPath = (wmResolved != null) ? wmResolved : getVarData(rawObjectPath);

            jdbcConnection = getMppConnection();

            // Set the fields used to build the temp object.
            outputMeta.catalogName = jdbcConnection.mppCatalog;
            outputMeta.schemaName = jdbcConnection.mppSchema;
            // Each run loads its own uniquely named staging table.
            outputMeta.tableOrViewName = getGuidName();
            outputMeta.objectType = MetaTypes.TEMP_TABLE;

            jdbcConnection.connect(this,outputMeta.catalogName);
            if (outputMeta.columnsList == null || outputMeta.columnsList.size() == 0)
            {
                dbLogError("No columns defined for temp table; open the step and select a profile.");
                return MaestroState.FAILED;
            }

            // Assert the temp table
            String createSQL = "create table if not exists " + outputMeta.getTablePath() + "("
                    + outputMeta.getMaxWidthStringColumnsCSV_QUOTED(job.jobType) + ")";

            if (!jdbcConnection.executeQuery(this, outputMeta, createSQL))
            {
                dbLogError("Cannot assert temp table");
                return MaestroState.FAILED;
            }

            // Setup & execute the temp table load
            GeneralConnection gc = GeneralConnectionProvider.getGeneralConnection(connection);
            // Connection placeholders are resolved by the connection; the target table
            // and the object path are filled in below.
            String credentialClause = isIAM
                    ? "iam_role '$iam.role'"
                    : "credentials 'aws_access_key_id=$access.key;aws_secret_access_key=$secret.key'";
            String columnList = buildColumnList();
            String copyCommand = "copy $target.table" + columnList + " from 's3://$bucket.name/$object.path' "
                    + credentialClause + " " + getFormatClause();

            dbLogInfo("Using Copy Command: " + copyCommand);

            // Replace values within copy command.
            String key = (objectPath == null) ? "" : objectPath;
            while (key.startsWith("/"))
                key = key.substring(1);

            String actualCommand = gc.getVarData(copyCommand)
                    .replace("$target.table", outputMeta.getTablePath())
                    .replace("$object.path", key);

            if (!jdbcConnection.executeQuery(this, outputMeta, actualCommand))
            {
                dbLogError("Cannot load temp table");
                return MaestroState.FAILED;
            }

            // Shrink the max-width string columns of the temp table to the measured data
            // widths now that COPY has loaded the data. A failure here leaves the columns
            // at max width.
            rightSizeTempStringColumns();

            return MaestroState.COMPLETE;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.dbLogError(e);
            return MaestroState.FAILED;
        }
        finally
        {
            Helper.unlock(jdbcConnection);
        }
    }

    /**
     * Shrink the temp table's bounded string columns to their max measured data width (in bytes,
     * via max(octet_length(col))), then issue ALTER COLUMN .. TYPE varchar(width) per column.
     * A column whose ALTER fails stays at max width.
     */
    private void rightSizeTempStringColumns()
    {
        try
        {
            // Collect the bounded string columns.
            java.util.List<org.ixveria.engine.metadata.Column> strCols = new ArrayList<>();
            for (org.ixveria.engine.metadata.Column c : outputMeta.columnsList)
                if (c.isBoundedStringType())
                    strCols.add(c);
            if (strCols.isEmpty()) return;

            // One measure query: max(octet_length(col)) per column.
            StringBuilder sel = new StringBuilder("select ");
            for (int i = 0; i < strCols.size(); i++)
            {
                if (i > 0) sel.append(", ");
                sel.append("max(octet_length(").append(outputMeta.quote(strCols.get(i).columnName)).append("))");
            }
            sel.append(" from ").append(outputMeta.getTablePath());

            int[] widths = new int[strCols.size()];
            java.sql.ResultSet rs = null;
            try
            {
                rs = jdbcConnection.getResultSet(outputMeta.catalogName, sel.toString());
                if (rs == null || !rs.next()) return; // no measure: keep max width
                for (int i = 0; i < strCols.size(); i++)
                {
                    int w = rs.getInt(i + 1);
                    if (rs.wasNull() || w < 1) w = 1; // an all-null / all-empty column needs no room
                    widths[i] = w;
                }
            } finally
            {
                try
                {
                    if (rs != null) rs.close();
                } catch (Throwable ignore)
                {
                }
            }

            int sized = 0;
            for (int i = 0; i < strCols.size(); i++)
            {
                org.ixveria.engine.metadata.Column c = strCols.get(i);
                String newType = "varchar(" + widths[i] + ")";
                String alter = "alter table " + outputMeta.getTablePath()
                        + " alter column " + outputMeta.quote(c.columnName)
                        + " type " + newType;
                if (jdbcConnection.executeQuery(this, outputMeta, alter))
                {
                    c.dataType = newType; // reflect the real width for the downstream sizer's reference
                    sized++;
                }
                // else: leave it at max width; downstream sizing still falls back to max
            }
            dbLogInfo("Right-sized " + sized + "/" + strCols.size()
                    + " temp string column(s) to measured widths for downstream table sizing");
        }
        catch (Throwable t)
        {
            // A sizing refinement must never break a load that already succeeded.
            dbLogInfo("Temp right-size skipped (" + t + "); columns stay at max width, downstream sizing falls back to max");
        }
    }

    /**
     * Explicit COPY column list, emitted ONLY for parquet files, in the saved schema profile's
     * column order rather than the step metadata's. RS COPY maps a parquet file's columns to
     * the table BY POSITION, so naming the columns in the profile's order lets the step's
     * column order differ from the file's.
     *
     * CSV is untouched (no list).
     *
     * No profile, an empty profile, a profile column missing from this step, or any error
     * reading the profile => the bare COPY.
     */
    String buildColumnList()
    {
        String fmt = (format == null) ? "" : format.trim().toLowerCase();
        if (!fmt.equals("parquet")) return "";
        if (isNullOrEmptyStr(profileName)) return "";
        if (outputMeta.columnsList == null || outputMeta.columnsList.isEmpty()) return "";

        JdbcConnection abc = null;
        java.sql.ResultSet rs = null;
        try
        {
            abc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            String nameB64 = Crypt.encodeStr(profileName);
            long profileId = abc.getQueryTupleLongIgnore("select coalesce(min(profile_id),0) from t_sql_profile_table where profile_name = '" + nameB64 + "'");
            if (profileId <= 0)
            {
                dbLogInfo("No saved schema profile for [" + profileName + "]; the COPY will map parquet columns by position, as before. If this step ever fails with an incompatible Parquet schema, re-profile it so the order is recorded.");
                return ""; // no profile: leave the bare COPY
            }
            // ordered file schema out of the view
            List<String> ordered = new ArrayList<>();
            rs = abc.getResultSet("select column_name from v_sql_profile_column where profile_id = " + profileId + " order by column_order");
            while (rs.next())
            {
                String n = rs.getString(1);
                if (!isNullOrEmptyStr(n)) ordered.add(n.trim());
            }
            if (ordered.isEmpty()) return "";

            // Every file column must exist in this step -- otherwise the COPY cannot name its
            // columns; fall back to the bare COPY rather than emit a list that can break.
            for (String n : ordered)
            {
                boolean found = false;
                for (org.ixveria.engine.metadata.Column c : outputMeta.columnsList)
                    if (c.columnName != null && c.columnName.trim().equalsIgnoreCase(n)) { found = true; break; }
                if (!found)
                {
                    dbLogError("The parquet carries column [" + n + "] but this step has no such column, so the COPY cannot name its columns and will fall back to matching by position. Add [" + n + "] to this step (re-profile it) if the load fails.");
                    return "";
                }
            }

            StringBuilder sb = new StringBuilder(" (");
            for (int i = 0; i < ordered.size(); i++)
            {
                if (i > 0) sb.append(", ");
                sb.append(outputMeta.quote(ordered.get(i)));
            }
            sb.append(")");
            dbLogInfo("COPY will name " + ordered.size() + " column(s) in the parquet's own order (schema profile [" + profileName + "]), so this step's column order does not have to match the file.");
            return sb.toString();
        }
        catch (Throwable t)
        {
            // Any trouble reading the profile leaves the bare COPY in place.
            dbLogInfo("Could not read the schema profile (" + t + "); the COPY will map parquet columns by position, as before.");
            return "";
        }
        finally
        {
            try { Helper.dispose(rs); } catch (Throwable ignore) {}
            try { if (abc != null) Helper.unlock(abc); } catch (Throwable ignore) {}
        }
    }

    /**
     * Build the RS COPY "FORMAT AS ..." clause from the step's file format.
     *  - parquet: FORMAT AS PARQUET
     *  - csv    : FORMAT AS CSV then any designer formatOptions (e.g. DELIMITER
     *  ',' QUOTE '"' HEADER)
     */
    String getFormatClause()
    {
        String fmt = (format == null) ? "" : format.trim().toLowerCase();
        if (fmt.equals("parquet")) return "FORMAT AS PARQUET";

        String clause = "FORMAT AS CSV";
        if (!isNullOrEmptyStr(formatOptions))
            clause += "\n" + formatOptions;
        return clause;
    }


    @Override
    public boolean runCleanup()
    {
        // Drop the temp objects created by this step.
        try
        {
            return outputMeta.cleanDatabaseObjects(this);
        }
        catch (Exception e)
        {
            this.dbLogError(e);
            return false;
        }
    }
}
