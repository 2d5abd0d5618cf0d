/*
 * Keeps two lists of database connections: passive templates built from the ABC settings database,
 * and active clones handed out to callers. syncConnection rebuilds the templates. It adds the
 * fixed ABC PostgreSQL connection first and then, in InitMode.ALL, one entry per t_jdbc row, and
 * it closes idle clones along the way. getJdbcConnection first reuses an open clone it can lock,
 * and only then clones a template and adds the locked clone to the active list. The
 * recycleExpired, recycleByName, recycleByDriverFile and clear paths close and remove clones
 * through recycle. Both lists start null, so syncConnection must run once before lookups.
 */
package org.ixveria.share;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.InitMode;
import org.ixveria.messaging.metadata.MaestroJdbcProperty;

/**
 * There is no constructor, so a new instance has null lists and isConnectionManagerInitialized
 * false until syncConnection runs.
 */
public class JdbcConnectionManager {

    /**
     * Set true only when a sync finishes every step, and false when a sync throws; syncConnection
     * returns this value.
     */
    public boolean isConnectionManagerInitialized = false;

    /**
     * Templates built by syncConnection: the ABC connection first, then one per t_jdbc row in
     * query order. Callers never get them directly; getPassiveJdbcConnection clones them, and
     * connectionExists, getConnectionString, getConnectionId and recycleAll read them.
     */
    List<JdbcConnection> passiveConnections = null;
    /**
     * Clones given to callers, locked while in use. Entries join through getPassiveJdbcConnection
     * and leave through recycle or the list clear inside syncConnection.
     */
    List<JdbcConnection> activeConnections = null;
    /**
     * A nested call of syncConnection on the syncing thread sees true here and returns false
     * instead of rebuilding the lists at the same time.
     */
    public boolean isSyncing = false;
    /**
     * Read only by getJdbcProperty, which needs it non-null.
     */
    List<MaestroJdbcProperty> maestroJdbcPropertyList = null;

    /**
     * Returns the first entry, in list order, whose driver_class matches driver under
     * Helper.match, or null when nothing matches.
     */
    public MaestroJdbcProperty getJdbcProperty(String driver) {
        for (MaestroJdbcProperty property : this.maestroJdbcPropertyList) {
            if (Helper.match(property.driver_class, driver)) {
                return property;
            }
        }
        return null;
    }

