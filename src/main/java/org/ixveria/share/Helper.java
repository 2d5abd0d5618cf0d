/*
 * Collects the engine's shared static helpers: starting and stopping the repository connection
 * services, masked console logging, text and identifier helpers, local file and bash process
 * handling, run-state upkeep, watermarks, and Kafka step-status publishing. Every repository
 * helper follows one pattern. It borrows the "ABC" connection from PG.jdbcConnectionManager, runs
 * prepared statements, and then releases the result set, the statement and the connection in a
 * finally block through dispose and unlock. Those helpers therefore depend on startServices having
 * run. Mutable state lives in static fields shared by all threads: synchronized lists of mask
 * values, loaded driver classes and child job states; an atomic counter for unique names; a
 * gpfdist port map; and a lazily built Kafka producer with its sender thread and retry window.
 * Error output passes through getNonSensitive, so secrets are hidden only once buildSensitiveData
 * has filled maskValues.
 */
package org.ixveria.share;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.DBTypes;
import org.ixveria.engine.metadata.InitMode;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroServerType;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.OnstageRecordSpark;
import org.ixveria.engine.metadata.StateRecord;
import org.ixveria.engine.metadata.TransformerLinker;
import org.ixveria.engine.steps.common.global.Bell;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.ShellObject;
import org.ixveria.meta.connection.ConnectMailSmtp;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.MaestroDataObject;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers shared by the whole engine: repository start/stop, console output and masking,
 * text and name helpers, files and local shell, time and ids, run states and watermarks.
 */
public class Helper {

    // ------------------------------------------------------------------------------------------
    // Program settings and runtime flags
    // ------------------------------------------------------------------------------------------

    public static String APPVERSION = "1.0";
    /**
     * Sent as the "client.id" value of every step-status JSON message built in
     * sendStepStatusMessage.
     */
    public static String RUNTIME_APP_NAME = "ELTMaestro";
    public static String RUNTIME_SERVER_NAME = "master";
    public static MaestroServerType CURRENT_SERVER_TYPE = MaestroServerType.MASTER;
    public static InitMode programInitMode = InitMode.ALL;
    public static String consoleName = "ELTMaestro";

    public static boolean isDataPreviewMode = false;
    public static int maxDataPreviewRows = 5000;
    public static boolean isPresistentBatch = false;
    public static int persistencyDelaySeconds = 0;

    public static SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat TIMESTAMPFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static int DEFAULT_SSH_TIMEOUT = 30000;
    public static long SLEEP_LONG = 1000;
    public static long SLEEP_SHORT = 100;

    public static int JDBC_BATCH_INSERT_SIZE = 10000;
    public static int MAX_COLUMN_PIPE_SIZE = 65535;
    public static int MAX_JDBC_STRING_SIZE = 32000;
    public static int MAX_METADATA_RESULT = 10000;
    public static int SORT_COL_MAX = 4;

    // Names of the technical columns the engine adds to staged and exported data
    public static String ELTM_TXID = "eltm_txid";
    public static String ELTM_TXID_RNUM = "eltm_txid_rnum";
    public static String XID_DATE = "XID_DATE";
    public static String XID_SEQ_TS = "XID_SEQ_TS";
    public static String XID_WATERMARK = "XID_WATERMARK";
    public static String TMP_ROOT_SHARE_NAME = "eltmaestro_tmp";

    // Shared job state
    public static long FILE_WATERMARK = 0;
    public static Bell JOB_BELL = null;
    public static List<StateRecord> childJobStates = Collections.synchronizedList(new ArrayList<StateRecord>());
    /**
     * The synchronized wrappers guard only single calls. The loops in this class over
     * LOADED_CLASSES and maskValues first copy the list into a new ArrayList, so a concurrent add
     * cannot break the iteration.
     */
    public static List<String> LOADED_CLASSES = Collections.synchronizedList(new ArrayList<String>());
    public static List<String> maskValues = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Replacement text that getNonSensitive writes in place of each collected secret; its fixed
     * length reveals nothing about the secret's length.
     */
    static final String MASK = "********";
    /**
     * Seeded with the start time in milliseconds times 1000, so numbers drawn after a restart
     * normally sort above those of an earlier process. That holds unless the earlier one drew more
     * than 1000 numbers per elapsed millisecond.
     */
    static final AtomicLong guidCounter = new AtomicLong(System.currentTimeMillis() * 1000);

    // ------------------------------------------------------------------------------------------
    // Program start, repository services
    // ------------------------------------------------------------------------------------------

    /**
     * Spark sessions are built without a master; a program started with plain java (not
     * spark-submit) gets a local master.
     */
    public static void SET_JVM_PROPERTIES() {
        // A spark.master already set, for example by spark-submit or a -D option, is left
        // untouched; local[*] runs Spark in this JVM with one worker thread per available core.
        if (System.getProperty("spark.master") == null)
            System.setProperty("spark.master", "local[*]");
    }

    /**
     * Reads the repository settings, opens the connection manager on the repository and starts
     * the connection tracker. A second call while the services run returns true.
     */
    public static synchronized boolean startServices() {
        try {
            // Returns early when both services are already up. The method is synchronized, so two
            // threads calling it together cannot each build a manager and a tracker.
            if (PG.jdbcConnectionManager != null && PG.jdbcConnectionManager.isConnectionManagerInitialized
                    && PG.connectionTracker != null && PG.connectionTracker.isTrackerStarted)
                return true;

            // A false result from refreshAuditSettings stops startup before any repository
            // connection is attempted.
            if (!PG.refreshAuditSettings())
                return false;

            JdbcConnectionManager manager = new JdbcConnectionManager();
            PG.jdbcConnectionManager = manager;
            // The tracker is built only after syncConnection succeeds, because it is constructed
            // on this manager; a failed sync returns false with a message on the error console.
            if (!manager.syncConnection()) {
                stdErr("Services", "Cannot initialize the repository connections");
                return false;
            }

            PG.connectionTracker = new JdbcConnectionTracker(manager);
            PG.connectionTracker.t.setDaemon(true);
            PG.connectionTracker.t.start();
            // The overall result is whatever waitStart(10) reports, so the caller learns whether
            // the tracker actually came up, not just that it was launched.
            return PG.connectionTracker.waitStart(10);
        }
        catch (Exception e) {
            // Any exception during startup is printed through stdErr, which masks collected
            // secrets, and is reported as false rather than thrown.
            stdErr("Services", e);
            return false;
        }
    }

