/*
 * Sends local files to a remote host over an SSH connection looked up by the connection name.
 * putFiles tries SFTP first and, if that fails, falls back to the SSH connection's own putFiles
 * after creating the remote folder. connectChild and disconnectChild do nothing, and each transfer
 * gets its session from Helper. Listing, export, cleaning and pulling are not implemented; they
 * either throw or log an error and return false.
 */
package org.ixveria.meta.connection;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.steps.spark.core.SparkDataFrame;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.share.Helper;

public class ConnectSSH extends GeneralConnection {

	SSHConnection ssh = null;
	Session jschSession = null;
	/**
	 * Timeout in milliseconds (120 s) for opening the SFTP channel.
	 */
	private static final int SESSION_TIMEOUT = 120 * 1000;

	public ConnectSSH(AgentArg connection_arg, String connection_type, String connection_name) {
		super(connection_arg, connection_type, connection_name);

	}

	@Override
	public boolean connectChild() throws Exception {
		return true;
	}

	@Override
	public boolean disconnectChild() {
		return true;
	}

	
	
	@Override
	public List<MaestroDataObject> getChildrenDerivative(String path) throws Exception {
		throw new Exception("getChildrenDerivative not implemented yet..");
	}

	@Override
	public List<MaestroDataObject> getChildrenDerivative(BaseStep step, String path, long LOW_WATERMARK, long HIGH_WATERMARK) throws Exception {
		throw new Exception("getChildrenDerivativeWatermarked not implemented yet..");
	}
	
	@Override
	public String data2Connection(SparkDataFrame step, Dataset<Row> df, SparkEngine se) throws Exception {
		throw new Exception("data2Connection not implemented yet..");
	}

	/**
	 * Returns true if either transfer mode succeeds, logging each attempt's outcome on the step.
	 */
	@Override
	public boolean putFiles(BaseStep step, List<MaestroDataObject> files, String path) {
		if (putFilesSFTP(step, files, path)) {
			step.dbLogInfo("SFTP Mode Successful");
			return true;
		}
		step.dbLogError("SFTP Mode Failed, trying SSH SCP");
		if (putFilesSSH(step, files, path)) {
			step.dbLogInfo("SSH Mode Successful");
			return true;
		}
		step.dbLogError("SSH Mode Failed");
		return false;

	}

	/**
	 * Changes into the resolved remote folder, which must already exist, and uploads each file
	 * under its own name. Any exception returns false, which sends putFiles to the SSH fallback.
	 * The channel and session are closed in finally, whatever the outcome.
	 */
	public boolean putFilesSFTP(BaseStep step, List<MaestroDataObject> files, String path) {
		ChannelSftp channelSftp = null;
		List<File> targetFiles = new ArrayList<File>();
		int file_counter = 0;
		long byte_counter = 0;
		try {
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			config.put("PreferredAuthentications", "publickey,keyboard-interactive,password");

			ssh = Helper.getSSHConnection(connectionName);
			jschSession = ssh.getSession();
			Channel sftp = jschSession.openChannel("sftp");
			sftp.connect(SESSION_TIMEOUT);
			channelSftp = (ChannelSftp) sftp;
			channelSftp.cd(step.getVarData(path));

			for (MaestroDataObject f : files) {
				try (FileInputStream fileIn = new FileInputStream(new File(f.PATH))) {
					channelSftp.put(fileIn, f.NAME);
				}
				Helper.stdInfo("Transmitted: " + f.NAME);
			}
			// Counters and metrics are built only after every file has been sent, so a partial
			// transfer records nothing.
			for (MaestroDataObject f : files) {
				targetFiles.add(new File(step.getVarData(path) + "/" + f.NAME));
				file_counter++;
				byte_counter += f.SIZE;
			}
			dbLogInfo(step, "Copied " + targetFiles.size() + " file(s) to " + step.getVarData(path));
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Files_Staged, "" + file_counter);
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Size_Bytes_Staged, "" + byte_counter);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (channelSftp != null) {
					channelSftp.exit();
				}
				jschSession.disconnect();
			} catch (Exception e2) {
			}
			targetFiles.clear();
			
		}

	}

	/**
	 * Creates the remote folder, delegates the copy to the SSH connection, then records file and
	 * byte counts for the step. Returns false if either step fails, and always disconnects at the
	 * end.
	 */
	public boolean putFilesSSH(BaseStep step, List<MaestroDataObject> files, String path) {
		List<File> targetFiles = new ArrayList<File>();
		int file_counter = 0;
		long byte_counter = 0;
		String targetPath = path;

		try {
			connect();
			ssh = Helper.getSSHConnection(connectionName);
			targetPath = step.getVarData(path.trim());
			// Create remote dir if it doesn't exist
			ssh.execShell(step, "mkdir -p -- " + shellQuote(targetPath), true);
			if (!ssh.putFiles(step, files, path)) {
				step.dbLogError("Error transferring files..");
				return false;
			}

			for (MaestroDataObject f : files) {
				targetFiles.add(new File(targetPath + "/" + f.NAME));
				file_counter++;
				byte_counter += f.SIZE;
			}
			dbLogInfo(step, "Copied " + targetFiles.size() + " file(s) to " + targetPath);
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Files_Staged, "" + file_counter);
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Size_Bytes_Staged, "" + byte_counter);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(step, "Error transferring file");
			targetFiles.clear();
			return false;
		} finally {
			disconnect();
			
		}

	}

	

	@Override
	public boolean cleanFiles(BaseStep step, String path) {
		step.dbLogError("cleanFiles not implemented yet");
		return false;
	}



	@Override
	public boolean pullFiles(BaseStep step, List<MaestroDataObject> remoteFiles, String target_path) {
		step.dbLogError("pullFiles not implemented yet");
		return false;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally; for example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	
	
}
