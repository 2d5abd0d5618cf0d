package org.ixveria.share;

import java.io.File;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Operational escape hatch: manually overriding computed RUN-HISTORY variable values for a
 * single upcoming run of a single job.
 *
 * Run-history variables ($BATCH_LAST_SUCCESS_RUN_TS, the hour/day/week/month/quarter/year
 * CUTOFF_*_START_TS, the data validity start/end, etc.) are normally COMPUTED by the engine. This
 * class lets an operator replace the engine's computed value with a supplied one -- for ONE run,
 * for ONE job. The override applies to THIS RUN ONLY: the file is deleted after it is read, so the
 * next run computes defaults again.
 *
 * File: <MAESTRO_TMP_DIR>/<JOB_NAME>.var.json
 *   {
 *     "version": 1,
 *     "jobName": "MyJob",
 *     "createdBy": "operator",
 *     "expiresUtc": "2026-07-31T23:59:59Z",
 *     "overrides": {
 *       "$BATCH_START_DATA_VALIDITY_TIMESTAMP": "2026-06-30 00:00:00",
 *       "$BATCH_END_DATA_VALIDITY_TIMESTAMP": "2026-07-01 00:00:00",
 *       "$BATCH_LAST_SUCCESS_RUN_TS": "2026-06-30 00:00:00"
 *     }
 *   }
 *
 * Only the run-history variables listed in ALLOWED may be overridden; any other name is skipped.
 *
 * The file is CONSUMED (deleted) after load on every exit path -- success, skip, or error -- so it
 * can never bleed into a later run.
 */
public class VariableOverrides {

    public static final int SUPPORTED_VERSION = 1;

    /**
     * THE ONLY variables that can be overridden: the run-history variables the engine
     * derives from each job run's history. Anything not here is refused. To make another
     * variable overridable, add it here.
     */
    private static final String[] ALLOWED = {
            // watermarks
            "$BATCH_START_DATA_VALIDITY_TIMESTAMP",
            "$BATCH_END_DATA_VALIDITY_TIMESTAMP",
            "$BATCH_DATA_VALIDITY_PERIOD",
            "$BATCH_LAST_SUCCESS_RUN_TS",
            "$JOB_LAST_SUCCESS_RUN_TS",
            // cutoff boundaries
            "$BATCH_CUTOFF_HOUR_START_TS",  "$JOB_CUTOFF_HOUR_START_TS",
            "$BATCH_CUTOFF_DAY_START_TS",   "$JOB_CUTOFF_DAY_START_TS",
            "$BATCH_CUTOFF_WEEK_START_TS",  "$JOB_CUTOFF_WEEK_START_TS",
            "$BATCH_CUTOFF_MONTH_START_TS", "$JOB_CUTOFF_MONTH_START_TS",
            "$BATCH_CUTOFF_QUARTER_START_TS", "$JOB_CUTOFF_QUARTER_START_TS",
            "$BATCH_CUTOFF_YEAR_START_TS",  "$JOB_CUTOFF_YEAR_START_TS"
    };

    /** Active overrides for this run: variableName -> value. Empty = no-op. */
    private static final Map<String, String> overrides = new LinkedHashMap<String, String>();
    /** True once loadFor() has run, so the file is parsed once and consumed once. */
    private static boolean loaded = false;
    /** Where the overrides came from (path) and who set them -- for banners and logging. */
    private static String loadedFrom = null;
    private static String loadedBy = null;

    private VariableOverrides() { }

    public static boolean isActive() {
        return !overrides.isEmpty();
    }

    public static String source() {
        return loadedFrom;
    }

    public static String setBy() {
        return loadedBy;
    }

    public static Map<String, String> active() {
        // A copy, so callers cannot change the active overrides through the returned map.
        return new LinkedHashMap<String, String>(overrides);
    }

    /**
     * The override value for a variable if it is overridden, otherwise the supplied
     * computed value.
     */
    public static String valueOr(String variableName, String computedValue) {
        // Fast path: with no overrides loaded, the computed value is returned without a lookup or
        // a log line.
        if (overrides.isEmpty()) {
            return computedValue;
        }
        String v = overrides.get(variableName);
        if (v == null) {
            return computedValue;
        }
        // Logged on every substitution, so each read of an overridden variable leaves a trace
        // naming the file and its author.
        Helper.stdInfo("(VariableOverrides) OVERRIDDEN " + variableName
                + ": computed [" + computedValue + "] -> using [" + v
                + "] (from " + loadedFrom + ", set by " + loadedBy + ")");
        return v;
    }

