/*
 * Wraps a single JDBC connection to an analytic database and runs the engine's queries, metadata
 * lookups and DDL templates through it. On first use the driver jar is loaded through its own
 * class loader. connect() opens or reuses the shared connection field, resolves default catalog
 * names and switches database by rules keyed on lowercase substrings of the jar file name, driver
 * class name or connection name. Most metadata calls read a SQL template from
 * PGDIR/metadata/integrators/<type>/<name>, fill placeholders such as $DATABASE, $SCHEMA and
 * $TABLE, and run it through getResultSet, while the executeQuery family runs statements for a
 * BaseStep and logs row counts to it. initialize must run before the first connect, because
 * connect lowercases jdbcFileName, jdbcClassName and connectionName.
 */
package org.ixveria.share;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.interfaces.JdbcDialectInterface;
import org.ixveria.engine.interfaces.MppDatabaseInterface;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.DBTypes;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.OnstageRecord;
import org.ixveria.engine.metadata.OnstageRecordV2;
import org.ixveria.engine.metadata.SQLTypes;
import org.ixveria.engine.parallel.steps.ParallelJdbcProcessorNode;
import org.ixveria.messaging.metadata.ControlTestRow;
import org.ixveria.messaging.metadata.FunctionData;
import org.ixveria.messaging.metadata.IntegratorColumn;
import org.ixveria.messaging.metadata.MaestroResultSet;
import org.ixveria.util.MaestroFireboltAPI;

/**
 * One instance holds at most one open Connection at a time in the connection field. Expiry and
 * lock state also live on the instance, so each copy made by clone() tracks its own lifetime.
 */
public class JdbcConnection implements MppDatabaseInterface, JdbcDialectInterface {
    /**
     * Stays as this placeholder unless clone() assigns Helper.getGuid(); initialize does not touch
     * it.
     */
    public String connectionGuid = "No Guid";
    /**
     * Besides naming the connection, its lowercase prefix or suffix ("yb_", "_yb", "yellowbrick_",
     * "_yellowbrick") marks a connection as the kind whose catalog is written into the URL, in
     * connect, getJdbcConnection and getTablePath.
     */
    public String connectionName = "DEFAULT";

    /**
     * Jar file name under PG.ABCJDBCDIR. Lowercase substrings of it choose the session settings
     * and the database-switch strategy, so renaming a jar changes behaviour.
     */
    protected String jdbcFileName;
    public String jdbcClassName;
    public String jdbcConnectionString;
    public String userName;
    public String password;

    /**
     * The single live connection. connect, close and getJdbcConnection replace it, and
     * executeIgnore, executeNoIgnore and executeQuerySession use it directly without connecting
     * first.
     */
    public Connection connection = null;
    /**
     * Catalog the open connection is taken to be on. connect and switchDB compare against it to
     * skip needless switches, and getJdbcConnection sets it when a connection opens.
     */
    private String dbCatalog = null;
    private boolean initialized = false;
    public String connectionID = null;

    /**
     * Seconds after BIRTHDAY before isExpired reports true. initialize drops both this and
     * LIFE_SECONDS to 10 when the id or name matches "ABC".
     */
    protected long EXPIRE_SECONDS = 60;
    protected long LIFE_SECONDS = 60;
    /**
     * Epoch seconds of the last renewal. It stays 0 until renewBirthday runs, so a fresh instance
     * reads as expired: now minus 0 far exceeds any window.
     */
    protected long BIRTHDAY = 0;

    /**
     * When true, blank and default database names resolve to mppCatalog in connect, and tbl() may
     * build catalog-qualified paths chosen by jar name.
     */
    public boolean isPlatformConnection = false;
    public String mppCatalog = "";
    public String mppSchema = "";

    /**
     * Epoch minute at which initialize ran. Unlike BIRTHDAY it is never pushed forward, so it puts
     * a hard cap on age that renewals cannot extend.
     */
    private long BIRTH_TIME_MINUTE = 0;

    /**
     * Expired when either the sliding window has passed or the instance is more than five minutes
     * old. Example with EXPIRE_SECONDS 60: renewed at second 1000, it is still live at 1060
     * because the test is strictly greater, and expired at 1061. An instance initialized at minute
     * 100 is expired from minute 106 whatever its birthday.
     */
    public boolean isExpired() {
        if (Helper.getEpochSeconds() - BIRTHDAY > EXPIRE_SECONDS) {
            return true;
        }

        if (getAgeInMinutes() > 5) {
            return true;
        }

        return false;
    }

    /**
     * Restarts the sliding window from now; it has no effect on the five-minute age cap.
     */
    public void renewBirthday() {
        BIRTHDAY = Helper.getEpochSeconds();
    }

    /**
     * Extends the window by LIFE_SECONDS from the current birthday, not from now, so calls stack.
     * Example: birthday 1000 plus two calls with 60 gives 1120, which stays live until second
     * 1180.
     */
    public void addLife() {
        BIRTHDAY = BIRTHDAY + LIFE_SECONDS;
    }

    /**
     * Moves the birthday back so the window is exactly used up. Because isExpired tests strictly
     * greater, the connection reads as expired from the next second on.
     */
    public void stopLife() {
        BIRTHDAY = Helper.getEpochSeconds() - EXPIRE_SECONDS;
    }

    /**
     * Compares through Helper.match. isId below uses this class's match instead, which trims,
     * lowercases and throws when either side is null.
     */
    public boolean matchesUID(String UID) {
        return Helper.match(UID, connectionID);
    }

    public boolean isId(String connection_id) {
        return this.match(this.connectionID, connection_id);
    }

    public synchronized boolean isLocked() {
        return lockState;
    }

    /**
     * Copies the settings without opening anything and starts the age clock, but leaves the
     * birthday at whatever it was. Always returns true.
     */
    public boolean initialize(String connection_id, String connection_name,
                              String class_name, String jdbc_file_name,
                              String connection_string, String user_name,
                              String password_input, String mpp_catalog,
                              String mpp_schema, boolean is_platform_connection) {
        BIRTH_TIME_MINUTE = Helper.getEpochMinutes();
        connectionID = connection_id;
        connectionName = connection_name;
        jdbcClassName = class_name;
        jdbcFileName = jdbc_file_name;
        jdbcConnectionString = connection_string;
        userName = user_name;
        password = password_input;
        initialized = true;
        mppCatalog = mpp_catalog;
        mppSchema = mpp_schema;
        isPlatformConnection = is_platform_connection;

        // Connections whose id or name matches "ABC" get a 10-second expiry window, and 10-second
        // addLife steps, instead of 60.
        if (Helper.match("ABC", connectionID) || Helper.match("ABC", connectionName)) {
            EXPIRE_SECONDS = 10;
            LIFE_SECONDS = 10;
        }
        return initialized;
    }

    public long getAgeInMinutes() {
        return Helper.getEpochMinutes() - BIRTH_TIME_MINUTE;
    }

    /**
     * A flag that lock() sets once. Nothing in this class sets it back to false.
     */
    boolean lockState = false;

    /**
     * Returns true only to the caller that flips the flag from false to true. Every later call
     * returns false until lockState is reset elsewhere.
     */
    public boolean lock() {
        if (lockState) {
            return false;
        }
        else {
            lockState = true;
            return true;
        }
    }

    /**
     * Builds a new, unconnected instance from the same settings and gives it a fresh GUID. The
     * open connection, dbCatalog, birthday and lock flag are not carried over, so the copy must
     * connect on its own and starts out expired until renewed.
     */
    public JdbcConnection clone() {
        JdbcConnection jConnection = new JdbcConnection();
        jConnection.initialize(this.connectionID,
                this.connectionName,
                this.jdbcClassName,
                this.jdbcFileName,
                this.jdbcConnectionString,
                this.userName,
                this.password,
                this.mppCatalog,
                this.mppSchema,
                this.isPlatformConnection);

        jConnection.connectionGuid = Helper.getGuid();
        return jConnection;
    }

    /**
     * Asks the driver, not the database, for its catalog. Any failure, including a null
     * connection, yields the literal "default", which connect and switchDB then treat as needing
     * no switch.
     */
    String getCurrentCatalogFromQuery() {
        try {
            return this.connection.getCatalog();
        }
        catch (Exception e) {
            this.info("WARN!! Cannot retrieve current catalog name for: " + connectionName);
            return "default";
        }
    }

