package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

/**
 * Writes the staged PSV via Spark to Parquet in a Maestro temp directory,
 * exposes the Parquet as a Spark view and saves a schema profile for it.
 */
public class JdbcTargetParquet extends BaseStep {
////////
    ////////
        static final String SPARK_QUOTE="`";
    ////////
        int threads = 1 ;
        SparkEngine sparkEngine = null ;
        File parquetDir = null ;
        List<MaestroDataObject> FILES = new ArrayList<>() ;
    ////////
        public JdbcTargetParquet(String step_type , int step_id , String step_name , Element step_element , Job job_input) {
            super(step_type , step_id , step_name , step_element , job_input) ;
        }//constructor
    ///////
        @Override
        public boolean initializeDerivative() {
            try {
                // A missing or non-numeric threads value fails initialization.
                threads = Integer.parseInt(getVarData(getValue("threads" , stepDetailElement))) ;
                return true ;
            } catch (Exception e) {
                e.printStackTrace() ;
                return false ;
            }
        }//initializeDerivative
    ///////
        @Override
        public MaestroState executeDerivative() {
            try {
                dbLogInfo("Merging to Parquet (Maestro temp)") ;
                return merge() ;
            } catch (Exception e) {
                dbLogError(e) ;
                return MaestroState.FAILED ;
            }
        }//executeDerivative
    ///////
        @Override
        public boolean runCleanup() {
            try {
                if (parquetDir != null) {
                    org.apache.commons.io.FileUtils.deleteDirectory(parquetDir) ;
                }
            } catch (Exception e) { e.printStackTrace(); }
            return true ;
        }//runCleanup
    ///////
//////////
    @Override
    public boolean parallelLoadInitialize(BaseStep sender_step) {
        try {
            // Only JdbcSource and DataSource are accepted, because getDecodeList and
            // getSourceIdentity read fields specific to those two step types.
            if (!(sender_step instanceof JdbcSource) && !(sender_step instanceof DataSource)) {
                dbLogError("Incompatible source step") ;
                return false ;
            }
            sourceStep = sender_step ;
            sparkEngine = job.getSparkEngine() ;
            sparkEngine.connect() ;
            // Each step instance gets its own output folder. runCleanup deletes it.
            parquetDir = Helper.getGUIDFolderInitialize(this) ;
            dbLogInfo("Parquet target initialized: " + parquetDir.getAbsolutePath()) ;
            return true ;
        } catch (Exception e) { e.printStackTrace(); return false ; }
    }//parallelLoadInitialize
//////////
    @Override
    public synchronized boolean parallelLoadStart(BaseStep sender_step , Object data_object) {
        // Once a load issue or halt is seen, the sending step is also told to halt, so no further
        // chunks are pushed.
        if (hasParallelLoadIssues || haltRequested) {
            error("Step has load issues, setting haltRequested = true") ;
            sourceStep.haltRequested = true ;
            haltRequested = true ;
            return false ;
        }
        return true ;
    }//parallelLoadStart
////////
        MaestroState merge() throws Exception {
            // Read the staged PSV
        Dataset<Row> localDF = sparkEngine.getDataFrameLocalFSOnstagePsvHeader(this, sourceStep.getBaseDataDir());
        // A null dataframe means there is nothing staged, and that counts as success with no
        // output files.
        if (localDF == null) { return MaestroState.COMPLETE; }

            // Create temp view, cast columns to their real types
        String tmpView = sparkEngine.runCreateView(this, localDF);
        // Build the cast per column; capture each expression so the schema profile records it as-is.
        // BASE64 columns are wrapped with unbase64()+cast-string, the rest are a plain cast.
        java.util.List<String> decodeList = getDecodeList();
        boolean canDecode = (decodeList != null && !decodeList.isEmpty());
        String castExpression = "";
        HashMap<String, String> colExprMap = new HashMap<>();
        for (Column c : transitMeta.columnsList) {
            String expr;
            // A column is decoded only when the source step lists it in decodeList. Every other
            // column gets a plain cast to its declared type.
            if (canDecode && Helper.listContains(decodeList, c.columnName)) {
                expr = "cast(unbase64(" + transitMeta.quote(c.columnName, SPARK_QUOTE) + ") as string) as " + transitMeta.quote(c.columnName, SPARK_QUOTE);
            } else {
                expr = "cast(" + transitMeta.quote(c.columnName, SPARK_QUOTE) + " as " + c.dataType + ") as " + transitMeta.quote(c.columnName, SPARK_QUOTE);
            }
            // The exact expression is kept per column so that saveSchemaProfile records what
            // actually ran.
            colExprMap.put(c.columnName, expr);
            castExpression = (castExpression.isEmpty()) ? expr : castExpression + ", " + expr;
        }
        // append the ELTM_TXID column, cast to Long
        String ELTM_TXID_EXPR = "cast(" + Helper.ELTM_TXID + " as Long) as " + transitMeta.quote(Helper.ELTM_TXID, SPARK_QUOTE);
        // ELTM_TXID is appended after all the data columns, so it is always the last column of the
        // output.
        castExpression = castExpression + ", " + ELTM_TXID_EXPR;
        String sql = "select " + castExpression + " from " + tmpView;

        Dataset<Row> df = sparkEngine.runSQL(this, sql, "asserting data types");
        AgentArg writeArg = new AgentArg();
        writeArg.addArg("compression", "snappy");
        writeArg.addArg("partitions", "0");
        writeArg.addArg("fileFormat", "Parquet");

        // The count triggers a full evaluation of the casts. A row-count mismatch with the staged
        // data fails the step before anything is written.
        long castRows = df.count();
        dbLogInfo("Cast df row count: " + castRows);
        if (!assertStagedRowCount(castRows)) { return MaestroState.FAILED; }
        sparkEngine.writeDataFrameLocalFS(this, df, writeArg, true, parquetDir.getAbsolutePath());

        dbLogInfo("Parquet written: " + parquetDir.getAbsolutePath());

        // Part files are sorted by name so that the FILES list and the log come out in a stable
        // order.
        File[] parts = parquetDir.listFiles((d, n) -> n.endsWith(".parquet"));
        if (parts != null) {
            java.util.Arrays.sort(parts);
            for (File f : parts) {
                dbLogInfo("  " + f.getAbsolutePath());
                FILES.add(new org.ixveria.meta.connection.MaestroDataObject(
                    f.getName(), f.getAbsolutePath(), "File", f.getAbsolutePath(), f.getParent(), f.length(), f.lastModified()));
            }
        }

        // Read the written Parquet back to get the real Spark types, the row count and the columns
        // directly from this dataframe.
        Dataset<Row> parquetDF = sparkEngine.getDataFrameLocalParquet(parquetDir.getAbsolutePath());
        // The dataframe is cached because it is counted, sampled, turned into a view and profiled,
        // and without the cache each of these would re-read the Parquet.
        parquetDF.cache();
        long totalRows = parquetDF.count();
        dbLogInfo("Parquet row count: " + totalRows);
        for (Row r : parquetDF.limit(10).collectAsList()) {
            dbLogInfo("  " + r.mkString("|"));
        }

        outputMeta.df = parquetDF;
        outputMeta.tableOrViewName = sparkEngine.runCreateView(this, parquetDF);
        outputMeta.objectType = MetaTypes.SPARK_VIEW;
        outputMeta.columnsList = sparkEngine.getColumns(parquetDF);
        // The values are placeholders that are resolved later, not real catalog or schema names.
        outputMeta.catalogName = "$SYSTEM_DEFAULT_DATABASE";
        outputMeta.schemaName  = "$SYSTEM_DEFAULT_SCHEMA";

        // save the explicit schema profile (source table + recipe + exact column sizing) for re-creation
        try {
            saveSchemaProfile(outputMeta.tableOrViewName, colExprMap);
        } catch (Exception pe) {
            // A failed profile save is logged but does not fail the step.
            dbLogError("Schema profile save failed (non-fatal)", pe);
        }

        // Delete the source data dir — the Parquet output replaces it
        try { org.apache.commons.io.FileUtils.deleteDirectory(sourceStep.getBaseDataDir()); } catch (Exception ex) {}

        return MaestroState.COMPLETE;
    } // merge
//
//
    // decodeList from DataSource/JdbcSource steps (which cols are BASE64, need unbase64+cast)
    java.util.List<String> getDecodeList() {
        if (sourceStep instanceof JdbcSource) { return ((JdbcSource)sourceStep).decodeList; }
        if (sourceStep instanceof DataSource) { return ((DataSource)sourceStep).decodeList; }
        return null;
    } // getDecodeList
//
    // The source data-object identity {connection, catalog, schema, table}, taken from the source step.
    // Used as the basis for the schema-profile identity (profile name / data-object path / data object).
    String[] getSourceIdentity()
    {
        if (sourceStep instanceof JdbcSource) {
            JdbcSource s = (JdbcSource) sourceStep;
            return new String[] {s.sourceConnection, s.sourceCatalog, s.sourceSchema, s.sourceTable};
        }
        if (sourceStep instanceof DataSource) {
            DataSource s = (DataSource) sourceStep;
            return new String[] {s.sourceConnection, s.sourceCatalog, s.sourceSchema, s.sourceTable};
        }
        // An unknown source type gives four empty parts, so the profile name becomes "<job>....".
        return new String[] {"", "", "", ""};
    } // getSourceIdentity

