/*
 * Uploads one file to the owning step's stage: it gzips the file, fills the step's PUT script
 * template with a put command and a log path, and runs it as a local shell script. The local file
 * is deleted whether the upload succeeds or fails. On failure it sets the step's load-issue and
 * halt flags, so the step refuses further files and halts the remaining nodes.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

public class JdbcTargetSnowFlakeStagingThread extends ParallelNode {
	File file = null;
	int maxConsole = 100;
	public boolean isSilent = false;
	// The owning target step
	JdbcTargetSnowFlake step = null;
	public long rowCount = 0;
	File loadFile = null;
	File logFile = null;

	public JdbcTargetSnowFlakeStagingThread(JdbcTargetSnowFlake baseStep, String aliasName, File loadFile) {
		super(baseStep, aliasName);
		step = baseStep;
		this.loadFile = loadFile;
	}

	boolean isCompressed = false;
	File logDir = null;

	@Override
	public MaestroState execute() {
		try {
			info("File Stage [running] --> " + loadFile.getName());
			compress();
			// One log folder per node alias ("Stage." plus the file name); mkdir creates only the
			// last level.
			File logDir = new File(PG.MAESTRO_LOAD_LOG_DIR + "/" + Helper.getProperName(alias));
			if (!logDir.exists()) {
				logDir.mkdir();
			}
			logFile = new File(logDir.getAbsolutePath() + "/" + loadFile.getName() + ".log");
			String uploadQuery = step.getVarData(step.getUploadQuery(loadFile)).replace("$LOGFILE", logFile.getAbsolutePath());
			String putCommand = "put file://" + loadFile.getAbsolutePath() + " " + step.stagePath + "/";
			uploadQuery = uploadQuery.replace("$PUTFILE_COMMAND", putCommand);
			Helper.runLocalShellSilentScript(step, uploadQuery);
			return MaestroState.COMPLETE;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (loadFile != null && loadFile.exists()) {
					loadFile.delete();
				}
			} catch (Exception ee) {
				step.dbLogError("Cannot clean temp files", ee);
			}
		}
		// Reached only after an exception.
		step.hasParallelLoadIssues = true;
		step.haltRequested = true;
		return MaestroState.FAILED;
	}

	@Override
	public boolean silentAction() {
		return true;
	}

	public void compress() throws Exception {
		// Files already ending in .gz are not compressed again, nor renamed.
		if (!loadFile.getName().endsWith(".gz")) {
			if (loadFile.exists()) {
				Helper.runLocalShellSilent("gzip " + loadFile.getAbsolutePath());
			}
			// loadFile points at the .gz name even when the original file did not exist.
			loadFile = new File(loadFile.getAbsolutePath() + ".gz");
		}
	}

}
