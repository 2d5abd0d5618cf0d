/*
 * Loads a target table from one source step by staging new and changed rows into two work tables
 * and then applying them. Column roles come from the step XML, where each column is flagged as
 * match, change or ignore. Rows whose match columns have no counterpart in the target become
 * inserts. Rows whose match columns are found but whose change columns hash differently replace
 * the existing target rows, through a templated delete followed by an insert. initializeDerivative
 * must run before executeDerivative, because it fills the column lists. runCleanup drops the work
 * tables named during execution.
 */
package org.ixveria.engine.steps.clickhouse.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.ScdColumn;
import org.ixveria.engine.steps.general.core.GeneralSQLTransformer;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The column lists, work-table names and hash templates are filled in stages and shared by all the
 * SQL-building helpers below.
 */
public class CHSCD1 extends BaseStep {

    // @formatter:off
    /*
    <stepDetails>
        <catalog>DB_SCHEMA_TEST</catalog>
        <schema>DB_WRK_SCHEMA</schema>
        <scdTable>nz_tgt</scdTable>
        <scdColumn>
            <columnName>c1</columnName>
            <dataType>VARCHAR</dataType>
            <isMatch>true</isMatch>
            <isChange>false</isChange>
        </scdColumn>
        <scdColumn>
            <columnName>c2</columnName>
            <dataType>VARCHAR</dataType>
            <isMatch>true</isMatch>
            <isChange>true</isChange>
        </scdColumn>
        <scdColumn>
            <columnName>c3</columnName>
            <dataType>VARCHAR</dataType>
            <isMatch>false</isMatch>
            <isChange>false</isChange>
        </scdColumn>
    </stepDetails>
    */
    // @formatter:on

