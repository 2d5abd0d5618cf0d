/*
 * Transfers one file for JdbcTargetDataBricks. It gzips the file if needed, copies it into the
 * step's filestore folder using the $SCP_CALL command, and then deletes the local file. A failure
 * sets the step's hasParallelLoadIssues and haltRequested, so the step rejects further files and
 * halts the remaining loaders.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.share.Helper;

public class JdbcTargetDataBricksLoaderThread extends ParallelNode {

    File file = null;
    int max_console = 100;
    public boolean isSilent = false;
    JdbcTargetDataBricks step = null;
    public long rowCount = 0;
    /**
     * After compress, this points at the .gz file, which is the one that gets copied and deleted.
     */
    File loadFile = null;

    public JdbcTargetDataBricksLoaderThread(JdbcTargetDataBricks base_step, String alias_name, File load_file) {
        super(base_step, alias_name);
        step = base_step;
        loadFile = load_file;
    }

    boolean isCompressed = false;
    File logDir = null;

    @Override
    public MaestroState execute() {

        try {
            // A .gz name means silentAction already compressed the file when it was queued.
            // Otherwise compression happens here.
            if (loadFile.getName().endsWith(".gz")) {
                step.info("Staging [de-queued]: " + loadFile.getName() + " --> " + step.FILESTORE_VOLT_PATH + "/" + loadFile.getName());
            } else {
                compress();
                step.info("Staging [immediate]: " + loadFile.getName() + " --> " + step.FILESTORE_VOLT_PATH + "/" + loadFile.getName());
            }

            // The command replaces $LOCALFILE, $FILESTORE_VOLT_PATH and $VOLTID using the step's
            // shared path and temp table name.
            String command = step.getVarData(step.getVarData("$SCP_CALL")).replace("$LOCALFILE", loadFile.getAbsolutePath()).replace("$FILESTORE_VOLT_PATH", step.FILESTORE_VOLT_PATH).replace("$VOLTID", step.tmpTableName);
            step.info(command);
            Helper.runLocalShellSilentScript(step, command);

            try {
                if (loadFile != null) {
                    if (loadFile.exists()) {
                        // The local file is removed only after the copy command has run. A failed
                        // delete is just logged and does not fail the node.
                        loadFile.delete();
                    }
                }
            } catch (Exception ee) {
                step.dbLogError("Cannot clean temp files", ee);
            }

        } catch (Exception e) {
            e.printStackTrace();
            step.hasParallelLoadIssues = true;
            step.haltRequested = true;
            return MaestroState.FAILED;
        }
        return MaestroState.COMPLETE;
    }

    @Override
    public boolean silentAction() {
        try {
            // If this fails, the name keeps no .gz suffix, so execute tries compress again.
            compress();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends ".gz" to loadFile unless it already ends in it, even when the file was missing.
     */
    void compress() throws Exception {
        if (!loadFile.getName().endsWith(".gz")) {
            if (loadFile.exists()) {
                Helper.runLocalShellSilent("gzip " + loadFile.getAbsolutePath());
            }
            loadFile = new File(loadFile.getAbsolutePath() + ".gz");
        }
    }
}
