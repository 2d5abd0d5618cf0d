package org.ixveria.meta.connection;

import java.io.File;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.SftpFile;
import org.ixveria.share.Helper;

/**
 * SFTP connection. Host, user, password or key and port come from the SSH connection
 * (connection2) of the same name. RemoteFileScanner does not list through it: each entry it passes
 * on holds a remote path or pattern (for example /data/in/*.csv) in PATH, which pullFiles
 * downloads.
 */
public class ConnectSftp2 extends GeneralConnection {

	SSHConnection ssh = null;

	public ConnectSftp2(AgentArg connection_arg, String connection_type, String connection_name) {
		super(connection_arg, connection_type, connection_name);
	}

	@Override
	public boolean connectChild() throws Exception {
		// Loaded once per object; after disconnectChild clears it, the next connect loads it
		// again.
		if (ssh == null) {
			ssh = Helper.getSSHConnection(connectionName);
		}
		// A name without a connection2 row leaves ssh uninitialized, so connect fails here even
		// for the local names that Helper.isDirectConnection accepts.
		if (!ssh.initialized) {
			dbLogError(null, "SSH connection not found: " + connectionName);
		}
		return ssh.initialized;
	}

	@Override
	public boolean disconnectChild() {
		// SSHConnection opens and closes a session per call, so only the settings are dropped.
		ssh = null;
		return true;
	}

	/**
	 * Downloads every remote file matching each entry's PATH into target_path. The directory is
	 * the part before the last "/", the file pattern the part after it ("*" when empty). Only
	 * files modified after the step's current watermark are copied.
	 */
	@Override
	public boolean pullFiles(BaseStep step, List<MaestroDataObject> remoteFiles, String target_path) {
		try {
			if (!connect()) {
				return false;
			}
			// target_path may hold placeholders, which the step resolves.
			File dir = new File(step.getVarData(target_path));
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// remote times are in seconds, watermarks in milliseconds
			long lowWatermark = step.getCurrentWatermark() / 1000;

			for (MaestroDataObject mdo : remoteFiles) {
				// A null PATH throws here, and the whole pull then returns false.
				String remotePath = mdo.PATH.trim();
				int slash = remotePath.lastIndexOf('/');
				String remoteDir = slash > 0 ? remotePath.substring(0, slash) : (slash == 0 ? "/" : ".");
				String pattern = remotePath.substring(slash + 1);
				if (pattern.isEmpty()) {
					pattern = "*";
				}

				dbLogInfo(step, "Pulling: " + pattern + " from " + remoteDir);
				// Long.MAX_VALUE leaves no upper bound on modification time.
				List<SftpFile> files = ssh.getSftpFilesWatermarked(step, remoteDir, pattern, lowWatermark, Long.MAX_VALUE);
				if (!ssh.copyToLocal(step, files, remoteDir, dir.getAbsolutePath(), step)) {
					dbLogError(step, "Cannot download files from " + remoteDir);
					// The pull stops at the first failing entry; files from earlier entries stay
					// downloaded and their watermark updates stay applied.
					return false;
				}
				for (SftpFile f : files) {
					if (!f.isDirectory) {
						// Seconds are turned back into milliseconds to match the watermark unit;
						// directories do not move the watermark.
						step.updateNextWatermark(f.lastModifiedSeconds * 1000);
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(step, "Cannot download files");
		}
		return false;
	}

	/**
	 * Uploads the local files into the remote directory path.
	 */
	@Override
	public boolean putFiles(BaseStep step, List<MaestroDataObject> files, String path) {
		int file_counter = 0;
		long byte_counter = 0;
		try {
			if (!connect()) {
				return false;
			}
			String targetPath = step.getVarData(path);
			// The counters and metrics are only filled after the whole transfer succeeds.
			if (!ssh.putFiles(step, files, targetPath)) {
				dbLogError(step, "Error transferring file");
				return false;
			}
			for (MaestroDataObject f : files) {
				file_counter++;
				// SIZE is in bytes, so byte_counter is the total size of the listed files.
				byte_counter += f.SIZE;
			}
			dbLogInfo(step, "Copied " + file_counter + " file(s) to " + targetPath);
			// The metric key uses the unresolved path, not targetPath.
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Files_Staged, "" + file_counter);
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Size_Bytes_Staged, "" + byte_counter);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(step, "Error transferring file");
		}
		return false;
	}
}