    /**
     * Loads and CONSUMES the override file for this run. Safe to call more than once --
     * only the first call per process loads; later calls return immediately. Exceptions
     * are reported as warnings and execution continues normally.
     *
     * The file is deleted at the end on EVERY path (success, skip, or error), which
     * guarantees it applies to this one run only and can never be re-read by a later run.
     * An invalid file is simply ignored: the computed values still apply.
     */
    public static synchronized void loadFor(String jobName) {
        if (loaded) {
            return;
        }
        // Mark loaded up front so the file is consumed exactly once, whatever happens below.
        loaded = true;
        File f = null;
        try {
            // Need the job name to locate the file.
            if (jobName == null || jobName.trim().isEmpty()) {
                return;
            }
            String dir = Helper.getEnvironmentValue("MAESTRO_TMP_DIR");
            if (Helper.isNullOrEmptyStr(dir)) {
                return;
            }
            // The trimmed job name forms the file name, so " MyJob " and "MyJob" resolve to the
            // same MAESTRO_TMP_DIR/MyJob.var.json.
            f = new File(dir + Helper.getSystemPathSeparator() + jobName.trim() + ".var.json");
            if (!f.exists()) {
                return;   // no override, nothing happens
            }

            // Decoded with the platform default charset, so non-ASCII values depend on the host
            // locale; a parse failure lands in the catch below and the file is still deleted.
            String raw = FileUtils.readFileToString(f, Charset.defaultCharset());
            JSONObject root = new JSONObject(raw);

            // VERSION: a file from a NEWER engine may carry semantics we do not understand, so it
            // is ignored rather than guessed at.
            int version = root.optInt("version", 0);
            if (version > SUPPORTED_VERSION) {
                Helper.stdErr("(VariableOverrides) IGNORED " + f.getAbsolutePath()
                        + ": file version " + version + " is newer than this engine understands"
                        + " (max " + SUPPORTED_VERSION + "). Delete it or upgrade the engine.");
                return;
            }

            // TARGET: the override is scoped to one job by name, so a config addressed to a
            // different job can never apply to this one.
            String fileJob = root.optString("jobName", "");
            // An absent or empty "jobName" does not block the file; only a non-empty name that
            // fails Helper.match against this run's job rejects it.
            if (!Helper.isNullOrEmptyStr(fileJob) && !Helper.match(fileJob, jobName)) {
                Helper.stdErr("(VariableOverrides) IGNORED " + f.getAbsolutePath()
                        + ": it names job [" + fileJob + "] but this run is [" + jobName + "].");
                return;
            }

            // EXPIRY: a stale file is ignored (and consumed by the finally).
            String expires = root.optString("expiresUtc", "");
            if (!Helper.isNullOrEmptyStr(expires)) {
                try {
                    // Instant.parse needs a full UTC instant such as "2026-07-31T23:59:59Z"; a
                    // bare date like "2026-07-31" throws and the file is ignored, not treated as
                    // unlimited.
                    if (Instant.now().isAfter(Instant.parse(expires.trim()))) {
                        Helper.stdErr("(VariableOverrides) IGNORED " + f.getAbsolutePath()
                                + ": expired at " + expires + ".");
                        return;
                    }
                } catch (Exception badDate) {
                    Helper.stdErr("(VariableOverrides) IGNORED " + f.getAbsolutePath()
                            + ": expiresUtc [" + expires + "] is not an ISO-8601 instant.");
                    return;
                }
            }

            JSONObject o = root.optJSONObject("overrides");
            // An empty or non-object "overrides" section leaves the map empty, so isActive() stays
            // false and every valueOr call returns the computed value.
            if (o == null || o.length() == 0) {
                Helper.stdErr("(VariableOverrides) " + f.getAbsolutePath() + " carries no overrides.");
                return;
            }

            // ALLOWLIST: only the run-history variables may be overridden. An unknown name is
            // SKIPPED (not a hard stop), and the operator sees exactly what was ignored.
            Map<String, Boolean> allowed = new HashMap<String, Boolean>();
            for (String allowedName : ALLOWED) {
                // Both sides are upper-cased, so "$batch_last_success_run_ts" matches; the key
                // stored below is upper-cased too, so valueOr's exact lookup finds it.
                allowed.put(allowedName.toUpperCase(), Boolean.TRUE);
            }

            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                String name = k.trim();
                // Checked before the allowlist so a name missing only its '$' gets a hint showing
                // the corrected spelling.
                if (!name.startsWith("$")) {
                    Helper.stdErr("(VariableOverrides) SKIPPED [" + k + "]: variable names must"
                            + " start with '$'. Write it as [$" + name + "].");
                    continue;
                }
                if (allowed.get(name.toUpperCase()) == null) {
                    Helper.stdErr("(VariableOverrides) SKIPPED [" + k + "]:"
                            + " not an overridable run-history variable.");
                    continue;
                }
                // A JSON null, number or nested object here is coerced by optString rather than
                // refused; only a null or empty result is skipped.
                String val = o.optString(k, null);
                if (Helper.isNullOrEmptyStr(val)) {
                    Helper.stdErr("(VariableOverrides) SKIPPED [" + k + "]: empty value.");
                    continue;
                }
                // Trimmed, upper-cased name and trimmed value are stored; two keys differing only
                // in case or surrounding spaces collapse into one entry, and the later one read wins.
                overrides.put(name.toUpperCase(), val.trim());
            }

            loadedFrom = f.getAbsolutePath();
            // Set even when every entry was skipped, so source() and setBy() can be non-null while
            // isActive() is false.
            loadedBy = root.optString("createdBy", "unknown");

            // Loud banner on standard error listing each overridden variable and its value, so
            // an override can never be mistaken for the normal schedule.
            if (!overrides.isEmpty()) {
                Helper.stdErr("(VariableOverrides) *** " + overrides.size()
                        + " RUN-HISTORY VARIABLE(S) MANUALLY OVERRIDDEN for job ["
                        + jobName + "] ***");
                Helper.stdErr("(VariableOverrides) source: " + loadedFrom
                        + ", set by: " + loadedBy + "");
                for (Map.Entry<String, String> e : overrides.entrySet()) {
                    Helper.stdErr("(VariableOverrides)     " + e.getKey() + " = " + e.getValue());
                }
                Helper.stdErr("(VariableOverrides) This applies to THIS RUN ONLY -- the file is"
                        + " now deleted and the next run computes normally.");
            }
        } catch (Exception e) {
            // A bad override config must not break the run. Clear any partial state so we fall
            // back to the computed values, and say so.
            overrides.clear();
            try {
                Helper.stdErr("(VariableOverrides) IGNORED override file: " + e.getMessage());
            } catch (Exception ignored) { /* logging must never throw */ }
        } finally {
            // ALWAYS consume (delete) the file -- this is what makes the override one-run-only.
            try {
                // Deletion happens on every exit, including the early returns above; when f is
                // still null (no job name or no tmp dir) nothing is touched, and a failed delete
                // is silent.
                if (f != null && f.exists() && f.delete()) {
                    try {
                        Helper.stdInfo("(VariableOverrides) consumed and deleted "
                                + f.getAbsolutePath());
                    } catch (Exception ignored) { /* logging must never throw */ }
                }
            } catch (Exception ignored) { /* a failed deletion is ignored */ }
        }
    }

    /** TEST SEAM: clear all state so each unit test starts clean. */
    public static synchronized void resetForTests() {
        overrides.clear();
        // Resetting loaded lets the next loadFor call read a file again, which it never does in
        // normal runs.
        loaded = false;
        loadedFrom = null;
        loadedBy = null;
    }

    /** TEST SEAM: inject an override map directly, bypassing file I/O. */
    public static synchronized void setForTests(Map<String, String> m, String from, String by) {
        overrides.clear();
        if (m != null) {
            overrides.putAll(m);
        }
        // Marked loaded so a later loadFor in the same test does not read a file over the injected
        // map.
        loaded = true;
        loadedFrom = from;
        loadedBy = by;
    }
}
