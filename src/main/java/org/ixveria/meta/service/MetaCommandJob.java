/*
 * Runs one metadata request on its own thread and reports the outcome through two database tables.
 * run() moves the job from WAITING to RUNNING. It then takes the state that execute() returns, or
 * FAILED if execute() throws, and each change is written to the request's row in
 * public.t_meta_request. While execute() runs, info, error and data collect lines in two in-memory
 * lists. Afterwards sendData packs both lists and the final state into one compressed row of
 * public.t_meta_response.
 */
package org.ixveria.meta.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class MetaCommandJob extends Thread {

    MaestroState state = MaestroState.WAITING;
    protected AgentArg inputArg = null;
    protected long requestID = 0;
    List<String> dataLines = new ArrayList<>();
    List<String> debugLines = new ArrayList<>();

    public MetaCommandJob(final AgentArg agent_arg) {
        inputArg = agent_arg;
        // inputArg and requestID must be set before setState runs, because setState logs the
        // meta_type and updates the row keyed by requestID. A meta_id that does not parse makes
        // the constructor throw NumberFormatException.
        requestID = Long.parseLong(inputArg.getArgValue("meta_id"));
        setState(MaestroState.WAITING);
    }

    public void run() {
        try {
            setState(MaestroState.RUNNING);
            setState(execute());
        } catch (Exception e) {
            setState(MaestroState.FAILED);
            e.printStackTrace();
        }
        // Runs after both success and failure, so a response row is attempted for every job that
        // was started.
        sendData();
    }

    /**
     * Without an override a job always ends FAILED.
     */
    public MaestroState execute() {
        return MaestroState.FAILED;
    }

    public void info(final String message) {
        try {
            // Null or empty messages stay out of the debug list but are still printed.
            if (!Helper.isNullOrEmptyStr(message)) {
                debugLines.add("Info: " + message);
            }
            Helper.stdInfo("ID: " + requestID + ", " + message);
        } catch (Exception e) {
        }
    }

    public void error(final String message) {
        try {
            if (!Helper.isNullOrEmptyStr(message)) {
                debugLines.add("Error: " + message);
            }
            Helper.stdErr("ID: " + requestID + ", " + message);
            // Errors are also appended to the service's pid file, where getLocalErrorFromPIDFile
            // can find them by request ID.
            StartMetaService.writeErrorLog(requestID, message);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the full stack trace text in the debug list and the pid file log, but not on standard
     * error.
     */
    public void error(final Exception e) {
        try {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            debugLines.add("StackException: " + sw.toString());
            StartMetaService.writeErrorLog(requestID, sw.toString());
        } catch (Exception ex) {
        }
    }

    public void data(final String data) {
        if (!Helper.isNullOrEmptyStr(data)) {
            dataLines.add(data);
        }
    }

    private void sendData() {
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("abc");
            final StringBuilder dataString = new StringBuilder();
            // Each line is encoded on its own and the results are joined with commas, and the
            // joined string is encoded once more at addArg. For lines A and B the stored value is
            // encodeStr(encodeStr(A) + "," + encodeStr(B)).
            for (int i = 0; i < dataLines.size(); i++) {
                if (i == 0) {
                    dataString.append(Crypt.encodeStr(dataLines.get(i)));
                } else {
                    dataString.append("," + Crypt.encodeStr(dataLines.get(i)));
                }
            }
            final StringBuilder debugString = new StringBuilder();
            for (int i = 0; i < debugLines.size(); i++) {
                if (i == 0) {
                    debugString.append(Crypt.encodeStr(debugLines.get(i)));
                } else {
                    debugString.append("," + Crypt.encodeStr(debugLines.get(i)));
                }
            }
            final AgentArg agentArg = new AgentArg();
            agentArg.addArg("data", Crypt.encodeStr(dataString.toString()));
            agentArg.addArg("debug", Crypt.encodeStr(debugString.toString()));
            agentArg.addArg("status", state.toString());
            // The serialized arguments are compressed and stored next to their byte count under
            // this meta_id.
            byte[] compressed = Helper.zipCompress(agentArg.getArgData());
            ps = jc.getPreparedStatement("default", "insert into public.t_meta_response(meta_id, response_data, response_data_length) values(" + requestID + ",?,?)");
            ps.setBytes(1, compressed);
            ps.setInt(2, compressed.length);
            ps.execute();
            // The lists are cleared only after a successful insert. If any earlier step throws,
            // the lines stay in memory.
            dataLines.clear();
            debugLines.clear();
            agentArg.clear();
            compressed = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Helper.unlock(jc);
        }
    }

    void setState(final MaestroState state_info) {
        state = state_info;
        Helper.stdInfo(requestID + "." + inputArg.getArgValue("meta_type") + "." + state.toString());
        JdbcConnection jc = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("abc");
            // A failed update is only reported and is not rethrown, so the new state then exists
            // only in the field.
            jc.executeSilent("update public.t_meta_request set updated_date=current_timestamp, request_state='" + state_info.toString() + "' where meta_id=" + requestID);
        } catch (Exception e) {
            Helper.stdErr("Cannot set state for meta_id: " + requestID + ", State: " + state_info.toString());
        } finally {
            if (jc != null) {
                Helper.unlock(jc);
            }
        }
    }
}
