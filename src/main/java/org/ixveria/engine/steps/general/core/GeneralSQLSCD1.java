/*
 * Merges the input table into a configured target table with SQL, so that changed rows replace
 * their old versions. initializeDerivative reads the target name and the scdColumn entries,
 * sorting column names into match, change and ignore lists. executeDerivative may narrow the
 * source by a transaction id watermark, then builds two work tables: source rows whose match keys
 * are absent from the target, and source rows whose keys match but whose change-column hash
 * differs. It inserts the first set, deletes the target rows matched by the second, and then
 * inserts the second. runCleanup drops both work tables by the names executeDerivative stored.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.ScdColumn;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralSQLSCD1 extends BaseStep {

    String mppSchema = "";
    BaseMeta srcMeta1 = null;
    JdbcConnection jdbcConnection = null;

    public String catalog;
    public String schema;
    public String scdTable;

    /**
     * One entry per scdColumn element, in document order; both delta selects build their join
     * conditions from the isMatch entries.
     */
    List<ScdColumn> scdColumnsList = null;


    /**
     * Every configured column in document order; the final inserts copy exactly these columns from
     * the work tables into the target.
     */
    List<String> BASE_COLUMNS = null;
    List<String> KEY_COLUMNS = null;
    List<String> CHANGE_COLUMNS = null;
    List<String> IGNORE_COLUMNS = null;

    String RECORD_KEY_HASH = "RECORD_KEY_HASH";
    String RECORD_CHANGE_HASH = "RECORD_CHANGE_HASH";
    String RECORD_DATA_HASH = "RECORD_DATA_HASH";

    /**
     * Loaded from job variables in executeDerivative and spliced together by the hash helpers;
     * they stay empty until then.
     */
    String HASHTEMPLATE = "";
    String HASHEXPRESSION = "";
    String RETURNS = "";


    /**
     * Null until executeDerivative builds them; runCleanup checks for null before dropping.
     */
    String insertTableName;
    String upsertTableName;

    public GeneralSQLSCD1(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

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


            NodeList scdColumnNodeList = stepDetailElement.getElementsByTagName("scdColumn");
            // Each element yields one ScdColumn, and its flags are tested on their own, so one
            // column can appear in several of the lists.
            for(int i = 0; i < scdColumnNodeList.getLength(); i++) {
                Node scdColumnNode = scdColumnNodeList.item(i);

                ScdColumn scdColumn =
                        new ScdColumn(
                                getValue("columnName", scdColumnNode),
                                getValue("dataType", scdColumnNode),
                                Helper.isTrue(getValue("isMatch", scdColumnNode)),
                                Helper.isTrue(getValue("isChange", scdColumnNode)),
                                Helper.isTrue(getValue("isIgnore", scdColumnNode))
                        );
                scdColumnsList.add(scdColumn);
                BASE_COLUMNS.add(scdColumn.columnName);
                if(scdColumn.isMatch) {
                    KEY_COLUMNS.add(scdColumn.columnName);
                }

                if(scdColumn.isChange) {
                    CHANGE_COLUMNS.add(scdColumn.columnName);
                }
                if(scdColumn.isIgnore) {
                    IGNORE_COLUMNS.add(scdColumn.columnName);
                }


            }

            return true;

        } catch (Exception e) {
            return  false;
        }
    }
    /**
     * Watermark filter on the source transaction id; it stays null when either side lacks the
     * Helper.ELTM_TXID column or the target maximum is empty.
     */
    String defaultFilter = null;

    @Override
    public MaestroState executeDerivative() {
        try {
            jdbcConnection = getMppConnection();
            mppSchema = jdbcConnection.mppSchema;

            // The configured target is set on outputMeta before any SQL is built from it.
            outputMeta.catalogName = catalog;
            outputMeta.schemaName = schema;
            outputMeta.tableOrViewName = scdTable;

            srcMeta1 = getInputMeta1();
            Column srcColumnXID = srcMeta1.getColumn(Helper.ELTM_TXID);
            Column tgtColumnXID = outputMeta.getColumn(Helper.ELTM_TXID);

            HASHTEMPLATE = getVarData("$HASH_TEMPLATE");
            RETURNS = getVarData("$HASH_RETURNS");
            HASHEXPRESSION = getVarData("$HASH_EXPRESSION");

            // The watermark applies only when both the source and the target carry the
            // Helper.ELTM_TXID column.
            if(srcColumnXID != null && tgtColumnXID != null) {
                String target_wm_query = "select max(" + Helper.dQuoteStr(tgtColumnXID.columnName) + ") from " + outputMeta.getTablePath();
                jdbcConnection.connect(this, jdbcConnection.mppCatalog);

                String target_wm_value = jdbcConnection.getQueryTupleString(target_wm_query);


                if (Helper.isNullOrEmptyStr(target_wm_value)) {
                    defaultFilter = null;
                } else {
                    // Example: a target maximum of 1500 gives the quoted id column > 1500. The
                    // filter passed to the provider also keeps rows whose id is null, so those
                    // rows are still compared.
                    defaultFilter = Helper.dQuoteStr(srcColumnXID.columnName) + " > " + target_wm_value;
                }
                dbLogInfo("Optimizing using ELTM_TXID, Value: " + target_wm_value + ", Filter: " + defaultFilter + " OR " + outputMeta.quote(srcColumnXID.columnName) + " IS NULL");
                //Apply Postfilter if provider supports
                if(!Helper.isNullOrEmptyStr(defaultFilter)) {
                    // Only a GeneralSQLTransformer provider is asked to re-materialize with the
                    // filter; other providers are left unfiltered.
                    BaseStep provider = getSourceStep1();
                    if(provider instanceof GeneralSQLTransformer) {
                        GeneralSQLTransformer transformer = (GeneralSQLTransformer) provider;
                        transformer.runPostFilterMaterialize(this,
                                new String[]{srcColumnXID.columnName},
                                defaultFilter + " OR " + outputMeta.quote(srcColumnXID.columnName) + " IS NULL");
                    }

                }
            }


            if(srcMeta1 == null) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }
            if(srcMeta1.isEmpty()) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }

            jdbcConnection.connect(this, outputMeta.catalogName);

            // Both work table names share one getGuidName prefix, and tbl places them in the MPP
            // schema.
            insertTableName = getGuidName() + "_INSERT";
            upsertTableName = getGuidName() + "_UPDATE";

            // The default CTAS wraps the select and appends the clause from getRandDist. The
            // branches below replace it for ClickHouse, which gets a MergeTree engine ordered by
            // the match keys, and for Synapse, which gets the $QUERY_CTAS template.
            String X1_Insert_CTAS = "create table " + tbl(insertTableName) + " as (" + getDeltaSelectInsert(srcMeta1 , outputMeta) + ")" + getRandDist();
            String X2_Upsert_CTAS = "create table " + tbl(upsertTableName) + " as (" + getDeltaSelectUpsert(srcMeta1 , outputMeta) + ")" + getRandDist();

            if(job.jobType == JobTypes.CLICKHOUSE) {
                X1_Insert_CTAS = "create table " + tbl(insertTableName) + " ENGINE = MergeTree ORDER BY (" + quote(KEY_COLUMNS) + ") as (" + getDeltaSelectInsert(srcMeta1 , outputMeta) + ")" + getRandDist();
                X2_Upsert_CTAS = "create table " + tbl(upsertTableName) + " ENGINE = MergeTree ORDER BY (" + quote(KEY_COLUMNS) + ") as (" + getDeltaSelectUpsert(srcMeta1 , outputMeta) + ")" + getRandDist();
            } else if(job.jobType == JobTypes.SYNAPSE) {
                X1_Insert_CTAS = getVarData("$QUERY_CTAS").replace("$TARGET", tbl(insertTableName)).
                        replace("$SELECT_QUERY", getDeltaSelectInsert(srcMeta1 , outputMeta));
                X2_Upsert_CTAS = getVarData("$QUERY_CTAS").replace("$TARGET", tbl(upsertTableName)).
                        replace("$SELECT_QUERY", getDeltaSelectUpsert(srcMeta1 , outputMeta));

            }

            // Columns are named by BASE_COLUMNS on both sides, so the target receives only
            // configured columns even though the work tables hold every source column.
            String X1_Insert_SQL = "insert into " + outputMeta.getTablePath() + "(" + quote(BASE_COLUMNS) +  ")" + " select " + quote(BASE_COLUMNS) + " from " + tbl(insertTableName);
            // The $SOURCE, $TARGET and $KEY_COLUMNS placeholders are filled with the upsert work
            // table, the target and the quoted match keys; Synapse gets its own delete-join form
            // instead.
            String X2_Delete_SQL = getVarData("$QUERY_CDC_DELETE");
            X2_Delete_SQL = X2_Delete_SQL.replace("$SOURCE", tbl(upsertTableName)).
                    replace("$TARGET", outputMeta.getTablePath()).
                    replace("$KEY_COLUMNS", quote(KEY_COLUMNS));

            if(job.jobType == JobTypes.SYNAPSE) {
                X2_Delete_SQL = "delete A from " + outputMeta.getTablePath() +
                        " A join " + tbl(upsertTableName) + " B on " + Helper.getEquiJoinKeysCondition(KEY_COLUMNS, "A", "B", outputMeta);
            }

            String X2_Insert_SQL = "insert into " + outputMeta.getTablePath() + "(" + quote(BASE_COLUMNS) +  ")" + " select " + quote(BASE_COLUMNS) + " from " + tbl(upsertTableName);

            // Both work tables are created before the target changes, so each compares the source
            // against the target as it stood at the start. The CTAS statements run in the MPP
            // catalog, and the DML below runs in the output catalog.
            boolean state = jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X1_Insert_CTAS);
            if(!state) {
                return MaestroState.FAILED;
            }

            state = jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X2_Upsert_CTAS);
            if(!state) {
                return MaestroState.FAILED;
            }

            state = jdbcConnection.executeQuery(this,outputMeta.catalogName,X1_Insert_SQL);
            if(!state) {
                return MaestroState.FAILED;
            }

            // The delete must come before the second insert: it removes the old target rows for
            // every changed key, and running it later would also remove the rows just inserted.
            state = jdbcConnection.executeQuery(this,outputMeta.catalogName,X2_Delete_SQL);
            if(!state) {
                return MaestroState.FAILED;
            }

            state = jdbcConnection.executeQuery(this,outputMeta.catalogName,X2_Insert_SQL);
            if(!state) {
                return MaestroState.FAILED;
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

    /**
     * Distribution clause for the work table CTAS: random distribution on Netezza,
     * append-optimized column storage with random distribution on Greenplum, and nothing for other
     * job types.
     */
    String getRandDist() {
        if(job.jobType == JobTypes.NETEZZA) {
            return " DISTRIBUTE ON RANDOM";
        } else if(job.jobType == JobTypes.GREENPLUM) {
            return " WITH (appendoptimized=true, orientation=column) DISTRIBUTED RANDOMLY";
        } else {
            return "";
        }
    }




    @Override
    public boolean runCleanup() {
        // Drops here run even when execution failed; they are skipped when the connection or the
        // table name was never set.
        Helper.sleepSeconds(1);
        if(jdbcConnection != null && upsertTableName != null) {
            jdbcConnection.dropTable(this, tbl(upsertTableName));
        }
        if(jdbcConnection != null && insertTableName != null) {
            jdbcConnection.dropTable(this, tbl(insertTableName));
        }
        try {
            return outputMeta.cleanDatabaseObjects(this);
        }catch (Exception ex) {
            dbLogError(ex);
            return false;
        }
    }



    /**
     * Joins the trimmed, outputMeta-quoted names with commas and no spaces; an empty list gives an
     * empty string.
     */
    String quote(List<String> column_s) {
        String output = "";
        for(String data : column_s) {
            if(output.length() > 0) {
                output = output + "," + quote(data);
            } else {
                output = quote(data);
            }
        }
        return output;
    }

    String quote(String column) {
        return outputMeta.quote(column.trim());
    }

    String quoteAlias(List<String> column_s, String alias) {
        String output = "";
        for(String data : column_s) {
            if(output.length() > 0) {
                output = output + "," + quoteAlias(data, alias);
            } else {
                output = quoteAlias(data, alias);
            }
        }
        return output;
    }

    /**
     * Trims and quotes the name, then prefixes it with the alias and a dot, e.g. A. followed by
     * the quoted id.
     */
    String quoteAlias(String column, String alias) {
        return alias + "." + outputMeta.quote(column.trim());
    }

    /**
     * Hash SQL for one aliased column. On Synapse it is a 32-character hex MD5 of the value cast
     * to VARCHAR(128), with null replaced by a single space; elsewhere it expands the
     * HASHEXPRESSION template, and isquote decides whether the name goes through quote.
     */
    String hashSingleAlias(String column, String alias, boolean isquote) {
        if(job.jobType == JobTypes.SYNAPSE) {
            if(isquote)
                return "CONVERT(CHAR(32),HashBytes('MD5', coalesce(CAST(" + alias + "." + quote(column) +" AS VARCHAR(128)),' ')),2)";
            else
                return "CONVERT(CHAR(32),HashBytes('MD5', coalesce(CAST(" + alias+ "." +  column + " AS VARCHAR(128)),' ')),2)";
        } else {
            // $HASH_TEMPLATE is replaced first, so any $HASH_RETURNS or $ARG placeholders inside
            // the inserted template are filled by the later replacements.
            if(isquote)
                return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).
                        replace("$HASH_RETURNS", RETURNS).
                        replace("$ARG", alias + "." + quote(column));
            else {
                return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).
                        replace("$HASH_RETURNS", RETURNS).
                        replace("$ARG", alias + "." + column);
            }
        }
    }

    /**
     * One hash over several columns. On Synapse the coalesced casts go into one CONCAT and one
     * MD5; elsewhere each column is hashed, the hashes are joined with ||, and the joined
     * expression is hashed again. Example for [name, city] with alias A:
     * hash(hash(A.name)||hash(A.city)), with the names quoted.
     */
    String hashListAlias(List<String> columnsList, String alias) {
        String output = "";
        String concatenated_columns = "";
        if(job.jobType == JobTypes.SYNAPSE) {
            for (String column : columnsList) {
                if(concatenated_columns.length() == 0) {
                    concatenated_columns = "coalesce(cast(" + alias + "." + quote(column) + " as VARCHAR(128)),' ')";
                } else {
                    concatenated_columns = concatenated_columns + ", coalesce(cast(" + alias + "." + quote(column) + " as VARCHAR(128)),' ')";
                }
            }
            return "CONVERT(CHAR(32),HashBytes('MD5', CONCAT(" + concatenated_columns + ")),2)";
        } else {
            for (String column : columnsList) {
                if (output.length() > 0) {
                    output = output + "||" + hashSingleAlias(column, alias, true);
                } else {
                    output = hashSingleAlias(column, alias, true);
                }
            }
            return hashSingle(output, false);
        }
    }

    /**
     * Expands the hash template around a whole expression; hashListAlias passes false because its
     * argument is already SQL.
     */
    String hashSingle(String column, boolean isquote) {
        if(isquote) {
            return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).
                    replace("$HASH_RETURNS", RETURNS).
                    replace("$ARG", quote(column));
        } else {
            return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).
                    replace("$HASH_RETURNS", RETURNS).
                    replace("$ARG", column);
        }
    }



    /**
     * Netezza, Snowflake and Yellowbrick get catalog.schema.table, and other job types get
     * schema.table from the mppSchema field that executeDerivative copies from the connection;
     * each part is trimmed and quoted.
     */
    String tbl(String tableName) {
        if(job.jobType == JobTypes.NETEZZA || job.jobType == JobTypes.SNOWFLAKE || job.jobType == JobTypes.YELLOWBRICK) {
            return quote(jdbcConnection.mppCatalog) + "." + quote(jdbcConnection.mppSchema)+"."+ quote(tableName);
        }
        return quote(mppSchema)+"."+ quote(tableName);
    }




    /**
     * Name of the first isMatch column in configuration order, or null when no column is flagged.
     */
    String getFirstKey() {
        for(ScdColumn c : scdColumnsList) {
            if(c.isMatch) return c.columnName;
        }
        return null;
    }

    /**
     * Every source column, aliased, quoted and comma separated, e.g. A.id, A.name; returns null
     * when the source has no columns.
     */
    String getJoinAliasColumns(BaseMeta source, String ALIAS) {
        String strColumns = "";
        for(int i=0; i < source.columnsList.size(); i++) {
            if (strColumns.length() == 0) {
                strColumns = ALIAS + "." + quote(source.columnsList.get(i).columnName);
            } else {
                strColumns = strColumns + ", " + ALIAS + "." + quote(source.columnsList.get(i).columnName);
            }
        }
        if(strColumns.length() == 0) {
            return null;
        } else {
            return strColumns;
        }
    }


    /**
     * Source rows with no target row on the match keys: a left join on every isMatch column,
     * keeping rows where the target-side first key is null. Example with keys id and region: ON
     * A.id = B.id AND A.region = B.region where B.id is null. With no match column,
     * KEY_COLUMNS.get(0) throws and executeDerivative returns FAILED.
     */
    String getDeltaSelectInsert(BaseMeta source, BaseMeta target) {
        String output = "SELECT " + getJoinAliasColumns(srcMeta1, "A") + " FROM " + source.getTablePath() + " A LEFT JOIN " + target.getTablePath() + " B ON";

        int keyColCount = 0;
        for(ScdColumn c : scdColumnsList) {
            if(c.isMatch) {
                if(keyColCount == 0) {
                    output = output + " A." + quote(c.columnName) + " = B." + quote(c.columnName);
                } else {
                    output = output + " AND A." + quote(c.columnName) + " = B." + quote(c.columnName);
                }
                keyColCount++;
            }
        }

        output = output + " where B." + quote(KEY_COLUMNS.get(0)) + " is null";
        return output;
    }

    /**
     * Uses the same key join as getDeltaSelectInsert as an inner join, and adds a hash inequality
     * on CHANGE_COLUMNS, so source rows whose change columns equal the target row's are left out
     * and never rewritten.
     */
    String getDeltaSelectUpsert(BaseMeta source, BaseMeta target) {
        String output = "SELECT " + getJoinAliasColumns(srcMeta1, "A") + " FROM " + source.getTablePath() + " A JOIN " + target.getTablePath() + " B ON";

        int keyColCount = 0;
        for(ScdColumn c : scdColumnsList) {
            if(c.isMatch) {
                if(keyColCount == 0) {
                    output = output + " A." + quote(c.columnName) + " = B." + quote(c.columnName);
                } else {
                    output = output + " AND A." + quote(c.columnName) + " = B." + quote(c.columnName);
                }
                keyColCount++;
            }
        }
        output = output + " AND " + hashListAlias(CHANGE_COLUMNS, "A") + " != " + hashListAlias(CHANGE_COLUMNS, "B");

        return output;
    }
}
