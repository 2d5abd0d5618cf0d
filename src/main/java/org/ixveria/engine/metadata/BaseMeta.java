/*
 * Holds the metadata for one table, view or dataframe that a step reads or writes: its catalog,
 * schema and name, its ordered column list, and the object type that decides how it is cleaned up.
 * Most methods walk columnsList and turn it into SQL fragments, such as quoted column lists,
 * column definitions, cast or decode selects, and partial lists picked by column flags or meta
 * tags. Quoting, meta tags and cleanup reach the owning job and its connections through the step
 * field, so setStep must be called before any of them. Column lookups compare names with
 * Helper.match, not plain string equality.
 */
package org.ixveria.engine.metadata;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.steps.general.core.GeneralSQLTable;
import org.ixveria.engine.steps.spark.core.SparkDataFrame;
import org.ixveria.share.DialectMeta;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

public class BaseMeta {

    /**
     * Numeric id of the step; no method in this class reads it.
     */
    public int stepID = 0;
    /**
     * Ordered column definitions. The generated lists follow this order, and a null or empty list
     * makes most CSV builders return null.
     */
    public List<Column> columnsList = null;

    public String catalogName = null;
    public String schemaName = null;
    public String tableOrViewName = null;

    /**
     * Decides what cleanDatabaseObjects drops. UNKNOWN, the default, drops nothing.
     */
    public MetaTypes objectType = MetaTypes.UNKNOWN;

    public Dataset<Row> df = null;

    /**
     * Owning step. quote, isEmpty, resetMetaTags and the path helpers read step.job through it, so
     * they fail until setStep has run.
     */
    public BaseStep step = null;
    
    public void setStep(BaseStep step_base) {
    	step = step_base;
    }

    boolean asserted = false;

    /**
     * Reports whether the metadata is still unusable. A missing or empty column list always counts
     * as empty. With columns present, a SPARKSQL job needs only a table or view name, and every
     * other job needs catalog, schema and name all set. For example, schema "s" and table "t"
     * without a catalog is empty for Redshift but not for SPARKSQL. When columns exist, step must
     * be set, because the job type is read.
     */
    public boolean isEmpty() {

        if (columnsList == null) {
            return true;
        }

        if (columnsList.size() == 0) {
            return true;
        }

        if (step.job.jobType == JobTypes.SPARKSQL && tableOrViewName != null) {
            return false;
        }
        if (catalogName != null && schemaName != null && tableOrViewName != null && columnsList.size() > 0) {
            return false;
        }

        return true;
    }

    /**
     * Copies meta tags onto this object's columns. It does this by having every column of the
     * input, transit and output metadata of each connected SQL table, and for SPARKSQL jobs of
     * each connected dataframe, push its tags into this. Any exception ends the pass quietly, and
     * tags pushed before the failure stay in place.
     */
    public void resetMetaTags() {

        try {
            //get Tables
            for (GeneralSQLTable table : step.getConnectedGeneralSQLTableList()) {

                BaseMeta[] metas = {table.inputMeta, table.transitMeta, table.outputMeta};

                for (BaseMeta meta : metas) {
                    for (Column sourceColumn : meta.columnsList) {
                        sourceColumn.pushMetaTags(this);
                    }
                }

            }

            //get dataframes
            if (step.job.jobType == JobTypes.SPARKSQL) {
                for (SparkDataFrame table : step.getConnectedDataFramesList()) {

                    BaseMeta[] metas = {table.inputMeta, table.transitMeta, table.outputMeta};

                    for (BaseMeta meta : metas) {
                        for (Column sourceColumn : meta.columnsList) {
                            sourceColumn.pushMetaTags(this);
                        }
                    }
                }
            }
        } catch (Exception e) {
            //Ignore it
        }
    }

    /**
     * Builds a Spark select item that casts timestamp and date columns to the Spark type. Column
     * "ts" of timestamp type gives "cast(`ts` as Timestamp) as ts". The alias is left unquoted. An
     * unknown column, or one of any other type, comes back as the bare name.
     */
    public String getSparkCastedExpression(String column_name) {

        Column c = getColumn(column_name);

        if (c != null) {
            if (c.isTimestamp()) {
                return "cast(" + quote(column_name, "`") + " as Timestamp) as " + column_name;
            } else if (c.isDate()) {
                return "cast(" + quote(column_name, "`") + " as Date) as " + column_name;
            }
        }

        return column_name;
    }