    /**
     * Returns true when the session can count as being on database_in, and false when the driver
     * kind is unknown or the switch threw. Blank, "default" and "$SYSTEM_DEFAULT_DATABASE" names,
     * and the catalog already recorded, return before touching the server. The "default" early
     * return also keeps executeSilent's own connect(this, "default") from switching again while a
     * USE statement is being issued.
     */
    public boolean switchDB(String database_in) {
        try {
            if (Helper.match(database_in, dbCatalog)) {
                return true;
            }

            if (Helper.match(database_in, "default")) {
                return true;
            }

            if (Helper.match(database_in, "$SYSTEM_DEFAULT_DATABASE")) {
                return true;
            }

            if (Helper.isNullOrEmptyStr(database_in)) {
                return true;
            }

            // Bundled jars are recognised by "mpp_driver" in the file name and dispatched on that
            // name. Other drivers are dispatched on the driver class name in the else branch.
            if (jdbcFileName.toLowerCase().contains("mpp_driver")) {
                if (jdbcFileName.toLowerCase().contains("netezza")) {
                    // Switched through the JDBC catalog setter instead of SQL.
                    this.connection.setCatalog(database_in);
                    return true;
                }
                else if (jdbcFileName.toLowerCase().contains("azuresqlwh")) {
                    // Issued through executeSilent. Its failures reach the catch at the end, so
                    // the method returns false.
                    this.executeSilent("use " + Helper.dQuoteStr(database_in));
                    return true;
                }
                else if (jdbcFileName.toLowerCase().contains("snowflake")) {
                    this.executeSilent("use database " + Helper.dQuoteStr(database_in));
                    return true;
                }
                else if (jdbcFileName.toLowerCase().contains("greenplum")) {
                    // For these kinds no statement is issued. True only lets connect record the
                    // requested name in dbCatalog.
                    return true;
                }
                else if (jdbcFileName.toLowerCase().contains("clickhouse")) {
                    return true;
                }
                else if (jdbcFileName.toLowerCase().contains("exasol")) {
                    return true;
                }
                else if (jdbcFileName.toLowerCase().contains("synapse")) {
                    return true;
                }
                else if (jdbcFileName.toLowerCase().contains("firebolt")) {
                    return true;
                }
                else if (jdbcFileName.toLowerCase().contains("redshift")) {
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark")) {
                    return true;
                }
                else {
                    // Unknown bundled jar: false leaves dbCatalog unchanged in connect.
                    return false;
                }
            }
            else {
                // Drivers outside the bundled jars are matched by class name. Here too, setCatalog
                // or a USE statement is used for the first three kinds and nothing is issued for
                // the rest.
                if (jdbcClassName.toLowerCase().contains("netezza")) {
                    this.connection.setCatalog(database_in);
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("sqlserver")) {
                    this.executeSilent("use " + Helper.dQuoteStr(database_in));
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("snowflake")) {
                    this.executeSilent("use database " + Helper.dQuoteStr(database_in));
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("postgres")) {
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("oracle")) {
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("exasol")) {
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("synapse")) {
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("mysql")) {
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("mariadb")) {
                    return true;
                }
                else if (jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark")) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves the requested name first. On a platform connection "default",
     * "$SYSTEM_DEFAULT_DATABASE" and blank become mppCatalog; otherwise the system placeholder and
     * blank become "default". Example: on a platform connection with mppCatalog SALES,
     * connect(step, "") opens against SALES. The resolved name drives opening and reopening, while
     * switchDB and dbCatalog receive the caller's original argument. The return value is always
     * the shared connection field.
     */
    public Connection connect(Object step, String database_in) throws Exception {
        String database = database_in;
        if (isPlatformConnection) {
            if (Helper.match(database_in, "default")) {
                database = mppCatalog;
            }

            if (Helper.match(database_in, "$SYSTEM_DEFAULT_DATABASE")) {
                database = mppCatalog;
            }

            if (Helper.isNullOrEmptyStr(database_in)) {
                database = mppCatalog;
            }
        }
        else {
            if (Helper.match(database_in, "$SYSTEM_DEFAULT_DATABASE")) {
                database = "default";
            }

            if (Helper.isNullOrEmptyStr(database_in)) {
                database = "default";
            }
        }

        if (isOpen()) {
            // For these connections the catalog is part of the URL, so a change of catalog closes
            // and reopens the connection rather than switching. A match on dbCatalog reuses the
            // connection unchanged.
            if (jdbcFileName.toLowerCase().contains("yellowbrick") ||
                    connectionName.toLowerCase().startsWith("yb_") ||
                    connectionName.toLowerCase().endsWith("_yb") ||
                    connectionName.toLowerCase().startsWith("yellowbrick_") ||
                    connectionName.toLowerCase().endsWith("_yellowbrick")) {
                if (Helper.match(dbCatalog, database)) {
                    return connection;
                }
                else {
                    this.close();
                    return getJdbcConnection(step, database);
                }
            }
            else {
                // Other open connections leave the decision to switchDB. When it returns false,
                // dbCatalog keeps its previous value.
                if (switchDB(database_in)) {
                    dbCatalog = database_in;
                }
            }
        }
        else {
            // Not open yet: getJdbcConnection sets connection and dbCatalog, then any switch is
            // applied on top of that.
            getJdbcConnection(step, database);
            if (switchDB(database_in)) {
                dbCatalog = database_in;
            }
        }

        return connection;
    }

    /**
     * Returns false when there is no connection, because the null dereference is caught, or when
     * the driver's close throws. In the second case the field keeps the old object, and isOpen
     * decides later whether it can be reused.
     */
    public boolean close() {
        try {
            this.connection.close();
            this.connection = null;
            return true;
        }
        catch (Exception x) {
            return false;
        }
    }

    String getYbString(String catalogName) {
        try {
            String[] split = jdbcConnectionString.split("/");
            String[] parts = split[split.length - 1].split("\\?");

            if (parts.length == 2) {
                split[split.length - 1] = catalogName + "?" + parts[1];
            }
            else {
                split[split.length - 1] = catalogName;
            }
            return mergeYB(split, "/");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    String mergeYB(String[] split, String delimiter) {
        String output = "";
        for (int i = 0; i < split.length; i++) {
            if (output.length() > 0) {
                output = output + delimiter + split[i];
            }
            else {
                output = split[i];
            }
        }

        return output;
    }

    public String getConnectionProperty(String propertyName) {
        try {
            if (Helper.match(propertyName, "YBHOST")) {
                String[] split = jdbcConnectionString.split("/");
                String host_port = split[2];
                return host_port.split(":")[0];
            }
            else if (Helper.match(propertyName, "YBPORT")) {
                String[] split = jdbcConnectionString.split("/");
                String host_port = split[2];
                return host_port.split(":")[1];
            }
            else if (Helper.match(propertyName, "YBDATABASE")) {
                String[] split = jdbcConnectionString.split("/");
                return split[3];
            }
            else if (Helper.match(propertyName, "FBDATABASE")) {
                String[] split = jdbcConnectionString.split("/");
                return split[3];
            }
            else if (Helper.match(propertyName, "YBUSER")) {
                return userName;
            }
            else if (Helper.match(propertyName, "YBPASSWORD")) {
                return password;
            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reset on every open. For snowflake jar names it becomes ":" plus whatever
     * getConnectionStringPropertyUpper returns for WAREHOUSE, or stays empty if that lookup
     * throws.
     */
    String trailer = "";
    /**
     * Created on the first firebolt open and then kept, so later opens only call
     * startDefaultEngine again.
     */
    MaestroFireboltAPI fireboltApi = null;
    /**
     * Opens a new connection into the shared field and prepares its session. It does not close a
     * previous connection, so connect calls it only when isOpen is false or right after close().
     * Failures are logged and rethrown to connect's caller.
     */
    Connection getJdbcConnection(Object obj, String catalog_name) throws Exception {
        try {
            trailer = "";

            // Each driver class is loaded once per process. Helper.LOADED_CLASSES records the
            // class name after registration, and Helper.isDriverClassLoaded checks it.
            if (Helper.isDriverClassLoaded(jdbcClassName)) {
            }
            else {
                // DriverManager only hands out drivers visible to the caller's class loader. The
                // driver loaded from the jar is therefore wrapped in DriverShim, a class from this
                // loader, before it is registered.
                URL url = new URL("jar:file:" + PG.ABCJDBCDIR + File.separator + jdbcFileName + "!/");
                URLClassLoader classLoader = new URLClassLoader(new URL[] { url } );
                Driver driver = (Driver) Class.forName(jdbcClassName, true, classLoader).newInstance();
                DriverManager.registerDriver(new DriverShim(driver));
                Helper.LOADED_CLASSES.add(jdbcClassName);
            }

            try {
                // Failures to start the engine are printed and ignored, so the connection attempt
                // still goes ahead.
                if (jdbcFileName.toLowerCase().contains("firebolt")) {
                    if (fireboltApi == null) {
                        fireboltApi = new MaestroFireboltAPI(this);
                        fireboltApi.startDefaultEngine();
                    }
                    else {
                        fireboltApi.startDefaultEngine();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (jdbcFileName.toLowerCase().contains("yellowbrick") ||
                    connectionName.toLowerCase().startsWith("yellowbrick") ||
                    connectionName.toLowerCase().startsWith("yb_") ||
                    connectionName.toLowerCase().endsWith("_yb") ||
                    connectionName.toLowerCase().startsWith("yellowbrick_") ||
                    connectionName.toLowerCase().endsWith("_yellowbrick")) {
                // "default" is matched as a lowercase substring, so a catalog such as "default_db"
                // also uses the configured URL unchanged. Any other name is written into the URL
                // by getYbString.
                if (catalog_name.toLowerCase().contains("default")) {
                    if (Helper.isNullOrEmptyStr(userName)) {
                        connection = DriverManager.getConnection(jdbcConnectionString);
                    }
                    else {
                        connection = DriverManager.getConnection(jdbcConnectionString, userName, password);
                    }
                }
                else {
                    String jdbcConnectionStringCustom = getYbString(catalog_name);

                    if (Helper.isNullOrEmptyStr(userName)) {
                        connection = DriverManager.getConnection(jdbcConnectionStringCustom);
                    }
                    else {
                        connection = DriverManager.getConnection(jdbcConnectionStringCustom, userName, password);
                    }
                }
            }
            else {
                // Outside that branch, credentials are passed only when both user and password are
                // non-blank; otherwise only the URL is handed to the driver.
                if (Helper.isNullOrEmptyStr(userName) || Helper.isNullOrEmptyStr(password)) {
                    connection = DriverManager.getConnection(jdbcConnectionString);
                }
                else {
                    connection = DriverManager.getConnection(jdbcConnectionString, userName, password);
                }
            }

            // Session settings go through executeQuerySession. It works on the just-opened field
            // without calling connect and only prints failures, so a rejected setting does not
            // abort the open.
            if (jdbcFileName.toLowerCase().contains("snowflake")) {
                executeQuerySession("alter session set quoted_identifiers_ignore_case = TRUE");
                try {
                    trailer = ":" + getConnectionStringPropertyUpper().get("WAREHOUSE");
                }
                catch (Exception e) {
                    trailer = "";
                }
            }

            if (jdbcFileName.toLowerCase().contains("databrick") ||
                    jdbcFileName.toLowerCase().contains("sparksql") ||
                    jdbcFileName.toLowerCase().contains("hive")) {
                executeQuerySession("set spark.sql.caseSensitive=false");
            }

            if (jdbcFileName.toLowerCase().contains("clickhouse")) {
            }

            if (jdbcFileName.toLowerCase().contains("exasol")) {
                executeQuerySession("alter session set NLS_DATE_FORMAT='YYYY-MM-DD'");
                executeQuerySession("alter session set NLS_TIMESTAMP_FORMAT='YYYY-MM-DD HH24:MI:SS.FF3'");
            }

            // The Oracle date formats are chosen by the URL text, not the jar name. Exasol jars
            // get the same two settings just above.
            if (jdbcConnectionString.toLowerCase().contains("oracle")) {
                executeQuerySession("alter session set NLS_DATE_FORMAT='YYYY-MM-DD'");
                executeQuerySession("alter session set NLS_TIMESTAMP_FORMAT='YYYY-MM-DD HH24:MI:SS.FF3'");
            }

            if (jdbcFileName.toLowerCase().contains("synapse")) {
            }

            // For firebolt the catalog comes from the URL and also replaces mppCatalog. mppSchema
            // becomes the first name returned by the get_schema_names template. That query runs on
            // the already-open connection, and an empty result makes get(0) throw, which fails the
            // whole open.
            if (jdbcFileName.toLowerCase().contains("firebolt")) {
                dbCatalog = getConnectionProperty("FBDATABASE");
                executeQuerySession("set firebolt_dont_wait_for_upload_to_s3=1");
                executeQuerySession("set advanced_mode=1");
                mppCatalog = dbCatalog;
                mppSchema = getMppSchemaNames("firebolt", mppCatalog).get(0);
            }
            else {
                // All other drivers report their own current catalog, falling back to "default".
                dbCatalog = getCurrentCatalogFromQuery();
            }

            return connection;
        }
        catch (Exception e) {
            Helper.stdErr(e);
            throw e;
        }
    }

    /**
     * Counts a null field, a closed connection or a driver error from isClosed as not open. It
     * makes no round trip to test whether the server still answers.
     */
    boolean isOpen() {
        try {
            if (connection == null) {
                return false;
            }

            if (connection.isClosed()) {
                return false;
            }
            else {
                return true;
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    void info(String message) {
        Helper.stdInfo("****** JDBC ******: " + message);
    }

    void error(String message) {
        Helper.stdErr("****** JDBC ******: " + message);
    }

    boolean isCatalogWarning = true;
    File tempDir = new File("/tmp");
    /**
     * Deletes regular files directly in /tmp whose lowercase, trimmed name contains both
     * "snowflake_jdbc" and "log". Subdirectories are not entered, and every error, including an
     * unreadable directory, is swallowed.
     */
    void cleanSnowFlakeGarbage() {
        try {
            if (tempDir.exists() == false) {
                return;
            }

            for (File f: tempDir.listFiles()) {
                if (f.isFile()) {
                    if (f.getName().toLowerCase().trim().contains("snowflake_jdbc") && f.getName().toLowerCase().trim().contains("log")) {
                        f.delete();
                    }
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Runs the get_database_names template for job_type and returns column 1 of each row. The
     * unsupported-type exception is thrown inside the same try and caught there, so like any other
     * failure it is only printed. The caller gets ["DEFAULT"] when no name was read.
     */
    public List<String> getMPPCatalogNames(String job_type) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_database_names");
            if (f.exists() == false) {
                throw new Exception("Job Type: " + job_type + " is not supported");
            }

            rs = getResultSet(FileUtils.readFileToString(f, Charset.defaultCharset()));
            while (rs.next()) {
                output.add(rs.getString(1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            dispose(rs);
        }

        if (output.size() == 0) {
            output.add("DEFAULT");
        }

        return output;
    }

    /**
     * Looks for a template under the lowercased driver class name, not trimmed unlike the other
     * lookups. Without one it lists catalogs from the TABLE_CAT column of DatabaseMetaData,
     * reading the connection field directly, so that path needs an open connection. Errors are
     * printed, and an empty result becomes ["DEFAULT"].
     */
    public List<String> getOnstageCatalogNames() throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + jdbcClassName.toLowerCase() + "/get_database_names");
            if (f.exists()) {
                rs = getResultSet(FileUtils.readFileToString(f, Charset.defaultCharset()));
                while (rs.next()) {
                    output.add(rs.getString(1));
                }
            }
            else {
                DatabaseMetaData meta = this.connection.getMetaData();
                rs = meta.getCatalogs();
                while (rs.next()) {
                    if (rs.wasNull()) {
                        continue;
                    }
                    else {
                        output.add(rs.getString("TABLE_CAT"));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            dispose(rs);
        }

        if (output.size() == 0) {
            output.add("DEFAULT");
        }

        return output;
    }

    /**
     * Fills $DATABASE in the template and runs it on that catalog. Unlike the catalog lookups,
     * failures are rethrown, and an empty list is returned as it is.
     */
    public List<String> getMppSchemaNames(String job_type, String database) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_schema_names");
            if (f.exists() == false) {
                throw new Exception("Job Type: " + job_type + " is not supported");
            }

            rs = getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database));
            while (rs.next()) {
                output.add(rs.getString(1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * Connects first because the metadata fallback reads the connection field directly.
     * getSchemas() there takes no filter, so it returns whatever schemas the driver reports, not
     * only those of database.
     */
    public List<String> getOnstageSchemaNames(String database) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            connect(this, database);
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + jdbcClassName.toLowerCase().trim() + "/get_schema_names");
            if (f.exists()) {
                rs = getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database));
                while (rs.next()) {
                    output.add(rs.getString(1));
                }
            }
            else {
                DatabaseMetaData meta = this.connection.getMetaData();
                rs = meta.getSchemas();
                while (rs.next()) {
                    if (rs.wasNull()) {
                        continue;
                    }
                    else {
                        output.add(rs.getString("TABLE_SCHEM"));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * Hive-style drivers use SHOW TABLES and read the name from column 2; others run
     * get_table_names with $DATABASE, $SCHEMA and $TABLE filled in. The early return in the first
     * branch still runs the finally block, which closes the result set.
     */
    public List<String> getMppTableNames(String job_type, String database, String schema, String pattern) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            if (jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark")) {
                if (Helper.isNullOrEmptyStr(pattern)) {
                    rs = this.getResultSet(database, "show tables in " + schema);
                }
                else {
                    // The pattern is spliced in single quotes: schema s1 with pattern "ord*" gives
                    // show tables in s1 'ord*'.
                    rs = this.getResultSet(database, "show tables in " + schema + " '" + pattern +"'") ;
                }

                while (rs.next()) {
                    output.add(rs.getString(2));
                }
                return output;
            }
            else {
                File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_table_names");
                if (f.exists() == false) {
                    throw new Exception("Job Type: " + job_type + " is not supported");
                }

                // A blank pattern becomes "%", so $TABLE always receives a value.
                if (Helper.isNullOrEmptyStr(pattern)) {
                    pattern = "%";
                }

                String sql = FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database).
                        replace("$SCHEMA", schema).replace("$TABLE", pattern);


                // The pattern can no longer be blank here, so every "--" in the filled template is
                // removed before it runs, including any the substituted names contained.
                if (Helper.isNullOrEmptyStr(pattern) == false) {
                    sql = sql.replace("--", "");
                }

                rs = this.getResultSet(database, sql);
                while (rs.next()) {
                    output.add(rs.getString(1));
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * Prefers a class-name template with $TABLE set to "%", then SHOW TABLES for hive-style
     * drivers, then DatabaseMetaData.getTables restricted to type TABLE. getNullCatalog turns a
     * blank or "default" dbCatalog into null, which in JDBC means the catalog does not narrow the
     * search.
     */
    public List<String> getOnstageTableNames(String database, String schema) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            connect(this, database);
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + jdbcClassName.toLowerCase().trim() + "/get_table_names");
            if (f.exists()) {
                rs = this.getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database).
                        replace("$SCHEMA", schema).replace("$TABLE", "%"));
                while (rs.next()) {
                    output.add(rs.getString(1));
                }
            }
            else if (jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark")) {
                rs = this.getResultSet(database, "show tables in " + schema) ;
                while (rs.next()) {
                    output.add(rs.getString(2));
                }
            }
            else {
                DatabaseMetaData meta = this.connection.getMetaData();
                rs = meta.getTables(getNullCatalog(dbCatalog), schema, "%", new String[]{"TABLE"});
                while (rs.next()) {
                    output.add(rs.getString("TABLE_NAME"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * Hive-style drivers list all views and filter them in Java by case-insensitive substring, so
     * "ord" keeps both "ORDERS_V" and "v_ord". Other drivers pass the pattern, or "%" when it is
     * blank, to the get_view_names template, and the database does the matching.
     */
    public List<String> getMppViewNamesPattern(String job_type, String database, String schema, String pattern) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        String sql = "";
        try {
            if (jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark")) {
                rs = this.getResultSet(database, "show views in " + schema);
                while (rs.next()) {
                    String vName = rs.getString(2);
                    if (Helper.isNullOrEmptyStr(pattern)) {
                        output.add(vName);
                        continue;
                    }
                    else if (vName.toLowerCase().contains(pattern.toLowerCase())) {
                        output.add(vName);
                        continue;
                    }
                }
                return output;
            }
            else {
                File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_view_names");
                if (f.exists() == false) {
                    throw new Exception("Job Type: " + job_type + " is not supported");
                }

                sql = FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database).
                        replace("$SCHEMA", schema);

                if (Helper.isNullOrEmptyStr(pattern)) {
                    sql = sql.replace("$TABLE", "%");
                }
                else {
                    sql = sql.replace("$TABLE", pattern);
                }

                rs = this.getResultSet(database, sql);
                while (rs.next()) {
                    output.add(rs.getString(1));
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * A template under the driver class name wins over one under the job type. $LIMIT is
     * substituted as decimal text, so 100 becomes "100". With neither template, the plain select
     * below has no row limit of its own, and limit is only passed on to PG.getQueryResultDataGrid.
     */
    public String previewData(String job_type, String database, String schema, String object, int limit) throws Exception {
        ResultSet rs = null;
        try {
            File f = null;
            File f1 = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_preview_query");
            File f2 = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + jdbcClassName.toLowerCase().trim() + "/get_preview_query");
            if (f2.exists() == true) {
                f = f2;
            }
            else if (f1.exists() == true) {
                f = f1;
            }

            if (f != null && f.exists()) {
                rs = this.getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database).
                        replace("$SCHEMA", schema).
                        replace("$TABLE", object).replace("$LIMIT", "" + limit));
                return PG.getQueryResultDataGrid(rs, limit);
            }
            else {
                // For hive, mysql, mariadb and simba spark class names, fixQuery in getResultSet
                // rewrites these double quotes to backticks.
                rs = this.getResultSet(database, "select * from " + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(object));
                return PG.getQueryResultDataGrid(rs, limit);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }
    }

    /**
     * Same lookup order as for tables, without the SHOW branch. The metadata fallback passes a
     * null name pattern with type VIEW, so every view in the schema comes back.
     */
    public List<String> getOnstageViewNames(String database, String schema) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            connect(this, database);
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + jdbcClassName.toLowerCase().trim() + "/get_view_names");
            if (f.exists()) {
                rs = this.getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database).
                        replace("$SCHEMA", schema).replace("$TABLE", "%"));
                while (rs.next()) {
                    output.add(rs.getString(1));
                }
            }
            else {
                DatabaseMetaData meta = this.connection.getMetaData();
                rs = meta.getTables(getNullCatalog(dbCatalog), schema, null, new String[]{"VIEW"});
                while (rs.next()) {
                    output.add(rs.getString("TABLE_NAME"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * Each entry is name|JDBC type code|display size|precision|scale, for example "ID|4|11|10|0"
     * for an integer column, where 4 is java.sql.Types.INTEGER. The query is executed, but only
     * its metadata is read.
     */
    public List<String> getOnstageIntegratorColumnNamesFromQuery(String database, String query) throws Exception{
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            connect(this, database);
            rs = this.getResultSet(database, query);
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                output.add(rsmd.getColumnName(i) + "|" + rsmd.getColumnType(i) + "|" + rsmd.getColumnDisplaySize(i) + "|" + rsmd.getPrecision(i) + "|" + rsmd.getScale(i));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * Same as the method above, but each entry holds only the column name.
     */
    public List<String> getOnstageIntegratorColumnNamesOnlyFromQuery(String database, String query) throws Exception{
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            connect(this, database);
            rs = this.getResultSet(database, query);
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                output.add(rsmd.getColumnName(i));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * True for TMP_ followed by four digit groups separated by underscores, in any case.
     * "tmp_12_3_45_6" matches; "TMP_1_2_3" and "TMP_1_2_3_X" do not. A null name gives false.
     */
    private static boolean isEngineGuidTempName(String name) {
        return name != null && name.toUpperCase().matches("TMP_\\d+_\\d+_\\d+_\\d+");
    }

    /**
     * Such temporary names count as existing without a query unless the step was skipped. Skipped
     * steps, and all other names, are checked against the database.
     */
    public boolean mppTableExists(BaseMeta meta) {
        if (meta.step.stepState != MaestroState.SKIPPED) {
            if (isEngineGuidTempName(meta.tableOrViewName)) {
                return true;
            }
        }

        boolean result = mppTableExists(meta.step, meta.catalogName, meta.schemaName, meta.tableOrViewName);

        return result;
    }

    /**
     * Lists tables using table_name as the pattern, then requires a Helper.match hit, so a pattern
     * match alone is not enough. Any failure, including a failed connect, returns false, which a
     * caller cannot tell apart from absence.
     */
    public boolean mppTableExists(BaseStep step, String catalog_name, String schema_name, String table_name) {
        try {
            connect(step, catalog_name);
            for (String str : getMppTableNames(step.job.jobType.toString(), catalog_name, schema_name, table_name)) {
                if (Helper.match(table_name, str)) {
                    return true;
                }
            }

            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Same check as above with the job type given directly rather than taken from a step.
     */
    public boolean mppTableExists(Object object, JobTypes jobType, String catalog_name, String schema_name, String table_name) {
        try {
            connect(object, catalog_name);
            for (String str : getMppTableNames(jobType.toString(), catalog_name, schema_name, table_name)) {
                if (Helper.match(table_name, str)) {
                    return true;
                }
            }

            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks in mppCatalog and mppSchema whatever meta.catalogName and meta.schemaName hold. Unlike
     * mppTableExists, it treats temporary names as existing whatever the step state.
     */
    public boolean mppViewExists(BaseMeta meta) {
        try {
            if (isEngineGuidTempName(meta.tableOrViewName)) {
                return true;
            }

            connect(meta.step, mppCatalog);
            for (String str : getMppViewNamesPattern(meta.step.job.jobType.toString(), mppCatalog, mppSchema, meta.tableOrViewName)) {
                if (Helper.match(meta.tableOrViewName, str)) {
                    return true;
                }
            }

            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Sizes of 10 or below are left to the driver and reported through step.error, as is a driver
     * that refuses the hint. Returns true only when the hint was applied. Example: 5000 applies
     * and logs "Fetch Size: 5000"; 10 does not.
     */
    public boolean setFetchSize(BaseStep step, ResultSet rs, int fetch_size) {
        try {
            if (fetch_size > 10) {
                rs.setFetchSize(fetch_size);
                step.dbLogInfo("Fetch Size: " + fetch_size);
                return true;
            }
            else {
                step.error("Fetch Size: Default");
            }
        }
        catch (Exception e) {
            step.error("Fetch Size: Default");
        }

        return false;
    }

    /**
     * Scratch list shared across calls. getMppColumnNamesEncoded clears and refills it and
     * getTableColumn reads it, so it only reflects the last table described.
     */
    List<Column> tableColumn = new ArrayList<>();

    /**
     * Linear search by Helper.match. Returns the first hit, or null.
     */
    Column getTableColumn(String cname) {
        for (Column c: tableColumn) {
            if (Helper.match(c.columnName, cname)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns one pipe-delimited string of eight fields per column, which Column(String) parses.
     * For the snowflake job type the table is described first, so that its type and key flag
     * override fields 2 and 6 of the template rows. If the describe fails, that step is skipped
     * silently and the template values stand. Example: a describe row with "Y" in column 6 turns
     * field 6 into "TRUE".
     */
    List<String> getMppColumnNamesEncoded(String job_type, String database, String schema, String table) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        ResultSet rs1 = null;
        try {
            try {
                tableColumn.clear();
                if (Helper.match(job_type, "snowflake")) {
                    String query = "desc table " + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
                    rs1 = this.getResultSet(database, query);
                    while (rs1.next()) {
                        Column c = new Column(rs1.getString(1), rs1.getString(2));
                        if (Helper.match(rs1.getString(6), "Y")) {
                            c.isKey = true;
                        }
                        else {
                            c.isKey = false;
                        }
                        tableColumn.add(c);
                    }
                    this.dispose(rs1);
                }
            }
            catch (Exception e) {

            }

            if (jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark")) {
                // The 1=0 predicate returns no rows, so only the result metadata is read. All six
                // flag fields are fixed at FALSE.
                String query = "select * from " + Helper.tQuote(schema) + "." + Helper.tQuote(table) + " where 1=0";
                rs1 = this.getResultSet(database, query);
                ResultSetMetaData rsmd = rs1.getMetaData();
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    output.add(rsmd.getColumnName(i) + "|" + rsmd.getColumnTypeName(i) + "|FALSE|FALSE|FALSE|FALSE|FALSE|FALSE");
                }

                return output;
            }
            else {
                File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_column_names_from_table");
                if (f.exists() == false) {
                    throw new Exception("Job Type: " + job_type + " is not supported");
                }

                rs = this.getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database).
                        replace("$SCHEMA", schema).replace("$TABLE", table));
                while (rs.next()) {
                    String cname = rs.getString(1);
                    String ctype = rs.getString(2);
                    String cdist = rs.getString(3);
                    String csort = rs.getString(4);
                    String cident = rs.getString(5);
                    String ckey = rs.getString(6);
                    String csecure = rs.getString(7);
                    String cpseudo = rs.getString(8);

                    // Only the snowflake describe fills tableColumn, so for other job types this
                    // finds nothing and the template values are kept.
                    Column cattr = getTableColumn(cname);
                    if (cattr != null) {
                        ctype = cattr.dataType;
                        ckey = cattr.isKey.toString().toUpperCase();
                    }


                    output.add(cname + "|" + ctype + "|" + cdist
                            + "|" + csort + "|" + cident + "|" + ckey + "|" +
                            csecure + "|" + cpseudo);
                }

                return output;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
            dispose(rs1);
        }
    }

    /**
     * Parses each encoded string back into a Column.
     */
    public List<Column> getMppColumnsFromTable(String job_type, String database, String schema, String table) throws Exception {
        List<Column> result = new ArrayList<>();
        for (String str : getMppColumnNamesEncoded(job_type, database, schema, table)) {
            result.add(new Column(str));
        }
        return result;
    }

    /**
     * Same eight-field format as for tables. The snowflake path describes the object and fixes the
     * six flags at FALSE; the others read all eight fields from get_column_names_from_view.
     */
    public List<String> getMppColumnNamesView(String job_type, String database, String schema, String table) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            if (Helper.match(job_type, "snowflake")) {
                String query = "desc table " + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
                rs = this.getResultSet(database, query);
                while (rs.next()) {
                    output.add(rs.getString(1) + "|" + rs.getString(2) + "|FALSE|FALSE|FALSE|FALSE|FALSE|FALSE");
                }
            }
            else {
                File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_column_names_from_view");
                if (f.exists() == false) {
                    throw new Exception("Job Type: " + job_type + " is not supported");
                }

                rs = this.getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database).
                        replace("$SCHEMA", schema).replace("$TABLE", table));
                while (rs.next()) {
                    output.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3)
                    + "|" + rs.getString(4) + "|" + rs.getString(5) + "|" + rs.getString(6) + "|" +
                            rs.getString(7) + "|" + rs.getString(8));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * Prefers the live get_function_names template. Without it, get_function_names_static is read
     * line by line, and only lines with exactly seven pipe-separated fields are kept. Java's split
     * drops trailing empty fields, so "a|b|c|d|e|f|" yields six parts and is skipped, as are blank
     * lines. Both sources pass each row through FunctionData.getRow64, so callers get one format.
     */
    public List<String> getMppFunctionNames(String job_type, String database) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_function_names");
            File f2 = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_function_names_static");

            if (f.exists() == false) {
                if (f2.exists() == false) {
                    throw new Exception("Job Type: " + job_type + " is not supported");
                }
                else {
                    for (String line : FileUtils.readLines(f2, Charset.defaultCharset())) {
                        String[] split = line.split("\\|");
                        if (split.length == 7){
                            FunctionData fdata = new FunctionData(split[0], split[1], split[2],
                                    split[3], split[4], split[5], split[6]);
                            output.add(fdata.getRow64());
                        }
                    }

                    return output;
                }
            }

            rs = this.getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database));
            while (rs.next()) {
                FunctionData fdata = new FunctionData(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
                output.add(fdata.getRow64());
            }

            return output;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dispose(rs);
        }
    }

    /**
     * Same two-source scheme as getMppFunctionNames, using the udf templates.
     */
    public List<String> getMppUdfNames(String job_type, String database) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_udf_names");
            File f2 = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_udf_names_static");

            if (f.exists() == false) {
                if (f2.exists() == false) {
                    throw new Exception("Job Type: " + job_type + " is not supported");
                }
                else {
                    for (String line : FileUtils.readLines(f2, Charset.defaultCharset())) {
                        String[] split = line.split("\\|");
                        if (split.length == 7){
                            FunctionData fdata = new FunctionData(split[0], split[1], split[2],
                                    split[3], split[4], split[5], split[6]);
                            output.add(fdata.getRow64());
                        }
                    }

                    return output;
                }
            }

            rs = this.getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database));
            while (rs.next()) {
                FunctionData fdata = new FunctionData(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
                output.add(fdata.getRow64());
            }

            return output;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dispose(rs);
        }
    }

    /**
     * Same two-source scheme as getMppFunctionNames, using the aggregate templates.
     */
    public List<String> getMppAggregateNames(String job_type, String database) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_aggregate_names");
            File f2 = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_aggregate_names_static");

            if (f.exists() == false) {
                if (f2.exists() == false) {
                    throw new Exception("Job Type: " + job_type + " is not supported");
                }
                else {
                    for (String line : FileUtils.readLines(f2, Charset.defaultCharset())) {
                        String[] split = line.split("\\|");
                        if (split.length == 7){
                            FunctionData fdata = new FunctionData(split[0], split[1], split[2],
                                    split[3], split[4], split[5], split[6]);
                            output.add(fdata.getRow64());
                        }
                    }

                    return output;
                }
            }

            rs = this.getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database));
            while (rs.next()) {
                FunctionData fdata = new FunctionData(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
                output.add(fdata.getRow64());
            }

            return output;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dispose(rs);
        }
    }

    /**
     * Fills $DATABASE in get_sequence_names and returns column 1 of each row. There is no static
     * fallback here.
     */
    public List<String> getMppSequenceNames(String job_type, String database) throws Exception {
        List<String> output = new ArrayList<>();
        ResultSet rs = null;
        try {
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_sequence_names");

            if (f.exists() == false) {
                throw new Exception("Job Type: " + job_type + " is not supported");
            }

            rs = this.getResultSet(database, FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE", database));
            while (rs.next()) {
                output.add(rs.getString(1));
            }

            return output;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dispose(rs);
        }
    }

    /**
     * Reads column 1 of the first row on the default catalog. The result of next() is not checked,
     * so with an empty result the outcome of getString is left to the driver. Exceptions are
     * rethrown after the result set is closed.
     */
    public String getQueryTuple(String query) throws Exception {
        ResultSet rs = null;
        String result = "";
        try {
            connect(this, "default");
            rs = this.getResultSet(query);
            rs.next();
            result = rs.getString(1);
            this.dispose(rs);
        }
        catch (Exception e) {
            this.dispose(rs);
            throw e;
        }
        finally {
            PG.dispose(rs);
        }

        return result;
    }

    /**
     * Same single-value read as getQueryTuple, returning the first column as a Timestamp.
     */
    public Timestamp getQueryTupleTimestamp(String query) throws Exception {
        ResultSet rs = null;
        Timestamp result = null;
        try {
            connect(this, "default");
            rs = this.getResultSet(query);
            rs.next();
            result = rs.getTimestamp(1);
            this.dispose(rs);
        }
        catch (Exception e) {
            this.dispose(rs);
            throw e;
        }
        finally {
            PG.dispose(rs);
        }

        return result;
    }

    /**
     * Same single-value read, returning a long. A SQL NULL reads as 0, as getLong does in JDBC.
     */
    public Long getQueryTupleLong(String query) throws Exception {
        ResultSet rs = null;
        Long output = 0l;
        try {
            connect(this, "default");
            rs = this.getResultSet(query);
            rs.next();
            output = rs.getLong(1);
            this.dispose(rs);
        }
        catch (Exception e) {
            this.dispose(rs);
            throw e;
        }
        finally {
            PG.dispose(rs);
        }

        return output;
    }

    /**
     * Never throws: it returns 0 when connecting, querying or reading fails, so 0 can mean either
     * a real zero or an error.
     */
    public Long getQueryTupleLongIgnore(String query) {
        ResultSet rs = null;
        Long output = 0l;
        try {
            connect(this, "default");
            rs = this.getResultSet(query);
            rs.next();
            output = rs.getLong(1);
            this.dispose(rs);
        }
        catch (Exception e) {
            this.dispose(rs);
            return output;
        }
        finally {
            PG.dispose(rs);
        }

        return output;
    }

    /**
     * Has no explicit connect, because getResultSet(query) connects to the default catalog itself.
     * Returns "" on any failure.
     */
    public String getQueryTupleString(String query) {
        ResultSet rs = null;
        String result = "";
        try {
            rs = this.getResultSet(query);
            rs.next();
            result = rs.getString(1);
            this.dispose(rs);
        }
        catch (Exception e) {
            this.dispose(rs);
            return result;
        }
        finally {
            PG.dispose(rs);
        }

        return result;
    }

    /**
     * Runs on the given catalog and prints the query to standard output first. The value returned
     * is column 1 of the first row as a string.
     */
    public String getQueryTuple(String database, String query) throws Exception {
        ResultSet rs = null;
        String result = "";
        try {
            System.out.println(query);
            rs = this.getResultSet(database, query);
            ResultSetMetaData rsmd = rs.getMetaData();
            rs.next();
            if (rsmd.getColumnType(1) == SQLTypes.DATE) {
                result = Helper.DATEFORMAT.format(rs.getDate(1));
            }
            else if (rsmd.getColumnType(1) == SQLTypes.TIMESTAMP) {
                result = Helper.TIMESTAMPFORMAT.format(rs.getTimestamp(1));
            }

            result = rs.getString(1);
            this.dispose(rs);
        }
        catch (Exception e) {
            this.dispose(rs);
            throw e;
        }
        finally {
            PG.dispose(rs);
        }

        return result;
    }

    /**
     * Collects column 1 of every row. The dGet* lookups use it, so their templates must put the
     * wanted value in the first column.
     */
    public List<String> getQueryTupleList(String database, String query) throws Exception {
        ResultSet rs = null;
        List<String> result = new ArrayList<>();
        try {
            rs = this.getResultSet(database, query);
            while (rs.next()) {
                result.add(rs.getString(1));
            }

            this.dispose(rs);
        }
        catch (Exception e) {
            this.dispose(rs);
            throw e;
        }
        finally {
            PG.dispose(rs);
        }

        return result;
    }

    /**
     * Returns the text "NULL" when the query fails, while a SQL NULL value comes back as Java
     * null, so the two cases give different results.
     */
    public String getQueryTupleIgnore(String database, String query) {
        ResultSet rs = null;
        String result = "NULL";
        try {
            rs = this.getResultSet(database, query);
            rs.next();
            result = rs.getString(1);
            this.dispose(rs);
        }
        catch (Exception e) {
            this.dispose(rs);
            return result;
        }
        finally {
            this.dispose(rs);
        }

        return result;
    }

    /**
     * Same as the method above, on the default catalog.
     */
    public String getQueryTupleIgnore(String query) {
        ResultSet rs = null;
        String result = "NULL";
        try {
            connect(this, "default");
            rs = this.getResultSet(query);
            rs.next();
            result = rs.getString(1);
            this.dispose(rs);
        }
        catch (Exception e) {
            this.dispose(rs);
            return result;
        }
        finally {
            PG.dispose(rs);
        }

        return result;
    }


    /**
     * For hive, mariadb, mysql and simba spark class names, every double quote becomes a backtick,
     * including any inside string literals: select "a" from "t" becomes select `a` from `t`. Other
     * drivers get the query unchanged. Only getResultSet applies this; the execute, executeUpdate
     * and executeQuery paths send the text as given.
     */
    String fixQuery(String query) {
        if (this.jdbcClassName.toLowerCase().contains("hive") ||
                this.jdbcClassName.toLowerCase().trim().contains("mariadb") ||
                this.jdbcClassName.toLowerCase().trim().contains("mysql") ||
                this.jdbcClassName.toLowerCase().contains("com.simba.spark")) {
            return query.replace("\"", "`");
        }
        else {
            return query;
        }
    }

    /**
     * Connects to catalog, rewrites quotes and runs the query. closeOnCompletion makes the
     * statement close itself once the returned result set closes, so callers only need to dispose
     * the result set. On failure the rewritten query is logged and the exception rethrown.
     */
    public ResultSet getResultSet(String catalog, String query) throws Exception {
        ResultSet rs = null;
        try {
            connect(this, catalog);
            Statement s = this.connection.createStatement();
            closeWithResult(s);
            query = fixQuery(query);
            rs = s.executeQuery(query);
            return rs;
        }
        catch (Exception e) {
            Helper.stdErr("Query Failed: " + query);
            this.dispose(rs);
            throw e;
        }
    }

    /**
     * Same as above on the default catalog, except that the error message shows the query before
     * quote rewriting.
     */
    public ResultSet getResultSet(String query) throws Exception {
        ResultSet rs = null;
        try {
            String sql = fixQuery(query);
            connect(this, "default");
            Statement s = this.connection.createStatement();
            closeWithResult(s);
            rs = s.executeQuery(sql);
            return rs;
        }
        catch (Exception e) {
            Printer.println("Query Execution ERROR: " + query);
            this.dispose(rs);
            throw e;
        }
    }

    /**
     * Catches Throwable, so drivers built against an older JDBC interface, which raise
     * AbstractMethodError for this call, still work; their statements then stay open until closed
     * some other way.
     */
    private void closeWithResult(Statement s) {
        try {
            s.closeOnCompletion();
        }
        catch (Throwable t) {
        }
    }

    /**
     * Base64 of the string's bytes in the platform default charset, so decoding must use the same
     * charset.
     */
    public String encodeStr(String decodedStr) {
        return new String(Base64.encodeBase64(decodedStr.getBytes()));
    }

    /**
     * Builds a text grid: a header line of Base64 column names joined by commas, then one line per
     * row of Base64 cell values. SQL NULL becomes the encoded text "NULL", and values over 1000
     * characters are cut to their first 900. Encoding each cell keeps embedded commas and newlines
     * from breaking the layout. limit 0 means no limit; otherwise the row counted past the limit
     * is still appended before returning, so limit 2 yields three data lines.
     */
    public String getJdbcResultDataGrid(ResultSet rs, long limit) throws Exception {
        String retval = "";
        long counter = 0;
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            for (int i=0; i<columnCount; i++){
                if (i==0){
                    retval = encodeStr(rsmd.getColumnName(i+1));
                }
                else {
                    retval = retval + "," + encodeStr(rsmd.getColumnName(i + 1));
                }
            }

            while (rs.next()) {
                retval = retval + "\n";
                for (int i=0; i<columnCount;i++){
                    String tVal = rs.getString(i+1);
                    if (rs.wasNull()) {
                        tVal = "NULL";
                    }

                    if (tVal.length() > 1000) {
                        tVal = tVal.substring(0, 900);
                    }

                    if (i==0){
                        retval = retval + encodeStr(tVal);
                    }
                    else {
                        retval = retval + "," + encodeStr(tVal);
                    }
                }

                counter++;
                if (limit == 0) {
                    continue;
                }
                else {
                    if (counter <= limit) {
                        continue;
                    }
                    else {
                        return retval;
                    }
                }
            }
        }
        catch (Exception e) {
            this.dispose(rs);
            throw e;
        }
        finally {
            PG.dispose(rs);
        }

        return retval;
    }

    /**
     * Plain-text version: names and values are joined by ", " without encoding, NULL is shown as
     * NULL and nothing is truncated. The same limit rule applies, so limit 1 gives two rows.
     */
    public String getQueryResultSample(ResultSet rs, long limit) throws Exception {
        String retval = "";
        long counter = 0;
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            for (int i=0; i<columnCount; i++){
                if (i==0){
                    retval = rsmd.getColumnName(i+1);
                }
                else {
                    retval = retval + ", " + rsmd.getColumnName(i + 1);
                }
            }

            while (rs.next()) {
                retval = retval + "\n";
                for (int i=0; i<columnCount;i++){
                    String tVal = rs.getString(i+1);
                    if (rs.wasNull()){
                        tVal = "NULL";
                    }
                    if (i==0){
                        retval = retval + tVal;
                    }
                    else {
                        retval = retval  + ", " + tVal;
                    }
                }

                counter++;
                if (limit == 0) {
                    continue;
                }
                else {
                    if (counter <= limit) {
                        continue;
                    }
                    else {
                        return retval;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            this.dispose(rs);
            throw e;
        }
        finally {
            PG.dispose(rs);
        }

        return retval;
    }

    /**
     * Never throws; when a read fails it returns whatever text was built so far. With header false
     * the first row starts the text, since a newline is only added after existing content. Same
     * limit rule as above, where 0 reads all rows.
     */
    public String getQueryResultSampleIgnore(ResultSet rs, int limit, boolean header) {
        String retval = "";
        int counter = 0;
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            if (header) {
                for (int i=0; i<columnCount; i++){
                    if (i==0){
                        retval = rsmd.getColumnName(i+1);
                    }
                    else {
                        retval = retval + ", " + rsmd.getColumnName(i + 1);
                    }
                }
            }
            while (rs.next()) {
                if (retval.length() > 0) {
                    retval = retval + "\n";
                }

                for (int i=0; i<columnCount;i++){
                    String tVal = rs.getString(i+1);
                    if (rs.wasNull()) {
                        tVal = "NULL";
                    }

                    if (i==0){
                        retval = retval + tVal;
                    }
                    else {
                        retval = retval  + ", " + tVal;
                    }
                }

                counter++;
                if (limit == 0) {
                    continue;
                }
                else {
                    if (counter <= limit) {
                        continue;
                    }
                    else {
                        return retval;
                    }
                }
            }
        }
        catch (Exception e) {
            this.dispose(rs);
            return retval;
        }
        finally {
            PG.dispose(rs);
        }

        return retval;
    }

    /**
     * Reads the first row's first column as text and parses it as a long. No row, a SQL NULL or
     * non-numeric text returns 0, and the result set is closed either way.
     */
    public long getQueryResultSampleTupleInteger(ResultSet rs) {
        long retval = 0;
        try {
            if (rs.next()){
                String str = rs.getString(1);
                retval = Long.valueOf(str);
            }
        }
        catch (Exception e) {
            this.dispose(rs);
            return retval;
        }
        finally {
            this.dispose(rs);
        }

        return retval;
    }

    /**
     * Prepares the text without parameters, so any values must be inline, and returns the driver's
     * update count. Only SQLException is logged together with the query; other failures pass
     * through the finally block unlogged.
     */
    public long executeUpdate(String catalog, String query) throws Exception {
        PreparedStatement ps = null;
        long update_count = 0;

        try {
            connect(this, catalog);
            ps = this.connection.prepareStatement(query);
            update_count = ps.executeUpdate();
            this.dispose(ps);
            return update_count;
        }
        catch (SQLException e) {
            this.dispose(ps);
            Helper.stdErr(query);
            throw e;
        }
        finally {
            PG.dispose(ps);
        }
    }

    /**
     * Same as above on the default catalog, with nothing logged.
     */
    public long executeUpdate(String query) throws Exception {
        PreparedStatement ps = null;
        long update_count = 0;

        try {
            connect(this, "default");
            ps = this.connection.prepareStatement(query);
            update_count = ps.executeUpdate();
            this.dispose(ps);
            return update_count;
        }
        catch (SQLException e) {
            this.dispose(ps);
            throw e;
        }
        finally {
            PG.dispose(ps);
        }
    }

    /**
     * Connects to mppCatalog only when no connection object exists yet. A closed but non-null
     * connection is returned as it is; connect() is the method that checks isOpen.
     */
    public Connection getConnectionObject(BaseStep step) throws Exception {
        if (this.connection == null) {
            connect(step, mppCatalog);
        }
        return this.connection;
    }

    /**
     * Swallows every failure, including a null argument, so it can be called on paths where the
     * object may never have been created.
     */
    public void dispose(ResultSet object) {
        try {
            object.close();
            object = null;
        }
        catch (Exception e) {

        }
    }

    public void dispose(Statement object) {
        try {
            object.close();
            object = null;
        }
        catch (Exception e) {

        }
    }

    /**
     * Same quiet close for prepared statements.
     */
    public void dispose(PreparedStatement object) {
        try {
            object.close();
        }
        catch (Exception e) {

        }
    }

    /* Wraps a driver loaded through its own class loader so that DriverManager will hand it out. */
    class DriverShim implements Driver {
        /**
         * The driver instance from the jar's class loader. Every method except getParentLogger
         * forwards to it.
         */
        private Driver driver;
        DriverShim(Driver d) {
            this.driver = d;
        }

        public boolean acceptsURL (String u) throws SQLException {
            return this.driver.acceptsURL(u);
        }

        public Connection connect(String u, Properties p) throws SQLException {
            return this.driver.connect(u, p);
        }

        public int getMajorVersion() {
            return this.driver.getMajorVersion();
        }

        public int getMinorVersion() {
            return this.driver.getMinorVersion();
        }

        public DriverPropertyInfo[] getPropertyInfo(String u, Properties p)throws SQLException {
            return this.driver.getPropertyInfo(u, p);
        }

        public boolean jdbcCompliant() {
            return this.driver.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return null;
        }
    }

    /**
     * Case-insensitive comparison after trimming both sides. Throws NullPointerException when
     * either argument is null.
     */
    public boolean match(String str1, String str2) {
        return str1.toLowerCase().trim().equals(str2.toLowerCase().trim());
    }

    /**
     * Maps null, "" and any case or padding of "default" to null, which DatabaseMetaData treats as
     * not narrowing by catalog. Example: " Default " gives null, while "SALES" stays "SALES".
     */
    public String getNullCatalog(String databaseName) {
        if (databaseName == null) {
            return null;
        }
        if (databaseName.length() <= 0) {
            return null;
        }

        if (match(databaseName, "DEFAULT")) {
            return null;
        }

        return databaseName;
    }

    /**
     * Runs any statement on the default catalog. Returns 0 when it produced a result set,
     * otherwise the update count, which JDBC reports as -1 for statements without one. Failures
     * are rethrown. The error log is skipped when the lowercased text starts with "drop" or
     * "truncate"; the prefix test does not trim, so " drop t" is still logged.
     */
    public long execute(String query) throws Exception {
        PreparedStatement ps = null;
        long rowsAffected = -1;

        try {
            Helper.stdInfo(query);
            connect(this, "default");
            ps = this.connection.prepareStatement(query);
            if (ps.execute()) {
                rowsAffected = 0;
            }
            else {
                rowsAffected = ps.getUpdateCount();
            }
            this.dispose(ps);
            return rowsAffected;
        }
        catch (Exception e) {
            if (!query.toLowerCase().startsWith("drop") && !query.toLowerCase().startsWith("truncate")) {
                Helper.stdErr("Failed: " + query);
            }
            throw e;
        }
        finally {
            this.dispose(ps);
        }
    }

    /**
     * Uses the connection field as it is, without connecting, so the caller must have opened it.
     * Only SQLException is turned into false; other failures reach the caller.
     */
    public boolean executeIgnore(String query) {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(query);
            ps.execute();
            this.dispose(ps);
            return true;
        }
        catch (SQLException e) {
            this.dispose(ps);
            return false;
        }
        finally {
            this.dispose(ps);
        }
    }

    /**
     * Same as executeIgnore, but prints the stack trace on failure.
     */
    public boolean executeNoIgnore(String query) {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(query);
            ps.execute();
            this.dispose(ps);
            return true;
        }
        catch (SQLException e) {
            e.printStackTrace();
            this.dispose(ps);
            return false;
        }
        finally {
            this.dispose(ps);
        }
    }

    /**
     * Connects to the default catalog and runs the statement without any logging. switchDB uses it
     * for its USE statements, and its failures are rethrown.
     */
    public long executeSilent(String query) throws Exception {
        PreparedStatement ps = null;
        long rowsAffected = -1;
        try {
            connect(this, "default");
            ps = this.connection.prepareStatement(query);
            if (ps.execute()) {
                rowsAffected = 0;
            }
            else {
                rowsAffected = ps.getUpdateCount();
            }

            this.dispose(ps);

            return rowsAffected;
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            this.dispose(ps);
        }
    }

    /**
     * Same result rule as execute(query), on the given catalog and without logging.
     */
    public long execute(String catalog, String query) throws Exception {
        PreparedStatement ps = null;
        long rowsAffected = -1;

        try {
            connect(this, catalog);
            ps = this.connection.prepareStatement(query);
            if (ps.execute()) {
                rowsAffected = 0;
            }
            else {
                rowsAffected = ps.getUpdateCount();
            }

            this.dispose(ps);

            return rowsAffected;
        }
        catch (SQLException e) {
            this.dispose(ps);
            throw e;
        }
        finally {
            this.dispose(ps);
        }
    }

    /**
     * Turns the query's rows into key/value pairs after expanding the query with step.getVarData.
     * A one-column result gives every value the key "DEFAULT". With two or more columns, the first
     * column, uppercased and trimmed, is the key, the second is the value, and the rest are
     * ignored. Failures are logged to the step, and the rows read so far are returned; a null
     * first column throws on toUpperCase and ends the read there.
     */
    public List<ControlTestRow> runControlTest(BaseStep step, String query) {
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        int numColumns = 0;

        List<ControlTestRow> ctRowList = new ArrayList<>();
        try {
            rs = this.getResultSet(step.getVarData(query));
            rsmd = rs.getMetaData();
            numColumns = rsmd.getColumnCount();
            if (numColumns == 1) {
                while (rs.next()) {
                    ControlTestRow ctRow = new ControlTestRow("DEFAULT",
                            rs.getString(1));
                    ctRowList.add(ctRow);
                }
            }
            else if (numColumns >= 2) {
                while (rs.next()) {
                    ControlTestRow ctRow = new ControlTestRow(rs.getString(1).toUpperCase().trim(),
                            rs.getString(2));
                    ctRowList.add(ctRow);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            step.dbLogError(query, e);
        }
        finally{
            Helper.unlock(this, rs);
        }
        return  ctRowList;
    }

    /**
     * Same as getQueryTuple(catalog, query).
     */
    public String getQueryValueString(String catalog, String query) throws Exception {
        return getQueryTuple(catalog, query);
    }

    /**
     * Parses the trimmed text from getQueryTuple as a long. A SQL NULL or non-numeric value
     * throws.
     */
    public long getQueryValueLong(String catalog, String query) throws Exception {
        return Long.parseLong(getQueryValueString(catalog, query).trim());
    }

    /**
     * Wraps the live result set. Its statement closes with it because getResultSet set
     * closeOnCompletion.
     */
    public MaestroResultSet getMaestroResultSet(String query) throws Exception {
        return new MaestroResultSet(getResultSet(query));
    }

    /**
     * On failure Helper.unlock(this) runs before the exception is rethrown.
     */
    public List<String> getMaestroResultSetData(String query) throws Exception {
        try {
            return getMaestroResultSet(query).getMaestroResultSet();
        }
        catch (Exception e) {
            Helper.unlock(this);
            throw e;
        }
    }

    /**
     * Runs one statement for a step after expanding its variables with step.getVarData, while the
     * logs show the unexpanded text. Update counts of 0 or less are logged as 0. For the snowflake
     * job type a returned result set is read as a row count from its first cell; other
     * result-producing statements are logged without a count. Returns false after logging the
     * driver's message, instead of throwing.
     */
    public boolean executeQuery(BaseStep step, String catalog, String query) {
        PreparedStatement ps = null;
        long rows = 0;
        try {
            try {
                connect(step, catalog);
                ps = this.connection.prepareStatement(step.getVarData(query));
                boolean isResultAvailable = ps.execute();
                if (isResultAvailable == false) {
                    rows = ps.getUpdateCount();
                    if (rows > 0) {
                        step.dbLogInfoSQL(rows, query);
                    }
                    else {
                        step.dbLogInfoSQL(0, query);
                    }
                }
                else {
                    if (step.job.jobType == JobTypes.SNOWFLAKE) {
                        rows = getQueryResultSampleTupleInteger(ps.getResultSet());
                        step.dbLogInfoSQL(rows, query);
                    }
                    else {
                        step.dbLogInfo(query);
                    }
                }

                return true;
            }
            catch (Exception e) {
                String exception = getString(e);
                if (Helper.isNullOrEmptyStr(exception) == false) {
                    step.dbLogErrorSQL(query, exception);
                }
                e.printStackTrace();
                Helper.dispose(ps);
                return false;
            }
        }
        finally {
            Helper.dispose(ps);
        }
    }

    /**
     * Runs the queries in order in one transaction where the driver allows one, so a failing query
     * rolls back the ones before it; true when all ran.
     */
    public boolean executeQueriesInTransaction(BaseStep step, String catalog, String... queries) throws Exception {
        Connection transaction = connect(step, catalog);
        try {
            // Drivers that refuse manual commit are tolerated. Autocommit then stays on, the
            // getAutoCommit check below skips commit and rollback, and each query stands on its
            // own.
            try { transaction.setAutoCommit(false); } catch (Exception e) { }
            boolean done = true;
            for (String query : queries) {
                // The && short-circuits, so after the first false no further query runs.
                // executeQuery reports failures as false rather than throwing, so the loop itself
                // does not stop on an exception.
                done = done && executeQuery(step, catalog, query);
            }
            if (!transaction.getAutoCommit()) {
                if (done) transaction.commit(); else transaction.rollback();
            }
            return done;
        }
        finally {
            // Autocommit is switched back on at every exit, so the shared connection is left in
            // auto-commit mode for later callers.
            try { transaction.setAutoCommit(true); } catch (Exception e) { }
        }
    }

    /**
     * Runs like executeQuery, but logs to standard output with the connection name and catalog.
     * Positive update counts, and snowflake result counts, are added as step metrics under the
     * record's catalog.schema.table. This happens in the finally block, so it still runs when
     * logging throws.
     */
    public boolean executeQueryLessVerbose(OnstageRecord record, String catalog, String query) {
        PreparedStatement ps = null;
        long rows = 0;
        try {
            try {
                connect(record.step, catalog);
                ps = this.connection.prepareStatement(record.step.getVarData(query));
                boolean isResultAvailable = ps.execute();
                if (isResultAvailable == false) {
                    rows = ps.getUpdateCount();
                    if (rows > 0) {
                        Helper.stdInfo("SQL: " + connectionName + ": "  + catalog, query + ", Rows: " + rows);
                    }
                    else {
                        if (rows > 0) {
                            Helper.stdInfo("SQL: " + connectionName + ": "  + catalog, query);
                        }
                    }
                }
                else {
                    if (record.step.job.jobType == JobTypes.SNOWFLAKE) {
                        rows = getQueryResultSampleTupleInteger(ps.getResultSet());
                        Helper.stdInfo("SQL: " + connectionName + ": " + catalog, query + ", Rows: " + rows);
                    }
                    else {
                        Helper.stdInfo("SQL: " + connectionName + ": " + catalog, query);
                    }
                }

                return true;
            }
            catch (Exception e) {
                String exception = getString(e);
                if (Helper.isNullOrEmptyStr(exception) == false) {
                    record.step.dbLogErrorSQL(query, exception);
                }
                e.printStackTrace();
                Helper.dispose(ps);
                return false;
            }
        }
        finally {
            Helper.dispose(ps);
            if (rows > 0) {
                record.step.addMetrics(record.targetCatalog + "." + record.targetSchema + "." + record.targetTable, Helper.getMetricsType(query), "" + rows);
            }
        }
    }

    /**
     * Logs through record.info. A statement containing "copy" anywhere, in any case, is shortened
     * when longer than 50 characters to its first 45 characters followed by "... : " and the
     * count; a 60-character COPY statement keeps characters 0 to 44. Metrics are added as in the
     * method above.
     */
    public boolean executeQueryLessVerbose(OnstageRecordV2 record, String catalog, String query) {
        PreparedStatement ps = null;
        long rows = 0;
        try {
            try {
                connect(record.step, catalog);
                ps = this.connection.prepareStatement(record.step.getVarData(query));
                boolean isResultAvailable = ps.execute();
                if (isResultAvailable == false) {
                    rows = ps.getUpdateCount();
                    if (query.toLowerCase().contains("copy")) {
                        if (query.length() > 50) {
                            record.info(query.substring(0, 45) + "... : " + rows);
                        }
                        else {
                            record.info(query + " : " + rows);
                        }
                    }
                    else {
                        record.info(query + ": " + rows);
                    }
                }
                else {
                    if (record.step.job.jobType == JobTypes.SNOWFLAKE) {
                        rows = getQueryResultSampleTupleInteger(ps.getResultSet());
                        record.info(query + ", Rows: " + rows);
                    }
                    else {
                        record.info (query + ", Rows: " + rows);
                    }
                }

                return true;
            }
            catch (Exception e) {
                String exception = getString(e);
                if (Helper.isNullOrEmptyStr(exception) == false) {
                    record.step.dbLogErrorSQL(query, exception);
                }
                e.printStackTrace();
                Helper.dispose(ps);
                return false;
            }
        }
        finally {
            Helper.dispose(ps);
            if (rows > 0) {
                record.step.addMetrics(record.targetCatalog + "." + record.targetSchema + "." + record.targetTable, Helper.getMetricsType(query), "" + rows);
            }
        }
    }

    /**
     * After a successful statement on a TEMP_TABLE, runStatistics runs when the affected row count
     * exceeds the job's $SYSTEM_STATISTICS_THRESHOLD. With a threshold of 1000, an insert of 1500
     * rows refreshes statistics and one of 1000 does not. Error logs carry the expanded query.
     */
    public boolean executeQuery(BaseStep step, BaseMeta meta, String query) {
        long rows = 0;
        PreparedStatement ps = null;
        try {
            try {
                connect(step, meta.catalogName);
                ps = this.connection.prepareStatement(step.getVarData(query));
                boolean isResultAvailable = ps.execute();
                if (isResultAvailable == false) {
                    rows = ps.getUpdateCount();
                    if (rows > 0) {
                        step.dbLogInfoSQL(rows, query);
                    }
                    else {
                        step.dbLogInfo(query);
                    }
                }
                else {
                    if (step.job.jobType == JobTypes.SNOWFLAKE) {
                        rows = getQueryResultSampleTupleInteger(ps.getResultSet());
                        step.dbLogInfoSQL(rows, query);
                    }
                    else {
                        step.dbLogInfo(query);
                    }
                }

                if (meta.objectType == MetaTypes.TEMP_TABLE && rows > step.job.jobVariables.getVariableValueInt("$SYSTEM_STATISTICS_THRESHOLD")) {
                    runStatistics(meta);
                }
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                String exception = getString(e);
                if (Helper.isNullOrEmptyStr(exception) == false) {
                    step.dbLogErrorSQL(step.getVarData(query), exception);
                }
                Helper.dispose(ps);
                return false;
            }
        }
        finally {
            Helper.dispose(ps);
        }
    }

    /**
     * Same as executeQuery with meta, plus a Rows_Inserted metric for meta's table path whenever a
     * positive count is known, whatever kind of statement ran.
     */
    public boolean executeQuery_InsertMetrics(BaseStep step, BaseMeta meta, String query) {
        long rows = 0;
        PreparedStatement ps = null;
        try {
            try {
                connect(step, meta.catalogName);
                ps = this.connection.prepareStatement(step.getVarData(query));
                boolean isResultAvailable = ps.execute();
                if (isResultAvailable == false) {
                    rows = ps.getUpdateCount();
                    if (rows > 0) {
                        step.dbLogInfoSQL(rows, query);
                        Helper.addMetrics(step, meta.getTablePath(), MetricsType.Rows_Inserted, meta.objectType.toString(), "" + rows, "");
                    }
                    else {
                        step.dbLogInfo(query);
                    }
                }
                else {
                    if (step.job.jobType == JobTypes.SNOWFLAKE) {
                        rows = getQueryResultSampleTupleInteger(ps.getResultSet());
                        step.dbLogInfoSQL(rows, query);
                        if (rows > 0) {
                            Helper.addMetrics(step, meta.getTablePath(), MetricsType.Rows_Inserted, meta.objectType.toString(), "" + rows, "");
                        }
                    }
                    else {
                        step.dbLogInfo(query);
                    }
                }

                if (meta.objectType == MetaTypes.TEMP_TABLE && rows > step.job.jobVariables.getVariableValueInt("$SYSTEM_STATISTICS_THRESHOLD")) {
                    runStatistics(meta);
                }
                return true;
            }
            catch (Exception e) {
                String exception = getString(e);
                if (Helper.isNullOrEmptyStr(exception) == false) {
                    step.dbLogErrorSQL(step.getVarData(query), exception);
                }
                e.printStackTrace();
                Helper.dispose(ps);
                return false;
            }
        }
        finally {
            Helper.dispose(ps);
        }
    }

    /**
     * Behaves like the three-argument executeQuery; only the error log differs, carrying the
     * expanded query.
     */
    public boolean executeQuery(BaseStep step, String catalog, String schema, String table, String query) {
        PreparedStatement ps = null;
        long rows = 0;
        try {
            try {
                connect(step, catalog);
                ps = this.connection.prepareStatement(step.getVarData(query));
                boolean isResultAvailable = ps.execute();
                if (isResultAvailable == false) {
                    rows = ps.getUpdateCount();
                    if (rows > 0) {
                        step.dbLogInfoSQL(rows, query);
                    }
                    else {
                        step.dbLogInfoSQL(0, query);
                    }
                }
                else {
                    if (step.job.jobType == JobTypes.SNOWFLAKE) {
                        rows = getQueryResultSampleTupleInteger(ps.getResultSet());
                        step.dbLogInfoSQL(rows, query);
                    }
                    else {
                        step.dbLogInfo(query);
                    }
                }

                return true;
            }
            catch (Exception e) {
                String exception = getString(e);
                if (Helper.isNullOrEmptyStr(exception) == false) {
                    step.dbLogErrorSQL(step.getVarData(query), exception);
                }
                e.printStackTrace();
                Helper.dispose(ps);
                return false;
            }
        }
        finally {
            Helper.dispose(ps);
        }
    }

    /**
     * Keeps the query text out of the logs. Successes log Crypt.md5 of the unexpanded text, and
     * failures log the driver message with an empty query.
     */
    public boolean executeQueryHidden(BaseStep step, String catalog, String query) {
        PreparedStatement ps = null;
        try {
            try {
                connect(step, catalog);
                ps = this.connection.prepareStatement(step.getVarData(query));
                boolean isResultAvailable = ps.execute();
                if (isResultAvailable == false) {
                    long rows = ps.getUpdateCount();
                    if (rows > 0) {
                        step.dbLogInfoSQL(rows, "Hidden SQL: " + Crypt.md5(query));
                    }
                    else {
                        step.dbLogInfoSQL(0, "Hidden SQL: " + Crypt.md5(query));
                    }
                }
                else {
                    step.dbLogInfo("Hidden SQL: " + Crypt.md5(query));
                }

                return true;
            }
            catch (Exception e) {
                String exception = getString(e);
                if (Helper.isNullOrEmptyStr(exception) == false) {
                    step.dbLogErrorSQL("", exception);
                }
                e.printStackTrace();
                Helper.dispose(ps);
                return false;
            }
        }
        finally {
            Helper.dispose(ps);
        }
    }

    /**
     * Logs the query through step.info on success and step.error on failure, and returns the
     * outcome instead of throwing. Update counts are not read.
     */
    public boolean executeQueryIgnore(BaseStep step, String catalog, String query) {
        PreparedStatement ps = null;
        try {
            connect(step, catalog);
            ps = this.connection.prepareStatement(step.getVarData(query));
            ps.execute();
            step.info(query);
            return true;
        }
        catch (Exception e) {
            step.error(query);
            e.printStackTrace();
            return false;
        }
        finally {
            Helper.dispose(ps);
        }
    }

    /**
     * Never reports failure to the caller; verbose only adds the stack trace to the warning line.
     */
    public void executeQueryIgnoreSilent(BaseStep step, String catalog, String query, boolean verbose) {
        PreparedStatement ps = null;
        try {
            connect(step, catalog);
            ps = this.connection.prepareStatement(step.getVarData(query));
            ps.execute();
            step.info(query);
        }
        catch (Exception e) {
            if (verbose) {
                step.info("Warning!! Cannot execute sql: " + query);
                e.printStackTrace();
            }
            else {
                step.info("Warning!! Cannot execute sql: " + query);
            }
        }
        finally {
            Helper.dispose(ps);
        }
    }

    /**
     * Returns the exception message, or "" when there is none; a null message is caught through
     * its NullPointerException. The executeQuery methods use the empty result to skip the error
     * log.
     */
    String getString(Exception exp) {
        try {
            String output = exp.getMessage().toString();
            if (!Helper.isNullOrEmptyStr(output)) {
                return output;
            }
            else {
                return "";
            }
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Each entry is IntegratorColumn.dump() of one column's metadata. The original cause is
     * printed and replaced by a generic exception, so callers only see "Error getting column
     * metadata..".
     */
    public List<String> getColumnNamesFromQuery(String catalog, String query) throws Exception {
        ResultSetMetaData rsmd = null;
        ResultSet rs = null;
        List<String> output = null;
        try {
            output = new ArrayList<>();
            rs = getResultSet(catalog, query);
            rsmd = rs.getMetaData();

            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                IntegratorColumn col = new IntegratorColumn(rsmd.getColumnName(i),
                        rsmd.getColumnType(i),
                        rsmd.getColumnDisplaySize(i),
                        rsmd.getPrecision(i),
                        rsmd.getScale(i));
                output.add(col.dump());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new Exception ("Error getting column metadata..");
        }
        finally {
            Helper.dispose(rs);
        }

        return output;
    }

    /**
     * Builds a list of column names wrapped in quoteChar and joined by ", ", leaving out the
     * column that matches Helper.ELTM_TXID. Example with quoteChar ` and columns ID, NAME plus
     * that one: `ID`, `NAME`.
     */
    public String getColumnsQuotedCSVFromQueryNoTXID(String catalog, String query, String quoteChar) throws Exception {
        String output = "";
        for (IntegratorColumn ic: getIntegratorColumnsFromQuery(catalog, query)) {
            if (Helper.match(ic.getColumnName(), Helper.ELTM_TXID)) {
                continue;
            }

            if (output.length() > 0) {
                output = output + ", " + quoteChar + ic.getColumnName() + quoteChar;
            }
            else {
                output = quoteChar + ic.getColumnName() + quoteChar;
            }
        }
        return output;
    }

    /**
     * As above, but also leaves out names found in ignoreColumns by Helper.valueExists.
     */
    public String getColumnsQuotedCSVFromQueryNoTXIDWithIgnore(String catalog, String query, String quoteChar, List<String> ignoreColumns) throws Exception {
        String output = "";
        for (IntegratorColumn ic: getIntegratorColumnsFromQuery(catalog, query)) {
            if (Helper.valueExists(ignoreColumns, ic.getColumnName()) == true) {
            }
            else {
                if (Helper.match(ic.getColumnName(), Helper.ELTM_TXID)) {
                    continue;
                }

                if (output.length() > 0) {
                    output = output + ", " + quoteChar + ic.getColumnName() + quoteChar;
                }
                else {
                    output = quoteChar + ic.getColumnName() + quoteChar;
                }
            }
        }
        return output;
    }

    /**
     * Executes the query but reads no rows, only its metadata. Failures log the query and are
     * replaced by a generic exception.
     */
    public List<IntegratorColumn> getIntegratorColumnsFromQuery(String catalog, String query) throws Exception {
        ResultSetMetaData rsmd = null;
        ResultSet rs = null;
        List<IntegratorColumn> output = null;
        try {
            output = new ArrayList<>();
            rs = getResultSet(catalog, query);
            rsmd = rs.getMetaData();

            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                IntegratorColumn col = new IntegratorColumn(rsmd.getColumnName(i),
                        rsmd.getColumnType(i),
                        rsmd.getColumnDisplaySize(i),
                        rsmd.getPrecision(i),
                        rsmd.getScale(i));
                output.add(col);
            }

            return output;
        }
        catch (Exception e) {
            e.printStackTrace();
            Helper.stdErr(query);
            throw new Exception ("Error getting column metadata..");
        }
        finally {
            Helper.dispose(rs);
        }
    }

    /**
     * Converts each column to Column and lets updateDataType adapt its type to jobType.
     */
    public List<Column> getPlatformColumnsFromQuery(String catalog, String query, JobTypes jobType) throws Exception {
        List<Column> output = new ArrayList<>();
        for (IntegratorColumn ic: getIntegratorColumnsFromQuery(catalog, query)) {
            Column c = ic.getColumn();
            c.updateDataType(jobType);
            output.add(c);
        }

        return output;
    }

    /**
     * Reads the job's $QUERY_TRUNCATE template. When the value read back equals the variable name
     * itself, the truncate counts as not configured: it logs "Truncate: Skipped" and still returns
     * true. Otherwise $TARGET becomes meta's table path and executeQuery's result is returned;
     * other exceptions also yield true.
     */
    public boolean runTruncate(BaseMeta meta) {
        try {
            String variable = "$QUERY_TRUNCATE";
            String query = meta.step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
                meta.step.dbLogError("Truncate: Skipped");
            }
            else {
                return executeQuery(meta.step, meta.catalogName, query.replace("$TARGET", meta.getTablePath()));
            }
        }
        catch (Exception e) {
        }
        return true;
    }

    /**
     * Same as above with an explicit step, catalog and table path.
     */
    public boolean runTruncate(BaseStep step, String catalogName, String tablePath) {
        try {
            String variable = "$QUERY_TRUNCATE";
            String query = step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
                step.dbLogError("Truncate: Skipped");
            }
            else {
                return executeQuery(step, catalogName, query.replace("$TARGET", tablePath));
            }
        }
        catch (Exception e) {
        }
        return true;
    }

    /**
     * Skipped for snowflake and yellowbrick jobs. Otherwise it runs $QUERY_STATISTICS with $TARGET
     * replaced when the template is configured. All errors are swallowed.
     */
    public void runStatistics(BaseMeta meta) {
        try {
            if (meta.step.job.jobType == JobTypes.SNOWFLAKE || meta.step.job.jobType == JobTypes.YELLOWBRICK) {
                return;
            }

            String variable = "$QUERY_STATISTICS";
            if (Helper.isNullOrEmptyStr(variable)) {
                return;
            }
            String query = meta.step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.executeQuery(meta.step, meta.catalogName, query.replace("$TARGET", meta.getTablePath()));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Redshift jobs pick the statement from the catalog: a negative minimum sortkey in
     * pg_table_def for the table leads to VACUUM REINDEX, otherwise plain VACUUM, both run on
     * meta's catalog. That lookup goes through getQueryTuple on the default catalog. Other engines
     * use the $QUERY_VACUUM template, while snowflake and yellowbrick jobs return first and do
     * nothing.
     */
    public void runVacuum(BaseMeta meta) {
        try {
            if (meta.step.job.jobType == JobTypes.SNOWFLAKE || meta.step.job.jobType == JobTypes.YELLOWBRICK) {
                return;
            }

            if (meta.step.job.jobType == JobTypes.REDSHIFT) {
                if (Helper.isTrue(getQueryTuple("select case when min(sortkey) <0 then 'TRUE' else 'FALSE' end as is_interleaved from pg_catalog.pg_table_def where upper(tablename) = upper('" + meta.tableOrViewName + "') " +
                                "and upper(schemaname) = upper('" + meta.schemaName + "')"))) {
                    executeQuery(meta.step, meta.catalogName, "VACUUM REINDEX " + meta.getTablePath());
                } else {
                    executeQuery(meta.step, meta.catalogName, "VACUUM " + meta.getTablePath());
                }

                return;
            }

            String variable = "$QUERY_VACUUM";
            if (Helper.isNullOrEmptyStr(variable)) {
                return;
            }
            String query = meta.step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.executeQuery(meta.step, meta.catalogName, query.replace("$TARGET", meta.getTablePath()));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * The drop helpers share one pattern: read the template, treat a value equal to the variable
     * name as not configured, substitute $TARGET and swallow failures. This one runs through the
     * step's logging on meta's catalog.
     */
    public void dropTable(BaseMeta meta) {
        try {
            String variable = "$QUERY_DROP_TABLE";
            String query = meta.step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.executeQuery(meta.step, meta.catalogName, query.replace("$TARGET", meta.getTablePath()));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Job-level variant: runs through execute on the default catalog without step logging, with
     * target used verbatim.
     */
    public void dropTable(Job job, String target) {
        try {
            String variable = "$QUERY_DROP_TABLE";
            String query = job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.execute(query.replace("$TARGET", target));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Runs on mppCatalog, with table_path used verbatim.
     */
    public void dropTable(BaseStep step, String table_path) {
        try {
            String variable = "$QUERY_DROP_TABLE";
            String query = step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.executeQuery(step, mppCatalog, query.replace("$TARGET", table_path));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * target is turned into a full path by meta.getTablePath(target).
     */
    public void dropTable(BaseMeta meta, String target) {
        try {
            String variable = "$QUERY_DROP_TABLE";
            String query = meta.step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.executeQuery(meta.step, meta.catalogName, query.replace("$TARGET", meta.getTablePath(target)));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * tableName is turned into a full path by meta.getTablePath(tableName) before $QUERY_DROP_VIEW
     * runs on meta's catalog.
     */
    public void dropView(BaseMeta meta, String tableName) {
        try {
            String variable = "$QUERY_DROP_VIEW";
            String query = meta.step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.executeQuery(meta.step, meta.catalogName, query.replace("$TARGET", meta.getTablePath(tableName)));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Fills $TARGET with meta's path and $SELECT_QUERY with the select, then returns
     * executeQuery's outcome. When $QUERY_VIEW_CREATE is not configured it does nothing and
     * returns true; it returns false only when building the query throws.
     */
    public boolean createView(BaseMeta meta, String selectQuery) {
        try {
            String variable = "$QUERY_VIEW_CREATE";
            String query = meta.step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                return this.executeQuery(meta.step, meta.catalogName, query.replace("$TARGET", meta.getTablePath()).replace("$SELECT_QUERY", selectQuery));
            }
            return true;
        }
        catch (Exception e) {
            meta.step.dbLogError(e);
            return false;
        }
    }

    /**
     * Runs $QUERY_DROP_VIEW on mppCatalog, with view_path used verbatim.
     */
    public void dropView(BaseStep step, String view_path) {
        try {
            String variable = "$QUERY_DROP_VIEW";
            String query = step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.executeQuery(step, mppCatalog, query.replace("$TARGET", view_path));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Job-level view drop through execute on the default catalog.
     */
    public void dropView(Job job, String target) {
        try {
            String variable = "$QUERY_DROP_VIEW";
            String query = job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.execute(query.replace("$TARGET", target));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Drops through $QUERY_DROP_EXTERNAL_TABLE, with target expanded by meta.getTablePath(target).
     */
    public void dropExternalTable(BaseMeta meta, String target) {
        try {
            String variable = "$QUERY_DROP_EXTERNAL_TABLE";
            String query = meta.step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.executeQuery(meta.step, meta.catalogName, query.replace("$TARGET", meta.getTablePath(target)));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Job-level external-table drop through execute on the default catalog, with target used
     * verbatim.
     */
    public void dropExternalTable(Job job, String target) {
        try {
            String variable = "$QUERY_DROP_EXTERNAL_TABLE";
            String query = job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.execute(query.replace("$TARGET", target));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Drops meta's own view path on meta's catalog.
     */
    public void dropView(BaseMeta meta) {
        try {
            String variable = "$QUERY_DROP_VIEW";
            String query = meta.step.job.jobVariables.getVariableValue(variable);
            if (Helper.match(variable, query)) {
            }
            else {
                this.executeQuery(meta.step, meta.catalogName, query.replace("$TARGET", meta.getTablePath()));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Copies meta's table into a cache table named by Helper.getCacheNameGUID, placed in mppSchema
     * of mppCatalog. connect comes first because executeIgnore uses the connection field directly.
     * The drop is allowed to fail when no earlier cache exists. $QUERY_CACHE_BUILDER gets $TARGET,
     * $SOURCE and $MAX_CACHE_SIZE; a row_limit of 500 becomes "500". Every failure ends in the
     * same error log and false.
     */
    public boolean buildCache(BaseMeta meta, int row_limit) {
        try {
            String db = mppCatalog;
            String schema = mppSchema;
            String cache_name = Helper.getCacheNameGUID(meta.step).toUpperCase().trim();
            connect(meta.step, mppCatalog);
            this.executeIgnore(meta.step.job.jobVariables.getVariableValue("$QUERY_DROP_TABLE").replace(
                    "$TARGET", meta.quote(schema) + "." + meta.quote(cache_name)));

            String query = meta.step.job.jobVariables.getVariableValue("$QUERY_CACHE_BUILDER").replace(
                            "$TARGET", meta.quote(schema) + "." + meta.quote(cache_name)).replace("$SOURCE", meta.getTablePath()).
                    replace("$MAX_CACHE_SIZE", "" + row_limit);
            if (this.executeQuery(meta.step, db, query)) {
                meta.step.dbLogInfo(Helper.cacheMessage(cache_name));
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        meta.step.dbLogError("Error building cache for " + meta.step.stepType + " (" + meta.step.stepName + ")");
        return false;
    }

    /**
     * Writes the Base64 grid from getJdbcResultDataGrid for the $QUERY_PREVIEW_CACHE result to
     * dataFile, replacing its contents. The grid can hold one row more than row_limit. Returns
     * false and logs an error on any failure.
     */
    public boolean buildJdbcCache(BaseMeta meta, int row_limit, File dataFile) {
        ResultSet rs = null;
        try {
            connect(meta.step, meta.catalogName);
            String query = meta.step.job.jobVariables.getVariableValue("$QUERY_PREVIEW_CACHE").replace("$TARGET", this.getTablePath(meta.catalogName,
                    meta.schemaName,
                    meta.tableOrViewName)).replace("$LIMIT", "" + row_limit);
            rs = this.getResultSet(query);
            FileUtils.write(dataFile, getJdbcResultDataGrid(rs, row_limit), Charset.defaultCharset());
            meta.step.dbLogInfo(Helper.cacheMessage(dataFile.getName()));
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (rs != null) {
                Helper.dispose(rs);
            }
        }

        meta.step.dbLogError("Error building cache for " + meta.step.stepType + " (" + meta.step.stepName + ")");
        return false;
    }

    /**
     * Returns -1 instead of throwing, so -1 means the count failed.
     */
    public long getRowCount(String catalog, String table_path) {
        try {
            return getRowCountLong(catalog, table_path);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * table_path goes into the SQL verbatim, so it must already be quoted as the database expects.
     * parseLong rejects a null or decimal count text such as "12.0".
     */
    long getRowCountLong(String catalog, String table_path) throws Exception {
        String query = "select count(*) from " + table_path;
        String rowCountStr = getQueryValueString(catalog, query);
        return Long.parseLong(rowCountStr);
    }

    /**
     * Joins enclosed column names with commas. The cap is checked after appending, so with
     * Helper.SORT_COL_MAX equal to 3 the first four columns are used.
     */
    String getSortColumns(BaseStep step, List<Column> columnsList) {
        int counter = 0;

        String output = "";
        for (Column c: columnsList) {
            if (output.length() == 0) {
                output = step.getEncloser() + c.columnName + step.getEncloser();
            }
            else {
                output = output + "," + step.getEncloser() + c.columnName + step.getEncloser();
            }

            if (counter >= Helper.SORT_COL_MAX) {
                break;
            }

            counter++;
        }

        return output;
    }

    /**
     * Makes the target table fit the source before a load. The source must exist. A missing target
     * is created from $QUERY_CTAS using an empty select of the source. An existing target gets
     * wider types for mismatched columns and gets missing columns added. Sort columns come from
     * the parallel node when the sender is one and supplies any, otherwise from the first source
     * columns. Returns false on the first failed step or exception, logging to the step.
     */
    public boolean assertTargetMppTable(BaseStep step,
                                        String sourceCatalog,
                                        String sourceSchema,
                                        String sourceTable,
                                        String targetCatalog,
                                        String targetSchema,
                                        String targetTable,
                                        Object sender) {

        String sort_columns = "";

        if (sender instanceof ParallelJdbcProcessorNode) {
            ParallelJdbcProcessorNode node = (ParallelJdbcProcessorNode) sender;
            sort_columns = node.getSortColumnsCSV();
        }

        try {
            boolean sourceExists = mppTableExists(step, sourceCatalog, sourceSchema, sourceTable);
            boolean targetExists = mppTableExists(step, targetCatalog, targetSchema, targetTable);

            if (sourceExists == false) {
                step.dbLogError("Source table does not exist: " + sourceTable);
                return false;
            }

            List<Column> sourceColumns = getMppColumnsFromTable(step.job.jobType.toString(), sourceCatalog, sourceSchema, sourceTable);

            if (sort_columns.isEmpty()) {
                sort_columns = getSortColumns(step, sourceColumns);
            }

            if (targetExists == false) {
                step.dbLogError("Target table does not exist..creating: " + targetTable);
                String create_query = step.getVarData("$QUERY_CTAS");
                // For clickhouse jobs, $COLUMNS takes sort_columns. The firebolt test below is a
                // separate if, so a clickhouse query also passes through its else branch, where
                // the placeholders are already gone. Firebolt always uses getSortColumns and
                // ignores a node-supplied list.
                if (step.job.jobType == JobTypes.CLICKHOUSE) {
                    create_query = create_query.replace("$TARGET", tbl(step, targetCatalog, targetSchema, targetTable)
                    ).replace("$COLUMNS", sort_columns
                    ).replace("$SELECT_QUERY", "select * from " + tbl(step, sourceCatalog, sourceSchema, sourceTable) + " where 1=0");
                }
                if (step.job.jobType == JobTypes.FIREBOLT) {
                    create_query = create_query.replace("$TARGET", tbl(step, targetCatalog, targetSchema, targetTable)
                    ).replace("$COLUMNS", getSortColumns(step, sourceColumns)
                    ).replace("$SELECT_QUERY", "select * from " + tbl(step, sourceCatalog, sourceSchema, sourceTable) + " where 1=0");
                }
                else {
                    create_query = create_query.replace("$TARGET", tbl(step, targetCatalog, targetSchema, targetTable)
                    ).replace("$SELECT_QUERY", "select * from " + tbl(step, sourceCatalog, sourceSchema, sourceTable) + " where 1=0");
                }
                return  executeQuery(step, targetCatalog, create_query);
            }
            else {
                List<Column> targetColumns = getMppColumnsFromTable(step.job.jobType.toString(), targetCatalog, targetSchema, targetTable);
                for (Column tc: targetColumns) {
                    // Helper.getColumnExistsWithDifferentDataType pairs a target column with a
                    // same-named source column of another type. A change is made only when the
                    // number Helper.extractNumber reads from the source type is larger, for
                    // example 200 against 100, so a narrower source never shrinks the target.
                    Column sc = Helper.getColumnExistsWithDifferentDataType(sourceColumns, tc);
                    if (sc != null) {
                        if (Helper.extractNumber(sc.dataType) > Helper.extractNumber(tc.dataType)) {
                            // Snowflake changes the column type in place, using a three-part table
                            // name.
                            if (step.job.jobType == JobTypes.SNOWFLAKE) {
                                String alterQuery = "alter table " + Helper.dQuoteStr(targetCatalog) + "." + Helper.dQuoteStr(targetSchema) + "."
                                        + Helper.dQuoteStr(targetTable) + " alter column " + Helper.dQuoteStr(tc.columnName) + " set data type "
                                        + sc.dataType;

                                this.executeQuery(step, targetCatalog, alterQuery);
                            }
                            else if (step.job.jobType == JobTypes.YELLOWBRICK) {
                                // These engines change a type by copying: add a new column of the
                                // source type, copy the values, rename the old column aside and
                                // give the new one the old name. The renamed-aside column stays in
                                // the table. Each failed step stops the method, and steps already
                                // done are not undone.
                                String newColumn = sc.columnName + "_" + step.job.batchRunNumber + "_" + Helper.getGuidCounter();
                                String oldColumn = sc.columnName;
                                String tempColumn = sc.columnName + "_" + step.job.batchRunNumber + "_" + Helper.getGuidCounter();

                                String addQuery = "alter table " + Helper.dQuoteStr(targetSchema) + "." + Helper.dQuoteStr(targetTable)
                                        + " add column " + Helper.dQuoteStr(newColumn) + " " + sc.dataType;

                                String updateQuery = "update " + Helper.dQuoteStr(targetSchema) + "." + Helper.dQuoteStr(targetTable)
                                        + " set " + Helper.dQuoteStr(newColumn) + " = " + Helper.dQuoteStr(oldColumn) + " where 1=1";

                                String swapQuery1 = "alter table " + Helper.dQuoteStr(targetSchema) + "." + Helper.dQuoteStr(targetTable)
                                        + " rename column " + Helper.dQuoteStr(oldColumn) + " to " + Helper.dQuoteStr(tempColumn);

                                String swapQuery2 = "alter table " + Helper.dQuoteStr(targetSchema) + "." + Helper.dQuoteStr(targetTable)
                                        + " rename column " + Helper.dQuoteStr(newColumn) + " to " + Helper.dQuoteStr(oldColumn);

                                if (this.executeQuery(step, targetCatalog, addQuery) == false) {
                                    return false;
                                }
                                if (this.executeQuery(step, targetCatalog, updateQuery) == false) {
                                    return false;
                                }
                                if (this.executeQuery(step, targetCatalog, swapQuery1) == false) {
                                    return false;
                                }
                                if (this.executeQuery(step, targetCatalog, swapQuery2) == false) {
                                    return false;
                                }
                            }
                            else if (step.job.jobType == JobTypes.REDSHIFT) {
                                // Same add, copy and rename sequence as above.
                                String newColumn = sc.columnName + "_" + step.job.batchRunNumber + "_" + Helper.getGuidCounter();
                                String oldColumn = sc.columnName;
                                String tempColumn = sc.columnName + "_" + step.job.batchRunNumber + "_" + Helper.getGuidCounter();

                                String addQuery = "alter table " + Helper.dQuoteStr(targetSchema) + "." + Helper.dQuoteStr(targetTable)
                                        + " add column " + Helper.dQuoteStr(newColumn) + " " + sc.dataType;

                                String updateQuery = "update " + Helper.dQuoteStr(targetSchema) + "." + Helper.dQuoteStr(targetTable)
                                        + " set " + Helper.dQuoteStr(newColumn) + " = " + Helper.dQuoteStr(oldColumn) + " where 1=1";

                                String swapQuery1 = "alter table " + Helper.dQuoteStr(targetSchema) + "." + Helper.dQuoteStr(targetTable)
                                        + " rename column " + Helper.dQuoteStr(oldColumn) + " to " + Helper.dQuoteStr(tempColumn);

                                String swapQuery2 = "alter table " + Helper.dQuoteStr(targetSchema) + "." + Helper.dQuoteStr(targetTable)
                                        + " rename column " + Helper.dQuoteStr(newColumn) + " to " + Helper.dQuoteStr(oldColumn);

                                if (this.executeQuery(step, targetCatalog, addQuery) == false) {
                                    return false;
                                }
                                if (this.executeQuery(step, targetCatalog, updateQuery) == false) {
                                    return false;
                                }
                                if (this.executeQuery(step, targetCatalog, swapQuery1) == false) {
                                    return false;
                                }
                                if (this.executeQuery(step, targetCatalog, swapQuery2) == false) {
                                    return false;
                                }
                            }
                            else {
                                // Other engines have no widening path, so the whole assertion
                                // fails.
                                step.dbLogError("Metadata change for this platform is not supported");
                                return false;
                            }
                        }
                    }
                }

                // Source columns absent from the target are added through $QUERY_ADD_COLUMN. The
                // result of each add is not checked, so the method still returns true if one
                // fails.
                for (Column sc: sourceColumns) {
                    if (Helper.getColumn(targetColumns, sc) == null) {
                        String addQuery = step.getVarData("$QUERY_ADD_COLUMN").
                                replace("$DATABASE", targetCatalog).
                                replace("$SCHEMA", targetSchema).
                                replace("$TABLE", targetTable).
                                replace("$COLUMN_NAME", sc.columnName).
                                replace("$DATA_TYPE", sc.dataType);

                        this.executeQuery(step, targetCatalog, addQuery);
                    }
                }

                return true;
            }
        }
        catch (Exception e) {
            step.dbLogError("Metadata assertion failed", e);
            return false;
        }
    }

    public String tbl(BaseStep step, String catalog, String schema, String table) {
        return Helper.tbl(step, catalog, schema, table);
    }

    /**
     * Only valid on platform connections, where it qualifies the table with mppCatalog and
     * mppSchema; otherwise it throws.
     */
    public String tbl(String table) throws Exception {
        if (isPlatformConnection) {
            return tbl(mppCatalog, mppSchema, table);
        }
        else {
            throw new Exception("Not a platform connection to get qualified table path");
        }
    }

    /**
     * Passes a null catalog, which takes the first getTablePath branch of tbl(catalog, schema,
     * table).
     */
    public String tbl(String schema, String table) {
        return tbl(null, schema, table);
    }

    /**
     * Delegates to tbl(catalog, schema, table) unchanged.
     */
    public String tblNQ(String catalog, String schema, String table) {
        return tbl(catalog, schema, table);
    }

    /**
     * A blank or "default" catalog, or a non-platform connection, goes to getTablePath. Platform
     * connections choose by exact jar file name: some jars get catalog.schema.table, others
     * schema.table, the clickhouse jar uses Helper.tQuoteStr, and unlisted jars fall back to
     * getTablePath. Example: catalog SALES, schema PUB and table T on the AzureSQLWH jar give all
     * three parts, each through Helper.dQuoteStr.
     */
    public String tbl(String catalog, String schema, String table) {
        if (Helper.isNullOrEmptyStr(catalog)) {
            return getTablePath(catalog, schema, table);
        }
        else if (Helper.match(catalog, "default")) {
            return getTablePath(catalog, schema, table);
        }
        else {
            if (isPlatformConnection) {
                if (Helper.match(jdbcFileName, "MPP_Driver_AzureSQLWH_JDBC.jar")) {
                    return Helper.dQuoteStr(catalog) + "." + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
                }
                else if (Helper.match(jdbcFileName, "MPP_Driver_SnowFlake_JDBC.jar")) {
                    return Helper.dQuoteStr(catalog) + "." + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
                }
                else if (Helper.match(jdbcFileName, "MPP_Driver_Yellowbrick_PGJDBC.jar")) {
                    return Helper.dQuoteStr(catalog) + "." + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
                }
                else if (Helper.match(jdbcFileName, "MPP_Driver_Netezza_NZJDBC.jar")) {
                    return Helper.dQuoteStr(catalog) + "." + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
                }
                else if (Helper.match(jdbcFileName, "MPP_Driver_DashDB_DB2JDBC.jar")) {
                    return Helper.dQuoteStr(schema) + "." +  Helper.dQuoteStr(table);
                }
                else if (Helper.match(jdbcFileName, "MPP_Driver_Greenplum_PGJDBC.jar")) {
                    return Helper.dQuoteStr(schema) + "." +  Helper.dQuoteStr(table);
                }
                else if (Helper.match(jdbcFileName, "MPP_Driver_Redshift_RSJDBC.jar")) {
                    return Helper.dQuoteStr(schema) + "." +  Helper.dQuoteStr(table);
                }
                else if (Helper.match(jdbcFileName, "MPP_Driver_Clickhouse_JDBC.jar")) {
                    return Helper.tQuoteStr(schema) + "." +  Helper.tQuoteStr(table);
                }
                else if (Helper.match(jdbcFileName, "MPP_Driver_Firebolt_JDBC.jar")) {
                    return Helper.dQuoteStr(schema) + "." +  Helper.dQuoteStr(table);
                }
                else {
                    return getTablePath(catalog, schema, table);
                }
            }
            else {
                return getTablePath(catalog, schema, table);
            }
        }
    }

    /**
     * Chooses by driver class name, and for yellowbrick also by connection name. Netezza,
     * snowflake, sqlserver and yellowbrick get three-part paths. Class names containing "click"
     * get two parts through Helper.tQuoteStr, and every other driver gets two parts through
     * Helper.dQuoteStr, so the catalog is dropped for them.
     */
    private String getTablePath(String catalog, String schema, String table) {
        if (jdbcClassName.toLowerCase().contains("netezza")) {
            return Helper.dQuoteStr(catalog) + "." + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
        }
        else if (jdbcClassName.toLowerCase().contains("snowflake")) {
            return Helper.dQuoteStr(catalog) + "." + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
        }
        else if (jdbcClassName.toLowerCase().contains("sqlserver")) {
            return Helper.dQuoteStr(catalog) + "." + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
        }
        else {
            if (jdbcClassName.toLowerCase().contains("yellowbrick") || connectionName.toLowerCase().startsWith("yellowbrick") ||
                    connectionName.toLowerCase().startsWith("yb_") ||
                    connectionName.toLowerCase().endsWith("_yb") ||
                    connectionName.toLowerCase().startsWith("yellowbrick_") ||
                    connectionName.toLowerCase().endsWith("_yellowbrick")) {
                return Helper.dQuoteStr(catalog) + "." +Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table);
            }
            else {
                if (jdbcClassName.toLowerCase().contains("firebolt")) {
                    return Helper.dQuoteStr(schema)  + "." +  Helper.dQuoteStr(table);
                }
                else if (jdbcClassName.toLowerCase().contains("click")) {
                    return Helper.tQuoteStr(schema)  + "." +  Helper.tQuoteStr(table);
                }
                else {
                    return Helper.dQuoteStr(schema)  + "." +  Helper.dQuoteStr(table);
                }
            }
        }
    }

    /**
     * Prepares on the shared connection after switching to database. The caller owns the returned
     * statement and must close it.
     */
    public PreparedStatement getPreparedStatement(String database, String query) throws Exception {
        connect(this, database);
        return this.connection.prepareStatement(query);
    }

    /**
     * Runs on the connection field without calling connect. This lets getJdbcConnection apply
     * session settings before dbCatalog is set. Failures are printed and return false.
     */
    public boolean executeQuerySession(String query) {
        PreparedStatement ps = null;
        try {
            ps = this.connection.prepareStatement(query);
            ps.execute();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            Helper.dispose(ps);
        }
    }

    /**
     * The dGet* lookups share one pattern. They read <name>.sql under the lowercased dialect name
     * and refuse it as unavailable when it is missing or under 10 characters. Then they connect to
     * catalog, substitute $DATABASE, $SCHEMA and $TABLE, and return column 1 of every row through
     * getQueryTupleList. The file is read twice, once for the length check and once for the query.
     */
    @Override
    public List<String> dGetPrimaryKeyColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + dialect.toString().toLowerCase() + "/dGetPrimaryKeyColumns.sql");
        if (f.exists() == false) {
            throw new Exception("Feature not available (dGetPrimaryKeyColumns)");
        }

        if (FileUtils.readFileToString(f, Charset.defaultCharset()).length() < 10) {
            throw new Exception("Feature not available (dGetPrimaryKeyColumns)");
        }

        connect(this, catalog);
        return getQueryTupleList(catalog, FileUtils.readFileToString(f, Charset.defaultCharset()).
                replace("$DATABASE", catalog).
                replace("$SCHEMA", schema).
                replace("$TABLE", table));
    }

    /**
     * Foreign-key variant of the lookup above.
     */
    @Override
    public List<String> dGetForeignKeyColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + dialect.toString().toLowerCase() + "/dGetForeignKeyColumns.sql");
        if (f.exists() == false) {
            throw new Exception("Feature not available (dGetForeignKeyColumns)");
        }

        if (FileUtils.readFileToString(f, Charset.defaultCharset()).length() < 10) {
            throw new Exception("Feature not available (dGetForeignKeyColumns)");
        }

        connect(this, catalog);
        return getQueryTupleList(catalog, FileUtils.readFileToString(f, Charset.defaultCharset()).
                replace("$DATABASE", catalog).
                replace("$SCHEMA", schema).
                replace("$TABLE", table));
    }

    /**
     * Distribution-column variant; its missing-file message also names the dialect.
     */
    @Override
    public List<String> dGetDistributeColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + dialect.toString().toLowerCase() + "/dGetDistributeColumns.sql");
        if (f.exists() == false) {
            throw new Exception("Feature not available (dGetDistributeColumns) " + dialect.toString());
        }

        if (FileUtils.readFileToString(f, Charset.defaultCharset()).length() < 10) {
            throw new Exception("Feature not available (dGetDistributeColumns)");
        }

        connect(this, catalog);
        return getQueryTupleList(catalog, FileUtils.readFileToString(f, Charset.defaultCharset()).
                replace("$DATABASE", catalog).
                replace("$SCHEMA", schema).
                replace("$TABLE", table));
    }

    /**
     * Index-column variant of the same lookup.
     */
    @Override
    public List<String> dGetIndexColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + dialect.toString().toLowerCase() + "/dGetIndexColumns.sql");
        if (f.exists() == false) {
            throw new Exception("Feature not available (dGetIndexColumns)");
        }

        if (FileUtils.readFileToString(f, Charset.defaultCharset()).length() < 10) {
            throw new Exception("Feature not available (dGetIndexColumns)");
        }

        connect(this, catalog);
        return getQueryTupleList(catalog, FileUtils.readFileToString(f, Charset.defaultCharset()).
                replace("$DATABASE", catalog).
                replace("$SCHEMA", schema).
                replace("$TABLE", table));
    }

    /**
     * Sort-column variant of the same lookup.
     */
    @Override
    public List<String> dGetSortColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + dialect.toString().toLowerCase() + "/dGetSortColumns.sql");
        if (f.exists() == false) {
            throw new Exception("Feature not available (dGetSortColumns)");
        }

        if (FileUtils.readFileToString(f, Charset.defaultCharset()).length() < 10) {
            throw new Exception("Feature not available (dGetSortColumns)");
        }

        connect(this, catalog);
        return getQueryTupleList(catalog, FileUtils.readFileToString(f, Charset.defaultCharset()).
                replace("$DATABASE", catalog).
                replace("$SCHEMA", schema).
                replace("$TABLE", table));
    }

    /**
     * Pseudo-column variant of the same lookup.
     */
    @Override
    public List<String> dGetPseudoColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + dialect.toString().toLowerCase() + "/dGetPseudoColumns.sql");
        if (f.exists() == false) {
            throw new Exception("Feature not available (dGetPseudoColumns)");
        }

        if (FileUtils.readFileToString(f, Charset.defaultCharset()).length() < 10) {
            throw new Exception("Feature not available (dGetPseudoColumns)");
        }

        connect(this, catalog);
        return getQueryTupleList(catalog, FileUtils.readFileToString(f, Charset.defaultCharset()).
                replace("$DATABASE", catalog).
                replace("$SCHEMA", schema).
                replace("$TABLE", table));
    }

    /**
     * Same lookup. It returns column 1 of every row as text, so whatever count the template
     * produces arrives as strings.
     */
    @Override
    public List<String> dGetUniqueRowCount(DBTypes dialect, String catalog, String schema, String table) throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + dialect.toString().toLowerCase() + "/dGetUniqueRowCount.sql");
        if (f.exists() == false) {
            throw new Exception("Feature not available (dGetUniqueRowCount)");
        }

        if (FileUtils.readFileToString(f, Charset.defaultCharset()).length() < 10) {
            throw new Exception("Feature not available (dGetUniqueRowCount)");
        }

        connect(this, catalog);
        return getQueryTupleList(catalog, FileUtils.readFileToString(f, Charset.defaultCharset()).
                replace("$DATABASE", catalog).
                replace("$SCHEMA", schema).
                replace("$TABLE", table));
    }

    /**
     * Returns the filled SQL text instead of running it, though it still connects first. $LIMIT
     * gets the limit as decimal text, so 50 becomes "50".
     */
    @Override
    public String dGetPreviewQuery(DBTypes dialect, String catalog, String schema, String table, int limit) throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + dialect.toString().toLowerCase() + "/dGetPreviewQuery.sql");
        if (f.exists() == false) {
            throw new Exception("Feature not available (dGetPreviewQuery)");
        }

        if (FileUtils.readFileToString(f, Charset.defaultCharset()).length() < 10) {
            throw new Exception("Feature not available (dGetPreviewQuery)");
        }

        connect(this, catalog);
        return FileUtils.readFileToString(f, Charset.defaultCharset()).
                replace("$DATABASE", catalog).
                replace("$SCHEMA", schema).
                replace("$TABLE", table).
                replace("$LIMIT", limit + "");
    }

    /**
     * Returns the template with $LIMIT filled in, without connecting.
     */
    @Override
    public String dGetLimitWhereCondition(DBTypes dialect, int limit) throws Exception {
        File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + dialect.toString().toLowerCase() + "/dGetLimitWhereCondition.sql");
        if (f.exists() == false) {
            throw new Exception("Feature not available (dGetLimitWhereCondition)");
        }

        if (FileUtils.readFileToString(f, Charset.defaultCharset()).length() < 10) {
            throw new Exception("Feature not available (dGetLimitWhereCondition)");
        }

        return FileUtils.readFileToString(f, Charset.defaultCharset()).
                replace("$LIMIT", limit + "");
    }

    /**
     * Reads SHOW INDEXES and keeps rows whose table_name and type match. Each expression array is
     * joined with commas, and then every non-alphanumeric character is stripped, commas included:
     * ["a_b", "c"] becomes "a_b,c" and then "abc". The array must come back as String[]; any other
     * element type makes the cast throw, and the exception is rethrown.
     */
    public List<String> getFireboltIndexExpressionsFLAT(String table_name, String index_type) throws Exception {
        ResultSet rs = null;
        List<String> result = new ArrayList<>();
        try {
            rs = this.getResultSet("show indexes");
            while (rs.next()) {
                if (Helper.match(rs.getString("table_name"), table_name)) {
                    if (Helper.match(rs.getString("type"), index_type)) {
                        Array str = rs.getArray("expression");
                        String[] tuples = (String[]) str.getArray();
                        String line = "";
                        for (String val: tuples) {
                            if (line.length() == 0) {
                                line = val;
                            }
                            else {
                                line = line + "," + val;
                            }
                        }
                        result.add(line.replaceAll("[^a-zA-Z0-9]", ""));
                    }
                }
            }
            this.dispose(rs);
        }

        catch (Exception e) {
            this.dispose(rs);
            throw e;
        }
        finally {
            PG.dispose(rs);
        }

        return result;
    }

    /**
     * Builds a column list for a CREATE statement from the query's metadata. Each name goes
     * through Helper.dQuoteStr and is followed directly by getDataType's type, and entries are
     * joined by ", ".
     */
    public String getOnstageIntegratorColumnDDLFromQuery(String database, String query, JobTypes jobType) throws Exception {
        String output = "";
        ResultSet rs = null;
        try {
            connect(this, database);
            rs = this.getResultSet(database, query);
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                if (output.length() == 0) {
                    output = Helper.dQuoteStr(rsmd.getColumnName(i)) + getDataType(jobType, rsmd.getColumnType(i), rsmd.getColumnDisplaySize(i), rsmd.getPrecision(i), rsmd.getScale(i));
                }
                else {
                    output = output + ", " + Helper.dQuoteStr(rsmd.getColumnName(i)) + getDataType(jobType, rsmd.getColumnType(i), rsmd.getColumnDisplaySize(i), rsmd.getPrecision(i), rsmd.getScale(i));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            dispose(rs);
        }

        return output;
    }

    /**
     * Maps a JDBC type code to a column type for yellowbrick jobs; every other job type, and any
     * unlisted code, gets varchar(255). Lengths are capped before use: a display size of 70000
     * becomes 60000, and the doubled length is capped the same way. So 40000 gives 40000 and
     * 60000, while 100 gives 100 and 200. Capping first also keeps the doubling far from int
     * overflow.
     */
    public String getDataType(JobTypes jobType, int sqlType, int displaySize, int precision, int scale) {
/*

BIT             Types#BIT
TINYINT         Types#TINYINT
SMALLINT        Types#SMALLINT
INTEGER         Types#INTEGER
BIGINT          Types#BIGINT
FLOAT           Types#FLOAT
REAL            Types#REAL
DOUBLE          Types#DOUBLE
NUMERIC         Types#NUMERIC
DECIMAL         Types#DECIMAL
CHAR            Types#CHAR
VARCHAR         Types#VARCHAR
LONGVARCHAR     Types#LONGVARCHAR
DATE            Types#DATE
TIME            Types#TIME
TIMESTAMP       Types#TIMESTAMP
BINARY          Types#BINARY
VARBINARY       Types#VARBINARY
LONGVARBINARY   Types#LONGVARBINARY
NULL            null value
OTHER           Types#OTHER
JAVA_OBJECT     Types#JAVA_OBJECT
DISTINCT        Types#DISTINCT
STRUCT          Types#STRUCT
ARRAY           Types#ARRAY
BLOB            Types#BLOB
CLOB            Types#CLOB
REF             Types#REF
DATALINK        Types#DATALINK
BOOLEAN         Types#BOOLEAN

 */

        /*
        Java Type	JDBC Type
String	        CHAR, VARCHAR, or LONGVARCHAR: nchar, nvarchar2

java.math.BigDecimal	NUMERIC

boolean	        BIT

byte	        TINYINT

short	        SMALLINT

int	            INTEGER

long	        BIGINT

float	        REAL

double	        FLOAT, DOUBLE

byte[]	        BINARY, VARBINARY or LONGVARBINARY

java.sql.Date	    DATE

java.sql.Time	    TIME

java.sql.Timestamp	TIMESTAMP

Clob	Clob

Blob	Blob

Array	Array

Struct	Struct

Ref	Ref

Java class	STRUCT

java.net.URL	DATALINK



         */

        int encodedLength = displaySize;
        if (encodedLength > 63000) {
            encodedLength = 60000;
        }

        // National-character and XML types take the doubled length, so an NVARCHAR of display size
        // 100 becomes varchar(200).
        int biggerLength = encodedLength*2;
        if (biggerLength > 63000) {
            biggerLength = 60000;
        }

        if (jobType == JobTypes.YELLOWBRICK) {
            if (sqlType == SQLTypes.BIT) {
                return "boolean";
            }
            else if (sqlType == SQLTypes.BOOLEAN) {
                return "boolean";
            }
            else if (sqlType == SQLTypes.TINYINT) {
                return "smallint";
            }
            else if (sqlType == SQLTypes.SMALLINT) {
                return "smallint";
            }
            else if (sqlType == SQLTypes.INTEGER) {
                return "integer";
            }
            else if (sqlType == SQLTypes.BIGINT) {
                return "bigint";
            }
            else if (sqlType == SQLTypes.REAL) {
                return "real";
            }
            else if (sqlType == SQLTypes.FLOAT) {
                return "double precision";
            }
            else if (sqlType == SQLTypes.DOUBLE) {
                return "double precision";
            }
            else if (sqlType == SQLTypes.NUMERIC) {
                // NUMERIC and DECIMAL map to double precision, so their precision and scale are
                // not carried over.
                return "double precision";
            }
            else if (sqlType == SQLTypes.DECIMAL) {
                return "double precision";
            }
            else if (sqlType == SQLTypes.CHAR) {
                return "char(" + encodedLength + ")";
            }
            else if (sqlType == SQLTypes.VARCHAR) {
                return "varchar(" + encodedLength + ")";
            }
            else if (sqlType == SQLTypes.LONGVARCHAR) {
                return "varchar(" + encodedLength + ")";
            }
            else if (sqlType == SQLTypes.REF) {
                return "varchar(" + encodedLength + ")";
            }
            else if (sqlType == SQLTypes.ROWID) {
                return "varchar(" + encodedLength + ")";
            }
            else if (sqlType == SQLTypes.NCHAR) {
                return "varchar(" + biggerLength + ")";
            }
            else if (sqlType == SQLTypes.NVARCHAR) {
                return "varchar(" + biggerLength + ")";
            }
            else if (sqlType == SQLTypes.LONGNVARCHAR) {
                return "varchar(" + biggerLength + ")";
            }
            else if (sqlType == SQLTypes.SQLXML) {
                return "varchar(" + biggerLength + ")";
            }
            else if (sqlType == SQLTypes.DATE) {
                return "date";
            }
            else if (sqlType == SQLTypes.TIMESTAMP) {
                return "timestamp";
            }
            else if (sqlType == SQLTypes.TIME) {
                return "time";
            }
            else {
                return "varchar(255)";
            }
        }
        else {
            return "varchar(255)";
        }
    }

    /**
     * Parses the query string of a snowflake URL into a map with uppercase keys and values as
     * written: "...?warehouse=wh1&db=d1" gives {WAREHOUSE=wh1, DB=d1}. A value containing "="
     * keeps only the part before it. A URL without "?", or a parameter without "=", throws. Other
     * drivers get an empty map.
     */
    public HashMap<String, String> getConnectionStringPropertyUpper() {
        HashMap<String, String> keyPairs = new HashMap<>();
        if (jdbcClassName.toLowerCase().contains("snowflake")) {
            String map1 = jdbcConnectionString.split("\\?")[1];
            String[] ampSplit = map1.split("&");
            for (String line: ampSplit) {
                keyPairs.put(line.split("=")[0].toUpperCase(), line.split("=")[1]);
            }

            return keyPairs;
        }
        else {
            return keyPairs;
        }
    }

    /**
     * True when the driver class name contains maria, mysql or click, in any case.
     */
    public boolean isTQuote() {
        if (this.jdbcClassName.toLowerCase().trim().contains("maria") ||
                this.jdbcClassName.toLowerCase().trim().contains("mysql") ||
                this.jdbcClassName.toLowerCase().trim().contains("click")) {
            return true;
        }
        else {
            return false;
        }
    }
}