    // explicit schema profile: the source table plus, per target column, the exact cast expression and
    // the column size (the max size read back from the written Parquet, never below the prior profile's).
    // Stored in the relational tables t_sql_profile_table/t_sql_profile_column; upserted by profile name.
    void saveSchemaProfile(String parquetView, HashMap<String, String> colExprMap) throws Exception {
        // With no transit columns there is nothing to profile.
        if (transitMeta.columnsList == null || transitMeta.columnsList.isEmpty()) { return; }
        // Profiles live in the ABC metadata connection
        JdbcConnection abc = null;
        try {
            abc = PG.jdbcConnectionManager.getJdbcConnection("ABC");

            // -- source identity (connection / catalog / schema / table) --
            String[] src = getSourceIdentity();
            String sourceConnection = src[0], sourceCatalog = src[1], sourceSchema = src[2], sourceTable = src[3];
            String profileType = "PARQUET";

            // -- the triplet: profile_name = <jobname>.<sourceConnection.sourceCatalog.sourceSchema.sourceTable>
            //              data_object_addr = <sourceConnection.sourceCatalog.sourceSchema.sourceTable>
            //              data_object      = <sourceTable>
            String jobNameStr = Helper.isNullOrEmptyStr(job.jobName) ? ("" + job.jobId) : job.jobName;
            String sourceObject      = sourceConnection + "." + sourceCatalog + "." + sourceSchema + "." + sourceTable;
            String profileName       = jobNameStr + "." + sourceObject;
            String dataObjectAddr    = sourceObject;
            String dataObject        = sourceTable;
            String actor = Helper.isNullOrEmptyStr(job.userName) ? "engine" : job.userName;
            // Quotes are doubled because the actor name is placed inside a SQL string literal.
            actor = actor.replace("'", "''");
            // write arguments, ';'-joined "k=v" pairs
            String argData = "fileFormat=Parquet;compression=snappy";

            // -- encode all free text stored in the profile columns (no delimiter/escaping needed) --
            String profileNameEnc    = org.ixveria.share.Crypt.encodeStr(profileName);
            String dataObjectAddrEnc = org.ixveria.share.Crypt.encodeStr(dataObjectAddr);
            String dataObjectEnc     = org.ixveria.share.Crypt.encodeStr(dataObject);

            // min over no rows becomes 0 through coalesce, which means there is no existing
            // profile and the upsert creates a new one.
            long existingId = abc.getQueryTupleLongIgnore(
                "select coalesce(min(profile_id),0) from t_sql_profile_table where profile_name = '" + profileNameEnc + "'");

            // index the prior profile's column lengths by name, so the saved lengths never shrink across runs
            HashMap<String, Long> priorLen = new HashMap<>();
            if (existingId > 0) {
                ResultSet rs = null;
                try {
                    rs = abc.getResultSet("select column_name, column_length from v_sql_profile_column where profile_id = " + existingId);
                    while (rs != null && rs.next()) {
                        priorLen.put(rs.getString(1), rs.getLong(2));
                    }
                } finally {
                    Helper.dispose(rs);
                }
            }

            // measure the max byte length of every column in the written Parquet
            String aggExpr = "";
            for (Column c : transitMeta.columnsList) {
                // The size is taken as the byte length of the value cast to string, not the
                // character count.
                String e = "cast(max(octet_length(cast(" + transitMeta.quote(c.columnName, SPARK_QUOTE) + " as string))) as long)";
                aggExpr = aggExpr.isEmpty() ? e : aggExpr + ", " + e;
            }
            HashMap<String, Long> measured = new HashMap<>();
            List<Row> rows = sparkEngine.runSQL(this, "select " + aggExpr + " from " + parquetView, "profiling column sizes").collectAsList();
            // Values are read back by position, so this loop must walk columnsList in the same
            // order as the loop that built aggExpr.
            if (!rows.isEmpty()) {
                Row r = rows.get(0);
                int i = 0;
                for (Column c : transitMeta.columnsList) {
                    Object o = r.get(i++);
                    // A null max, such as from an all-null column, counts as 0.
                    measured.put(c.columnName, o == null ? 0L : ((Number) o).longValue());
                }
            }

            // upsert the profile row (updates the existing one when found)
            long profileId = abc.getQueryTupleLongIgnore(
                "select upsert_t_sql_profile_table(" + existingId + ", '"
                    + profileType + "', '" + profileNameEnc + "', '" + dataObjectAddrEnc + "', '" + dataObjectEnc + "', '"
                    + actor + "', '" + actor + "', '" + argData + "')");
            // Without a valid id, no columns are written, and the existing profile rows stay as
            // they are.
            if (profileId <= 0) { dbLogInfo("Schema profile: upsert returned no id, skipping"); return; }
            // wipe the old columns, then re-insert from the now-measured values
            abc.getQueryTupleLongIgnore("select (clear_t_sql_profile_columns(" + profileId + "))::int");

            int order = 1;
            for (Column c : transitMeta.columnsList) {
                long m = measured.containsKey(c.columnName) ? measured.get(c.columnName).longValue() : 0L;
                long p = priorLen.containsKey(c.columnName) ? priorLen.get(c.columnName).longValue() : 0L;
                // The larger of this run's measured size and the prior saved size is used, so a
                // profile column never narrows. For example, measured 40 and prior 128 gives max
                // 128, which stays 128.
                long len = standardizeLength(Math.max(m, p));
                String expr = colExprMap.get(c.columnName);
                if (expr == null) { expr = ""; }
                abc.getQueryTupleLongIgnore("select (add_t_sql_profile_column(" + profileId + ", " + order + ", '"
                    + org.ixveria.share.Crypt.encodeStr(c.columnName) + "', '" + org.ixveria.share.Crypt.encodeStr(sqlTypeLabel(c.sqlType)) + "', '"
                    + org.ixveria.share.Crypt.encodeStr(expr) + "', " + len + ", " + c.scale + "))::int");
                order++;
            }
            // the landed txid column: a BIGINT cast with a fixed width of 20 and scale 0
            String ELTM_TXID_EXPR = "cast(" + Helper.ELTM_TXID + " as Long) as " + Helper.ELTM_TXID;
            // The txid column always goes last, in the position after the data columns, matching
            // its place in the cast select.
            abc.getQueryTupleLongIgnore("select (add_t_sql_profile_column(" + profileId + ", " + order + ", '"
                + org.ixveria.share.Crypt.encodeStr(Helper.ELTM_TXID) + "', '" + org.ixveria.share.Crypt.encodeStr(sqlTypeLabel(org.ixveria.engine.metadata.SQLTypes.BIGINT)) + "', '"
                + org.ixveria.share.Crypt.encodeStr(ELTM_TXID_EXPR) + "', 20, 0))::int");
            order++;
            // The column count logged here adds one for the txid column.
            dbLogInfo("Schema profile saved: " + profileName + " (profile_id=" + profileId + ", " + (transitMeta.columnsList.size() + 1) + " columns incl " + Helper.ELTM_TXID + ")");
        } finally {
            Helper.unlock(abc);
        }
    } // saveSchemaProfile
//
    // type label "<sqlType code>|<SQLTypes constant name>" for the SQL types
    static final HashMap<Integer, String> SQL_TYPE_NAMES = buildSqlTypeNames();
    static HashMap<Integer, String> buildSqlTypeNames() {
        HashMap<Integer, String> m = new HashMap<Integer, String>();
        // Only the public int fields of SQLTypes are mapped. If two fields share a value, the
        // later one read wins.
        for (java.lang.reflect.Field f : org.ixveria.engine.metadata.SQLTypes.class.getFields()) {
            try { if (f.getType() == int.class) { m.put(f.getInt(null), f.getName()); } } catch (Exception e) {}
        }
        return m;
    } // buildSqlTypeNames
    static String sqlTypeLabel(int sqlType) {
        // An unmapped code still gets a label. For example, a code with no constant gives
        // "<code>|OTHER".
        String name = SQL_TYPE_NAMES.containsKey(sqlType) ? SQL_TYPE_NAMES.get(sqlType) : "OTHER";
        return sqlType + "|" + name;
    } // sqlTypeLabel

    // standardize a measured column size to a fixed ladder (16,32,64,...,65532) so the saved width
    // is a stable target independent of this run's sample data. A measured 0 (e.g. all-null first load) keeps
    // the minimum rung 16 so the column is never created at width 0.
    static long standardizeLength(long measured) {
        long MIN = 16, CAP = 65532;
        long w = MIN;
        // Width doubles from 16 until it reaches the measured size or the cap. For example, 100
        // steps through 16, 32, 64 and 128, giving 128, and 16 stays 16.
        while (w < measured && w < CAP) { w = w << 1; }
        // Doubling past the cap overshoots to 65536, so the result is pulled back. For example,
        // 70000 gives 65532.
        if (w > CAP) { w = CAP; }
        return ((w + 3) / 4) * 4; // ceil to a multiple of 4; CAP 65532 is already aligned
    } // standardizeLength
//////////
    @Override public List<MaestroDataObject> getOutputFiles() { return FILES; }
//////////
}//class
