/*
 * Runs the metadata service as a polling loop for one server ID. At startup it parses its flags
 * and refuses to run if the per-server pid file already exists. It then starts services, checks
 * the ID against public.t_connection_general, creates the pid file and empties both queue tables.
 * Each poll loads this server's untouched requests into metaBuffer, marks them as touched, starts
 * one MetaCommandJob thread per request, and from time to time deletes day-old rows. Jobs append
 * their errors to the pid file, and getLocalErrorFromPIDFile searches it by request ID.
 */
package org.ixveria.meta.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class StartMetaService {

    public static int POLL_INTERVAL_MS = 500;
    public static File pidFile = null;
    static String SERVER_ID;
    /**
     * Holds the requests read by the latest poll, and is used only by the main thread.
     */
    static List<AgentArg> metaBuffer = new ArrayList<>();
    /**
     * Counts every job the loop has tried to start since launch. cleanup uses this count to space
     * out its deletions.
     */
    static long requestCounter = 0;

    public static void main(String[] args) {
        Helper.SET_JVM_PROPERTIES();
        for (int i = 0; i < args.length; i++) {
            if (Helper.match(args[i], "--server-id")) {
                // Each flag takes the argument that follows it. The server ID is upper-cased, and
                // a poll value that does not parse is printed while the default of 500 is kept.
                SERVER_ID = args[i + 1].toUpperCase();
            }
            if (Helper.match(args[i], "--poll-ms")) {
                try {
                    POLL_INTERVAL_MS = Integer.parseInt(args[i + 1].toUpperCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (Helper.isNullOrEmptyStr(SERVER_ID)) {
            Helper.stdErr("--server-id <value> is missing");
            System.exit(127);
        }
        Helper.consoleName = "MetaData.Service";
        Helper.RUNTIME_APP_NAME = "ELTMaestro Metadata Service 1.0";
        // The file name includes the server ID, so each server ID gets its own file in the user's
        // home directory. If that file already exists, startup stops with exit code 127.
        pidFile = new File(Helper.getSystemUserHome() + Helper.getSystemPathSeparator() + ".eltm_meta_service_" + SERVER_ID);
        if (pidFile.exists()) {
            Helper.stdErr("Found PID: " + pidFile.getAbsolutePath() + ", service may already be running, please delete it and restart program after 10 seconds");
            System.exit(127);
        }

        // Start metadata services
        if (!Helper.startServices()) {
            Helper.stdErr("Cannot start metadata service");
            System.exit(127);
        } else {
            Helper.stdInfo("Started metadata service, PID: " + pidFile.getAbsolutePath());
        }

        JdbcConnection jc1 = null;
        try {
            Helper.stdInfo("Checking: " + SERVER_ID);
            jc1 = PG.jdbcConnectionManager.getJdbcConnection("abc");
            final int count = PG.getQueryValueInt("select count(*) as cnt1 from public.t_connection_general where upper(connection_name)=upper('" + SERVER_ID + "')", "cnt1");
            // A count other than one is only reported and startup continues, while an exception
            // during the check exits with code 127.
            if (count != 1) {
                Helper.stdErr("Server ID: " + SERVER_ID + " is not defined, Please create a cloud/general connection with name: " + SERVER_ID);
            }
            if (jc1 != null) {
                Helper.unlock(jc1);
            }
        } catch (Exception e) {
            Helper.stdErr("Cannot register this system");
            e.printStackTrace();
            if (jc1 != null) {
                Helper.unlock(jc1);
            }
            System.exit(127);
        }
        Helper.stdInfo("Poll inverval " + POLL_INTERVAL_MS + " ms");
        try {
            // The pid file is created only after the checks pass, so any earlier exit leaves no
            // file behind.
            pidFile.createNewFile();
        } catch (Exception e) {
            Helper.stdErr("Cannot create pidfile: " + pidFile.getAbsolutePath());
            e.printStackTrace();
            System.exit(127);
        }
        // Empties both tables before the first poll, which discards any requests and responses
        // left over from before this start.
        init_queue();
        // Keeps polling for as long as Helper.isHaltRequested(pidFile) returns true, then stops
        // the services.
        while (Helper.isHaltRequested(pidFile)) {
            if (updateBuffer()) {
                // Jobs are started only if marking succeeded, with a 100 ms pause between them. A
                // meta_id that does not parse makes the job constructor throw, and the catch
                // reports it and moves on.
                if (touchBuffer()) {
                    for (AgentArg agentArg : metaBuffer) {
                        try {
                            requestCounter += 1;
                            MetaCommandJob cmd = MetaCommandJobProvider.getMetaCommandJob(agentArg);
                            cmd.start();
                            Helper.sleepMilliSeconds(100);
                        } catch (Exception e) {
                            Helper.stdErr(e);
                        }
                    }
                }
                // Called after every poll that found requests, even when touchBuffer failed.
                cleanup();
            }
            Helper.sleepMilliSeconds(POLL_INTERVAL_MS);
        }
        Helper.stdInfo("Stopping metadata service");

        // Stop metadata services
        Helper.stopServices();
    }

    /**
     * Replaces metaBuffer with this server's untouched requests, matching server_id regardless of
     * case. It returns true only if at least one was read. On an exception it prints the trace and
     * returns false.
     */
    public static boolean updateBuffer() {
        JdbcConnection jc = null;
        ResultSet rs = null;
        try {
            if (metaBuffer.size() > 0) {
                metaBuffer.clear();
            }
            jc = PG.jdbcConnectionManager.getJdbcConnection("abc");
            rs = jc.getResultSet("select request_data from public.t_meta_request where is_touched=false and upper(server_id)=upper('" + SERVER_ID + "')");
            while (rs.next()) {
                final AgentArg agentArg = new AgentArg(rs.getString(1));
                metaBuffer.add(agentArg);
            }
            if (metaBuffer.size() <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
            Helper.dispose(rs);
        }
        return false;
    }

    /**
     * Sets is_touched on each buffered request so that the next updateBuffer skips it. A meta_id
     * that does not parse is reported and skipped, and the rest are still marked.
     */
    public static boolean touchBuffer() {
        if (metaBuffer.size() <= 0) {
            return false;
        }
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("abc");
            for (AgentArg arg : metaBuffer) {
                final long metaId;
                try {
                    metaId = Long.parseLong(arg.getArgValue("meta_id"));
                } catch (NumberFormatException e) {
                    Helper.stdErr("Invalid meta_id: " + arg.getArgValue("meta_id"));
                    continue;
                }
                jc.executeSilent("update public.t_meta_request set is_touched=true where meta_id=" + metaId);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
        return false;
    }

    public static boolean cleanup() {
        // Deletes only when the running total is an exact multiple of 100. For example, a poll
        // that ends at 200 requests cleans up, while one that ends at 201 does not.
        if (requestCounter % 100 != 0) {
            return false;
        }
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("abc");
            jc.executeSilent("delete from public.t_meta_request where created_date<(current_timestamp - interval '1 day')");
            jc.executeSilent("delete from public.t_meta_response where created_date<(current_timestamp - interval '1 day')");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
        return false;
    }

    public static boolean init_queue() {
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("abc");
            jc.executeSilent("truncate table public.t_meta_request");
            jc.executeSilent("truncate table public.t_meta_response");
            Helper.stdInfo("Queue initialization-reset complete");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
        return false;
    }

    /**
     * Lets only the first log entry be written without a leading newline.
     */
    static long errorCounter = 0;

    /**
     * Synchronized because several job threads may log at the same time. Entries are appended to
     * the file, and any write failure is ignored.
     */
    public static synchronized void writeErrorLog(final long meta_id, final String message) {
        try {
            if (errorCounter == 0) {
                FileUtils.writeStringToFile(pidFile, "ID[" + meta_id + "], ERROR: " + message, Charset.defaultCharset(), true);
            } else {
                FileUtils.writeStringToFile(pidFile, "\nID[" + meta_id + "], ERROR: " + message, Charset.defaultCharset(), true);
            }
            errorCounter += 1;
        } catch (Exception e) {
        }
    }

    /**
     * Runs bash to read the last 2000 lines of the pid file and keep those containing the literal
     * text ID[session_id]. The final tail then keeps the last ten of those lines. The lines are
     * joined with newlines, and an empty result or any failure returns "No data found".
     */
    public static String getLocalErrorFromPIDFile(String session_id) {
        String output = "";
        try {
            // file path and session id are passed as positional parameters, not spliced into the script
            String command = "tail -2000 \"$1\" | grep -F -- \"ID[$2]\" | tail";
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.redirectErrorStream(true);
            processBuilder.command("bash", "-c", command, "bash", pidFile.getAbsolutePath(), String.valueOf(session_id));
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (output.length() > 0) {
                    output += "\n" + line;
                } else {
                    output = line;
                }
            }
            process.waitFor();
        } catch (Exception e) {
        }
        if (Helper.isNullOrEmptyStr(output)) {
            output = "No data found";
        }
        return output;
    }
}