    /**
     * Rebuilds both lists from the settings tables. Other threads wait for a running sync; a nested
     * call during a sync returns false at once. Otherwise it returns isConnectionManagerInitialized: true when every step
     * succeeded, false when any step threw.
     */
    public synchronized boolean syncConnection() {

        //avoid disconnecting the same connection pool at the same time
        if (isSyncing)
            return false;

        // The method is synchronized, so only a reentrant call from this same thread can see true
        // at the check above; the finally block resets it.
        isSyncing = true;

        // Declared outside the try so the finally block can dispose of it even when a later step
        // throws.
        ResultSet rs = null;
        // Also kept outside the try so finally can unlock it whichever step failed.
        JdbcConnection abcConnection = null;

        // Every step from here on is inside one try, so the first exception anywhere skips all
        // remaining steps.
        try {

            Helper.stdInfo("Syncing Connections, Clearing....");

            // The lists are created on the first sync only; later syncs empty and refill the same
            // list objects.
            if (this.passiveConnections == null) {
                this.passiveConnections = new ArrayList<JdbcConnection>();
            }
            if (this.activeConnections == null) {
                this.activeConnections = new ArrayList<JdbcConnection>();
            }

            // Idle active clones are locked and passed through recycle, which closes them. Clones
            // still locked by callers are only dropped from the list.
            for (JdbcConnection jc : new ArrayList<JdbcConnection>(this.activeConnections)) {
                // The loop walks a copy because recycle removes jc from activeConnections, and
                // removing from the live list during a for-each would throw
                // ConcurrentModificationException. The isLocked check leaves clones in use by
                // callers alone, and lock() must also return true before a clone is closed.
                if (!jc.isLocked() && jc.lock()) {
                    recycle(jc);
                }
            }
            // Clones still locked by callers stay open but leave the list, so
            // getActiveJdbcConnection can no longer return them and no recycle method reaches
            // them.
            this.activeConnections.clear();
            // Emptied after the active clones are handled. Other threads calling the synchronized
            // lookups wait on the monitor until the sync ends, so they never see the half-filled
            // list.
            this.passiveConnections.clear();

            Helper.stdInfo("Syncing Connections, Initializing....");

            // The ABC connection is built from fixed values rather than a t_jdbc row. It is the
            // first passive entry and also the connection that reads the settings and the
            // connection list below.
            abcConnection = new JdbcConnection();
            // The last argument is false here and true for every row-built entry; the database
            // name is passed as catalog and "public" as schema.
            abcConnection.initialize(
                    "ABC",
                    "ABC",
                    PG.ABCDRIVERCLASS,
                    "postgresql-42.7.11.jar",
                    "jdbc:postgresql://" + PG.ABCHOST + ":" + PG.ABCPORT + "/" + PG.ABCDATABASE,
                    PG.ABCUSER,
                    PG.ABCPASSWORD,
                    PG.ABCDATABASE,
                    "public",
                    false);
            // Added before the settings queries run, so if one of them throws, the passive list
            // still holds this one entry.
            this.passiveConnections.add(abcConnection);

            Helper.stdInfo("Adding Connection: " + abcConnection.connectionName);

            // Rows come sorted by driver jar and then name, which fixes the order of passive
            // entries and so which template getPassiveJdbcConnection finds first for an id.
            String query_value = "SELECT connection_id, connection_name, connection_string, jdbc_driver_name, user_name, password64, jdbc_driver_jar, create_ts FROM t_jdbc order by jdbc_driver_jar, connection_name";

            // Each setting is read as a single value and parsed as a long; for example param_value
            // "300" gives 300L. A value Long.parseLong cannot parse (null, empty or non-numeric)
            // throws NumberFormatException, which skips the connection list and ends the sync with
            // isConnectionManagerInitialized false.
            PG.CONFIG_ABC_VACCUM_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_abc_vaccum_seconds'"));
            PG.CONFIG_JOB_MAX_ALIVE_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_job_max_alive_seconds'"));
            PG.CONFIG_ONSTAGE_BUFFER = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_onstage_buffer'"));
            PG.CONFIG_ABC_ROLLUP_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_abc_rollup_seconds'"));
            PG.CONFIG_JOB_LOG_HIST_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_job_log_hist_seconds'"));
            // The six reads run in order and stop at the first failure, so settings read before a
            // failing one keep their new values and the later ones keep their previous values.
            PG.CONFIG_CONTROL_TEST_LOG_HIST_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_control_test_log_hist_seconds'"));


            // The result set is opened even when the mode below is not ALL; finally disposes of it
            // in both cases.
            rs = abcConnection.getResultSet("default", query_value);

            // Outside InitMode.ALL the sync ends with only the ABC entry in the passive list and
            // still reports success.
            if (Helper.programInitMode == InitMode.ALL) {

                // Each row becomes exactly one passive entry. The first branch below whose test
                // matches builds it and moves to the next row with continue. A row that matches no
                // branch falls through to the generic entry at the end, so the order of the
                // branches decides which config file a row reads.
                while (rs.next()) {
                    String connection_id = rs.getString("connection_id");
                    String connection_name = rs.getString("connection_name");
                    // connection_id is replaced by connection_name, so every row-built entry gets
                    // its name in both the id and the name positions of initialize.
                    connection_id = connection_name;
                    String jdbc_driver_name = rs.getString("jdbc_driver_name");
                    String jdbc_driver_jar = rs.getString("jdbc_driver_jar");
                    String connection_string = rs.getString("connection_string");
                    String user_name = rs.getString("user_name");
                    // The stored password64 value goes through Crypt.decodeStr before it reaches
                    // initialize; if that call throws, the whole sync ends in the catch block.
                    String connection_password = Crypt.decodeStr(rs.getString("password64"));

                    //todo: consider solving this by with some kind of an Enum
                    if (Helper.match(jdbc_driver_name, "org.netezza.driver")
                            && Helper.match(jdbc_driver_jar, "MPP_Driver_Netezza_NZJDBC.jar")) {


                        // This Netezza branch is the only one that tests the driver class and the
                        // jar together; a row with this jar but a different driver class skips it
                        // and goes on to the later tests.
                        Helper.stdInfo("Initializing Connection: " + connection_name);


                        // These placeholder tokens stay as catalog and schema when system.cfg is
                        // missing or has no usable line for a key.
                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        // The path is built from the PGDIR environment value; each platform branch
                        // reads system.cfg from its own integrators subfolder.
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/netezza/system.cfg");
                        if (f.exists()) {
                            // Lines are read with the platform default charset. A line counts only
                            // when split on "=" yields exactly two parts and the value is not
                            // empty, and a later matching line overwrites an earlier one. For
                            // example, "$SYSTEM_DEFAULT_SCHEMA= sales " gives mpp_schema "sales",
                            // "k=a=b" splits into three parts and is ignored, and "k=" splits into
                            // one part and is ignored.
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            // Only the value is trimmed; the key reaches
                                            // Helper.match exactly as written in the file.
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }

                        JdbcConnection jdbcConnection = new JdbcConnection();
                        // mppCatalog and mppSchema are set on the object before initialize and are
                        // also passed to it as arguments.
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        // Set in every platform branch, but not on the generic entry at the end of
                        // the loop.
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        // The continue keeps the row from also reaching the later branches and the
                        // generic entry.
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // From here until the PostgreSQL branch, each test looks only at the jar file
                    // name, so the row's driver class does not affect which branch runs.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_Redshift_RSJDBC.jar")) {


                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        // Same line parsing as the branch above, against the redshift subfolder.
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/redshift/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // The DashDB jar reads its values from the dashdb subfolder.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_DashDB_DB2JDBC.jar")) {


                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/dashdb/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // Greenplum rows are caught here by jar name before the PostgreSQL driver test
                    // further down, so they read the greenplum config even when their driver class
                    // is the PostgreSQL one.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_Greenplum_PGJDBC.jar")) {


                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/greenplum/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // The ClickHouse jar reads its values from the clickhouse subfolder.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_Clickhouse_JDBC.jar")) {


                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/clickhouse/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // The Exasol jar reads its values from the exasol subfolder.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_Exasol_JDBC.jar")) {
                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/exasol/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }


                    // The Synapse jar reads its values from the synapse subfolder.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_Synapse_JDBC.jar")) {
                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/synapse/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }


                    // The Firebolt jar reads its values from the firebolt subfolder.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_Firebolt_JDBC.jar")) {
                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/firebolt/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);

                        continue;
                    }


                    // Like Greenplum, this jar is tested before the PostgreSQL driver check, so
                    // its rows read the yellowbrick config whatever their driver class.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_Yellowbrick_PGJDBC.jar")) {
                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/yellowbrick/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // The Snowflake jar reads its values from the snowflake subfolder.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_SnowFlake_JDBC.jar")) {
                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/snowflake/system.cfg");

                        if (f.exists()) {

                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // A row with the Databricks jar is handled here; the branch after this one
                    // catches Databricks rows by name instead.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_Databricks.jar")) {
                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/databricks/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // This branch tests the connection name, not the jar. A row named DATABRICKS
                    // whose jar did not match the branch above still reads databricks/system.cfg.
                    if (Helper.match(connection_name, "DATABRICKS")) {
                        Helper.stdInfo("Initializing MPP Connection: " + connection_name);
                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/databricks/system.cfg");
                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        // This is the only branch that logs the catalog and schema, read back from
                        // the entry after initialize.
                        Helper.stdInfo("Default catalog: " + jdbcConnection.mppCatalog + ", Schema: " + jdbcConnection.mppSchema);
                        continue;
                    }

                    // The config folder for this jar is sqlwarehouse, which does not follow the
                    // jar name.
                    if (Helper.match(jdbc_driver_jar, "MPP_Driver_AzureSQLWH_JDBC.jar")) {
                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        File f;

                        f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/sqlwarehouse/system.cfg");
                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // This is the last platform branch, and it tests the driver class.
                    // PostgreSQL-driver rows with a Greenplum or Yellowbrick jar never reach it,
                    // because those branches come first.
                    if (Helper.match(jdbc_driver_name, "org.postgresql.Driver")) {

                        Helper.stdInfo("Initializing Connection: " + connection_name);

                        String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                        String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                        // Plain PostgreSQL rows take their catalog and schema from the postgres
                        // subfolder.
                        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/postgres/system.cfg");

                        if (f.exists()) {
                            for (String line : FileUtils.readLines(f, Charset.defaultCharset())) {
                                String[] tuples = line.split("=");
                                if (tuples.length == 2) {
                                    if (!Helper.isNullOrEmptyStr(tuples[1])) {
                                        if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0])) {
                                            mpp_database = tuples[1].trim();
                                        }
                                        if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0])) {
                                            mpp_schema = tuples[1].trim();
                                        }
                                    }
                                }
                            }
                        }
                        JdbcConnection jdbcConnection = new JdbcConnection();
                        jdbcConnection.mppCatalog = mpp_database;
                        jdbcConnection.mppSchema = mpp_schema;
                        jdbcConnection.isPlatformConnection = true;
                        jdbcConnection.initialize(
                                connection_id,
                                connection_name,
                                jdbc_driver_name,
                                jdbc_driver_jar,
                                connection_string,
                                user_name,
                                connection_password,
                                mpp_database,
                                mpp_schema,
                                true
                        );
                        this.passiveConnections.add(jdbcConnection);
                        continue;
                    }

                    // Rows that match no branch get the literal "DEFAULT" as database and schema,
                    // have no mppCatalog or mppSchema set beforehand, and keep
                    // isPlatformConnection at the value a new JdbcConnection starts with.
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.initialize(
                            connection_id,
                            connection_name,
                            jdbc_driver_name,
                            jdbc_driver_jar,
                            connection_string,
                            user_name,
                            connection_password,
                            "DEFAULT",
                            "DEFAULT",
                            true);
                    this.passiveConnections.add(jdbcConnection);
                }
            }

            // Reached only when every query, file read and initialize above returned without
            // throwing.
            this.isConnectionManagerInitialized = true;
            // The finally block runs before this return leaves, so on success too isSyncing is
            // reset, the result set is disposed of and the ABC entry is unlocked.
            return this.isConnectionManagerInitialized;

        } catch (Exception e) {
            // Every failure lands here, including a NumberFormatException from the settings or an
            // exception from one row's initialize. Entries added before the failure stay in
            // passiveConnections, and later rows are never loaded.
            Helper.stdErr(e);
            e.printStackTrace();
            // Stays false until a later sync succeeds.
            this.isConnectionManagerInitialized = false;
        } finally {
            // Runs on success, on failure, and before the return above.
            Helper.dispose(rs);

            // Releases the ABC entry through Helper.unlock after its queries, on every path that
            // entered the try.
            Helper.unlock(abcConnection);
            // Resetting here lets the next call proceed. The early return at the top happens
            // before the try, so a nested call never reaches this line and cannot clear the outer
            // call's flag.
            this.isSyncing = false;
        }
        // Reached only after the catch, and repeats the reset the finally block already made.
        this.isSyncing = false;
        // Returns false on this path, as set by the catch.
        return this.isConnectionManagerInitialized;
    }

    /**
     * Counts active clones with a matching connectionName that are currently locked. It is not
     * synchronized and reads the list without the monitor the other methods take. For example,
     * three clones named X with two locked gives 2.
     */
    int getLockedConnectionCount(String connection_id) {
        int lockedCount = 0;
        for (int counter = 0; counter < this.activeConnections.size(); counter++) {
            JdbcConnection jc = this.activeConnections.get(counter);
            if (Helper.match(jc.connectionName, connection_id) && jc.isLocked()) {
                lockedCount++;
            }
        }
        return lockedCount;
    }

    /**
     * Delegates to getJdbcConnectionNicely and so takes the same monitor.
     */
    public JdbcConnection getJdbcConnection(String connection_id) throws Exception {
        return this.getJdbcConnectionNicely(connection_id);
    }

    /**
     * A new clone is made only when no open clone of that id can be locked. Any exception inside
     * either lookup is swallowed and turned into the "Connection is null" exception, so callers
     * see one error type for every failure.
     */
    public synchronized JdbcConnection getJdbcConnectionNicely(String connection_id) throws Exception {
        try {
            JdbcConnection unlockedConnection = getActiveJdbcConnection(connection_id);//reuses an open active connection
            if (unlockedConnection != null)
                return unlockedConnection;

            unlockedConnection = getPassiveJdbcConnection(connection_id);//clones a passive connection and locks it
            if (unlockedConnection != null)
                return unlockedConnection;

        } catch (Exception e) {
        }
        // Reached when neither lookup returned a connection or when one of them threw.
        throw new Exception("Connection is null for: " + connection_id.toString());
    }

    /**
     * Looks only at passive templates through matchesUID, not at active clones. Before the first
     * sync the list is null, the loop throws and the catch yields false.
     */
    public synchronized boolean connectionExists(String UID) {
        try {
            for (JdbcConnection c : this.passiveConnections) {
                if (c.matchesUID(UID)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns jdbcConnectionString of the first passive entry whose matchesUID accepts UID, or
     * null when none does or the list is still null.
     */
    public synchronized String getConnectionString(String UID) {
        String ret = null;
        try {
            for (JdbcConnection c : this.passiveConnections) {
                if (c.matchesUID(UID)) {
                    return c.jdbcConnectionString;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Clones the first passive entry whose isId accepts connection_id. The clone joins
     * activeConnections before lock, so if lock throws the clone stays in the active list and the
     * loop moves on to the next matching template. Returns null when no template matches.
     */
    private JdbcConnection getPassiveJdbcConnection(String connection_id) {
        try {

            for (int i = 0; i < this.passiveConnections.size(); i++) {
                JdbcConnection conn = this.passiveConnections.get(i);
                if (conn.isId(connection_id)) {
                    // The template stays in passiveConnections unchanged; only the clone is handed
                    // out.
                    JdbcConnection newConn = conn.clone();
                    this.activeConnections.add(newConn);
                    try {
                        // The boolean result of lock is not checked here; only a thrown exception
                        // sends control to the catch.
                        newConn.lock();
                        // Runs only after lock returned.
                        newConn.renewBirthday();
                        return newConn;
                    } catch (Exception e) {//lock did not happen
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            // The outer catch also covers a null list before the first sync, and the method then
            // returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans active clones in list order and returns the first that has the id, is open and whose
     * lock() returns true. A clone whose checks throw is skipped, so the scan still reaches the
     * rest. Returns null when none qualifies or the list access itself throws.
     */
    private JdbcConnection getActiveJdbcConnection(String connection_id) {
        try {
            for (int i = 0; i < this.activeConnections.size(); i++) {
                try {
                    //if connection exists and open and unlocked lock

                    JdbcConnection conn = this.activeConnections.get(i);
                    // Because of the && order, lock is tried only on open clones of this id, so
                    // closed clones and clones of other ids are never locked here.
                    if (conn.isId(connection_id) && conn.isOpen() && conn.lock()) {

                        //we know it's locked here, renew its birthday
                        conn.renewBirthday();
                        return conn;
                    }
                } catch (Exception e) {
                    //connection may have died
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts open clones with this connectionName, locked or not; if the scan throws midway, the
     * count so far is returned. For example, four clones named X with one closed gives 3.
     */
    public synchronized int getActiveCount(String connection_name) {
        int active = 0;
        JdbcConnection jc = null;
        try {
            for (int i = 0; i < this.activeConnections.size(); i++) {
                jc = this.activeConnections.get(i);
                if (Helper.match(jc.connectionName, connection_name) && jc.isOpen()) {
                    active++;
                }
            }
        } catch (Exception e) {
        }

        return active;
    }

    /**
     * Returns the connectionID of the first passive entry with this connection name, or null. It
     * is not synchronized and has no catch, so it needs a completed sync: a null list throws to
     * the caller.
     */
    public String getConnectionId(String connectionName) {

        for (JdbcConnection conn : this.passiveConnections) {
            if (Helper.match(connectionName, conn.connectionName)) {
                return conn.connectionID;
            }
        }
        return null;
    }

    /**
     * Empties the passive list, then recycles active clones from the front one at a time, whether
     * locked or not, pausing 50 ms after each, until the active list is empty.
     */
    public synchronized void clear() {
        //disconnect all
        try {
            passiveConnections.clear();
        } catch (Exception e) {
        }

        try {
            // Each recycle removes the entry at index 0, so the next pass looks at the following
            // clone; errors from recycle and the pause are swallowed per pass.
            while (activeConnections.size() != 0) {

                try {
                    JdbcConnection jc = activeConnections.get(0);
                    recycle(jc);
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycles clones that report isExpired and are unlocked, and only when lock() then returns
     * true. It is not synchronized, so each recycle call takes the monitor on its own.
     */
    public void recycleExpired() {

        for (int counter = 0; counter < this.activeConnections.size(); counter++) {
            JdbcConnection jc = this.activeConnections.get(counter);

            if (jc.isExpired() && !jc.isLocked()) {
                if (jc.lock()) {
                    recycle(jc);
                }
            }
        }
    }

    /**
     * Walks active clones named connectionName in list order, counting locked ones too, and keeps
     * the first max_count + 1 of them; each later unlocked one is recycled when lock() succeeds.
     * For example, with max_count 1 and four matching clones (count 0 to 3), the clones at counts
     * 2 and 3 are candidates.
     */
    public void recycleByName(String connectionName, int max_count) {
        int count = 0;

        int disconnectedCount = 0;
        for (int counter = 0; counter < this.activeConnections.size(); counter++) {
            JdbcConnection jc = this.activeConnections.get(counter);

            if (Helper.match(jc.connectionName, connectionName)) {
                if (!jc.isLocked() && count > max_count) {
                    try {
                        // Sleeps counter + 1 milliseconds before locking, so the pause grows with
                        // the index: the clone at index 4 waits 5 ms.
                        Thread.sleep(counter + 1);
                    } catch (Exception e) {
                        //do nothing
                    }

                    if (jc.lock()) {
                        recycle(jc);
                        disconnectedCount++;
                    }
                }
                count++;
            }
        }
    }

    /**
     * Uses the same selection and pause as recycleByName, but a clone matches when its
     * jdbcFileName, lowercased and trimmed, contains driver_file_name lowercased and trimmed. For
     * example, "snowflake" matches "MPP_Driver_SnowFlake_JDBC.jar".
     */
    public void recycleByDriverFile(String driver_file_name, int max_count) {
        int count = 0;

        int disconnectedCount = 0;
        for (int counter = 0; counter < this.activeConnections.size(); counter++) {
            JdbcConnection jc = this.activeConnections.get(counter);

            if ((jc.jdbcFileName.toLowerCase().trim().contains(driver_file_name.toLowerCase().trim()))) {
                if (!jc.isLocked() && count > max_count) {
                    try {
                        Thread.sleep(counter + 1);
                    } catch (Exception e) {
                        //do nothing
                    }

                    if (jc.lock()) {
                        recycle(jc);
                        disconnectedCount++;
                    }
                }
                count++;
            }
        }
    }

    /**
     * Runs recycleByName once for each passive entry with the same max_count; an exception from
     * the passive scan, such as a null list, is swallowed.
     */
    public void recycleAll(int max_count) {
        try {
            for (JdbcConnection jc : passiveConnections) {
                recycleByName(jc.connectionName, max_count);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes jc, locks it and removes it from activeConnections, each step in its own try, so a
     * failing close still leads to removal. Null is ignored. The method is synchronized and
     * reentrant, so syncConnection and clear can call it while already holding the monitor.
     */
    synchronized void recycle(JdbcConnection jc) {
        if (jc == null) {
            return;
        }
        try {
            try {
                // The connection is closed before it leaves the list.
                jc.close();
            } catch (Exception e2) {
            }
            try {
                jc.lock();
            } catch (Exception e2) {
            }
            try {
                // List.remove(Object) drops the first entry equal to jc, and leaves the list
                // unchanged when jc is not in it.
                activeConnections.remove(jc);
            } catch (Exception e2) {
            }
        } catch (Exception e) {

        }

    }

}