    /**
     * Starts with an empty, non-null column list. The job type argument is not stored.
     */
    public BaseMeta(JobTypes jobType) {
        columnsList = new ArrayList<>();
    }

    /**
     * Adds a new Column built from name and type unless a column with a matching name already
     * exists. Returns whether the column was added.
     */
    public boolean addColum(String column_name, String data_type) {
        if (!columnExists(column_name)) {
            columnsList.add(new Column(column_name, data_type));
            return true;
        }
        return false;
    }

    /**
     * Stores c.clone() rather than the caller's instance, so later changes the caller makes to c
     * do not alter this list. Returns false and adds nothing when the name already matches an
     * existing column.
     */
    public boolean addColumn(Column c) {
        if (!columnExists(c.columnName)) {
            columnsList.add(c.clone());//clone to avoid overrides
            return true;
        }
        return false;
    }

    /**
     * Linear scan using Helper.match, so duplicates are judged by that rule and not by exact
     * string equality.
     */
    public boolean columnExists(String columnName) {
        for (int i = 0; i < columnsList.size(); i++) {
            if (Helper.match(columnName, columnsList.get(i).columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the result of clone() on the first matching column rather than the stored instance,
     * or null when no name matches. Edits to the returned value therefore do not reach
     * columnsList; change fields through columnsList directly.
     */
    public Column getColumn(String columnName) {
        for (int i = 0; i < columnsList.size(); i++) {
            if (Helper.match(columnName, columnsList.get(i).columnName)) {
                return columnsList.get(i).clone();
            }
        }
        return null;
    }

    boolean columnExists(Column column) {
        return columnExists(column.columnName);
    }

    /**
     * Drops the database object this metadata describes, chosen by objectType. Temp tables and
     * temp views are dropped only if the connection reports that they exist. Temp external tables
     * are dropped by path with no existence check. Spark views and all other types leave the
     * database untouched. Any exception turns into a false result rather than propagating.
     */
    public boolean cleanDatabaseObjects(BaseStep step) {

        JdbcConnection jdbcConnection = null;
        try {
            // A Spark view lives only in the Spark session, so there is nothing to drop through
            // JDBC. The finally block still runs but finds no connection.
            if (objectType == MetaTypes.SPARK_VIEW) {
                return true;
            }

            if (objectType == MetaTypes.TEMP_TABLE) {
                jdbcConnection = step.getMppConnection();
                if (jdbcConnection.mppTableExists(this)) {
                    jdbcConnection.dropTable(this);
                }
            }

            if (objectType == MetaTypes.TEMP_VIEW) {
                jdbcConnection = step.getMppConnection();
                if (jdbcConnection.mppViewExists(this)) {
                    jdbcConnection.dropView(this);
                }
            }

            if (objectType == MetaTypes.TEMP_EXTERNAL_TABLE) {
                jdbcConnection = step.getMppConnection();
                jdbcConnection.dropExternalTable(this, getTablePath());
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The connection comes from the step and is unlocked here on success and on failure
            // alike. Removing this would leave the connection locked after each cleanup.
            if (jdbcConnection != null) {
                Helper.unlock(jdbcConnection);
            }
        }
    }

    /**
     * Appends " NULL" to each column type that does not already end in " null" (in any case) and
     * is not tagged DISTRIBUTE or SORT. "int" becomes "int NULL", while "INT NULL" and a
     * SORT-tagged "date" stay unchanged. A second call therefore changes nothing more.
     */
    public void fixFireboltNullableColumns() {

        for (Column c : columnsList) {
            if (!c.dataType.toLowerCase().endsWith(" null")
                    && !c.isMetaTaggged(MetaTags.DISTRIBUTE)
                    && !c.isMetaTaggged(MetaTags.SORT)) {
                c.dataType = c.dataType + " NULL";
            }
        }

    }

    /**
     * Returns the quoted SORT-tagged columns, capped by platform: up to 3 for ClickHouse and
     * Firebolt, up to 2 for every other job type. Tags are refreshed from connected tables first,
     * so the result reflects the current graph. No tagged columns, or any exception, yields ""
     * instead of null.
     */
    public String getMetaTaggedSortColumns_QUOTED() {

        String output = "";
        // Must run before the lookup, since SORT tags may only exist on connected tables' metadata
        // until they are pushed here.
        resetMetaTags();

        try {
            if (step.job.jobType == JobTypes.CLICKHOUSE) {
                output = getMetaTaggedColumnsListCSV_QUOTED(MetaTags.SORT, 3);
            } else if (step.job.jobType == JobTypes.FIREBOLT) {

                output = getMetaTaggedColumnsListCSV_QUOTED(MetaTags.SORT, 3);

            } else if (step.job.jobType == JobTypes.NETEZZA) {

                output = getMetaTaggedColumnsListCSV_QUOTED(MetaTags.SORT, 2);

            } else if (step.job.jobType == JobTypes.SNOWFLAKE) {

                output = getMetaTaggedColumnsListCSV_QUOTED(MetaTags.SORT, 2);

            } else if (step.job.jobType == JobTypes.REDSHIFT) {

                output = getMetaTaggedColumnsListCSV_QUOTED(MetaTags.SORT, 2);

            } else {
                output = getMetaTaggedColumnsListCSV_QUOTED(MetaTags.SORT, 2);
            }

        } catch (Exception e) {
        }

        if (Helper.isNullOrEmptyStr(output)) {
            return "";
        }
        return output;
    }

    /**
     * Quoted names of columns carrying metaTag, in column order. Returns an empty list when none
     * match.
     */
    public List<String> getMetaTaggedColumnsList(MetaTags metaTag) {

        List<String> strColumn = new ArrayList<>();
        for (Column c : this.columnsList) {
            if (c.isMetaTaggged(metaTag)) {
                strColumn.add(quote(c.columnName));
            }
        }
        return strColumn;
    }

    /**
     * Joins quoted names of columns tagged metaTag, in column order, stopping once limit names are
     * collected. With columns a(SORT), b, c(SORT), d(SORT) and limit 2, the result is "\"a\",
     * \"c\"". Returns null for a missing or empty list, or when nothing matches.
     */
    public String getMetaTaggedColumnsListCSV_QUOTED(MetaTags metaTag, int limit) {
        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        int counter = 0;

        for (int i = 0; i < columnsList.size(); i++) {

            Column c = columnsList.get(i);
            if (c.isMetaTaggged(metaTag)) {
                if (counter == 0) {
                    strColumns = quote(c.columnName);
                } else {
                    strColumns = strColumns + ", " + quote(c.columnName);
                }
                counter++;
            }

            // The check runs after every column, tagged or not. With a limit of 0 the loop
            // therefore stops after looking at the first column, and that column is still included
            // if it is tagged.
            if (counter >= limit) {
                break;
            }

        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * Comma-joined quoted names of columns whose isDistribute flag is set, with no cap. Unlike the
     * tag-based builders, meta tags are not consulted. Returns null when none qualify.
     */
    public String getDistributeColumnsCSV_QUOTED() {

        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        int counter = 0;

        for (int i = 0; i < columnsList.size(); i++) {

            Column col = columnsList.get(i);
            if (col.isDistribute) {
                if (counter == 0) {
                    strColumns = quote(columnsList.get(i).columnName);
                } else {
                    strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
                }
                counter++;
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * List form of the distribute columns, quoted. The list is empty rather than null when none
     * are flagged.
     */
    public List<String> getDistributeColumnsList() {

        List<String> strColumn = new ArrayList<>();
        for (Column c : this.columnsList) {
            if (c.isDistribute) {
                strColumn.add(quote(c.columnName));
            }
        }
        return strColumn;
    }

    /**
     * Same selection as getDistributeColumnsList but with raw names, for callers that quote or
     * compare names themselves.
     */
    public List<String> getDistributeColumnsList_UNQUOTED() {

        List<String> strColumn = new ArrayList<>();
        for (Column c : this.columnsList) {
            if (c.isDistribute) {
                strColumn.add(c.columnName);
            }
        }
        return strColumn;
    }

    /**
     * Comma-joined quoted names of columns flagged isOrganize, or null when none are flagged.
     */
    public String getOrganizeColumnsCSV_QUOTED() {

        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        int counter = 0;

        for (int i = 0; i < columnsList.size(); i++) {
            Column col = columnsList.get(i);

            if (col.isOrganize) {
                if (counter == 0) {
                    strColumns = quote(columnsList.get(i).columnName);
                } else {
                    strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
                }
                counter++;
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * Comma-joined quoted names of columns flagged isSecure, or null when none are flagged.
     */
    public String getSecureColumnsCSV_QUOTED() {

        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        int counter = 0;

        for (int i = 0; i < columnsList.size(); i++) {
            Column col = columnsList.get(i);

            if (col.isSecure) {
                if (counter == 0) {
                    strColumns = quote(columnsList.get(i).columnName);
                } else {
                    strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
                }
                counter++;
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * List form of the organize columns, quoted. The list is empty rather than null when none are
     * flagged.
     */
    public List<String> getOrganizeColumnsList_QUOTED() {

        List<String> strColumn = new ArrayList<>();
        for (Column c : this.columnsList) {
            if (c.isOrganize) {
                strColumn.add(quote(c.columnName));
            }
        }
        return strColumn;
    }

    /**
     * Comma-joined quoted names of columns flagged isIdentity, or null when none are flagged.
     */
    public String getIdentityColumnsCSV_QUOTED() {

        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        int counter = 0;

        for (int i = 0; i < columnsList.size(); i++) {
            Column col = columnsList.get(i);

            if (col.isIdentity) {
                if (counter == 0) {
                    strColumns = quote(columnsList.get(i).columnName);
                } else {
                    strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
                }
                counter++;
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * Comma-joined quoted key columns, where a column counts as a key if its isKey flag is set or
     * it carries the KEY meta tag. Returns null when there are no keys.
     */
    public String getKeyColumnsCommaCSV_QUOTED() {

        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        int counter = 0;

        for (int i = 0; i < columnsList.size(); i++) {

            Column col = columnsList.get(i);

            // Either source marks a key, so a key pushed as a tag from a connected table is picked
            // up even when isKey was never set here.
            if (col.isKey || col.isMetaTaggged(MetaTags.KEY)) {
                if (counter == 0) {
                    strColumns = quote(columnsList.get(i).columnName);
                } else {
                    strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
                }
                counter++;
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * Like the key list, but only the isKey flag counts, not the KEY tag. Character-typed keys are
     * also wrapped in trim(). Keys id int and code varchar(10) give "\"id\", trim(\"code\")",
     * which lets padded character keys compare equal to unpadded ones.
     */
    public String getKeyColumnsCSV_QUOTED_Trimmed() {

        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        int counter = 0;

        for (int i = 0; i < columnsList.size(); i++) {

            Column col = columnsList.get(i);

            if (col.isKey) {
                if (counter == 0) {

                    // A substring test, so char, varchar, nchar and any other type name containing
                    // "char" in any case are all trimmed.
                    if (col.dataType.toLowerCase().contains("char")) {
                        strColumns = "trim(" + quote(columnsList.get(i).columnName) + ")";
                    } else {
                        strColumns = quote(columnsList.get(i).columnName);
                    }

                } else {

                    if (col.dataType.toLowerCase().contains("char")) {
                        strColumns = strColumns + ", trim(" + quote(columnsList.get(i).columnName) + ")";
                    } else {
                        strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
                    }

                }
                counter++;
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * Raw, unquoted names of columns flagged isPseudo or tagged PSEUDO. Unlike the list builders
     * above, a missing or empty column list yields null, not an empty list.
     */
    public List<String> getPseudoColumnsList() {

        List<String> strColumns = new ArrayList<>();

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {

            Column col = columnsList.get(i);

            if (col.isPseudo || col.isMetaTaggged(MetaTags.PSEUDO)) {
                strColumns.add(col.columnName);
            }
        }

        return strColumns;
    }

    /**
     * True when a column named _ELTM_META_FILE_NAME exists, judged by Helper.match.
     */
    public boolean hasFileMetaColumns() {

        for (int i = 0; i < columnsList.size(); i++) {

            Column col = columnsList.get(i);

            if (Helper.match(col.columnName, "_ELTM_META_FILE_NAME")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Quoted, comma-joined names of all columns whose lowercased name does not contain
     * "_eltm_meta_", which filters out the file metadata columns in any case.
     */
    public String getNonFileMetaColumnsCSV() {

        String output = "";
        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {

            Column col = columnsList.get(i);

            if (!col.columnName.toLowerCase().contains("_eltm_meta_")) {
                if (output.length() == 0) {
                    output = quote(col.columnName);
                } else {
                    output = output + ", " + quote(col.columnName);
                }
            }
        }

        // Returns "" rather than null when every column is a meta column.
        return output;
    }


    /**
     * Set once the enclosing character has been read from the job variables, so the lookup is not
     * repeated.
     */
    public boolean quoteSet = false;

    /**
     * Enclosing character used by quote(String). It defaults to a double quote until
     * $SYSTEM_TOKEN_ENCLOSER supplies a non-empty value.
     */
    public String quoteChar = "\"";

    public String getQuoteChar() {

        return quoteChar;
    }

    /**
     * Wraps the name in the job's token encloser. The first call that finds a non-empty
     * $SYSTEM_TOKEN_ENCLOSER caches it in quoteChar for all later calls. While the variable is
     * empty, the double-quote default is used and the lookup repeats on each call. The name is
     * wrapped as given, with no escaping of quote characters inside it.
     */
    public String quote(String column) {

        if (!quoteSet) {
            String value = step.job.jobVariables.getVariableValue("$SYSTEM_TOKEN_ENCLOSER");
            if (!Helper.isNullOrEmptyStr(value)) {
                quoteSet = true;
                quoteChar = value;
                return value + column + value;
            }
        }

        return quoteChar + column + quoteChar;
    }

    /**
     * Wraps with an explicit character, bypassing the job encloser. Used for the Spark backticks
     * above.
     */
    public String quote(String column, String quote_char) {
        return quote_char + column + quote_char;
    }

    /**
     * Quotes each trimmed piece of a delimited list and rejoins them with the same delimiter. For
     * example, "a, b" with "," gives "\"a\",\"b\"", and the space after the comma is lost to trim.
     */
    public String quote_flat(String column, String delimiter) {
        String output = "";

        // String.split treats the delimiter as a regular expression, so delimiters such as "." or
        // "|" match differently from their literal text.
        String[] split = column.split(delimiter);

        for (String str : split) {
            if (output.length() == 0) {
                output = quote(str.trim());
            } else {
                output = output + delimiter + quote(str.trim());
            }
        }

        return output;
    }

    /**
     * All quoted column names except those flagged isIdentity, for insert lists where the database
     * generates identity values. Returns null if every column is an identity column.
     */
    public String getColumns_CSV_QUOTED_NO_IDENTITY() {
        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {

            if (!columnsList.get(i).isIdentity) {
                if (strColumns.length() == 0) {
                    strColumns = quote(columnsList.get(i).columnName);
                } else {
                    strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
                }
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * Every column name, quoted and comma-joined in list order, or null for a missing or empty
     * list.
     */
    public String getColumns_CSV_QUOTED() {
        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {

            if (strColumns.length() == 0) {
                strColumns = quote(columnsList.get(i).columnName);
            } else {
                strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * All quoted column names except those found in ignore_columns by Helper.valueExists. Returns
     * null when nothing is left.
     */
    public String getColumns_CSV_QUOTED_IGNORE_PROVIDED(String[] ignore_columns) {
        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {

            if (!Helper.valueExists(ignore_columns, columnsList.get(i).columnName)) {
                if (strColumns.length() == 0) {
                    strColumns = quote(columnsList.get(i).columnName);
                } else {
                    strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
                }
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * Emits every column quoted, but puts expression in place of each column matching column_name,
     * keeping its position. No alias is added, so the expression must carry its own "AS" if the
     * output name matters. Columns a, b, c with b replaced by "x+1" give "\"a\", x+1, \"c\"".
     */
    public String getColumns_CSV_QUOTED_REPLACE_EXPRESSION(String column_name, String expression) {
        String strColumns = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {

            if (Helper.match(column_name, columnsList.get(i).columnName)) {
                if (strColumns.length() == 0) {
                    strColumns = expression;
                } else {
                    strColumns = strColumns + ", " + expression;
                }
            } else {
                if (strColumns.length() == 0) {
                    strColumns = quote(columnsList.get(i).columnName);
                } else {
                    strColumns = strColumns + ", " + quote(columnsList.get(i).columnName);
                }
            }
        }

        if (strColumns.length() == 0) {
            return null;
        }
        return strColumns;
    }

    /**
     * Casts each column to its own declared type and aliases it back to its name. Column amt
     * decimal(10,2) gives "cast(\"amt\" as decimal(10,2)) as \"amt\"". When includeTxid is set,
     * lastColumn is inserted as a raw expression, cast to Long and aliased to the ELTM_TXID column
     * name. There is no null check on columnsList.
     */
    public String getCastSelectColumnsCSV(boolean includeTxid, String lastColumn) {

        String output = "";

        for (Column c : this.columnsList) {

            if (output.length() == 0) {
                output = "cast(" + quote(c.columnName) + " as " + c.dataType + ") as " + quote(c.columnName);
            } else {
                output = output + ", " + "cast(" + quote(c.columnName) + " as " + c.dataType + ") as " + quote(c.columnName);
            }

        }

        if (includeTxid) {
            output = output + ", " + "cast(" + lastColumn + " as Long) as " + quote(Helper.ELTM_TXID);
        }

        return output;
    }

    /**
     * Qualified path for another table in this object's catalog and schema, built by Helper.tbl
     * for the step's platform.
     */
    public String getTablePath(String table_name) {

        return Helper.tbl(step, catalogName, schemaName, table_name);
    }

    /**
     * Qualified path of this object itself. cleanDatabaseObjects uses it when dropping external
     * tables.
     */
    public String getTablePath() {

        return Helper.tbl(step, catalogName, schemaName, tableOrViewName);
    }

    /**
     * Path built by DialectMeta for an explicit dialect instead of the step's own platform.
     */
    public String getTablePath(DBTypes dialectType) {

        return DialectMeta.getTablePath(dialectType, this);
    }
    
    /**
     * Unquoted dotted name for messages only. The catalog is left out when it is null or empty,
     * giving for example "sales.orders" rather than "null.sales.orders".
     */
    public String getTablePathDisplayOnly() {

        if (Helper.isNullOrEmptyStr(catalogName)) {
            return schemaName + "." + tableOrViewName;
        }
    	
        return catalogName + "." + schemaName + "." + tableOrViewName;
    }

    public String getTablePath(String database, String schema, String table) {

        return Helper.tbl(step, database, schema, table);
    }

    /**
     * Qualified catalog and schema path, built by Helper.schema for the step's platform.
     */
    public String getSchemaPath() {
        return Helper.schema(step, catalogName, schemaName);
    }

    /**
     * Column definitions "\"name\" type" joined by commas in list order, as used inside a CREATE
     * TABLE column list.
     */
    public String getColumnsWithDataTypesCSV_QUOTED() {
        String strColumnsAndDataTypes = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {
            if (i == 0) {
                strColumnsAndDataTypes = quote(columnsList.get(i).columnName)
                        + " " + columnsList.get(i).dataType;
            } else {
                strColumnsAndDataTypes = strColumnsAndDataTypes
                        + ", " + quote(columnsList.get(i).columnName)
                        + " " + columnsList.get(i).dataType;
            }
        }

        if (strColumnsAndDataTypes.length() == 0) {
            return null;
        }
        return strColumnsAndDataTypes;
    }

    /**
     * Same as getColumnsWithDataTypesCSV_QUOTED(), but every bounded string column
     * (Column.isBoundedStringType) is declared at the platform's widest varchar, so any loaded
     * value fits; the columns can be narrowed after the load. Only Redshift has a widest width
     * here (65535 bytes); on other platforms the declared types are kept.
     */
    public String getMaxWidthStringColumnsCSV_QUOTED(JobTypes jobType) {
        // Builds the same shape of definitions as getColumnsWithDataTypesCSV_QUOTED, but adds the
        // separator before each column after the first, and returns null only for a missing or
        // empty list.
        String strColumnsAndDataTypes = "";

        if (columnsList == null || columnsList.size() == 0) {
            return null;
        }

        for (Column c : columnsList) {
            String dataType = c.dataType;
            if (jobType == JobTypes.REDSHIFT && c.isBoundedStringType()) {
                dataType = "varchar(65535)";
            }
            if (strColumnsAndDataTypes.length() > 0) {
                strColumnsAndDataTypes = strColumnsAndDataTypes + ", ";
            }
            strColumnsAndDataTypes = strColumnsAndDataTypes + quote(c.columnName) + " " + dataType;
        }

        return strColumnsAndDataTypes;
    }

    /**
     * Like getColumnsWithDataTypesCSV_QUOTED, but appends " IDENTITY" after the type of each
     * identity column, so id decimal(18,0) becomes "\"id\" decimal(18,0) IDENTITY".
     */
    public String getColumnsWithDataTypesCSV_QUOTED_Exasol() {
        String strColumnsAndDataTypes = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {
            if (i == 0) {
                strColumnsAndDataTypes = quote(columnsList.get(i).columnName)
                        + " " + columnsList.get(i).dataType;
            } else {
                strColumnsAndDataTypes = strColumnsAndDataTypes
                        + ", " + quote(columnsList.get(i).columnName)
                        + " " + columnsList.get(i).dataType;
            }

            if (columnsList.get(i).isIdentity) {
                strColumnsAndDataTypes = strColumnsAndDataTypes + " IDENTITY";
            }
        }

        if (strColumnsAndDataTypes.length() == 0) {
            return null;
        }
        return strColumnsAndDataTypes;
    }

    /**
     * Uses the quoteChar argument, which shadows the field, instead of quote(). This lets callers
     * choose the enclosing character regardless of the job variable.
     */
    public String getColumnsWithDataTypesCSV_QUOTED(String quoteChar) {
        String strColumnsAndDataTypes = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {
            if (i == 0) {
                strColumnsAndDataTypes = quoteChar
                        + columnsList.get(i).columnName
                        + quoteChar
                        + " " + columnsList.get(i).dataType;
            } else {
                strColumnsAndDataTypes = strColumnsAndDataTypes
                        + ", " + quoteChar
                        + columnsList.get(i).columnName
                        + quoteChar
                        + " " + columnsList.get(i).dataType;
            }
        }

        if (strColumnsAndDataTypes.length() == 0) {
            return null;
        }
        return strColumnsAndDataTypes;
    }

    /**
     * Builds ClickHouse column definitions in which every column not listed in keys becomes
     * Nullable. With keys {"id"}, id UInt64 stays as is and name String becomes
     * "Nullable(String)", so key columns used for ordering keep non-null types.
     */
    public String getColumnsWithDataTypesCSV_QUOTED_KEYS_CH(String quoteChar, String[] keys) {

        String strColumnsAndDataTypes = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        String dataType = "";
        for (int i = 0; i < columnsList.size(); i++) {
            dataType = columnsList.get(i).dataType;
            // Key membership uses exact, case-sensitive List.contains, not Helper.match, so key
            // names must match the stored column names exactly.
            if (!Arrays.asList(keys).contains(columnsList.get(i).columnName)) {
                // Types already mentioning nullable in any case are left alone, which keeps
                // "Nullable(Nullable(...))" from being produced.
                if (!dataType.toLowerCase().contains("nullable")) {
                    dataType = "Nullable(" + dataType + ")";
                }
            }

            if (i == 0) {
                strColumnsAndDataTypes = quoteChar
                        + columnsList.get(i).columnName
                        + quoteChar
                        + " " + dataType;
            } else {
                strColumnsAndDataTypes = strColumnsAndDataTypes
                        + ", " + quoteChar
                        + columnsList.get(i).columnName
                        + quoteChar
                        + " " + dataType;
            }
        }

        if (strColumnsAndDataTypes.length() == 0) {
            return null;
        }
        return strColumnsAndDataTypes;
    }

    /**
     * Select list in which expression columns are written as "expr AS \"name\"" and plain columns
     * as their quoted name. Returns null for a missing or empty list.
     */
    public String getSelectQueryColumnsCSV_With_Alias_Expression() {
        String selectQueryColumnsPart = "";

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (int i = 0; i < columnsList.size(); i++) {
            if (i == 0) {
                selectQueryColumnsPart = getExprSelect(columnsList.get(i));
            } else {
                selectQueryColumnsPart = selectQueryColumnsPart + ", "
                        + getExprSelect(columnsList.get(i));
            }
        }

        return selectQueryColumnsPart;
    }

    /**
     * Expression text is inserted as is; only the alias is quoted.
     */
    private String getExprSelect(Column c) {
        if (c.isExpression) {
            return c.columnExpression + " AS " + quote(c.columnName);
        } else {
            return quote(c.columnName);
        }
    }

    /**
     * Select list that passes every character-like column through the configured $B64EXPRESSION
     * template and keeps other columns as quoted names. With template "dec($COLUMN)", column name
     * of VARCHAR type gives "dec(\"name\") AS \"name\"".
     */
    public String getSelectQueryDecodedCSV_With_Alias_Expression() {
        String selectQueryColumnsPart = "";
		
		// Read before the column checks, so the step variable is looked up even when the result
		// will be null.
		String b64Function = step.getVarData("$B64EXPRESSION");

        if (columnsList == null) {
            return null;
        }

        if (columnsList.size() == 0) {
            return null;

        }

        for (Column c : columnsList) {

            String expression = "";

            // character-like types are wrapped in the configured decode expression
            if (c.sqlType == Types.REF || c.sqlType == Types.CHAR
                    || c.sqlType == Types.LONGNVARCHAR || c.sqlType == Types.SQLXML
                    || c.sqlType == Types.NCHAR || c.sqlType == Types.ROWID
                    || c.sqlType == Types.LONGVARCHAR || c.sqlType == Types.NVARCHAR
                    || c.sqlType == Types.VARCHAR) {
				
				// $COLUMN receives the quoted name and $DATATYPE the declared type. The alias
				// keeps the output column name unchanged after decoding.
				expression = b64Function.replace("$COLUMN", quote(c.columnName)).replace("$DATATYPE", c.dataType) + " AS " + quote(c.columnName);        
            } else {
                expression = quote(c.columnName);
            }

            if (selectQueryColumnsPart.length() > 0) {
                selectQueryColumnsPart = selectQueryColumnsPart + ", "
                        + expression;
            } else {
                selectQueryColumnsPart = expression;
            }
        }

        return selectQueryColumnsPart;
    }

    /**
     * Writes the names, object type and each column's name, type and length to standard output for
     * debugging.
     */
    public void print() {
        System.out.println("catalogName: " + catalogName);
        System.out.println("schemaName: " + schemaName);
        System.out.println("tableOrViewName: " + tableOrViewName);
        System.out.println("objectType: " + objectType.toString());
        for (int i = 0; i < columnsList.size(); i++) {
            System.out.println("(" + i + ") Name: "
                    + columnsList.get(i).columnName + ", Type: "
                    + columnsList.get(i).dataType + ", Length: "
                    + columnsList.get(i).length);
        }
    }

    /**
     * Reconciles this column list with inColumns. Matching columns take the incoming data type but
     * keep their other fields and position, new names are appended as clones, and columns absent
     * from inColumns are then removed. Existing [a int, b int] with incoming [b bigint, c text]
     * ends as [b bigint, c text]. A null list is left untouched.
     */
    public void assertColumnsReplace(List<Column> inColumns) {

        //add columns not in metaList
        if (columnsList == null) {
            return;
        }

        for (Column src : inColumns) {

            Column tc = null;
            for (Column existing : columnsList) {
                if (Helper.match(src.columnName, existing.columnName)) {
                    tc = existing;
                    break;
                }
            }
            // Only dataType is copied, so flags and tags already set on the existing column are
            // kept.
            if (tc != null) {
                //adjust datatypes
                tc.dataType = src.dataType;
            } else {
                // Cloned so later changes to the caller's Column objects do not leak into this
                // metadata.
                columnsList.add(src.clone());
            }
        }

        //remove not in columnList
        columnsList.removeIf(tc -> !Helper.columnExists(tc.columnName, inColumns));
    }

}