    /**
     * Tears down in the reverse order of startServices: first the tracker, then the manager it was
     * built on, then the step-status producer. Nulling the fields lets a later startServices build
     * fresh instances instead of taking its early return.
     */
    public static synchronized void stopServices() {
        try {
            if (PG.connectionTracker != null)
                PG.connectionTracker.t.interrupt();
            PG.connectionTracker = null;

            if (PG.jdbcConnectionManager != null)
                PG.jdbcConnectionManager.clear();
            PG.jdbcConnectionManager = null;

            stopStepStatusProducer();
        }
        catch (Exception e) {
            stdErr("Services", e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Release of connections, statements and result sets
    // ------------------------------------------------------------------------------------------

    /**
     * Gives a pooled connection back for reuse. JdbcConnection has lock() but no unlock().
     */
    public static void unlock(JdbcConnection jc) {
        if (jc == null) return;
        // Clears the flag while holding the connection's own monitor, the object other threads can
        // synchronize on. Null is ignored, so finally blocks can call this even when
        // getJdbcConnection threw.
        synchronized (jc) {
            jc.lockState = false;
        }
    }

    public static void unlock(JdbcConnection jc, ResultSet rs) {
        // The result set is released before the connection is handed back, so it is no longer in
        // use once another thread can borrow that connection.
        dispose(rs);
        unlock(jc);
    }

    public static void unlock(JdbcConnection jc, PreparedStatement ps) {
        // Same order as the result-set overload: the statement is released first, then the
        // connection is handed back.
        dispose(ps);
        unlock(jc);
    }

    public static void dispose(ResultSet rs) {
        // Null is ignored, so a finally block can call this whichever step of its try failed.
        if (rs != null) PG.dispose(rs);
    }

    public static void dispose(PreparedStatement ps) {
        if (ps != null) PG.dispose(ps);
    }

    public static void dispose(GeneralConnection gc) {
        // Disconnect errors are swallowed, so a cleanup call here cannot replace an exception
        // already propagating from the caller's try block.
        try {
            if (gc != null) gc.disconnect();
        }
        catch (Exception e) {
        }
    }

    public static boolean isDriverClassLoaded(String className) {
        // Iterates over a snapshot and compares with match, so a driver name registered in any
        // case or with stray spaces is still found.
        for (String loaded : new ArrayList<String>(LOADED_CLASSES)) {
            if (match(loaded, className)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Console output and masking of sensitive values
    // ------------------------------------------------------------------------------------------

    static String now() {
        // Builds a new formatter on every call because SimpleDateFormat is not thread-safe, and
        // several threads log at once.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    public static void stdInfo(String message) {
        // Lines read "<time> [INFO] message"; the two-argument form inserts "[source] " before the
        // message.
        Printer.println(now() + " [INFO] " + message);
    }

    public static void stdInfo(String source, String message) {
        Printer.println(now() + " [INFO] [" + source + "] " + message);
    }

    public static void stdErr(String message) {
        try {
            // The whole line, timestamp included, passes through getNonSensitive before printing.
            // Any failure is swallowed, so reporting an error can never raise a new one.
            System.err.println(getNonSensitive(now() + " [ERROR] " + message));
        }
        catch (Exception e) {
        }
    }

    public static void stdErr(String source, String message) {
        stdErr("[" + source + "] " + message);
    }

    public static void stdErr(Exception e) {
        // Prints the full stack trace, cause chain included, rather than only the exception
        // message.
        stdErr(getStackMessage(e));
    }

    public static void stdErr(String source, Exception e) {
        stdErr(source, getStackMessage(e));
    }

    public static String getStackMessage(Exception e) {
        // A null exception yields an empty string, so stdErr((Exception) null) prints just the
        // timestamp and "[ERROR]".
        if (e == null) return "";
        return ExceptionUtils.getStackTrace(e);
    }

    /**
     * Replaces every collected sensitive value in the text.
     */
    public static String getNonSensitive(String s) {
        if (s == null) return null;
        String output = s;
        // Each collected value is replaced wherever it occurs. For example, with maskValues
        // holding "s3cr3tPw", the text "login s3cr3tPw failed" becomes "login ******** failed".
        for (String value : new ArrayList<String>(maskValues)) {
            // Empty entries are skipped because String.replace with an empty target would insert
            // the mask between every character.
            if (value != null && value.length() > 0)
                output = output.replace(value, MASK);
        }
        return output;
    }

    /**
     * Collects the passwords and secret connection arguments of the repository, so that logs
     * can mask them.
     */
    public static void buildSensitiveData() {
        // The value of ABCPASSWORD goes in first. Each query below borrows its own connection and
        // swallows its own errors, so a missing table drops only that one source of masks.
        addMaskValue(PG.ABCPASSWORD);
        addMaskValues("select password64 from t_jdbc", false);
        addMaskValues("select password_encrypted_txt from connection2", false);
        // Only this source is read as argument lines, where each line names one setting and a
        // secret is chosen by the setting's name.
        addMaskValues("select connection_parameters from t_connection_general", true);
    }

    static void addMaskValues(String query, boolean isArgData) {
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Needs PG.jdbcConnectionManager from startServices; without it the exception is
            // swallowed and nothing is added.
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            ps = jc.connect(null, "default").prepareStatement(query);
            rs = ps.executeQuery();
            while (rs.next()) {
                String value = rs.getString(1);
                if (value == null) continue;
                if (!isArgData) {
                    // Whole column values pass through Crypt.decodeStr before being added;
                    // addMaskValue then drops blank and short results.
                    addMaskValue(Crypt.decodeStr(value));
                    continue;
                }
                // Argument lines are "name,base64(value)"
                for (String line : value.split("\n")) {
                    // The limit of 2 keeps any commas that belong to the encoded value. A line
                    // without a comma has no value and is skipped. For example, the name
                    // "db.Password" lowercases to contain "password", so its value is decoded and
                    // masked, while "db.user" is not.
                    String[] split = line.split(",", 2);
                    if (split.length < 2) continue;
                    String name = split[0].toLowerCase();
                    // Tests are substring tests on the lowercased name, so "s3.access.key",
                    // "client_secret" and "api.token" all qualify.
                    if (name.contains("password") || name.contains("secret") || name.contains("token")
                            || name.contains("access.key"))
                        addMaskValue(Crypt.decodeStr(split[1].trim()));
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            // Runs even when the query failed part way. unlock copes with a null connection, and
            // dispose copes with a null statement or result set.
            dispose(rs);
            unlock(jc, ps);
        }
    }

    static void addMaskValue(String value) {
        if (value == null) return;
        // Trimmed first, so the mask matches the secret without the padding it may carry in
        // storage.
        value = value.trim();
        // Very short values would mask ordinary text
        if (value.length() < 4 || match(value, "NULL")) return;
        // The containment check keeps one entry per distinct value when several connections share
        // a password.
        if (!maskValues.contains(value)) maskValues.add(value);
    }

    public static String caps(String s) {
        if (s == null) return null;
        return s.toUpperCase();
    }

    public static String cacheMessage(String cacheName) {
        return "Cache created: " + cacheName;
    }

    // ------------------------------------------------------------------------------------------
    // Text tests and conversions
    // ------------------------------------------------------------------------------------------

    /**
     * Trimmed, case-insensitive equality; false when either side is null.
     */
    public static boolean match(String a, String b) {
        // Both sides are trimmed and compared without case, so " Id " matches "ID"; a null on
        // either side never matches, even null against null.
        if (a == null || b == null) return false;
        return a.trim().equalsIgnoreCase(b.trim());
    }

    public static boolean isTrue(String s) {
        if (s == null) return false;
        String v = s.trim();
        // Accepts true, yes, y, 1, on and t in any case, so "YES" and " 1 " are true, while "no",
        // "false", null and "2" are false.
        return match(v, "true") || match(v, "yes") || match(v, "y") || match(v, "1") || match(v, "on") || match(v, "t");
    }

    public static boolean isNullOrEmptyStr(String s) {
        // Only null and "" count as empty; a string of spaces does not.
        return s == null || s.length() == 0;
    }

    public static boolean isInteger(String s) {
        try {
            // Null fails with an exception that is caught here, and so do "1.5" and "2147483648"
            // (one above the int maximum); all give false.
            Integer.parseInt(s.trim());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean isNumberValue(String s) {
        try {
            // BigDecimal accepts forms such as "1e3", "-0.5" and "+7", but rejects "1,000" and
            // blank text; null also gives false through the caught exception.
            new java.math.BigDecimal(s.trim());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean isDateValue(String s) {
        if (s == null) return false;
        // Tried in turn; a text counts as a date when any one format consumes it completely.
        String[] formats = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                // Non-lenient parsing rejects impossible values, such as a month of 13 or day 30
                // in February, instead of rolling them into the next month.
                sdf.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                // parse with a ParsePosition stops at the first character it cannot use. Without
                // the index check, the plain "yyyy-MM-dd" format would accept any text that merely
                // starts with a date.
                if (sdf.parse(s.trim(), pos) != null && pos.getIndex() == s.trim().length()) return true;
            }
            catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean isStringType(int sqlType) {
        // This list includes CLOB and NCLOB, while isEncodedStringColumn below counts REF and
        // ROWID instead; the two lists differ and are not interchangeable.
        return sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR
                || sqlType == Types.NCHAR || sqlType == Types.NVARCHAR || sqlType == Types.LONGNVARCHAR
                || sqlType == Types.CLOB || sqlType == Types.NCLOB || sqlType == Types.SQLXML;
    }

    public static int getInt(String s) {
        try {
            // Null, blank, decimal ("1.5") and out-of-range text all give 0, so the result cannot
            // tell those apart from the text "0".
            return Integer.parseInt(s.trim());
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * The number, or -1 when the text is not a positive whole number.
     */
    public static int getPositiveNumber(String s) {
        try {
            // "12" gives 12, while "0", "-7", null and "abc" all give -1, so callers can test for
            // a value below 1.
            int value = Integer.parseInt(s.trim());
            return value > 0 ? value : -1;
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * The digits of a text as a number, for example "varchar(200)" gives 200; 0 without digits.
     */
    public static long extractNumber(String s) {
        if (s == null) return 0;
        // Every non-digit is dropped, signs included, so "-5" gives 5. A digit run too large for a
        // long throws NumberFormatException, which is not caught here.
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.length() == 0) return 0;
        return Long.parseLong(digits);
    }

    public static String replaceLeadingZeros(String s) {
        if (s == null) return null;
        // Only zeros at the start of the trimmed text go, so "007" gives "7" and "0.50" gives
        // ".50".
        String output = s.trim().replaceFirst("^0+", "");
        // When the text was nothing but zeros, "000" would become empty, so a single "0" is
        // returned instead; blank input still gives "".
        if (output.length() == 0 && s.trim().length() > 0) return "0";
        return output;
    }

    public static String trim(String s) {
        if (s == null) return null;
        return s.trim();
    }

    public static String ltrim(String s, char c) {
        if (s == null) return null;
        int i = 0;
        while (i < s.length() && s.charAt(i) == c) i++;
        return s.substring(i);
    }

    public static String rtrim(String s, char c) {
        if (s == null) return null;
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) == c) i--;
        return s.substring(0, i);
    }

    public static void trimArray(String[] values) {
        if (values == null) return;
        for (int i = 0; i < values.length; i++) {
            // Trims in place, so the caller's array is changed; null elements stay null.
            if (values[i] != null) values[i] = values[i].trim();
        }
    }

    /**
     * A value for a delimited data file: line breaks become spaces.
     */
    public static String sanitize(String s) {
        if (s == null) return "";
        // "\r\n" is replaced before the single characters, so a Windows line break becomes one
        // space rather than two.
        return getPrintableString(s.replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
    }

    public static String getPrintableString(String s) {
        if (s == null) return "";
        // \p{Cntrl} covers tab as well as the other ASCII control characters, so tabs disappear
        // rather than turning into spaces.
        return s.replaceAll("\\p{Cntrl}", "");
    }

    public static String list2String(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        if (lines == null) return "";
        for (String line : lines) {
            // Joins with "\n" and no trailing break; a null element appears as the text "null",
            // and an empty list gives "".
            if (sb.length() > 0) sb.append("\n");
            sb.append(line);
        }
        return sb.toString();
    }

    public static byte[] zipCompress(String data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The try block closes the gzip stream, which writes the gzip trailer; reading bos before
        // that close would yield an incomplete archive.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    public static Document xmlStringToDocument(String xml) throws Exception {
        // Uses a default factory, which is not namespace-aware, so elements are found by their
        // literal tag names, prefix included.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * True when the address lies in the CIDR block, for example ("10.0.0.0/8", "10.1.2.3").
     */
    public static Boolean IPInCIDR(String cidr, String ipAddress) throws Exception {
        // The part before "/" is the network address and the optional part after it is the prefix
        // length.
        String[] split = cidr.trim().split("/");
        byte[] network = InetAddress.getByName(split[0]).getAddress();
        byte[] address = InetAddress.getByName(ipAddress.trim()).getAddress();
        // An IPv4 address never matches an IPv6 block, or the other way round, because their byte
        // arrays differ in length.
        if (network.length != address.length) return false;
        // Without a "/" the whole address must match: 32 bits for IPv4, 128 for IPv6.
        int bits = split.length > 1 ? Integer.parseInt(split[1].trim()) : network.length * 8;
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((network[i / 8] & mask) != (address[i / 8] & mask)) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Quoting, names and table paths
    // ------------------------------------------------------------------------------------------

    /**
     * Double-quoted SQL identifier; inner double quotes are doubled.
     */
    public static String dQuoteStr(String s) {
        if (s == null) return null;
        // Doubling inner quotes keeps the name one identifier: a"b becomes "a""b".
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Back-tick quoted identifier (Spark SQL, ClickHouse).
     */
    public static String tQuote(String s) {
        if (s == null) return null;
        // Doubles inner back-ticks in the same way: a`b becomes `a``b`.
        return "`" + s.replace("`", "``") + "`";
    }

    public static String tQuoteStr(String s) {
        return tQuote(s);
    }

    public static String enclose(String s, String encloser) {
        // Adds the encloser on both sides and nothing more; an encloser already inside s is left
        // as is, unlike in dQuoteStr and tQuote.
        return encloser + s + encloser;
    }

    /**
     * Identifiers other than a lower-case letter or underscore followed by lower-case letters,
     * digits and underscores need quotes.
     */
    public static boolean requiresQuotes(String s) {
        if (s == null) return false;
        // For example "order_id" needs none, while "OrderId", "1st" and "" do; upper case alone
        // forces quoting.
        return !s.matches("[a-z_][a-z0-9_]*");
    }

    /**
     * A name safe for files and temporary objects: characters other than letters, digits and
     * underscores become underscores.
     */
    public static String getProperName(String s) {
        if (s == null) return "null";
        // Each other character becomes one underscore, so "sales-q1.csv" gives "sales_q1_csv".
        // Null gives the text "null", so callers always get a usable name.
        return s.trim().replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static String getProperAttributeName(String s) {
        if (s == null) return "null";
        return s.trim().replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static String getProperAttributeNameLower(String s) {
        // Lowercasing after the replacement makes "Order Date" and "order_date" both give
        // "order_date".
        return getProperAttributeName(s).toLowerCase();
    }

    public static String getProperHiveTableName(String s) {
        if (s == null) return "null";
        return s.trim().replaceAll("[^A-Za-z0-9_]", "_");
    }

    static JobTypes getStepJobType(BaseStep step) {
        // Null when the step or its job is missing; the platform checks below then treat it as a
        // platform without catalog prefixes.
        if (step == null || step.job == null) return null;
        return step.job.jobType;
    }

    /**
     * Platforms that address a table as catalog.schema.table; the others use schema.table
     * (SYNAPSE too, as the SCD steps' tbl(): its CREATE/DROP VIEW refuse a database prefix).
     */
    static boolean isThreePartPlatform(JobTypes jobType, String catalog) {
        // An empty catalog or one named "default" never adds a prefix, whatever the platform.
        if (isNullOrEmptyStr(catalog) || match(catalog, "default")) return false;
        return jobType == JobTypes.SNOWFLAKE || jobType == JobTypes.NETEZZA || jobType == JobTypes.YELLOWBRICK;
    }

    static String getEncloser(JobTypes jobType) {
        // The other platforms, a null job type included, get standard double quotes.
        if (jobType == JobTypes.CLICKHOUSE || jobType == JobTypes.DATABRICKS || jobType == JobTypes.SPARKSQL)
            return "`";
        return "\"";
    }

    public static String getTablePathNQ(BaseStep step, String schema, String table) {
        // Unquoted path; an empty schema leaves the bare table name.
        if (isNullOrEmptyStr(schema)) return table;
        return schema + "." + table;
    }

    public static String getTablePathNQ(BaseStep step, String catalog, String schema, String table) {
        // The catalog is added only on the three-part platforms; elsewhere it is ignored and the
        // two-part form is used.
        if (isThreePartPlatform(getStepJobType(step), catalog))
            return catalog + "." + schema + "." + table;
        return getTablePathNQ(step, schema, table);
    }

    /**
     * Quoted table path for the platform of the step's job.
     */
    public static String tbl(BaseStep step, String catalog, String schema, String table) {
        JobTypes jobType = getStepJobType(step);
        String q = getEncloser(jobType);
        String path = enclose(table, q);
        if (!isNullOrEmptyStr(schema)) path = enclose(schema, q) + "." + path;
        // The catalog is added only after a schema has been added. For example, SNOWFLAKE with
        // (DB, S, T) gives "DB"."S"."T", CLICKHOUSE with (x, S, T) gives `S`.`T`, and any platform
        // with an empty schema gives just the quoted table.
        if (!isNullOrEmptyStr(schema) && isThreePartPlatform(jobType, catalog)) path = enclose(catalog, q) + "." + path;
        return path;
    }

    public static String schema(BaseStep step, String catalog, String schema) {
        JobTypes jobType = getStepJobType(step);
        String q = getEncloser(jobType);
        // With SNOWFLAKE and catalog DB this gives "DB"."S"; otherwise only the quoted schema.
        if (isThreePartPlatform(jobType, catalog)) return enclose(catalog, q) + "." + enclose(schema, q);
        return enclose(schema, q);
    }

    // ------------------------------------------------------------------------------------------
    // Lists and columns
    // ------------------------------------------------------------------------------------------

    public static boolean listContains(List<String> list, String value) {
        // Same comparison as match: trimmed and case-insensitive.
        return ListContainsValue(list, value) != null;
    }

    public static boolean listContains(String[] list, String value) {
        if (list == null) return false;
        for (String item : list) {
            // Array form with the same matching; a null array contains nothing.
            if (match(item, value)) return true;
        }
        return false;
    }

    /**
     * The list entry that matches the value, in the list's own spelling, or null.
     */
    public static String ListContainsValue(List<String> list, String value) {
        if (list == null) return null;
        for (String item : list) {
            // For example, the list ["CustId"] and the value " custid " give "CustId", so callers
            // can use the name as the list spells it.
            if (match(item, value)) return item;
        }
        return null;
    }

    public static boolean valueExists(List<String> list, String value) {
        return ListContainsValue(list, value) != null;
    }

    public static boolean valueExists(String[] list, String value) {
        return listContains(list, value);
    }

    /**
     * True when the value matches any pattern; '*' and '?' are wildcards, case is ignored.
     */
    public static boolean listContainsPattern(String[] patterns, String value) {
        if (patterns == null || value == null) return false;
        for (String pattern : patterns) {
            // Null and blank patterns are skipped instead of matching everything or nothing.
            if (pattern == null || pattern.trim().length() == 0) continue;
            // Both sides are trimmed and lowercased, so "*.CSV" matches "Data.csv". "?" stands for
            // exactly one character, so "file?.txt" matches "file1.txt" but not "file10.txt".
            if (wildcardToRegex(pattern.trim().toLowerCase()).matcher(value.trim().toLowerCase()).matches()) return true;
        }
        return false;
    }

    /**
     * True when any value of the list matches the pattern (ScriptWatch: output lines, then one of
     * its matchPatterns); '*' and '?' are wildcards, case is ignored.
     */
    public static boolean listContainsPattern(List<String> values, String pattern) {
        if (values == null) return false;
        for (String value : values) {
            // Each value is tested against the single pattern; a null pattern is skipped in the
            // array form, so the result is false.
            if (listContainsPattern(new String[] { pattern }, value)) return true;
        }
        return false;
    }

    static java.util.regex.Pattern wildcardToRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            // Only '*' and '?' become regex syntax; every other character is quoted, so '.', '+'
            // or '(' in a file pattern match themselves.
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append(".");
            else sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        // Callers use matches(), so the pattern must cover the whole value; "data" does not match
        // "data.csv" without a trailing '*'.
        return java.util.regex.Pattern.compile(sb.toString());
    }

    public static boolean columnExists(String columnName, List<Column> columns) {
        // Existence by name only; data types are not compared.
        return getColumn(columns, columnName) != null;
    }

    /**
     * The source column name matching the target name after both are reduced to attribute names,
     * or null.
     */
    public static String columnExistsLazy(String columnName, List<Column> columns) {
        if (columns == null) return null;
        // An exact match (trimmed, case-insensitive) wins before the looser name comparison.
        Column c = getColumn(columns, columnName);
        if (c != null) return c.columnName;
        for (Column column : columns) {
            // Both names are reduced as in getProperAttributeNameLower, so the target "Order Date"
            // finds the source "order_date" and returns the source's spelling.
            if (match(getProperAttributeNameLower(column.columnName), getProperAttributeNameLower(columnName)))
                return column.columnName;
        }
        return null;
    }

    public static Column getColumn(List<Column> columns, String columnName) {
        if (columns == null) return null;
        for (Column column : columns) {
            // The first column whose name matches is returned, so with duplicate names the later
            // ones are never found.
            if (match(column.columnName, columnName)) return column;
        }
        return null;
    }

    public static Column getColumn(List<Column> columns, Column column) {
        // A null column gives null before any list search.
        if (column == null) return null;
        return getColumn(columns, column.columnName);
    }

    public static Column getColumnExistsWithDifferentDataType(List<Column> columns, Column column) {
        Column existing = getColumn(columns, column);
        // Types are compared trimmed and without case, so "VARCHAR(10)" equals "varchar(10)",
        // while "varchar(10)" and "varchar(20)" count as different. A missing column also gives
        // null.
        if (existing != null && !match(existing.dataType, column.dataType)) return existing;
        return null;
    }

    public static List<Column> colDiff(List<Column> a, List<Column> b) {
        List<Column> output = new ArrayList<Column>();
        if (a == null) return output;
        for (Column column : a) {
            // Keeps a's order and a's Column objects. For example, a=[id, name, dt] and b=[ID, dt]
            // give [name]; the data types in b play no part.
            if (getColumn(b, column) == null) output.add(column);
        }
        return output;
    }

    public static List<Column> colEqui(List<Column> a, List<Column> b) {
        List<Column> output = new ArrayList<Column>();
        if (a == null) return output;
        for (Column column : a) {
            // The complement of colDiff: the same example gives [id, dt], still a's objects.
            if (getColumn(b, column) != null) output.add(column);
        }
        return output;
    }

    public static String getSourceColumnName(List<TransformerLinker> linkers, String targetColumn) {
        if (linkers == null) return null;
        for (TransformerLinker linker : linkers) {
            // The first link whose target matches supplies the source; later links to the same
            // target are ignored.
            if (match(linker.targetColumn, targetColumn)) return linker.sourceColumn;
        }
        return null;
    }

    /**
     * Removes the links whose target (match_target true) or source column matches; true when one
     * was removed.
     */
    public static boolean removeListItem(String column, List<TransformerLinker> links, boolean matchTarget) {
        if (links == null) return false;
        boolean removed = false;
        // Walking from the end lets remove(i) shift only entries already visited, so no match is
        // skipped.
        for (int i = links.size() - 1; i >= 0; i--) {
            TransformerLinker linker = links.get(i);
            if (match(matchTarget ? linker.targetColumn : linker.sourceColumn, column)) {
                links.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    public static String getEquiJoinKeysCondition(List<String> keys, String leftAlias, String rightAlias, BaseMeta meta) {
        String output = "";
        for (String key : keys) {
            // Conditions are joined with " and "; an empty key list gives an empty string.
            if (output.length() > 0) output += " and ";
            // Keys are quoted through the meta and the aliases are used as given. For example,
            // keys [id] with aliases s and t give s.<quoted id> = t.<quoted id>.
            output += leftAlias + "." + meta.quote(key.trim()) + " = " + rightAlias + "." + meta.quote(key.trim());
        }
        return output;
    }

    /**
     * Join predicate between A (internal keys) and B (external keys), paired by position.
     */
    public static String getEquiJoinKeysCondition(String internalKeysCsv, String externalKeysCsv) {
        // For example, "id,dt" and "cust_id,load_dt" give "A.id = B.cust_id and A.dt = B.load_dt";
        // keys are trimmed but not quoted.
        String[] internalKeys = internalKeysCsv.split(",");
        String[] externalKeys = externalKeysCsv.split(",");
        String output = "";
        // Pairs stop at the shorter list, so extra keys on either side are dropped without notice.
        for (int i = 0; i < internalKeys.length && i < externalKeys.length; i++) {
            if (output.length() > 0) output += " and ";
            output += "A." + internalKeys[i].trim() + " = B." + externalKeys[i].trim();
        }
        return output;
    }

    // ------------------------------------------------------------------------------------------
    // Column formats and select lists
    // ------------------------------------------------------------------------------------------

    /**
     * ClickHouse columns are NOT NULL unless wrapped in Nullable(..).
     */
    public static String getNullableFormat(JobTypes jobType, String value) {
        // "Int32" becomes "Nullable(Int32)". A type already starting with nullable( in any case is
        // left alone, and other platforms are never changed.
        if (jobType == JobTypes.CLICKHOUSE && value != null && !value.toLowerCase().startsWith("nullable("))
            return "Nullable(" + value + ")";
        return value;
    }

    /**
     * Rewrites the data types of a meta for the job's platform, non-key columns nullable.
     */
    public static void setNullableMetaFormat(BaseMeta meta, Job job) {
        if (meta == null || meta.columnsList == null) return;
        for (Column c : meta.columnsList) {
            // The type is first rewritten for the job's platform, so the Nullable wrapper goes
            // around the platform's spelling.
            c.updateDataType(job.jobType);
            // Boolean.TRUE.equals treats a null flag as false. Key, distribution and organize
            // columns keep their type unwrapped; every other column is wrapped.
            if (!Boolean.TRUE.equals(c.isKey) && !Boolean.TRUE.equals(c.isDistribute) && !Boolean.TRUE.equals(c.isOrganize))
                c.dataType = getNullableFormat(job.jobType, c.dataType);
        }
    }

    static boolean isEncodedStringColumn(Column c) {
        // These SQL types were staged as base64 text and must be decoded in the select; every
        // other type is selected as is.
        return c.sqlType == Types.CHAR || c.sqlType == Types.VARCHAR || c.sqlType == Types.LONGVARCHAR
                || c.sqlType == Types.REF || c.sqlType == Types.ROWID || c.sqlType == Types.NCHAR
                || c.sqlType == Types.NVARCHAR || c.sqlType == Types.LONGNVARCHAR || c.sqlType == Types.SQLXML;
    }

    /**
     * Select list that decodes the base64 string columns with the platform's $B64EXPRESSION.
     */
    public static String getSelectQueryDecodedCSV_With_Alias_ExpressionGlobal(BaseStep step, HashMap<Integer, Column> columnMap) {
        // The step variable is a template in which $COLUMN becomes the quoted column name and
        // $DATATYPE the column's data type.
        String b64Function = step.getVarData("$B64EXPRESSION");
        String output = "";
        // The map must hold the keys 1 to size() without gaps; a missing key yields a null column
        // and the call fails.
        for (int i = 1; i <= columnMap.size(); i++) {
            Column c = columnMap.get(i);
            String expression;
            // For example, with the template f($COLUMN) a string column City gives f("City") AS
            // "City", restoring the original name as the alias.
            if (isEncodedStringColumn(c))
                expression = b64Function.replace("$COLUMN", dQuoteStr(c.columnName)).replace("$DATATYPE", c.dataType) + " AS " + dQuoteStr(c.columnName);
            else
                expression = dQuoteStr(c.columnName);
            // Columns are joined with ", " in key order, which fixes the order of the result set.
            output += (output.length() > 0 ? ", " : "") + expression;
        }
        return output;
    }

    /**
     * Spark select list: string columns decoded from base64, every column cast to its Spark type.
     */
    public static String getSelectQueryDecodedCSV_With_Alias_ExpressionSparkCasted(OnstageRecordSpark record, HashMap<Integer, Column> columnMap) {
        return sparkCastedSelect(record, columnMap, false);
    }

    /**
     * As the Spark variant, with the aliases as lower-case attribute names for export.
     */
    public static String getSelectQueryDecodedCSV_With_Alias_ExpressionSparkExportCasted(OnstageRecordSpark record, HashMap<Integer, Column> columnMap) {
        return sparkCastedSelect(record, columnMap, true);
    }

    static String sparkCastedSelect(OnstageRecordSpark record, HashMap<Integer, Column> columnMap, boolean attributedAlias) {
        String output = "";
        for (int i = 1; i <= columnMap.size(); i++) {
            Column c = columnMap.get(i);
            // quoteTarget quotes the staged name for the Spark select; the alias below reuses it
            // unless export names are wanted.
            String name = record.quoteTarget(c.columnName);
            // For export, the alias comes from getAttributedColumnName, so the output columns
            // carry those names instead of the staged ones.
            String alias = attributedAlias ? record.quoteTarget(c.getAttributedColumnName()) : name;
            String expression;
            if (isEncodedStringColumn(c))
                expression = "cast(decode(unbase64(" + name + "),'UTF-8') as string) as " + alias;
            else
                expression = "cast(" + name + " as " + getSparkCastType(c) + ") as " + alias;
            output += (output.length() > 0 ? ", " : "") + expression;
        }
        return output;
    }

    static String getSparkCastType(Column c) {
        switch (c.sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "bigint";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "double";
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Precision falls back to 38, the Spark maximum, when the length is unset or
                // larger. For example, length 10 with scale 2 gives decimal(10,2), while length 0
                // or 50 gives precision 38.
                long precision = c.length <= 0 || c.length > 38 ? 38 : c.length;
                // A negative scale becomes 0, and the scale never exceeds the precision: length 3
                // with scale 5 gives decimal(3,3).
                int scale = c.scale < 0 ? 0 : (int) Math.min(c.scale, precision);
                return "decimal(" + precision + "," + scale + ")";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "timestamp";
            case Types.BIT:
            case Types.BOOLEAN:
                return "boolean";
            default:
                // Any type not listed, such as TIME, BINARY or ARRAY, is cast to string.
                return "string";
        }
    }

    // ------------------------------------------------------------------------------------------
    // Metrics
    // ------------------------------------------------------------------------------------------

    public static void addMetrics(BaseStep step, String object, MetricsType type, String value) {
        // An empty additional object adds nothing to the logged line.
        addMetrics(step, object, type, value, "");
    }

    public static void addMetrics(BaseStep step, String object, MetricsType type, String value, String additionalObject) {
        try {
            // Logged as "[Metrics] <type>: <value>, Object: <object>". Failures are swallowed, so
            // recording a metric can never fail the step.
            step.dbLogInfo("[Metrics] " + type + ": " + value + ", Object: " + object + (isNullOrEmptyStr(additionalObject) ? "" : ", " + additionalObject));
        }
        catch (Exception e) {
        }
    }

    /**
     * (step, object, type, object type, value, additional object)
     */
    public static void addMetrics(BaseStep step, String object, MetricsType type, String objectType, String value, String additionalObject) {
        try {
            // Same line with the object type in parentheses after the object.
            step.dbLogInfo("[Metrics] " + type + ": " + value + ", Object: " + object + " (" + objectType + ")" + (isNullOrEmptyStr(additionalObject) ? "" : ", " + additionalObject));
        }
        catch (Exception e) {
        }
    }

    public static void addTicker(BaseStep step, String metricsObject, String metricsValue, String additionalObject) {
        try {
            // The first ticker line ends with "started", and later updates come from updateTicker
            // without it.
            step.info("[Ticker] " + metricsObject + ": " + metricsValue + " (" + additionalObject + ") started");
        }
        catch (Exception e) {
        }
    }

    public static void updateTicker(BaseStep step, String metricsObject, String metricsValue, String additionalObject) {
        try {
            step.info("[Ticker] " + metricsObject + ": " + metricsValue + " (" + additionalObject + ")");
        }
        catch (Exception e) {
        }
    }

    public static MetricsType getMetricsType(String query) {
        // Null is treated as an empty query and falls through to Rows_Affected.
        String q = query == null ? "" : query.trim().toLowerCase();
        if (q.startsWith("insert")) return MetricsType.Rows_Inserted;
        if (q.startsWith("update")) return MetricsType.Rows_Updated;
        if (q.startsWith("delete")) return MetricsType.Rows_Deleted;
        if (q.startsWith("copy")) return MetricsType.Rows_Copied;
        // "create table t as select ..." counts as CTAS, while "create table t (a int)" has no "
        // as " and gives Rows_Affected.
        if (q.startsWith("create") && q.contains(" as ")) return MetricsType.CTAS;
        // Any other statement, such as "merge" or "with ...", counts as Rows_Affected.
        return MetricsType.Rows_Affected;
    }

    // ------------------------------------------------------------------------------------------
    // Environment, directories and files
    // ------------------------------------------------------------------------------------------

    /**
     * Value of an environment variable, or null; a leading '$' in the name is ignored.
     */
    public static String getEnvironmentValue(String name) {
        if (name == null) return null;
        String key = name.trim();
        // "$HOME" and "HOME" read the same variable.
        if (key.startsWith("$")) key = key.substring(1);
        return System.getenv(key);
    }

    public static String getHostName() {
        try {
            // When the local host name cannot be resolved, the HOSTNAME variable is used, and then
            // "localhost".
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e) {
            String host = System.getenv("HOSTNAME");
            return host == null ? "localhost" : host;
        }
    }

    public static String getSystemPathSeparator() {
        return File.separator;
    }

    public static String getSystemUserHome() {
        return System.getProperty("user.home");
    }

    public static String getTempDir() {
        // The non-empty MAESTRO_TMP_DIR value wins over the JVM's default temporary directory.
        if (!isNullOrEmptyStr(PG.MAESTRO_TMP_DIR)) return PG.MAESTRO_TMP_DIR;
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Makes sure $PGDIR/metadata/integrators exists when PGDIR is set.
     */
    public static void initMetadataDirectory() {
        String pgDir = getEnvironmentValue("PGDIR");
        // When PGDIR is unset or empty, nothing is created.
        if (!isNullOrEmptyStr(pgDir))
            assertDir(pgDir + getSystemPathSeparator() + "metadata" + getSystemPathSeparator() + "integrators");
    }

    public static void assertDir(String dir) {
        if (dir == null) return;
        File f = new File(dir);
        // The mkdirs result is not checked, so a folder that cannot be created fails only later,
        // when it is used.
        if (!f.exists()) f.mkdirs();
    }

    public static void makeDirs(String dir) {
        new File(dir).mkdirs();
    }

    static String getStepFilePrefix(BaseStep step) {
        // For example "tmp_<run>_<job>_<step>_<counter>". The counter differs on every call, so
        // two files for the same step never share a name; step.job must not be null.
        return "tmp_" + step.job.batchRunNumber + "_" + step.job.jobId + "_" + step.stepID + "_" + getGuidCounter();
    }

    public static File getGUIDFile(BaseStep step) {
        // Only the File object is built; nothing is created on disk.
        return new File(getTempDir(), getStepFilePrefix(step));
    }

    public static File getGUIDFileWithExtension(String extension) {
        // The extension loses its leading dots, so ".csv" and "csv" both give "tmp_<guid>.csv".
        return new File(getTempDir(), "tmp_" + getGuid() + "." + ltrim(extension, '.'));
    }

    public static File getGUIDFileWithExtension(BaseStep step, String extension) {
        return new File(getTempDir(), getStepFilePrefix(step) + "." + ltrim(extension, '.'));
    }

    /**
     * A new, existing, empty folder under the temp dir.
     */
    public static File getGUIDFolder(BaseStep step) {
        File folder = new File(getTempDir(), getStepFilePrefix(step));
        // A fresh counter in the name gives a new folder on every call, created together with any
        // missing parents.
        folder.mkdirs();
        return folder;
    }

    public static File getGUIDFolderInitialize(BaseStep step) {
        File folder = getGUIDFolder(step);
        // Empties the folder after creating it; errors while cleaning are swallowed.
        deleteFolderContent(folder);
        return folder;
    }

    public static void deleteFolder(File folder) {
        try {
            // forceDelete removes a folder with all its content, or a single file; errors are
            // swallowed.
            if (folder != null && folder.exists()) FileUtils.forceDelete(folder);
        }
        catch (Exception e) {
        }
    }

    public static void deleteFolderContent(File folder) {
        try {
            // cleanDirectory empties the folder but keeps the folder itself.
            if (folder != null && folder.isDirectory()) FileUtils.cleanDirectory(folder);
        }
        catch (Exception e) {
        }
    }

    /**
     * Removes the side files Spark leaves next to its part files (_SUCCESS, .crc).
     */
    public static void cleanupLocalSparkFolder(File folder) {
        if (folder == null || !folder.isDirectory()) return;
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Only plain files in this folder whose names start with "_" or "." or end with ".crc"
            // are deleted; subfolders and their content are left alone.
            if (f.isFile() && (f.getName().startsWith("_") || f.getName().startsWith(".") || f.getName().endsWith(".crc")))
                f.delete();
        }
    }

    public static void cleanupLocalSparkFolder(String folder) {
        cleanupLocalSparkFolder(new File(folder));
    }

    /**
     * Leaves only the data files in a folder Spark has written, ready to be listed and sent.
     */
    public static void prepareParquetFolder(File folder) {
        cleanupLocalSparkFolder(folder);
    }

    static List<File> getMatchingFiles(String dir, String pattern) {
        List<File> output = new ArrayList<File>();
        File[] files = new File(dir).listFiles();
        if (files == null) return output;
        // Null or blank patterns become "*". The glob is applied to the bare file name, so "*.csv"
        // selects files in this folder only.
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + (isNullOrEmptyStr(pattern) ? "*" : pattern.trim()));
        for (File f : files) {
            // Subfolders never appear in the result, even when their names match.
            if (f.isFile() && matcher.matches(Paths.get(f.getName()))) output.add(f);
        }
        return output;
    }

    /**
     * Files of a folder, or the files matching the glob in the last part of the path; none for an
     * empty path.
     */
    public static List<File> getLocalFilesList(String path) {
        File f = new File(path);
        // A folder path lists all files directly inside it.
        if (f.isDirectory()) return getMatchingFiles(path, "*");
        if (f.isFile()) {
            List<File> output = new ArrayList<File>();
            output.add(f);
            return output;
        }
        // An empty path has an empty last part and returns no files rather than scanning the
        // current directory.
        if (f.getName().isEmpty()) return new ArrayList<File>();
        String parent = f.getParent() == null ? "." : f.getParent();
        return getMatchingFiles(parent, f.getName());
    }

    /**
     * Files of the folder whose last-modified time (ms) is above the minimum and not above the
     * maximum.
     */
    public static List<File> getActualLocalFiles(BaseStep step, String dir, String pattern, Long minWatermark, Long maxWatermark) {
        long min = minWatermark == null ? 0 : minWatermark;
        long max = maxWatermark == null ? Long.MAX_VALUE : maxWatermark;
        List<File> output = new ArrayList<File>();
        for (File f : getMatchingFiles(dir, pattern)) {
            // The window is (min, max]. A file modified exactly at the previous run's maximum is
            // not picked up again; with min 1000 and max 2000, times 1500 and 2000 qualify but
            // 1000 does not.
            if (f.lastModified() > min && f.lastModified() <= max) output.add(f);
        }
        // Written to the step's database log so each run records how many files it selected.
        step.dbLogInfo("Local files selected: " + output.size() + ", Directory: " + dir + ", Pattern: " + pattern);
        return output;
    }

    public static Long getActualLocalFilesWatermarkMAX(BaseStep step, String dir, String pattern) {
        long max = 0;
        for (File f : getMatchingFiles(dir, pattern)) {
            // Gives 0 when no file matches; callers can store the result as the next minimum.
            if (f.lastModified() > max) max = f.lastModified();
        }
        return max;
    }

    static MaestroDataObject getMaestroDataObject(File f) {
        return new MaestroDataObject(f.getName(), f.getName(), f.isDirectory() ? "Folder" : "File", f.getAbsolutePath(),
                f.getParent(), f.length(), f.lastModified());
    }

    public static List<MaestroDataObject> getLocalFolderMDO(File folder) {
        List<MaestroDataObject> output = new ArrayList<MaestroDataObject>();
        File[] files = folder.listFiles();
        if (files == null) return output;
        for (File f : files) {
            // Only files are listed; subfolders are skipped.
            if (f.isFile()) output.add(getMaestroDataObject(f));
        }
        return output;
    }

    public static List<MaestroDataObject> getChildrenDerivativeLocalFS(BaseStep step, String path) {
        return getLocalFolderMDO(new File(path));
    }

    public static String getMd5(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            // The file is streamed through the digest, so large files are not loaded into memory;
            // the result is 32 lowercase hex digits.
            return DigestUtils.md5Hex(in);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Spark and ML paths
    // ------------------------------------------------------------------------------------------

    /**
     * Local parquet file that holds the profiled schema of an object path.
     */
    public static File getMetaFilePathLocal(String objectPath) {
        return new File(getTempDir() + getSystemPathSeparator() + "meta_profiles" + getSystemPathSeparator()
                + getProperName(objectPath).toLowerCase() + ".parquet");
    }

    public static boolean hasMetaProfile(String objectPath) {
        return getMetaFilePathLocal(objectPath).exists();
    }

    public static void writeMetaFileData(Dataset<Row> ds, File metaFile) {
        metaFile.getParentFile().mkdirs();
        ds.write().mode(SaveMode.Overwrite).parquet("file://" + metaFile.getAbsolutePath());
    }

    /**
     * Path of a model below the Spark file system prefix: ml_models/<topic>/<model>.
     */
    public static String getMLModelSavePath(BaseStep step, String topicName, String modelName) {
        // For example, topic "Sales Topic" and model "Churn v2" give
        // ml_models/sales_topic/churn_v2.
        return "ml_models/" + getProperName(topicName).toLowerCase() + "/" + getProperName(modelName).toLowerCase();
    }

    public static String getCacheNameGUID(BaseStep step) {
        // Has no counter, so the same step in the same run always gets the same cache name, unlike
        // the temp file names above.
        return "CACHE_" + step.job.batchRunNumber + "_" + step.job.jobId + "_" + step.stepID;
    }

    /**
     * URLs of the pipe exports of a profile written after the given XID_SEQ_TS.
     */
    public static List<String> getS3UrlList(String profileName, String xidSeqTs) throws Exception {
        List<String> output = new ArrayList<String>();
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            ps = jc.connect(null, "default").prepareStatement(
                    "select s3_url from public.pipe_schema2s3_loads where profile_name = ? and eltm_xid > ? order by eltm_xid");
            ps.setString(1, profileName);
            // An empty value selects every export; non-numeric text throws NumberFormatException,
            // which reaches the caller after the finally block has released everything.
            ps.setLong(2, isNullOrEmptyStr(xidSeqTs) ? 0 : Long.parseLong(xidSeqTs.trim()));
            rs = ps.executeQuery();
            while (rs.next()) output.add(rs.getString(1));
        }
        finally {
            dispose(rs);
            unlock(jc, ps);
        }
        return output;
    }

    // ------------------------------------------------------------------------------------------
    // Local shell
    // ------------------------------------------------------------------------------------------

    /**
     * Runs a command with bash on this host: standard output and error lines and the exit code.
     */
    public static ShellObject getLocalShellObject(String command) throws Exception {
        return getLocalShellObject(command, Collections.emptyMap());
    }

    /**
     * Runs a command with bash on this host, the given variables added to its environment rather than to its text.
     */
    public static ShellObject getLocalShellObject(String command, Map<String, String> environment) throws Exception {
        ShellObject shellObject = new ShellObject();
        // bash -c runs the whole text as one script, so pipes, redirects and variables in the
        // command work.
        ProcessBuilder builder = new ProcessBuilder("bash", "-c", command);
        // The variables are added on top of the environment this process passes on, and they
        // replace any same-named ones.
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Closing standard input gives a command that reads input an immediate end of file instead
        // of leaving it waiting forever.
        process.getOutputStream().close();
        // Standard error is drained by its own thread so neither pipe can fill up
        Thread errorReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) shellObject.addError(line);
            }
            catch (Exception e) {
            }
        });
        errorReader.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) shellObject.addOutput(line);
        }
        // The exit code is read only after standard output has reached end of file.
        shellObject.exitStatus = process.waitFor();
        // The join makes sure every error line has been collected before the object is returned.
        errorReader.join();
        return shellObject;
    }

    static List<String> runLocalShellChecked(String command) throws Exception {
        ShellObject shellObject = getLocalShellObject(command);
        if (shellObject.exitStatus != 0)
            throw new Exception("Command failed with exit code " + shellObject.exitStatus + ": " + shellObject.getConsoleErrorAsString());
        return shellObject.outputList;
    }

    /**
     * Runs a command and logs its output to the step; true when it exits with 0.
     */
    public static boolean executeLocalShell(BaseStep step, String command) throws Exception {
        return executeLocalShell(step, command, Collections.emptyMap());
    }

    public static boolean executeLocalShell(BaseStep step, String command, Map<String, String> environment) throws Exception {
        ShellObject shellObject = getLocalShellObject(command, environment);
        String output = shellObject.getConsoleOutputAsString();
        String error = shellObject.getConsoleErrorAsString();
        // Standard output is logged before the exit code is checked, so it is kept even for a
        // failed command.
        if (output.length() > 0) step.info(output);
        if (shellObject.exitStatus != 0) {
            step.dbLogError("Command failed with exit code " + shellObject.exitStatus + (error.length() > 0 ? ": " + error : ""));
            return false;
        }
        // On success, error output is logged only as info, since many tools write progress there.
        if (error.length() > 0) step.info(error);
        return true;
    }

    /**
     * Standard output lines; throws when the command fails.
     */
    public static List<String> executeLocalShellGetOutput(String command) throws Exception {
        return runLocalShellChecked(command);
    }

    public static List<String> runLocalShellSilent(String command) throws Exception {
        return runLocalShellChecked(command);
    }

    /**
     * Standard output and error in one stream, in the order written; never throws on a failed exit.
     */
    public static List<String> runLocalShellSilentDirect(String command) throws Exception {
        List<String> output = new ArrayList<String>();
        // redirectErrorStream merges error into output, so a single reader keeps the lines in the
        // order they were written.
        Process process = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) output.add(line);
        }
        // The exit code is awaited but not used, so a failing command simply returns whatever it
        // printed.
        process.waitFor();
        return output;
    }

    /**
     * Standard output lines, whatever the exit code.
     */
    public static List<String> runLocalShellSilentIgnore(String command) throws Exception {
        return getLocalShellObject(command).outputList;
    }

    /**
     * Writes the command to a script file and runs it through ScriptCommandLocal; the output goes
     * to the step log.
     */
    public static void runLocalShellSilentScript(BaseStep step, String command) throws Exception {
        // The guid counter in the script name keeps scripts from concurrent calls apart.
        ScriptCommandLocal script = new ScriptCommandLocal("inline_" + getGuidCounter() + ".sh", 200);
        // cleanup runs before the new command is set.
        script.cleanup();
        script.isError = false;
        script.commandContents = command;
        boolean success = script.runLocalShellSilentScript();
        // The script's result goes to the step log as info on success and as an error otherwise;
        // no exception is raised for a failed script.
        if (success)
            script.info(step);
        else
            script.error(step);
    }

    public static boolean runSilentStageCommand(String command) throws Exception {
        // Nothing is logged; only a zero exit code counts as success.
        return getLocalShellObject(command).exitStatus == 0;
    }

    /**
     * Runs a stage (aws/azcopy) command; the command text is logged unless is_silent, since it
     * may carry credentials. True when it exits with 0.
     */
    public static boolean runStageCommand(BaseStep step, String command, boolean isSilent) throws Exception {
        return runStageCommand(step, command, isSilent, Collections.emptyMap());
    }

    public static boolean runStageCommand(BaseStep step, String command, boolean isSilent, Map<String, String> environment) throws Exception {
        // Secrets passed in the environment map stay out of this logged text even when isSilent is
        // false.
        if (!isSilent) step.info("Stage command: " + command);
        ShellObject shellObject = getLocalShellObject(command, environment);
        if (shellObject.exitStatus != 0) {
            // Both the error and the output text go into the log, since stage tools differ in
            // which stream carries their failure message.
            step.dbLogError("Stage command failed with exit code " + shellObject.exitStatus + ": "
                    + shellObject.getConsoleErrorAsString(4000) + " " + shellObject.getConsoleOutputAsString(4000));
            return false;
        }
        return true;
    }

    /**
     * The object storage connection's keys as the AWS CLI's environment variables.
     */
    public static Map<String, String> awsCredentials(org.ixveria.meta.connection.GeneralConnection gc) {
        // Map.of gives an immutable map and rejects null values; String.valueOf turns a missing
        // key into the text "null" instead, so the call does not fail here.
        return Map.of("AWS_ACCESS_KEY_ID", String.valueOf(gc.configArg.getArgValue("access.key")),
                "AWS_SECRET_ACCESS_KEY", String.valueOf(gc.configArg.getArgValue("secret.key")));
    }

    /**
     * Maps an absolute folder path to the port its gpfdist was started on; it is read and written
     * only in the synchronized startGpfDistPort.
     */
    static final Map<String, Integer> gpfDistPorts = new HashMap<String, Integer>();

    /**
     * Starts gpfdist serving the folder on the first free port from the given one, once per
     * folder, and returns that port.
     */
    public static synchronized int startGpfDistPort(BaseStep step, String dir, int port) throws Exception {
        // The absolute path is the key, so "./out" and the same folder given absolutely share one
        // gpfdist.
        String key = new File(dir).getAbsolutePath();
        Integer running = gpfDistPorts.get(key);
        // A recorded port that is still bound is taken to be the running gpfdist and is reused; a
        // free one means that process is gone and a new one is started.
        if (running != null && !isPortFree(running)) return running;

        // Scans upward from the requested port: with 8080 busy and 8081 free, gpfdist gets 8081.
        int actualPort = port;
        while (!isPortFree(actualPort)) actualPort++;

        // nohup with "&" and output sent to /dev/null lets bash return at once while gpfdist keeps
        // running in the background; shellQuote keeps spaces or quotes in the path intact.
        String command = "nohup gpfdist -d " + shellQuote(key) + " -p " + actualPort + " > /dev/null 2>&1 &";
        if (!executeLocalShell(step, command)) throw new Exception("Cannot start gpfdist on port " + actualPort);

        // Waits up to 50 × 100 ms = 5 seconds for gpfdist to bind the port; the port is recorded
        // even if that wait runs out.
        for (int i = 0; i < 50 && isPortFree(actualPort); i++) sleepMilliSeconds(100);
        gpfDistPorts.put(key, actualPort);
        step.dbLogInfo("gpfdist started: " + key + ", port: " + actualPort);
        return actualPort;
    }

    static boolean isPortFree(int port) {
        // A successful bind means the port is free, and try-with-resources releases it again at
        // once; any bind failure counts as busy.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static String shellQuote(String s) {
        // Ends the single quote, adds a double-quoted quote, and reopens, so O'Brien becomes
        // 'O'"'"'Brien'.
        return "'" + s.replace("'", "'\"'\"'") + "'";
    }

    // ------------------------------------------------------------------------------------------
    // SSH connections
    // ------------------------------------------------------------------------------------------

    /**
     * The connection2 row of that name. Without a row the object keeps the name, so the local
     * names (LOCAL, LOCALHOST, ...) still run on this host.
     */
    public static SSHConnection getSSHConnection(String name) {
        SSHConnection ssh = new SSHConnection(name);
        // Without a loaded row, the requested name is kept, so isDirectConnection can still
        // recognise the local names.
        if (!ssh.initialized) ssh.connectionName = name;
        return ssh;
    }

    /**
     * True when commands can run on the connection directly: a loaded connection2 row or a local
     * name.
     */
    public static boolean isDirectConnection(SSHConnection ssh) {
        if (ssh == null) return false;
        if (ssh.initialized) return true;
        String name = ssh.connectionName;
        // Names are compared trimmed and without case, so "localhost" and " Local " also run on
        // this host.
        return match(name, "MAESTRO_LOCAL") || match(name, "LOCAL_MAESTRO") || match(name, "LOCAL")
                || match(name, "LOCALHOST") || match(name, "SELF") || match(name, "LOCAL_SERVER");
    }

    // ------------------------------------------------------------------------------------------
    // Time, sleeps and ids
    // ------------------------------------------------------------------------------------------

    public static long getEpochMilliSeconds() {
        return System.currentTimeMillis();
    }

    public static long getEpochSeconds() {
        // Integer division truncates, so 1,999 ms is 1 second; the minute and hour forms below
        // truncate the same way.
        return System.currentTimeMillis() / 1000;
    }

    public static long getEpochMinutes() {
        return System.currentTimeMillis() / 60000;
    }

    public static long getEpochHours() {
        return System.currentTimeMillis() / 3600000;
    }

    public static void sleepMilliSeconds(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so the caller's loop or the
            // next blocking call can see that the thread was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepSeconds(long s) {
        sleepMilliSeconds(s * 1000);
    }

    public static void sleepMinutes(int m) {
        // The long literal keeps the multiplication from overflowing int once m exceeds 35791
        // minutes.
        sleepMilliSeconds(m * 60000L);
    }

    /**
     * Random GUID of hex digits only: callers use it in Spark temp view names ("tmp_" + guid).
     */
    public static String getGuid() {
        // 32 hex digits with the dashes removed, which is safe inside identifiers.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Unique, increasing number for names and ordinals within this process.
     */
    public static long getGuidCounter() {
        // Increases atomically across threads, so no two callers in this process receive the same
        // number.
        return guidCounter.incrementAndGet();
    }

    // ------------------------------------------------------------------------------------------
    // Runs, states and halt files
    // ------------------------------------------------------------------------------------------

    public static JobTypes getJobType(String jobType) {
        if (jobType == null) return null;
        // Compares with the enum constants' names, trimmed and case-insensitive; an unknown name
        // gives null.
        for (JobTypes type : JobTypes.values()) {
            if (match(type.toString(), jobType)) return type;
        }
        return null;
    }

    /**
     * Dialect of a t_jdbc connection from its driver jar and class; JDBC when unknown.
     */
    public static DBTypes getJdbcDialect(String connectionName) throws Exception {
        JdbcConnection jc = null;
        String driver;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection(connectionName);
            // Jar file name and driver class are searched together in lower case.
            driver = (jc.jdbcFileName + " " + jc.jdbcClassName).toLowerCase();
        }
        finally {
            // The connection is released even when the lookup throws, and the exception then
            // reaches the caller.
            unlock(jc);
        }
        // The first match wins, so the order of these tests decides overlaps.
        if (driver.contains("netezza")) return DBTypes.NETEZZA;
        if (driver.contains("snowflake")) return DBTypes.SNOWFLAKE;
        if (driver.contains("redshift")) return DBTypes.REDSHIFT;
        if (driver.contains("yellowbrick")) return DBTypes.YELLOWBRICK;
        if (driver.contains("greenplum")) return DBTypes.GREENPLUM;
        // Tested before "sqlserver", so a driver string containing both words is SYNAPSE.
        if (driver.contains("azuresqlwh") || driver.contains("synapse")) return DBTypes.SYNAPSE;
        if (driver.contains("sqlserver")) return DBTypes.SQLSERVER;
        if (driver.contains("exasol") || driver.contains("exadriver")) return DBTypes.EXASOL;
        if (driver.contains("clickhouse")) return DBTypes.CLICKHOUSE;
        if (driver.contains("databricks")) return DBTypes.DATABRICKS;
        if (driver.contains("firebolt")) return DBTypes.FIREBOLT;
        if (driver.contains("oracle")) return DBTypes.ORACLE;
        // Tested before "mysql", so a string containing both names is MARIADB.
        if (driver.contains("mariadb")) return DBTypes.MARIADB;
        if (driver.contains("mysql")) return DBTypes.MYSQL;
        if (driver.contains("postgresql")) return DBTypes.POSTGRES;
        return DBTypes.JDBC;
    }

    public static boolean isDoneState(String state) {
        return PG.isDoneState(state);
    }

    public static boolean isFailureState(MaestroState state) {
        // Only FAILED and TERMINATED count as failures; every other state, unfinished ones
        // included, gives false.
        return state == MaestroState.FAILED || state == MaestroState.TERMINATED;
    }

    /**
     * Halt flag of a batch run: the run stops while this file exists.
     */
    public static File getHaltFileName(long batchRunNumber) {
        // Gives "<MAESTRO_SOCKET_DIR>/batch_<run>.halt"; the file is not created here.
        return new File(PG.MAESTRO_SOCKET_DIR + getSystemPathSeparator() + "batch_" + batchRunNumber + ".halt");
    }

    public static boolean isHaltRequested(File haltFile) {
        // Presence alone is the signal; the file's content is never read.
        return haltFile != null && haltFile.exists();
    }

    public static void cleanHaltResource(File haltFile) {
        // Removes the flag, so a later run with the same number does not stop at once; the delete
        // result is not checked.
        if (haltFile != null && haltFile.exists()) haltFile.delete();
    }

    /**
     * Closes the t_pid_sessions rows of this workflow on this host whose process is gone, and
     * marks their runs TERMINATED.
     */
    public static void clearZombiePIDValues(String batchName) {
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jc.connect(null, "default");
            // Only rows for this workflow on this host qualify, because a process id can be
            // checked only on the machine that issued it; finished states are excluded.
            ps = c.prepareStatement("select run_number, pid from public.t_pid_sessions where upper(workflow_name) = upper(?) "
                    + "and server_host = ? and coalesce(pid_state,'RUNNING') not in ('OK','KILLED','N/A')");
            ps.setString(1, batchName.trim());
            ps.setString(2, getHostName());
            rs = ps.executeQuery();
            List<long[]> zombies = new ArrayList<long[]>();
            // This process's own id is skipped, so the caller never marks its own session as dead.
            long self = ProcessHandle.current().pid();
            while (rs.next()) {
                long pid = rs.getLong(2);
                // ProcessHandle.of is empty when no such process exists, and orElse(false) then
                // counts the row as a zombie, as it does for a process that exists but is no
                // longer alive.
                if (pid != self && !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false))
                    zombies.add(new long[] {rs.getLong(1), pid});
            }
            // The rows are fully read and the query released before any update runs on the same
            // connection.
            dispose(rs);
            rs = null;
            dispose(ps);
            ps = null;

            for (long[] zombie : zombies) {
                stdInfo("Clearing zombie PID: " + zombie[1] + ", Run: " + zombie[0]);
                // Marks the session KILLED and stamps its stop time; each zombie is handled with
                // its own statements.
                try (PreparedStatement update = c.prepareStatement("update public.t_pid_sessions set pid_state='KILLED', "
                        + "updated_ts=current_timestamp, stop_ts=current_timestamp where run_number = ? and pid = ?")) {
                    update.setLong(1, zombie[0]);
                    update.setLong(2, zombie[1]);
                    update.executeUpdate();
                }
                // The function is called through a query, and its result set is closed at once.
                try (PreparedStatement status = c.prepareStatement("select f_set_batch_cycle_run_status(?, ?)")) {
                    status.setLong(1, zombie[0]);
                    status.setString(2, MaestroState.TERMINATED.toString());
                    status.executeQuery().close();
                }
            }
        }
        catch (Exception e) {
            // Errors are printed, not thrown. Zombies handled before the failure keep their
            // updates and the rest stay unchanged.
            stdErr("clearZombiePIDValues", e);
        }
        finally {
            dispose(rs);
            unlock(jc, ps);
        }
    }

    /**
     * Child job files (JOBSTEP jobFileName) a deployed batch file calls, directly or through
     * other child jobs.
     */
    public static List<String> getDependentJobs(String batchName) throws Exception {
        List<String> output = new ArrayList<String>();
        // visited holds each file already opened, so job files that call each other cannot recurse
        // forever.
        collectDependentJobs(batchName, output, new HashSet<String>());
        return output;
    }

    static void collectDependentJobs(String fileName, List<String> output, Set<String> visited) throws Exception {
        // The visited key is trimmed and lowercased, so "Child.xml" and "child.xml" are opened
        // only once.
        if (!visited.add(fileName.trim().toLowerCase())) return;
        File f = new File(PG.MAESTRO_DEPLOYED_FILES_DIR + getSystemPathSeparator() + fileName.trim());
        // A child whose file is not deployed stays in the output but adds no children of its own.
        if (!f.exists()) return;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        NodeList nodes = doc.getElementsByTagName("jobFileName");
        for (int i = 0; i < nodes.getLength(); i++) {
            String child = nodes.item(i).getTextContent().trim();
            // Empty names and names already in the output, compared without case, are skipped;
            // each child appears once, in the order of first discovery.
            if (child.length() == 0 || valueExists(output, child)) continue;
            output.add(child);
            // Depth first: a child's own children follow it before its next sibling.
            collectDependentJobs(child, output, visited);
        }
    }

    /**
     * Reports a run that takes longer than usual, on every call: on the console and to the mail
     * connection of the workflow's alert setting.
     */
    public static void alertLongRunningBatch(String batchName, String jobName, long batchRunNumber, String state, long elapsed) {
        String subject = "Workflow Long Running: " + batchName + ", Job: " + jobName + ", Run: " + batchRunNumber;
        String body = "Workflow: " + batchName + "\r\nJob: " + jobName + "\r\nRun: " + batchRunNumber + "\r\nStatus: " + state
                + "\r\nElapsed Seconds: " + elapsed + "\r\nServer: " + getHostName();
        // The console line is written on every call, whether or not a mail goes out.
        stdErr("Alert", subject + ", Status: " + state + ", Elapsed seconds: " + elapsed);

        JdbcConnection jc = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String smtpConnection = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            ps = jc.connect(null, "default").prepareStatement("select connection_name from public.t_job_alert_setting "
                    + "where job_name = ? and alert_condition not like '%empty%'");
            ps.setString(1, batchName);
            rs = ps.executeQuery();
            // Only the first matching row is used; settings whose alert_condition contains "empty"
            // are ignored.
            if (rs.next()) smtpConnection = rs.getString(1);
        }
        catch (Exception e) {
        }
        finally {
            dispose(rs);
            unlock(jc, ps);
        }

        // Without a setting, or when the lookup failed, the alert stays on the console only.
        if (smtpConnection == null) return;
        try {
            GeneralConnection c = GeneralConnectionProvider.getGeneralConnection(smtpConnection);
            // Only a mail connection sends; a connection of any other type is ignored without a
            // message.
            if (c instanceof ConnectMailSmtp)
                ((ConnectMailSmtp) c).sendEmailPlainText(null, null, subject, body, null, new File[0]);
        }
        catch (Exception e) {
            stdErr("Alert", e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Watermarks (public.t_step_watermark)
    // ------------------------------------------------------------------------------------------

    /**
     * File watermark of this run: now, in epoch ms like File.lastModified.
     */
    public static long getFileWatermark() {
        // Milliseconds, so it compares directly with File.lastModified in getActualLocalFiles.
        return getEpochMilliSeconds();
    }

    /**
     * Stored watermark of that name; 0 when there is none. The row is created when missing.
     */
    public static long getStepWatermarkLong(String name) throws Exception {
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jc.connect(null, "default");
            // Inserts the upper-cased name only when no row exists in any case, so "orders" and
            // "ORDERS" share one watermark.
            ps = c.prepareStatement("insert into public.t_step_watermark (watermark_name) select upper(?) "
                    + "where upper(?) not in (select upper(watermark_name) from public.t_step_watermark)");
            ps.setString(1, name);
            ps.setString(2, name);
            ps.executeUpdate();
            dispose(ps);

            ps = c.prepareStatement("select watermark_value from public.t_step_watermark where upper(watermark_name) = upper(?)");
            ps.setString(1, name);
            rs = ps.executeQuery();
            // A null or empty value gives 0, so the first run takes everything after epoch 0;
            // non-numeric text throws NumberFormatException.
            if (rs.next() && !isNullOrEmptyStr(rs.getString(1)))
                return Long.parseLong(rs.getString(1).trim());
            return 0;
        }
        finally {
            dispose(rs);
            unlock(jc, ps);
        }
    }

    public static void setStepWatermarkLong(String name, long value) throws Exception {
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jc.connect(null, "default");
            ps = c.prepareStatement("update public.t_step_watermark set watermark_value = ?, last_updated = current_timestamp "
                    + "where upper(watermark_name) = upper(?)");
            // Stored as text, which getStepWatermarkLong parses back with Long.parseLong.
            ps.setString(1, "" + value);
            ps.setString(2, name);
            // No row updated means the name is new, so it is inserted upper-cased to match the
            // lookups above.
            if (ps.executeUpdate() == 0) {
                dispose(ps);
                ps = c.prepareStatement("insert into public.t_step_watermark (watermark_name, watermark_value, last_updated) "
                        + "values (upper(?), ?, current_timestamp)");
                ps.setString(1, name);
                ps.setString(2, "" + value);
                ps.executeUpdate();
            }
        }
        finally {
            unlock(jc, ps);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Step status messages (Kafka topic step-log-json, read by MessagingConsumer)
    // ------------------------------------------------------------------------------------------

    static final String STEP_STATUS_BOOTSTRAP_SERVERS = "127.0.0.1:9092";
    /**
     * The broker is on the loopback interface, so step status messages reach a broker only when
     * one runs on this host.
     */
    static final String STEP_STATUS_TOPIC = "step-log-json";
    /**
     * After a failure, sending pauses for this many milliseconds before a new producer is tried.
     */
    static final long STEP_STATUS_RETRY_MS = 60000;

    /**
     * Read and replaced only while holding the Helper.class monitor, which the static synchronized
     * methods and markStepStatusBrokerDown share.
     */
    static KafkaProducer<String, String> stepStatusProducer = null;
    /**
     * Volatile because callers read it without a lock, while the producer's callback thread writes
     * it.
     */
    static volatile long stepStatusRetryAfter = 0;
    static ExecutorService stepStatusSender = null;

    /**
     * Publishes the step's new state. Sending happens on a background thread; when the broker
     * cannot be reached, messages are dropped and no new attempt is made for a minute.
     */
    @SuppressWarnings("unchecked")
    public static void sendStepStatusMessage(BaseStep step, String state) {
        try {
            // During the pause, messages are dropped here before any JSON is built.
            if (System.currentTimeMillis() < stepStatusRetryAfter) return;

            JSONObject json = new JSONObject();
            json.put("client.id", RUNTIME_APP_NAME);
            json.put("notification.type", "step.log.json");
            json.put("notification.id", getGuid());
            json.put("notification.topic.id", STEP_STATUS_TOPIC);
            json.put("job.name", step.job == null ? "" : step.job.jobName);
            json.put("step.type", step.stepType);
            json.put("step.name", step.stepName);
            json.put("step.status", state);
            String message = json.toJSONString();

            // Building happens on the caller's thread and sending on the single sender thread, so
            // messages keep their order and the step never waits on the broker.
            getStepStatusSender().submit(() -> publishStepStatus(message));
        }
        catch (Throwable e) {
        }
    }

    static synchronized ExecutorService getStepStatusSender() {
        if (stepStatusSender == null) {
            // One thread means one send at a time, in submission order.
            stepStatusSender = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "step-status-sender");
                // A daemon thread does not keep the JVM alive after the engine's own threads end.
                t.setDaemon(true);
                return t;
            });
        }
        return stepStatusSender;
    }

    static void publishStepStatus(String message) {
        // Checked again because messages queued before the broker was marked down are still
        // waiting to run.
        if (System.currentTimeMillis() < stepStatusRetryAfter) return;
        try {
            KafkaProducer<String, String> producer = getStepStatusProducer();
            // send is asynchronous; a delivery error arrives in the callback, which starts the
            // pause.
            producer.send(new ProducerRecord<String, String>(STEP_STATUS_TOPIC, message), (metadata, exception) -> {
                if (exception != null) markStepStatusBrokerDown();
            });
        }
        catch (Throwable e) {
            // Synchronous failures, such as waiting longer than max.block.ms for broker metadata,
            // also start the pause.
            markStepStatusBrokerDown();
        }
    }

    static synchronized KafkaProducer<String, String> getStepStatusProducer() {
        if (stepStatusProducer == null) {
            Properties props = new Properties();
            props.setProperty("bootstrap.servers", STEP_STATUS_BOOTSTRAP_SERVERS);
            props.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            props.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            props.setProperty("client.id", "step-status-" + getProperName(getHostName()));
            // One broker acknowledgement and no retries, so a failing broker is noticed after a
            // single attempt.
            props.setProperty("acks", "1");
            props.setProperty("retries", "0");
            // Caps how long send may block for metadata at 2 seconds, which bounds the sender
            // thread's wait when the broker is down.
            props.setProperty("max.block.ms", "2000");
            props.setProperty("request.timeout.ms", "3000");
            // Kafka rejects a delivery.timeout.ms below linger.ms plus request.timeout.ms, so this
            // must stay at least 3000 here.
            props.setProperty("delivery.timeout.ms", "5000");
            stepStatusProducer = new KafkaProducer<String, String>(props);
        }
        return stepStatusProducer;
    }

    /**
     * Closes the producer so its network thread stops reconnecting, and pauses sending.
     */
    static void markStepStatusBrokerDown() {
        // The pause starts before the producer is closed, so messages arriving meanwhile are
        // dropped instead of building a new producer.
        stepStatusRetryAfter = System.currentTimeMillis() + STEP_STATUS_RETRY_MS;
        KafkaProducer<String, String> producer;
        // Swapped out under the class monitor, so getStepStatusProducer builds a fresh producer
        // after the pause rather than returning this closed one.
        synchronized (Helper.class) {
            producer = stepStatusProducer;
            stepStatusProducer = null;
        }
        if (producer != null) {
            // Closing runs on its own thread, so the caller, which may be the producer's own send
            // callback, does not wait on it; Duration.ZERO drops pending sends.
            new Thread(() -> {
                try {
                    producer.close(Duration.ZERO);
                }
                catch (Throwable e) {
                }
            }, "step-status-close").start();
        }
    }

    static synchronized void stopStepStatusProducer() {
        try {
            // Gives pending sends up to one second to finish while the services stop; errors are
            // ignored.
            if (stepStatusProducer != null) stepStatusProducer.close(Duration.ofSeconds(1));
        }
        catch (Throwable e) {
        }
        // Cleared even when close failed, so a later send builds a new producer.
        stepStatusProducer = null;
    }
}
