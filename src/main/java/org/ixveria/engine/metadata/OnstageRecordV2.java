/*
 * Builds and runs a partitioned, parallel extract of one source table into one target table, then
 * merges the loaded parts and reports column lineage. The constructor normalizes keys, encoding
 * and the static filter. initialize() must then split the "catalog/schema/table" paths and read
 * the quoting and thread settings, and init_watermark() must create the watermark container before
 * runProgramV2() is called. runProgramV2() turns each watermark condition into a dialect-specific
 * SELECT and hands each one to a ParallelJdbcProcessorNode under one shared ParallelGroupNode.
 * Once the group reports COMPLETE, it merges the loaded parts through one target connection.
 */
package org.ixveria.engine.metadata;

import java.io.File;
import java.sql.Types;
import java.util.HashMap;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.lineage.LineageEmitter;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelJdbcProcessorNode;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.engine.steps.general.core.GeneralGroupLoaderV2;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class OnstageRecordV2 {
    String sourceObject;
    String targetObject;
    String watermarks;
    String keys;

    public GeneralGroupLoaderV2 step = null;
    public String sourceConnectionName,
            sourceCatalog, sourceSchema, sourceTable,
            targetCatalog, targetSchema, targetTable;
    /**
     * Filled by initialize() from the watermarks and keys strings; both stay null until then.
     */
    public String[] watermarkArray = null;
    public String[] keyArray = null;
    /**
     * Created by init_watermark(); runProgramV2() and printWatermarks() dereference it, so
     * init_watermark() must run before either of them.
     */
    WatermarkContainerV2 wmContainer = null;

    public boolean processed = false;

    public AgentArg agentArg = null;

    /**
     * Set in the constructor when no keys are given.
     */
    boolean skipMerge = false;
    public boolean isEncodedData = false;
    File tempFile = null;

    /**
     * Replaced in initialize() by the $SYSTEM_TOKEN_ENCLOSER job variable; quoteTarget() wraps
     * names in it.
     */
    public String quoteCharTarget = "";
    public String staticFilter = "";
    public boolean isTargetQuoted = true;
    /**
     * Overwritten in initialize() from the "threads" agent argument; runProgramV2() uses it as the
     * group's thread limit.
     */
    public int threads = 4;


    /**
     * With isTargetQuoted set, every name is wrapped in quoteCharTarget; otherwise only names that
     * Helper.requiresQuotes flags are wrapped. For example, with a double-quote enclosure,
     * order_id becomes "order_id" in quoted mode and stays bare otherwise unless flagged.
     */
    public String quoteTarget(String str){
        if(isTargetQuoted) return quoteCharTarget+str+quoteCharTarget;
        else {
            if(Helper.requiresQuotes(str)) return quoteCharTarget+str+quoteCharTarget;
            else return str;
        }
    }
    /**
     * Produces a two-part schema.table name, each part passed through quoteTarget(); sales and
     * orders give "sales"."orders" when quoting is on.
     */
    public String tblTarget(String catalog, String schema, String table){
        return quoteTarget(schema) + "." + quoteTarget(table);
    }


    /**
     * These defaults are replaced by the constructor arguments.
     */
    String calculatedAlias = "Null";
    String calculatedExpression = "Null";

    public OnstageRecordV2(BaseStep step_base,
                           String source_connection,
                           String source_object,
                           String target_object,
                           String watermark_object,
                           String key_object,
                           String static_filter,
                           String calculated_alias,
                           String calculated_expression,
                           AgentArg agent_arg
    ){
        this.sourceConnectionName = source_connection;
        this.sourceObject = source_object;
        this.targetObject = target_object;
        this.watermarks = watermark_object;
        this.keys = key_object;
        this.step = (GeneralGroupLoaderV2) step_base;
        this.calculatedAlias = calculated_alias;
        this.calculatedExpression = calculated_expression;
        this.agentArg = agent_arg;


        // Null or empty keys set skipMerge; non-empty keys leave it false.
        if (Helper.isNullOrEmptyStr(keys)) skipMerge = true;

        // An unresolved $B64EXPRESSION variable means no encoding is available
        if (Helper.match("$B64EXPRESSION", step.getVarData("$B64EXPRESSION"))) {
            isEncodedData = false;
        } else {
            isEncodedData = true;
        }

        // Checked after the variable test, so Redshift jobs always end with encoding off.
        if(step.job.jobType == JobTypes.REDSHIFT){
            isEncodedData = false;
        }

        // A blank filter, or one that contains a tautology, is dropped entirely. Matching
        // lowercases the text and removes spaces first, so "x=1 AND 1 = 1" becomes "x=1and1=1" and
        // is discarded, while "x > 5" is kept trimmed.
        if(Helper.isNullOrEmptyStr(static_filter.trim())){
            staticFilter = "";
        } else if(static_filter.toLowerCase().trim().replace(" ","").contains("and1=1")){
            staticFilter = "";
        } else if(static_filter.toLowerCase().trim().replace(" ","").contains("or1=1")){
            staticFilter = "";
        } else {
            staticFilter = static_filter.trim();
        }

        // Let us remove first few chars "AND" or "OR" from the constant segment
        char[] chars = staticFilter.trim().toCharArray();
        //Let us check if the string starts with "AND " in the first 4 chars
        if(chars.length > 3 && ( chars[0] == 'a' || chars[0] == 'A' ) && ( chars[1] == 'n' || chars[1] == 'N' ) && ( chars[2] == 'd' || chars[2] == 'D' ) && ( chars[3] == ' ' ) ){
            // The prefix is blanked and then trimmed away, so "AND region = 'EU'" becomes "region
            // = 'EU'". Only a prefix followed by a space matches, so "ANDROID = 1" is untouched.
            chars[0] = ' ';
            chars[1] = ' ';
            chars[2] = ' ';
            chars[3] = ' ';
            String filterText = new String(chars);
            //Remove surrounding spaces
            staticFilter = filterText.trim();
        }

        //Let us check if the string starts with "OR " in the first 3 chars
        if(chars.length > 2 && ( chars[0] == 'o' || chars[0] == 'O' ) && ( chars[1] == 'r' || chars[1] == 'R' ) && ( chars[2] == ' ' ) ){
            // This check reads the same chars array, so after an AND prefix was blanked chars[0]
            // is a space and no second keyword is removed; "OR a = 1" alone becomes "a = 1".
            chars[0] = ' ';
            chars[1] = ' ';
            chars[2] = ' ';
            String filterText = new String(chars);
            //Remove surrounding spaces
            staticFilter = filterText.trim();
        }

    }



    /**
     * Prefixes each message with targetTable, which stays null until initialize() has run.
     */
    public void info(String str){
        step.dbLogInfo(targetTable + ": " + str);
    }

    public void error(String str){
        step.dbLogError(targetTable + ": " + str);
    }

    public void error(Exception ex){
        step.dbLogError(ex);
    }


    public boolean printWatermarks(){
        wmContainer.printWatermarks(this);
        return false;
    }

    /**
     * Joins the job id, step id, target schema and target table, normalizes the result with
     * Helper.getProperAttributeName and lowercases it. initialize() must run first so that schema
     * and table are set.
     */
    public String getGroupGuid(){
        return Helper.getProperAttributeName("volt_" + step.job.jobId + "_" + step.stepID + "_" + targetSchema+ "_" + targetTable).toLowerCase().trim();
    }



    /**
     * Both paths need at least three "/"-separated parts, catalog/schema/table, or indexing
     * element 2 throws ArrayIndexOutOfBoundsException.
     */
    public MaestroState initialize() throws Exception{
        String[] splitSource = sourceObject.split("/");
        String[] splitTarget = targetObject.split("/");

        watermarkArray = watermarks.split("/");
        keyArray = keys.split("/");

        // Keys may be separated by "/" or ",". With keys "id,region" the slash split has one
        // element and the comma split two, so keyArray becomes [id, region]; on equal counts the
        // slash split is kept.
        try {
            String[] key1 = keys.split("/");
            String[] key2 = keys.split(",");

            //keep whichever delimiter yields more keys
            if(keyArray.length<key1.length||keyArray.length<key2.length){
                if(key1.length>key2.length){
                    keyArray = key1;
                }
                if(key1.length<key2.length){
                    keyArray = key2;
                }
            }
        }catch (Exception e){}

        sourceCatalog = splitSource[0];
        sourceSchema = splitSource[1];
        sourceTable = splitSource[2];

        targetCatalog = splitTarget[0];
        targetSchema = splitTarget[1];
        targetTable = splitTarget[2];

        quoteCharTarget = step.job.jobVariables.getVariableValue("$SYSTEM_TOKEN_ENCLOSER");
        isTargetQuoted = step.agentArg.isTrue("quote");
        threads =  step.agentArg.getInt("threads");

        return MaestroState.COMPLETE;
    }
    /**
     * Must follow initialize(), because the container is built from this record; parts and growth
     * pass straight to the container's initialize.
     */
    public void init_watermark(JdbcConnection source, JdbcConnection target, int parts, String growth) throws Exception {
        wmContainer = new WatermarkContainerV2(watermarks, this);
        wmContainer.initialize(this.step, source, target, parts, growth);
    }


    /**
     * The limit given here is replaced by threads in runProgramV2() before any node is added.
     */
    ParallelGroupNode manager = new ParallelGroupNode(8);
    public MaestroState runProgramV2() throws Exception {
        String query = "";
        info("Total Extract Partitions: " + wmContainer.getAllConditions().size() + ", Parallel Threads: " + threads);

        manager.setMaxThreads(threads);

        // Default query only; each loop iteration replaces it with a dialect-specific one.
        query = "select * from " + Helper.dQuoteStr(sourceSchema)+"."+Helper.dQuoteStr(sourceTable);

        int i = 0;
        for(String condition : wmContainer.getAllConditions()) {
            i++;
            JdbcConnection sourceJdbcConnection = null;
            try {
                sourceJdbcConnection = PG.jdbcConnectionManager.getJdbcConnection(sourceConnectionName);

                // Netezza sources outside Netezza jobs select all columns plus the DATASLICEID and
                // CREATEXID system columns and a batch-run-number column named Helper.ELTM_TXID.
                if(sourceJdbcConnection.jdbcClassName.toLowerCase().contains("netezza") && step.job.jobType!=JobTypes.NETEZZA) {

                    if (Helper.isNullOrEmptyStr(condition))
                        query = "select *" + wmContainer.getCalculatedColumns() + ", DATASLICEID, CREATEXID, $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " + Helper.dQuoteStr(sourceCatalog) + "." + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable);
                    else
                        query = "select *" + wmContainer.getCalculatedColumns() + ", DATASLICEID, CREATEXID, $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " + Helper.dQuoteStr(sourceCatalog) + "." + Helper.dQuoteStr(sourceSchema) + "." + Helper.dQuoteStr(sourceTable) + " where (" + condition + ")";

                }else if(sourceJdbcConnection.jdbcClassName.toLowerCase().contains("oracle")){
                    // The "where 1=0" probe returns no rows, only column metadata, from which a
                    // quoted column list excluding step.ignoreColumns is built; Oracle then casts
                    // the batch run number to NUMBER(16).
                    String src_columns_array_base = sourceJdbcConnection.getColumnsQuotedCSVFromQueryNoTXIDWithIgnore(sourceCatalog,"select * from " + sourceJdbcConnection.tbl(sourceCatalog, sourceSchema, sourceTable) + " where 1=0", "\"", step.ignoreColumns);
                    String src_select_part =  src_columns_array_base + wmContainer.getCalculatedColumns();

                    // An empty condition gives one unfiltered query; otherwise the condition is
                    // parenthesised so that it stays one grouped predicate.
                    if(Helper.isNullOrEmptyStr(condition))
                        query = "select " + src_select_part + ", cast($BATCH_RUN_NUMBER as NUMBER(16)) as " + Helper.ELTM_TXID + " from " + sourceJdbcConnection.tbl(sourceCatalog,sourceSchema,sourceTable);
                    else
                        query = "select " + src_select_part + ", cast($BATCH_RUN_NUMBER as NUMBER(16)) as " + Helper.ELTM_TXID + " from " + sourceJdbcConnection.tbl(sourceCatalog,sourceSchema,sourceTable)+" where ("+condition+")";
                } else {
                    String src_columns_array_base = sourceJdbcConnection.getColumnsQuotedCSVFromQueryNoTXIDWithIgnore(sourceCatalog, "select * from " + sourceJdbcConnection.tbl(sourceCatalog, sourceSchema, sourceTable) + " where 1=0", "\"", step.ignoreColumns);
                    String src_select_part =  src_columns_array_base + wmContainer.getCalculatedColumns();


                    if(Helper.isNullOrEmptyStr(condition))
                        query = "select " + src_select_part + ", $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " + sourceJdbcConnection.tbl(sourceCatalog,sourceSchema,sourceTable);
                    else
                        query = "select " + src_select_part+ ", $BATCH_RUN_NUMBER as " + Helper.ELTM_TXID + " from " + sourceJdbcConnection.tbl(sourceCatalog,sourceSchema,sourceTable)+" where ("+condition+")";
                }

            } catch (Exception ex) {
                // A failure while building any query ends the whole run with FAILED after
                // releasing the source connection.
                ex.printStackTrace();
                Helper.unlock(sourceJdbcConnection);
                return MaestroState.FAILED;
            }
            Helper.unlock(sourceJdbcConnection);

            // Substitutes $BATCH_RUN_NUMBER and the other job variables before the query reaches
            // its node.
            query = step.getVarData(query);
            // Each partition gets its own node, named after the table and its 1-based index (for
            // example orders-part-3), and is started at once through the group.
            ParallelJdbcProcessorNode node = new ParallelJdbcProcessorNode(step, sourceTable + "-part-" + i, this, query);
            manager.addNodeStart(node);

        }


        // A group status other than COMPLETE fails the run before any merge is attempted.
        MaestroState loadState = manager.getExitStatus();
        if(loadState!= MaestroState.COMPLETE) return MaestroState.FAILED;

        JdbcConnection jc = null;
        boolean mergeFailed = false;
        try {
            // Redshift: the last node absorbs the column maps of every node, then performs a
            // single merge and cleanup for all parts.
            if(step.job.jobType == JobTypes.REDSHIFT){
                ParallelJdbcProcessorNode lastNode = (ParallelJdbcProcessorNode)manager.getNodes().get(manager.getNodes().size()-1);
                for(int n=0;n<manager.getNodes().size();n++){
                    ParallelJdbcProcessorNode pn =  (ParallelJdbcProcessorNode)manager.getNodes().get(n);
                    if(pn.jdbcColumnMap!=null) {
                        lastNode.updateMetaData(pn.jdbcColumnMap);
                    }
                }


                jc = step.getMppConnection();
                jc.connect(step, jc.mppCatalog);
                if (lastNode.mergeUnlocked(jc) != MaestroState.COMPLETE) mergeFailed = true;
                lastNode.cleanupUnlocked(jc);

            }else if(step.job.jobType == JobTypes.FIREBOLT){
                ParallelJdbcProcessorNode lastNode = (ParallelJdbcProcessorNode)manager.getNodes().get(manager.getNodes().size()-1);
                for(int n=0;n<manager.getNodes().size();n++){
                    ParallelJdbcProcessorNode pn =  (ParallelJdbcProcessorNode)manager.getNodes().get(n);
                    if(pn.jdbcColumnMap!=null) {
                        lastNode.updateMetaData(pn.jdbcColumnMap);
                    }
                }
                jc = step.getMppConnection();
                jc.connect(step, jc.mppCatalog);
                if (lastNode.mergeUnlocked(jc) != MaestroState.COMPLETE) mergeFailed = true;
                lastNode.cleanupUnlocked(jc);

            }
            else{

                //Perform Task on each node now
                jc = step.getMppConnection();
                jc.connect(step, jc.mppCatalog);
                // Other targets merge each node in order over one connection. After the first
                // failed merge the later merges are skipped, but cleanup still runs for every
                // node.
                for (ParallelNode node : manager.getNodes()) {
                    ParallelJdbcProcessorNode jdbcProcessorNode = ((ParallelJdbcProcessorNode) node);
                    if (!mergeFailed && jdbcProcessorNode.mergeUnlocked(jc) != MaestroState.COMPLETE) mergeFailed = true;
                    jdbcProcessorNode.cleanupUnlocked(jc);
                }
            }
            // Lineage is emitted only when no merge failed.
            if (mergeFailed) return MaestroState.FAILED;
            // Emit column-level lineage from the union of all per-thread
            // column maps, keeping the largest length seen per column.
            try {
                HashMap<Integer, Column> mergedCols = new HashMap<Integer, Column>();
                for (ParallelNode pn : manager.getNodes()) {
                    HashMap<Integer, Column> m = ((ParallelJdbcProcessorNode) pn).jdbcColumnMap;
                    if (m == null) continue;
                    for (Integer k : m.keySet()) {
                        Column nc = m.get(k);
                        Column ex = mergedCols.get(k);
                        // Columns are keyed by ordinal. The first node's column is cloned and
                        // later ones only raise its length, so lengths 20 and 50 for column 3
                        // yield 50.
                        if (ex == null) {
                            mergedCols.put(k, nc.clone());
                        } else if (nc.length > ex.length) {
                            ex.length = nc.length;
                        }
                    }
                }
                // The lowercased job type is passed alongside the target catalog, schema and
                // table.
                LineageEmitter.emitOnstageRecord(
                    step,
                    sourceConnectionName, sourceCatalog, sourceSchema, sourceTable,
                    step.job.jobType.toString().toLowerCase(),
                    targetCatalog, targetSchema, targetTable,
                    mergedCols);
            } catch (Throwable lx) {
                // Lineage failures are only logged and leave the COMPLETE result unchanged.
                step.dbLogError("Lineage emit (non-fatal): " + lx.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            step.dbLogError(ex);
            return MaestroState.FAILED;
        }
        finally {
            // Releases the merge connection on every exit from this block.
            Helper.unlock(jc);
        }
        return MaestroState.COMPLETE;
    }


    /**
     * Only Exasol jobs build the list here; all other job types are delegated to Helper. Columns
     * are read by ordinal from 1 to size, so the map keys must run contiguously from 1.
     * Character-like columns get the $B64EXPRESSION template, with $COLUMN replaced by the quoted
     * name and $DATATYPE by the column's data type, aliased back to the name. For a template
     * f($COLUMN) and column NAME this gives f("NAME") AS "NAME" when quoting is on.
     */
    public String getSelectQueryDecodedCSV_With_Alias_Expression(BaseStep step, HashMap<Integer, Column> jdbcColumnMap) {
        String selectQueryColumnsPart = "";
        String b64Function = step.getVarData("$B64EXPRESSION");

        if (step.job.jobType == JobTypes.EXASOL) {
            for (int i = 1; i <= jdbcColumnMap.size(); i++) {
                Column c = jdbcColumnMap.get(i);
                String expression = "";
                // Character-like columns are wrapped in the B64 expression
                if (c.sqlType == Types.CHAR || c.sqlType == Types.VARCHAR || c.sqlType == Types.LONGVARCHAR || c.sqlType == Types.REF || c.sqlType == Types.ROWID || c.sqlType == Types.NCHAR || c.sqlType == Types.NVARCHAR || c.sqlType == Types.LONGNVARCHAR || c.sqlType == Types.SQLXML) {
                    expression = b64Function.replace("$COLUMN", quoteTarget(c.columnName)).replace("$DATATYPE", c.dataType) + " AS " + quoteTarget(c.columnName);
                } else {
                    expression = quoteTarget(c.columnName);
                }
                // Adds ", " only after the first expression, so the list has no leading comma.
                if (selectQueryColumnsPart.length() > 0) selectQueryColumnsPart += ", " + expression;
                else {
                    selectQueryColumnsPart += expression;
                }
            }
            return selectQueryColumnsPart;
        }else return  Helper.getSelectQueryDecodedCSV_With_Alias_ExpressionGlobal( step,  jdbcColumnMap);
    }
}
