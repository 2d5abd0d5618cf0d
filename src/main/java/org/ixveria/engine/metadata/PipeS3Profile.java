/*
 * Loads one profile row from the pipe_schema2s3 table, parses its packed column metadata into
 * Column objects, and then renders table DDL and column or key lists for Firebolt, ClickHouse or
 * Synapse targets. The constructor records only the target type, the profile name and its last
 * dot-separated segment. initDataTypes must run first, because it fills the columns, the key and
 * watermark fields, the index, partition and table-type arguments, and the quote character that
 * every generator reads. getAttributedDataTypeNameFromParquet is the shared type mapper: each DDL
 * builder calls it once per column, and it also sets the column flags that decide nullability.
 */
package org.ixveria.engine.metadata;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class PipeS3Profile {
    public String profileName = null;
    public String parentType = null;
    public String childType = null;
    public String sourceConnection = null;
    public String dataObjectPath = null;
    public String wmValue = null;
    /**
     * Comma-separated entries of the form name:sqlType:length:scale, or the text 'none' when the
     * stored value is null.
     */
    public String attributedMetadata = null;
    /**
     * Comma-separated key column names, or 'none' after initDataTypes when the stored value is
     * null.
     */
    String keyFieldsSource = null;
    String wmFieldNameSource = null;

    public List<Column> columns = new ArrayList<Column>();
    public String objectName = "";
    /**
     * Stays BIGINT unless a parsed column matches the watermark field name.
     */
    int wmType = SQLTypes.BIGINT;
    public AgentArg agentArg = null;
    JobTypes jobType = JobTypes.POSTGRES;

    /**
     * Comma-separated column lists taken from the agent's "index" and "partition" arguments. They
     * feed the DDL clauses and mark column flags in the type mapper.
     */
    String INDEX_COLUMNS = "";
    String PARTITION_COLUMNS = "";

    String TABLE_TYPE = "";
    /**
     * Starts as a double quote and may be replaced from system.cfg by setEncloser. quote() puts it
     * on both sides of a name.
     */
    String quoteCharInternal = "\"";

    public PipeS3Profile(JobTypes target_step_type, String profile_name, AgentArg arg) {
        jobType = target_step_type;
        profileName = profile_name;
        // The dot is escaped because split takes a regex. For example, "sales.public.orders" gives
        // objectName "orders", and a name without dots is used whole.
        String[] split = profileName.split("\\.");
        objectName = split[split.length - 1];
        this.agentArg = arg;
    }

    /**
     * Returns true only when the row exists, system.cfg is found and every metadata entry parses.
     * Any exception is printed and false is returned. The result set and connection are released
     * in finally on both paths.
     */
    public boolean initDataTypes() {
        JdbcConnection jc = null;
        ResultSet rs = null;

        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            // coalesce turns null watermark, key and metadata values into 'none', so later code
            // compares against that text rather than null. Single quotes in the profile name are
            // doubled so the name stays inside the SQL string literal.
            String sql = "select parent_type, child_type, source_connection, data_object_path, coalesce(wm_field_name,'none'), coalesce(wm_value,'none'), coalesce(key_fields,'none'), coalesce(attributed_metadata,'none') from public.pipe_schema2s3 where profile_name='" + profileName.replace("'", "''") + "'";
            rs = jc.getResultSet(sql);
            // Only the first matching row is read. With no row, the exception below makes the
            // method return false.
            if (rs.next()) {
                this.parentType = rs.getString(1);
                this.childType = rs.getString(2);
                this.sourceConnection = rs.getString(3);
                this.dataObjectPath = rs.getString(4);
                this.wmFieldNameSource = rs.getString(5);
                this.wmValue = rs.getString(6);
                this.keyFieldsSource = rs.getString(7);
                this.attributedMetadata = rs.getString(8);

                INDEX_COLUMNS = agentArg.getArgValue("index");
                PARTITION_COLUMNS = agentArg.getArgValue("partition");

                TABLE_TYPE = agentArg.getArgValue("table.type");

                // Runs before the columns are parsed, so a missing system.cfg aborts
                // initialisation before any column is added.
                setEncloser();

                // Each entry needs four colon-separated parts. For example, "id:4:10:0" gives
                // column id with sqlType 4 (INTEGER), length 10 and scale 0. An entry with fewer
                // parts, or the text 'none', throws, so init returns false.
                String[] lines = this.attributedMetadata.split(",");
                for (String line : lines) {
                    // name:sqlType:length:scale
                    String[] tuples = line.split(":");
                    Column c = new Column(tuples[0], "unknown");
                    c.sqlType = Integer.parseInt(tuples[1]);
                    c.length = Long.parseLong(tuples[2]);
                    c.scale = Integer.parseInt(tuples[3]);
                    c.updateDataType(this.jobType);
                    this.columns.add(c);

                    // The matching column's sqlType becomes the watermark type, and a later match
                    // overrides an earlier one.
                    if (Helper.match(c.columnName, this.wmFieldNameSource))
                        this.wmType = c.sqlType;
                }
            } else {
                throw new Exception("init failed: " + profileName);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Helper.dispose(rs);
            Helper.unlock(jc);
        }
        return false;
    }

    /**
     * Reads $PGDIR/metadata/integrators/<job type in lower case>/system.cfg. Each line containing
     * $SYSTEM_TOKEN_ENCLOSER sets the quote character to the text after its first '=', with CR/LF
     * stripped and trimmed. The last such line wins, and with no such line the double quote is
     * kept. A matching line without '=' throws.
     */
    void setEncloser()
            throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + jobType.toString().toLowerCase() + "/system.cfg");
        if (f.exists()) {
            List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
            for (String line : lines) {
                if (line.contains("$SYSTEM_TOKEN_ENCLOSER")) {
                    this.quoteCharInternal = line.split("=")[1].replace("\r", "").replace("\n", "").trim();
                }
            }
        } else {
            throw new Exception("Job configuration system.cfg does not exist");
        }
    }

    /**
     * Builds target-table DDL per job type and throws for any type other than Firebolt, ClickHouse
     * or Synapse. For Firebolt, the table type is matched with contains, and a table type with
     * neither FACT nor DIMENSION returns an empty string.
     */
    public String getCreateTableStatement(String tblPath)
            throws Exception {
        String ddl = "";

        if (this.jobType == JobTypes.FIREBOLT) {
            if (TABLE_TYPE.contains("FACT")) {
                // Fact tables always get a PRIMARY INDEX clause built from INDEX_COLUMNS, and
                // PARTITION BY is added only when partition columns are set.
                ddl = "CREATE FACT TABLE IF NOT EXISTS " + tblPath + " (\n" +
                        getColumnDDLInternal() + "\n" +
                        ")\n" +
                        "PRIMARY INDEX " + INDEX_COLUMNS;
                if (!Helper.isNullOrEmptyStr(PARTITION_COLUMNS))
                    ddl += "\nPARTITION BY " + PARTITION_COLUMNS;
            } else if (TABLE_TYPE.contains("DIMENSION")) {
                ddl = "CREATE DIMENSION TABLE IF NOT EXISTS " + tblPath + " (\n" +
                        getColumnDDLInternal() + "\n" +
                        ")";
                if (!Helper.isNullOrEmptyStr(INDEX_COLUMNS))
                    ddl += "\nPRIMARY INDEX " + INDEX_COLUMNS;
            }
        } else if (this.jobType == JobTypes.CLICKHOUSE) {
            // The ORDER BY list comes from the normalised index columns, so ClickHouse tables
            // depend on the "index" argument.
            ddl = "create table if not exists " + tblPath + "(\n" +
                    getColumnDDLInternal() + "\n" +
                    ") ENGINE = MergeTree ORDER BY (" + getSortColumnsInternal() + ")";
        } else if (this.jobType == JobTypes.SYNAPSE) {
            // For example, index "id" and partition "region,day" give "CLUSTERED COLUMNSTORE INDEX
            // ORDER (id), DISTRIBUTION = HASH(region)". Only the first partition column is hashed,
            // and with no partition columns rows are spread round robin.
            String CLUSTER_LINE = "CLUSTERED COLUMNSTORE INDEX";
            if (!Helper.isNullOrEmptyStr(INDEX_COLUMNS))
                CLUSTER_LINE += " ORDER (" + INDEX_COLUMNS + ")";
            if (!Helper.isNullOrEmptyStr(PARTITION_COLUMNS))
                CLUSTER_LINE += ", DISTRIBUTION = HASH(" + PARTITION_COLUMNS.split(",")[0] + ")";
            else
                CLUSTER_LINE += ", DISTRIBUTION = ROUND_ROBIN";
            ddl = "CREATE TABLE " + tblPath + "(" + getColumnDDLInternal() + ") WITH (" + CLUSTER_LINE + ")";
        } else
            throw new Exception("getCreateTableStatement: Unsupported target type");

        return ddl;
    }

    /**
     * Builds DDL for the staging table over the exported files, with the same job-type branches as
     * getCreateTableStatement. The Firebolt text, $-prefixed tokens included, is handed to
     * step.getVarData and its result is returned. Its S3 URL ends in the profile name and matches
     * only *.parquet objects.
     */
    public String getCreateExternalTableStatement(BaseStep step, String extPath)
            throws Exception {
        if (this.jobType == JobTypes.FIREBOLT) {
            return step.getVarData("CREATE EXTERNAL TABLE " + extPath + " (\n" +
                    getColumnDDLExternal() + "\n" +
                    ")\n" +
                    "CREDENTIALS = (AWS_KEY_ID = '$access.key' AWS_SECRET_KEY = '$secret.key')\n" +
                    "URL = 's3://$bucket.name/$ELTMAESTRO_PIPE_NAME/" + this.profileName + "'\n" +
                    "OBJECT_PATTERN= '*.parquet'\n" +
                    "TYPE = (PARQUET)");
        } else if (this.jobType == JobTypes.CLICKHOUSE) {
            // ClickHouse uses the external column forms and sort columns, which are quoted and
            // upper-cased for snowschema2s3 profiles.
            return "create table " + extPath + "(\n" +
                    getColumnDDLExternal() + "\n" +
                    ") ENGINE = MergeTree ORDER BY (" + getSortColumnsExternal() + ")";
        } else if (this.jobType == JobTypes.SYNAPSE) {
            String stmt = "create external table $TARGET($COLUMN_DEFINITIONS) with(LOCATION='$LOCATION', DATA_SOURCE=$DATA_SOURCE, FILE_FORMAT=$FILE_FORMAT)";
            // $TARGET, the column definitions, the data source and the file format are substituted
            // by plain text replacement with fixed names.
            stmt = stmt.replace("$TARGET", extPath)
                    .replace("$COLUMN_DEFINITIONS", getColumnDDLExternal())
                    .replace("$DATA_SOURCE", "CORELLI_DATA_SOURCE")
                    .replace("$FILE_FORMAT", "CORELLI_PARQUET_FORMAT");
            return stmt;
        } else
            throw new Exception("getCreateTableStatement: Unsupported target type");
    }

    /**
     * Each index column is trimmed, normalised by Helper.getProperAttributeNameLower and joined
     * with ", ". For example, "id, ts" gives the two normalised names in that order.
     */
    String getSortColumnsInternal() {
        String[] split = this.INDEX_COLUMNS.split(",");
        String output = "";

        for (String line : split) {
            if (output.length() == 0)
                output = Helper.getProperAttributeNameLower(line.trim());
            else
                output += ", " + Helper.getProperAttributeNameLower(line.trim());
        }

        return output;
    }

    /**
     * For snowschema2s3 child types, each normalised index name is upper-cased and wrapped in the
     * encloser; other child types fall back to the internal form.
     */
    String getSortColumnsExternal() {
        if (Helper.match(this.childType, "snowschema2s3")) {
            String[] split = this.INDEX_COLUMNS.split(",");
            String output = "";

            for (String line : split) {
                if (output.length() == 0)
                    output = quote(Helper.getProperAttributeNameLower(line.trim()).toUpperCase());
                else
                    output += ", " + quote(Helper.getProperAttributeNameLower(line.trim()).toUpperCase());
            }

            return output;
        } else
            return getSortColumnsInternal();
    }

    /**
     * Produces one "name type" pair per column, separated by newline and comma. snowschema2s3 uses
     * quoted upper-case source names, and other child types use raw names. Each type lookup also
     * sets the column's flags, and an empty column list yields an empty string.
     */
    public String getColumnDDLExternal()
            throws Exception {
        String output = "";

        if (Helper.match(this.childType, "snowschema2s3")) {
            for (Column c : columns) {
                if (output.length() == 0)
                    output = quote(c.columnName.toUpperCase()) + " " + getAttributedDataTypeNameFromParquet(c);
                else
                    output += "\n," + quote(c.columnName.toUpperCase()) + " " + getAttributedDataTypeNameFromParquet(c);
            }
        } else {
            for (Column c : columns) {
                if (output.length() == 0)
                    output = c.columnName + " " + getAttributedDataTypeNameFromParquet(c);
                else
                    output += "\n," + c.columnName + " " + getAttributedDataTypeNameFromParquet(c);
            }
        }

        return output;
    }

    /**
     * Accepts only jdbc2parquet and snowschema2s3 child types and uses the attributed column names
     * that the target table holds.
     */
    public String getColumnDDLInternal()
            throws Exception {
        String output = "";

        if (!Helper.match(this.childType, "jdbc2parquet") && !Helper.match(this.childType, "snowschema2s3"))
            throw new Exception("getColumnDDLInternal: Unsupported file type");

        for (Column c : columns) {
            if (output.length() == 0)
                output = c.getAttributedColumnName() + " " + getAttributedDataTypeNameFromParquet(c);
            else
                output += "\n," + c.getAttributedColumnName() + " " + getAttributedDataTypeNameFromParquet(c);
        }

        return output;
    }

    /**
     * Lists the external column names in column order. For Firebolt it adds the two
     * Helper.XID_DATE and Helper.XID_SEQ_TS names, so the list has two more entries than columns.
     */
    public String getExtColumnsCSV()
            throws Exception {
        String output = "";

        if (Helper.match(this.childType, "snowschema2s3")) {
            for (Column c : this.columns) {
                if (output.length() == 0)
                    output = quote(c.columnName.toUpperCase());
                else
                    output += "," + quote(c.columnName.toUpperCase());
            }
        } else if (Helper.match(this.childType, "jdbc2parquet")) {
            for (Column c : this.columns) {
                if (output.length() == 0)
                    output = c.getAttributedColumnName();
                else
                    output += "," + c.getAttributedColumnName();
            }
        } else
            throw new Exception("getExtColumnsCSV: Unsupported file type");

        if (this.jobType == JobTypes.FIREBOLT) {
            output += "," + Helper.XID_DATE;
            output += "," + Helper.XID_SEQ_TS;
        }

        return output;
    }

    /**
     * Uses attributed names for every child type, with no child-type check.
     */
    public String getInternalColumnsCSV()
            throws Exception {
        String output = "";

        for (Column c : this.columns) {
            if (output.length() == 0)
                output = c.getAttributedColumnName();
            else
                output += "," + c.getAttributedColumnName();
        }
        return output;
    }

    public String getInternalKeysCSV() {
        // Both 'none' and an empty key_fields value lead here. An empty value gives an empty list,
        // and 'none' falls back to the first column below.
        if (Helper.isNullOrEmptyStr(this.keyFieldsSource))
            return "";


        String[] split = this.keyFieldsSource.split(",");
        String output = "";

        // With no key fields stored ('none'), the first column is used as the key.
        if ("none".equals(this.keyFieldsSource)) {
            // Needs at least one parsed column, since get(0) throws on an empty list.
            return this.columns.get(0).getAttributedColumnName();
        } else {
            // Keys are not trimmed and are joined with ", ", unlike getExternalKeysCSV, which
            // joins with a bare comma.
            for (String str : split) {
                if (output.length() == 0)
                    output = Helper.getProperAttributeNameLower(str);
                else
                    output += ", " + Helper.getProperAttributeNameLower(str);
            }
        }

        return output;
    }

    /**
     * Needs initDataTypes to have run, so that keyFieldsSource is set before it is split. Returns
     * an empty string for 'none' or empty keys. Otherwise snowschema2s3 gives quoted upper-case
     * names and other child types give normalised names.
     */
    public String getExternalKeysCSV() {
        String[] split = this.keyFieldsSource.split(",");
        String output = "";

        if (Helper.isNullOrEmptyStr(this.keyFieldsSource) || "none".equals(this.keyFieldsSource))
            return "";

        if (Helper.match(this.childType, "snowschema2s3")) {
            for (String c : split) {
                if (output.length() == 0)
                    output = quote(c.toUpperCase());
                else
                    output += "," + quote(c.toUpperCase());
            }
        } else {
            for (String c : split) {
                if (output.length() == 0)
                    output = Helper.getProperAttributeNameLower(c);
                else
                    output += "," + Helper.getProperAttributeNameLower(c);
            }
        }

        if (Helper.isNullOrEmptyStr(output))
            return "";
        else
            return output;
    }

    /**
     * Maps a column's SQL type code to a target type name, then flags the column and wraps the
     * type as nullable unless a flag is set. The branches are tested in order, so a column that
     * passes the varchar check never reaches the numeric mapping.
     */
    String getAttributedDataTypeNameFromParquet(Column c) {
        String dataType = "varchar(256)";
        String retval = "VARCHAR";

        // dataType is used only in the final branch for other job types. Firebolt and ClickHouse
        // set retval directly.
        if (this.jobType == JobTypes.FIREBOLT) {
            //VARCHAR - String values of any length
            if (c.isVarcharType()) {
                retval = "VARCHAR";
            }
            // INTEGER 32-bit signed
            // BIGINT 64-bit signed
            // REAL  - 64-bit floats (names: DOUBLE PRECISION)
            // DECIMAL(total_size, size)
            else if (c.isNumericType()) {
                // The scale test comes after the explicit integer and float codes, so NUMERIC or
                // DECIMAL with scale 0 becomes BIGINT. For example, NUMERIC(18,0) gives BIGINT and
                // NUMERIC(10,2) gives DOUBLE.
                if (c.sqlType == SQLTypes.TINYINT)
                    retval = "INTEGER";
                else if (c.sqlType == SQLTypes.SMALLINT)
                    retval = "INTEGER";
                else if (c.sqlType == SQLTypes.INTEGER)
                    retval = "INTEGER";
                else if (c.sqlType == SQLTypes.BIGINT)
                    retval = "BIGINT";
                else if (c.sqlType == SQLTypes.REAL)
                    retval = "DOUBLE";
                else if (c.sqlType == SQLTypes.FLOAT)
                    retval = "DOUBLE";
                else if (c.sqlType == SQLTypes.DOUBLE)
                    retval = "DOUBLE";
                else if (c.scale == 0)
                    retval = "BIGINT";
                else if (c.sqlType == SQLTypes.NUMERIC)
                    retval = "DOUBLE";
                else if (c.sqlType == SQLTypes.DECIMAL)
                    retval = "DOUBLE";
                else
                    retval = "DOUBLE";
            }
            //DATE
            else if (c.isDateType()) {
                retval = "DATE";
            }
            else if (c.isTimestampType()) {
                retval = "TIMESTAMP";
            }
            //VARCHAR - String values of any length
            else {
                retval = "VARCHAR";
            }
        } else if (this.jobType == JobTypes.CLICKHOUSE) {
            if (c.isVarcharType())
                retval = "String";
            else if (c.isNumericType()) {
                // Same ordering as Firebolt, but a zero-scale NUMERIC or DECIMAL becomes Int128,
                // so NUMERIC(38,0) gives Int128.
                if (c.sqlType == SQLTypes.TINYINT)
                    retval = "Int32";
                else if (c.sqlType == SQLTypes.SMALLINT)
                    retval = "Int32";
                else if (c.sqlType == SQLTypes.INTEGER)
                    retval = "Int32";
                else if (c.sqlType == SQLTypes.BIGINT)
                    retval = "Int64";
                else if (c.sqlType == SQLTypes.REAL)
                    retval = "Float64";
                else if (c.sqlType == SQLTypes.FLOAT)
                    retval = "Float64";
                else if (c.sqlType == SQLTypes.DOUBLE)
                    retval = "Float64";
                else if (c.scale == 0)
                    retval = "Int128";
                else if (c.sqlType == SQLTypes.NUMERIC)
                    retval = "Float64";
                else if (c.sqlType == SQLTypes.DECIMAL)
                    retval = "Float64";
                else
                    retval = "Float64";
            } else if (c.isDateType())
                retval = "Date";
            else if (c.isTimestampType())
                retval = "DateTime";
            else
                retval = "String";
        } else {
            // For other job types, Synapse included, sizes come from the stored length and scale.
            // For example, VARCHAR length 50 gives varchar(50), DECIMAL 12,4 gives numeric(12,4),
            // BIT and BOOLEAN give varchar(5), and unlisted codes give varchar(256).
            if (c.sqlType == SQLTypes.BIT)
                dataType = "varchar(5)";
            else if (c.sqlType == SQLTypes.BOOLEAN)
                dataType = "varchar(5)";
            else if (c.sqlType == SQLTypes.TINYINT)
                dataType = "smallint";
            else if (c.sqlType == SQLTypes.SMALLINT)
                dataType = "smallint";
            else if (c.sqlType == SQLTypes.INTEGER)
                dataType = "int";
            else if (c.sqlType == SQLTypes.BIGINT)
                dataType = "bigint";
            else if (c.sqlType == SQLTypes.REAL)
                dataType = "real";
            else if (c.sqlType == SQLTypes.FLOAT)
                dataType = "float";
            else if (c.sqlType == SQLTypes.DOUBLE)
                dataType = "float";
            else if (c.sqlType == SQLTypes.NUMERIC)
                dataType = "numeric(" + c.length + "," + c.scale + ")";
            else if (c.sqlType == SQLTypes.DECIMAL)
                dataType = "numeric(" + c.length + "," + c.scale + ")";
            else if (c.sqlType == SQLTypes.CHAR)
                dataType = "varchar(" + c.length + ")";
            else if (c.sqlType == SQLTypes.VARCHAR)
                dataType = "varchar(" + c.length + ")";
            else if (c.sqlType == SQLTypes.LONGVARCHAR)
                dataType = "varchar(" + c.length + ")";
            else if (c.sqlType == SQLTypes.REF)
                dataType = "varchar(" + c.length + ")";
            else if (c.sqlType == SQLTypes.ROWID)
                dataType = "varchar(" + c.length + ")";
            else if (c.sqlType == SQLTypes.NCHAR)
                dataType = "nchar(" + c.length + ")";
            else if (c.sqlType == SQLTypes.NVARCHAR)
                dataType = "nvarchar(" + c.length + ")";
            else if (c.sqlType == SQLTypes.LONGNVARCHAR)
                dataType = "varchar(" + c.length + ")";
            else if (c.sqlType == SQLTypes.SQLXML)
                dataType = "varchar(" + c.length + ")";
            else if (c.sqlType == SQLTypes.DATE)
                dataType = "date";
            else if (c.sqlType == SQLTypes.TIMESTAMP)
                dataType = "datetime";
            else if (c.sqlType == SQLTypes.TIME)
                dataType = "time";
            else
                dataType = "varchar(256)";

            retval = dataType;
        }

        // Flags are tested against both the source name and the attributed name, so a list written
        // in either form marks the column. Flags are only ever set to true here, so they persist
        // on the Column after any DDL call.
        if (Helper.listContainsPattern(this.PARTITION_COLUMNS.split(","), c.columnName))
            c.isDistribute = true;
        if (Helper.listContainsPattern(this.INDEX_COLUMNS.split(","), c.columnName))
            c.isOrganize = true;
        if (Helper.listContainsPattern(this.keyFieldsSource.split(","), c.columnName))
            c.isKey = true;

        if (Helper.listContainsPattern(this.PARTITION_COLUMNS.split(","), c.getAttributedColumnName()))
            c.isDistribute = true;
        if (Helper.listContainsPattern(this.INDEX_COLUMNS.split(","), c.getAttributedColumnName()))
            c.isOrganize = true;
        if (Helper.listContainsPattern(this.keyFieldsSource.split(","), c.getAttributedColumnName()))
            c.isKey = true;

        // Any column whose name contains "eltm", in any case, is treated as organize and so keeps
        // a non-nullable type.
        if (c.columnName.toLowerCase().contains("eltm"))
            c.isOrganize = true;

        // Only columns with no distribute, organize or key flag have their type passed through
        // Helper.getNullableFormat for the job type.
        if (c.isDistribute == false && c.isOrganize == false && c.isKey == false)
            retval = Helper.getNullableFormat(this.jobType, retval);

        return retval;
    }

    /**
     * With the default encloser, "ID" becomes "\"ID\"".
     */
    String quote(String str) {
        return this.quoteCharInternal + str + this.quoteCharInternal;
    }
}