    public CHSCD1(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    /**
     * Filled from the MPP connection during execution; tbl uses it to qualify work tables for job
     * types that get no catalog prefix.
     */
    String mppSchema = "";

    BaseMeta srcMeta1 = null;
    JdbcConnection jdbcConnection = null;

    public String catalog;
    public String schema;
    public String scdTable;

    /**
     * A column can appear in several of the lists below, because its flags are independent.
     * KEY_COLUMNS keeps the XML order, and its first entry drives the null test in the insert
     * delta.
     */
    List<ScdColumn> scdColumnsList = null;
    List<String> BASE_COLUMNS = null;
    List<String> KEY_COLUMNS = null;
    List<String> CHANGE_COLUMNS = null;
    List<String> IGNORE_COLUMNS = null;

    String RECORD_KEY_HASH = "RECORD_KEY_HASH";
    String RECORD_CHANGE_HASH = "RECORD_CHANGE_HASH";
    String RECORD_DATA_HASH = "RECORD_DATA_HASH";
    /**
     * These three are read from job variables at execution time and combined by the hash helpers
     * into a SQL hash expression.
     */
    String HASHTEMPLATE = "";
    String HASHEXPRESSION = "";
    String RETURNS = "";

    /**
     * Work-table names are set during execution; runCleanup checks them for null, so cleanup after
     * an early failure skips the drops.
     */
    String X1;
    String X2;

    @Override
    public boolean initializeDerivative() {
        try {
            BASE_COLUMNS = new ArrayList<>();
            KEY_COLUMNS = new ArrayList<>();
            CHANGE_COLUMNS = new ArrayList<>();
            IGNORE_COLUMNS = new ArrayList<>();
            scdColumnsList = new ArrayList<>();

            catalog = getValue("catalog", stepDetailElement);
            schema = getValue("schema", stepDetailElement);
            scdTable = getValue("scdTable", stepDetailElement);

            // getElementsByTagName matches scdColumn elements at any depth under the step details,
            // in document order.
            NodeList scdColumnNodeList = stepDetailElement.getElementsByTagName("scdColumn");

            for (int i = 0; i < scdColumnNodeList.getLength(); i++) {
                Node scdColumnNode = scdColumnNodeList.item(i);
                // isIgnore is read even though the sample XML omits it; its value only decides
                // membership in IGNORE_COLUMNS.
                ScdColumn scdColumn = new ScdColumn(getValue("columnName", scdColumnNode),
                        getValue("dataType", scdColumnNode),
                        Helper.isTrue(getValue("isMatch", scdColumnNode)),
                        Helper.isTrue(getValue("isChange", scdColumnNode)),
                        Helper.isTrue(getValue("isIgnore", scdColumnNode)));

                scdColumnsList.add(scdColumn);
                // Every configured column goes into BASE_COLUMNS whatever its flags, so the final
                // insert column lists include match, change and ignore columns alike.
                BASE_COLUMNS.add(scdColumn.columnName);
                if (scdColumn.isMatch) {
                    KEY_COLUMNS.add(scdColumn.columnName);
                }
                if (scdColumn.isChange) {
                    CHANGE_COLUMNS.add(scdColumn.columnName);
                }
                if (scdColumn.isIgnore) {
                    IGNORE_COLUMNS.add(scdColumn.columnName);
                }
            }

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    String defaultFilter = null;

    @Override
    public MaestroState executeDerivative() {
        try {

            jdbcConnection = getMppConnection();
            mppSchema = jdbcConnection.mppSchema;

            // The output metadata must point at the target table before outputMeta.getColumn and
            // getTablePath are used below.
            outputMeta.catalogName = catalog;
            outputMeta.schemaName = schema;
            outputMeta.tableOrViewName = scdTable;
            srcMeta1 = getInputMeta1();

            // XID optimizer
            Column srcColumnXID = srcMeta1.getColumn(Helper.ELTM_TXID);
            Column tgtColumnXID = outputMeta.getColumn(Helper.ELTM_TXID);
            HASHTEMPLATE = getVarData("$HASH_TEMPLATE");
            RETURNS = getVarData("$HASH_RETURNS");
            HASHEXPRESSION = getVarData("$HASH_EXPRESSION");
            // The watermark filter applies only when both source and target carry the ELTM_TXID
            // column.
            if (srcColumnXID != null && tgtColumnXID != null) {
                // Takes the highest transaction id already loaded. For example, a result of 500
                // gives the filter "ELTM_TXID" > 500, and rows with a NULL id are added by the OR
                // clause.
                String target_wm_query = "select max(" + Helper.dQuoteStr(tgtColumnXID.columnName) + ") from "
                        + outputMeta.getTablePath();
                jdbcConnection.connect(this, jdbcConnection.mppCatalog);
                String target_wm_value = jdbcConnection.getQueryTupleString(target_wm_query);
                // An empty target yields no watermark, so no filter is applied and the whole
                // source is compared.
                if (Helper.isNullOrEmptyStr(target_wm_value)) {
                    defaultFilter = null;
                } else {
                    defaultFilter = Helper.dQuoteStr(srcColumnXID.columnName) + " > " + target_wm_value;
                }
                this.dbLogInfo("Optimizing using ELTM_TXID, Value: " + target_wm_value + ", Filter: " + defaultFilter
                        + " OR " + outputMeta.quote(srcColumnXID.columnName) + " IS NULL");
                // run the GeneralSQLTransformer materialize function
                if (!Helper.isNullOrEmptyStr(defaultFilter)) {
                    BaseStep provider = getSourceStep1();
                    // The filter is pushed upstream only when the source step is a
                    // GeneralSQLTransformer; other providers are read unfiltered.
                    if (provider instanceof GeneralSQLTransformer) {
                        GeneralSQLTransformer t1 = (GeneralSQLTransformer) provider;
                        t1.runPostFilterMaterialize(this, new String[] { srcColumnXID.columnName },
                                defaultFilter + " OR " + outputMeta.quote(srcColumnXID.columnName) + " IS NULL");
                    }
                }
            }

            if (srcMeta1 == null) {
                this.dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }
            if (srcMeta1.isEmpty()) {
                this.dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }

            jdbcConnection.connect(this, outputMeta.catalogName);

            // The work tables share this step's GUID name with distinct suffixes, so several runs
            // do not collide on table names.
            X1 = getGuidName() + "_INSERT";
            X2 = getGuidName() + "_UPDATE";

            String X1_Insert_CTAS = "create table " + tbl(X1) + " as (" + getDeltaSelectInsert(srcMeta1, outputMeta)
                    + ")" + getRandDist();
            String X2_Upsert_CTAS = "create table " + tbl(X2) + " as (" + getDeltaSelectUpsert(srcMeta1, outputMeta)
                    + ")" + getRandDist();

            // ClickHouse replaces the generic CTAS forms with MergeTree tables ordered by the key
            // columns. MergeTree needs an ORDER BY clause, and getRandDist adds nothing for this
            // job type.
            if (job.jobType == JobTypes.CLICKHOUSE) {
                X1_Insert_CTAS = "create table " + tbl(X1) + " ENGINE = MergeTree ORDER BY (" + quote(KEY_COLUMNS)
                        + ") as (" + getDeltaSelectInsert(srcMeta1, outputMeta) + ")" + getRandDist();
                X2_Upsert_CTAS = "create table " + tbl(X2) + " ENGINE = MergeTree ORDER BY (" + quote(KEY_COLUMNS)
                        + ") as (" + getDeltaSelectUpsert(srcMeta1, outputMeta) + ")" + getRandDist();
            }

            String X1_Insert_SQL = "insert into " + outputMeta.getTablePath() + "(" + quote(BASE_COLUMNS)
                    + ") select " + quote(BASE_COLUMNS) + " from " + tbl(X1);
            // The delete template's $SOURCE, $TARGET and $KEY_COLUMNS placeholders are filled with
            // the update work table, the target path and the quoted key list.
            String X2_Delete_SQL = getVarData("$QUERY_CDC_DELETE");
            X2_Delete_SQL = X2_Delete_SQL.replace("$SOURCE", tbl(X2)).replace("$TARGET", outputMeta.getTablePath())
                    .replace("$KEY_COLUMNS", quote(KEY_COLUMNS));

            // Reinserting the staged changed rows after the delete completes the overwrite. Each
            // changed key ends up with the source values.
            String X2_Insert_SQL = "insert into " + outputMeta.getTablePath() + "(" + quote(BASE_COLUMNS)
                    + ") select " + quote(BASE_COLUMNS) + " from " + tbl(X2);

            // RUN CTAS INSERT
            if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X1_Insert_CTAS)) {
                return MaestroState.FAILED;
            }

            // RUN CTAS UPDATE
            if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X2_Upsert_CTAS)) {
                return MaestroState.FAILED;
            }

            // RUN INSERT SQL
            if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, X1_Insert_SQL)) {
                return MaestroState.FAILED;
            }

            // RUN DELETE SQL
            if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, X2_Delete_SQL)) {
                return MaestroState.FAILED;
            }

            // RUN INSERT SQL
            if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, X2_Insert_SQL)) {
                return MaestroState.FAILED;
            }

            return MaestroState.COMPLETE;
        } catch (Exception e) {
            e.printStackTrace();
            this.dbLogError(e);
            return MaestroState.FAILED;
        } finally {
            // Runs on every exit path, including the early FAILED returns.
            Helper.unlock(jdbcConnection);
        }
    }

    /**
     * Appends a distribution clause to CTAS for Netezza and Greenplum; every other job type gets
     * an empty suffix.
     */
    String getRandDist() {
        if (job.jobType == JobTypes.NETEZZA) {
            return " DISTRIBUTE ON RANDOM";
        }
        if (job.jobType == JobTypes.GREENPLUM) {
            return " WITH (appendoptimized=true, orientation=column) DISTRIBUTED RANDOMLY";
        }

        return "";
    }

    @Override
    public boolean runCleanup() {
        // Drop the temporary tables and clean database objects
        Helper.sleepSeconds(1);
        if(jdbcConnection != null && X2 != null) jdbcConnection.dropTable(this, tbl(X2));
        if(jdbcConnection != null && X1 != null) jdbcConnection.dropTable(this, tbl(X1));
        try {
            return outputMeta.cleanDatabaseObjects(this);
        } catch (Exception e) {
            this.dbLogError(e);
            return false;
        }
    }

    /**
     * Builds a comma-separated list of trimmed, quoted names using the target's quoting rules. An
     * empty list gives an empty string.
     */
    String quote(List<String> column_s) {
        String output = "";
        for (String data : column_s) {
            if (output.length() > 0)
                output = output + "," + quote(data);
            else
                output = quote(data);
        }
        return output;
    }

    String quote(String column) {
        return outputMeta.quote(column.trim());
    }

    String quoteAlias(List<String> column_s, String alias) {
        String output = "";
        for (String data : column_s) {
            if (output.length() > 0)
                output = output + "," + quoteAlias(data, alias);
            else
                output = quoteAlias(data, alias);
        }
        return output;
    }

    String quoteAlias(String column, String alias) {
        return alias + "." + outputMeta.quote(column.trim());
    }

    /**
     * $HASH_TEMPLATE is substituted first, so a template that itself contains $HASH_RETURNS or
     * $ARG has those placeholders filled by the later replaces.
     */
    String hashSingleAlias(String column, String alias, boolean isquote) {
        if (isquote)
            return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS)
                    .replace("$ARG", alias + "." + quote(column));
        else
            return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS)
                    .replace("$ARG", alias + "." + column);
    }

    /**
     * Hashes each column separately, joins the hashes with ||, then hashes the concatenation
     * unquoted. For example, the single change column c2 gives hash(hash(A."c2")). An empty list
     * hashes an empty argument.
     */
    String hashListAlias(List<String> columnsList, String alias) {
        String output = "";
        for (String column : columnsList) {
            if (output.length() > 0)
                output = output + "||" + hashSingleAlias(column, alias, true);
            else
                output = hashSingleAlias(column, alias, true);
        }
        return hashSingle(output, false);
    }

    String hashSingle(String column, boolean isquote) {
        if (isquote) {
            return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS)
                    .replace("$ARG", quote(column));
        } else {
            return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS)
                    .replace("$ARG", column);
        }
    }

    String hashDouble(String column1, String column2) {
        List<String> str = new ArrayList<String>();
        str.add(column1);
        str.add(column2);
        return hashList(str);
    }

    /**
     * This is the same scheme as hashListAlias, but the column names carry no table alias.
     */
    String hashList(List<String> columnsList) {
        String output = "";
        for (String column : columnsList) {
            if (output.length() > 0)
                output = output + "||" + hashSingle(column, true);
            else
                output = hashSingle(column, true);
        }
        return hashSingle(output, false);
    }

    /**
     * Netezza, Snowflake and Yellowbrick work tables are qualified as catalog.schema.table from
     * the connection. All other job types use schema.table with mppSchema.
     */
    String tbl(String tableName) {
        if (job.jobType == JobTypes.NETEZZA || job.jobType == JobTypes.SNOWFLAKE
                || job.jobType == JobTypes.YELLOWBRICK) {
            return quote(jdbcConnection.mppCatalog) + "." + quote(jdbcConnection.mppSchema) + "."
                    + quote(tableName);
        }
        return quote(mppSchema) + "." + quote(tableName);
    }

    String getFirstKey() {
        for (ScdColumn c : scdColumnsList) {
            if (c.isMatch)
                return c.columnName;

        }
        return null;
    }

    /**
     * Lists every source column prefixed with the alias, or returns null when the source has no
     * columns. It reads the metadata passed in, and both callers pass srcMeta1.
     */
    String getJoinAliasColumns(BaseMeta source, String ALIAS) {
        String strColumns = "";
        for (int i = 0; i < source.columnsList.size(); i++) {
            if (strColumns.length() == 0) {
                strColumns = ALIAS + "." + quote(source.columnsList.get(i).columnName);
            } else {
                strColumns = strColumns + ", " + ALIAS + "." + quote(source.columnsList.get(i).columnName);
            }
        }
        if (strColumns.length() == 0)
            return null;

        return strColumns;
    }

    /**
     * Selects source rows that have no target row with equal match columns. With keys c1 and c2
     * this yields ... LEFT JOIN target B ON A."c1" = B."c1" AND A."c2" = B."c2" where B."c1" is
     * null. With no match columns, KEY_COLUMNS.get(0) throws, and executeDerivative reports that
     * as FAILED.
     */
    String getDeltaSelectInsert(BaseMeta source, BaseMeta target) {
        // get delta rows to insert

        String output = "SELECT " + getJoinAliasColumns(srcMeta1, "A") + " FROM " + source.getTablePath()
                + " A LEFT JOIN " + target.getTablePath() + " B ON";

        int keyColCount = 0;
        for (ScdColumn c : scdColumnsList) {
            if (c.isMatch) {
                if (keyColCount == 0)
                    output = output + " A." + quote(c.columnName) + " = B." + quote(c.columnName);
                else
                    output = output + " AND A." + quote(c.columnName) + " = B." + quote(c.columnName);
                keyColCount++;
            }
        }
        return output + " where B." + quote(KEY_COLUMNS.get(0)) + " is null";
    }

    /**
     * Selects source rows whose match columns equal a target row but whose change-column hash
     * differs. Columns come from alias A, so the staged rows carry the new source values.
     */
    String getDeltaSelectUpsert(BaseMeta source, BaseMeta target) {
        // get delta rows to upsert
        String output = "SELECT " + getJoinAliasColumns(srcMeta1, "A") + " FROM " + source.getTablePath() + " A JOIN "
                + target.getTablePath() + " B ON";
        int keyColCount = 0;
        for (ScdColumn c : scdColumnsList) {
            if (c.isMatch) {
                if (keyColCount == 0)
                    output = output + " A." + quote(c.columnName) + " = B." + quote(c.columnName);
                else
                    output = output + " AND A." + quote(c.columnName) + " = B." + quote(c.columnName);
                keyColCount++;
            }
        }
        // Both sides use the same hash expression, so only a difference in the change columns'
        // values makes a row qualify.
        output = output + " AND " + hashListAlias(CHANGE_COLUMNS, "A") + " != " + hashListAlias(CHANGE_COLUMNS, "B");
        return output;
    }

}
