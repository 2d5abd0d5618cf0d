/*
 * FileWatch polls a directory on a remote host over SSH until a file appears or a time limit
 * passes. executeDerivative loops through checkFileExists, a halt check and a sleep of
 * checkIntervalMinutes. A timeout returns COMPLETE or FAILED depending on successOnTimeout. After
 * a file is found, deleteFile can remove it with an rm command built through escapeShellPath.
 */
package org.ixveria.engine.steps.common.global;

import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.SftpFile;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class FileWatch extends BaseStep {

	private String connectionName = "";
	private String directory = "";
	private String fileName = "";
	private int maxWaitMinutes = 120;
	private int checkIntervalMinutes = 15;
	private boolean successOnTimeout = false;
	private boolean deleteFileAfterFound = false;

	long startMinute = 0;
	long currentMinute = 0;
	boolean timeOutOccured = false;
	boolean fileFound = false;
	/**
	 * Counts checks only for the log messages; it starts at 1 and is not reset between runs.
	 */
	long watchTickCounter = 1;


	public FileWatch(final String step_type, final int step_id, final String step_name, final Element step_element, final Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		this.connectionName = getVarData(getValue("sshConnectionName", this.stepDetailElement));
		this.directory = getVarData(getValue("directory", this.stepDetailElement));
		this.fileName = getVarData(getValue("fileName", this.stepDetailElement));
		// A missing or non-numeric value makes parseInt throw here, before any check runs.
		this.maxWaitMinutes = Integer.parseInt(getValue("maxWaitMinutes", this.stepDetailElement));
		this.checkIntervalMinutes = Integer.parseInt(getValue("checkIntervalMinutes", this.stepDetailElement));
		this.successOnTimeout = Helper.isTrue(getValue("successOnTimeout", this.stepDetailElement));
		this.deleteFileAfterFound = Helper.isTrue(getValue("deleteFileAfterFound", this.stepDetailElement));
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			// The values were already resolved during initialization; resolving them again applies
			// any variable data that is available only at run time.
			this.directory = getVarData(this.directory);
			this.fileName = getVarData(this.fileName);

			this.timeOutOccured = false;
			this.startMinute = Helper.getEpochMinutes();

			while (!this.timeOutOccured) {

				dbLogInfo("Watch Event Check: " + this.watchTickCounter);

				// A halt request is checked once per pass, so it takes effect after the current
				// sleep ends.
				if (this.haltRequested) {
					return MaestroState.TERMINATED;
				}

				if (checkFileExists()) {
					break; // FILE FOUND
				}

				// FILE NOT FOUND: WAIT
				this.currentMinute = Helper.getEpochMinutes();
				// Because the test is strict, a 120-minute limit with 15-minute intervals checks
				// at 0, 15 and so on up to 120, sleeps once more, checks at about 135, and then
				// times out.
				if (this.currentMinute - this.startMinute > this.maxWaitMinutes) {
					this.timeOutOccured = true;
					break; // TIMEOUT
				}
				Helper.sleepMinutes(this.checkIntervalMinutes);
				this.watchTickCounter++;
			}

			if (this.timeOutOccured) {
				dbLogError("Timeout Occured");

				if (this.successOnTimeout) {
					dbLogInfo("Returning Success On Timeout");
					return MaestroState.COMPLETE;
				} else {
					return MaestroState.FAILED;
				}
			}

			if (this.fileFound) {
				if (this.deleteFileAfterFound) {
					deleteFile();
				}
				return MaestroState.COMPLETE;
			}

			dbLogInfo("Unknown State..FAILING");

			return MaestroState.FAILED;
		} catch (final Exception e) {
			e.printStackTrace();
			dbLogError(e);
			return MaestroState.FAILED;
		}
	}

	boolean checkFileExists() {
		dbLogInfo("Checking File: (" + this.fileName + ") on Directory: (" + this.directory + ")");
		try {
			final SSHConnection ssh = Helper.getSSHConnection(this.connectionName);
			// Fetches the SSH connection again on each check and lists matching entries with a
			// watermark range of 1 to Long.MAX_VALUE.
			final List<SftpFile> fileList = ssh.getSftpFilesWatermarked(this, this.directory, this.fileName, 1, Long.MAX_VALUE);
			for (final SftpFile file : fileList) {
				if (!file.isDirectory) {
					// Any matching entry that is not a directory counts as found. fileFound is
					// never cleared afterwards, so once true it stays true.
					this.fileFound = true;
				}
			}
		} catch (final Exception e) {
			// A listing error is logged, and the check then counts as not found for this pass.
			dbLogError(String.valueOf(e.getMessage()));
		}

		if (this.fileFound) {
			dbLogInfo("Interval Status: File Found ");
		} else {
			dbLogInfo("Interval Status: File Not Found");
		}

		return this.fileFound;
	}

	void deleteFile() {

		try {
			String command = "rm -f " + escapeShellPath(this.directory) + "/" + escapeShellPath(this.fileName);
			// Turns every double slash into one, so a directory of /data/ and the name a.txt give
			// rm -f /data/a.txt.
			command = command.replace("//", "/");
			final SSHConnection ssh = Helper.getSSHConnection(this.connectionName);
			ssh.execShell(this, command, true);
		} catch (final Exception e) {
			// A failed delete is only logged; the step still returns COMPLETE.
			dbLogError(e);
		}

	}

	private static String escapeShellPath(final String value) {
		final StringBuilder sb = new StringBuilder();
		for (final char c : value.toCharArray()) {
			// Wildcard characters are left unescaped, so the remote shell still expands patterns
			// in the directory or file name. For example, my file*.txt becomes my\ file*.txt.
			if (Character.isLetterOrDigit(c) || "*?[]/._-".indexOf(c) >= 0) {
				sb.append(c);
			} else if (c == '\n' || c == '\r') {
				sb.append('\'').append(c).append('\'');
			} else {
				sb.append('\\').append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public boolean runCleanup() {
		return true;
	}
}
