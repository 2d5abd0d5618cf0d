/*
 * Loads one data file into the target by running the owning step's import command, as a node in a
 * parallel group. It first restores the file from a ".gz" copy if the plain file is missing. It
 * then gets a connection and runs the command; on success it deletes the file and returns
 * COMPLETE. A caught exception logs the SQL and raises the step's load-issue and halt flags.
 * silentAction gzips the file in place, leaving it on disk for a later run.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class JdbcTargetExasolLoaderThread extends ParallelNode {

	File file = null;
	int max_console = 100;

	public boolean isSilent = false;
	JdbcTargetExasol step = null;

	public long rowCount = 0;
	File loadFile = null;

	public JdbcTargetExasolLoaderThread(JdbcTargetExasol base_step, String alias_name, File load_file) {
		super(base_step, alias_name);
		step = base_step;
		loadFile = load_file;
	}

	boolean isCompressed = false;
	String fileSize = "0 Bytes";

	@Override
	public MaestroState execute() {
		String importSQL = step.getLoadCommand(loadFile);
		boolean loadFailed = false;
		// A file that exists only as ".gz" has length 0 here, so this reads "0 bytes"; the
		// non-silent branch measures it again after gunzip.
		fileSize = FileUtils.byteCountToDisplaySize(loadFile.length());
		try {
			info("ExaLoad Stage [running] --> " + loadFile.getName());

			// Check if compressed file exists if the data file does not exists
			if (!loadFile.exists()) {
				// The compressed copy is expected at the same path plus ".gz", e.g. data.csv
				// becomes data.csv.gz; gunzip turns it back into data.csv, so loadFile then names
				// the restored file.
				File gzipFile = new File(loadFile.getAbsolutePath() + ".gz");
				if (gzipFile.exists()) {
					Helper.runLocalShellSilent("gunzip " + gzipFile.getAbsolutePath());
					// isCompressed only changes the wording of the success log, from Immediate to
					// De-Queued.
					isCompressed = true;
				} else {
					step.dbLogError("Compressed file does not exist: " + gzipFile.getName());
					return MaestroState.FAILED;
				}
			}

			JdbcConnection jc = PG.jdbcConnectionManager.getJdbcConnection(step.connection);
			// Both branches run the same import command; only the non-silent one logs the file
			// size.
			if (!isSilent) {
				fileSize = FileUtils.byteCountToDisplaySize(new File(loadFile.getAbsolutePath()).length());
				boolean isSuccess = jc.executeQuery(step, jc.mppCatalog, importSQL);
				if (!isSuccess) {
					loadFailed = true;
					return MaestroState.FAILED;
				}
				if (loadFile.exists()) {
					loadFile.delete();
				}
				if (isCompressed) {
					info("ExaLoad [De-Queued] successful with size: " + fileSize);
				} else {
					info("ExaLoad [Immediate] successful with size: " + fileSize);
				}
				return MaestroState.COMPLETE;
			} else {
				boolean isSuccess = jc.executeQuery(step, jc.mppCatalog, importSQL);
				if (isSuccess) {
					if (loadFile.exists()) {
						loadFile.delete();
					}
					return MaestroState.COMPLETE;
				} else {
					loadFailed = true;
					return MaestroState.FAILED;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				step.dbLogErrorSQL(importSQL, e.toString());

			} catch (Exception ex) {

			}
		} finally {
			// This runs on every exit path, including early returns. loadFile is kept only when the
			// import command reported failure, so the rows can be loaded again.
			if (!loadFailed) {
				clean();
			}
		}
		// Reached only after an exception was caught, because every path in the try block returns.
		dbLogError("Load Failed: " + importSQL);
		step.hasParallelLoadIssues = true;
		step.haltRequested = true;
		return MaestroState.FAILED;
	}

	void clean() {
		try {
			// clean sets loadFile to null, so a second call returns here.
			if (loadFile == null) {
				return;
			}
			if (loadFile.exists()) {
				loadFile.delete();
			}
			loadFile = null;
		} catch (Exception e) {

		}
	}

	@Override
	public boolean silentAction() {
		try {
			if (loadFile.exists()) {
				// Files already ending in ".gz" are left as they are; others are gzipped to
				// name.gz, the path execute looks for when the plain file is missing.
				if (loadFile.getName().endsWith(".gz")) {

				} else {
					Helper.runLocalShellSilent("gzip " + loadFile.getAbsolutePath());
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
