/*
 * Runs SSH, SFTP, file-watch, set-variable, smart-script and remote scan/pull/push steps in
 * POSTGRES jobs against the local SSH server, then checks step states, step log lines and files on
 * both sides. Before any test, the repository gets one password-based and one key-based
 * connection2 row, plus general connections of the same names. The helpers write and chown remote
 * directories and files so that the SSH user owns them, build SSH step XML, and read the log lines
 * of a batch's latest run.
 */
package org.ixveria.engine.steps.common.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.JobTestSupport;
import org.ixveria.share.Crypt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shell and file steps against the local SSH/SFTP server of .ci/setup-ssh.sh (user sshtest on 127.0.0.1):
 * connection2 row SSH_PW logs in with the password, SSH_KEY with the key file; the general connections of the same
 * names are a ConnectSSH (SSH_PW) and a ConnectSftp2 (SSH_KEY). The remote files live in the test user's home,
 * which this (root) process prepares and reads directly.
 */
class SshStepsTest extends JobTestSupport {
	static final String USER = "sshtest";
	static final File HOME = new File("/home/" + USER);
	static final String KEY = "/var/lib/ssh-ci/id_rsa";

	@BeforeAll
	static void connections() throws Exception {
		File portFile = new File("/var/lib/ssh-ci/port");
		// The CI setup may leave the server's port in this file; without it the standard port 22
		// is used.
		String port = portFile.exists() ? Files.readString(portFile.toPath()).trim() : "22";
		jdbcConnection("SSH_PG");
		// SSH_PW carries an encoded password and no key spec; SSH_KEY is the reverse, with the key
		// spec stored in the instance column.
		sshConnection("SSH_PW", port, Crypt.encodeStr(USER), "");
		sshConnection("SSH_KEY", port, "", "key:sftp:" + KEY);
		generalConnection("SSH_PW", "ConnectSSH");
		generalConnection("SSH_KEY", "ConnectSftp2");
	}

	/** A connection2 row (type H) for the test user on 127.0.0.1. */
	static void sshConnection(String name, String port, String password64, String pemSpec) throws Exception {
		try (Connection c = connect(REPOSITORY_URL)) {
			// Deleting the row first makes a rerun replace it rather than add a second row of the
			// same name.
			try (PreparedStatement ps = c.prepareStatement("delete from connection2 where connection_nm = ?")) {
				ps.setString(1, name);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = c.prepareStatement("insert into connection2(connection_nm, host_distinguished_nm, secondary_distinguished_nm, login_nm, "
					+ "password_encrypted_txt, database_instance_nm, port_num, connection_type_cd) values (?, '127.0.0.1', '', ?, ?, ?, ?, 'H')")) {
				ps.setString(1, name);
				ps.setString(2, USER);
				ps.setString(3, password64);
				ps.setString(4, pemSpec);
				// The port text from the file must be numeric, or parseLong throws before the
				// insert runs.
				ps.setLong(5, Long.parseLong(port));
				ps.executeUpdate();
			}
		}
	}

	/** An empty remote directory in the test user's home, owned by that user. */
	static File remoteDir(String name) throws Exception {
		File d = new File(HOME, name);
		// Clearing the directory removes files from earlier runs, which would otherwise change the
		// listings and counts asserted later.
		FileUtils.deleteDirectory(d);
		d.mkdirs();
		chown(d);
		return d;
	}

	static File remoteFile(File dir, String name, String text, long modifiedSeconds) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// A value of 0 or less keeps the write time. Otherwise the seconds become millis, so now -
		// 30 gives a file 30 seconds old.
		if (modifiedSeconds > 0) Files.setLastModifiedTime(f.toPath(), FileTime.fromMillis(modifiedSeconds * 1000));
		chown(f);
		return f;
	}

	static void chown(File f) throws Exception {
		// This looks the user up by name and fails if the account does not exist, so the helper
		// needs the CI user in place.
		Files.setOwner(f.toPath(), f.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(USER));
	}

	/** The step's log lines of the batch's last run. */
	static List<String> stepLog(String batchName, String stepName) throws Exception {
		// The latest run is the highest batch_run_num of the named batch cycle, and log_ordinal
		// keeps the lines in the order they were logged.
		return repository("select d.log_message from t_step_run_detail d where d.step_name = '" + stepName + "' and d.batch_run_num = "
				+ "(select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '"
				+ batchName + "') order by d.log_ordinal");
	}

	/**
	 * Each check flag is true only when scan names it: "exit" sets only scanExitStatus. Any other
	 * value, such as "", leaves all three flags false.
	 */
	static String ssh(int id, String name, String connection, String command, String scan, String scanString) {
		return step("SSH", id, name, "<sshConnectionName>" + connection + "</sshConnectionName><sshCommand>" + command + "</sshCommand>"
				+ "<scanExitStatus>" + scan.equals("exit") + "</scanExitStatus><scanNormal>" + scan.equals("normal") + "</scanNormal>"
				+ "<scanAbNormal>" + scan.equals("abnormal") + "</scanAbNormal><scanString>" + scanString + "</scanString>", "");
	}

	@Test
	void sshCommandDecidesByExitStatusOrOutput() throws Exception {
		String body = ssh(1, "pw_exit0", "SSH_PW", "echo hello from $(whoami)", "exit", "")
				+ ssh(2, "key_exit3", "SSH_KEY", "echo some output; exit 3", "exit", "")
				+ ssh(3, "key_normal", "SSH_KEY", "echo state READY", "normal", "READY")
				+ ssh(4, "pw_abnormal", "SSH_PW", "echo ERROR in run", "abnormal", "ERROR")
				+ ssh(5, "pw_no_abnormal", "SSH_PW", "echo fine", "abnormal", "ERROR");
		// There are no arrows, yet all five states are present, so each step runs despite the
		// failures. Exit 3 fails key_exit3 under the exit check. READY in the output passes
		// key_normal. ERROR in the output fails pw_abnormal, while pw_no_abnormal has none. Two
		// failed steps make the batch FAILED.
		assertEquals("FAILED", runBatch(jobFile("ssh_commands", job("ssh_commands", "POSTGRES", "SSH_PG", body))));
		assertEquals(List.of("pw_exit0=COMPLETE", "key_exit3=FAILED", "key_normal=COMPLETE", "pw_abnormal=FAILED", "pw_no_abnormal=COMPLETE"),
				stepStates("ssh_commands"));
		assertTrue(stepLog("ssh_commands", "key_exit3").contains("Exit Status is: 3"));
	}

	/** AgentArg text: one "name,base64(value)" line per pair. */
	static String agentArg(String... pairs) {
		StringBuilder sb = new StringBuilder();
		// For example, ("a", "x", "b", "y") gives "a,enc(x)" and "b,enc(y)" joined by a newline.
		// An odd count of arguments throws at pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) sb.append(sb.length() > 0 ? "\n" : "").append(pairs[i]).append(",").append(Crypt.encodeStr(pairs[i + 1]));
		return sb.toString();
	}

	static String[] names(File dir) {
		String[] n = dir.list();
		// File.list returns null for a missing path or a non-directory; an empty array keeps
		// length checks and List.of working.
		if (n == null) return new String[0];
		// Sorting gives a fixed order, so listings compare equal regardless of the file system's
		// order.
		java.util.Arrays.sort(n);
		return n;
	}

	@Test
	void sftpPullsFilesAboveTheJobWatermarkAndCleansLocalCopies() throws Exception {
		File in = remoteDir("ssh_sftp_in");
		File target = new File(WORK, "ssh_sftp_target").getAbsoluteFile();
		FileUtils.deleteDirectory(target);
		// All times are in seconds: a.csv 30 s old, other.txt 25 s old and b.csv 20 s old, so
		// b.csv is the newest file matching *.csv.
		long now = System.currentTimeMillis() / 1000;
		remoteFile(in, "a.csv", "1", now - 30);
		remoteFile(in, "b.csv", "22", now - 20);
		remoteFile(in, "other.txt", "x", now - 25);
		File job = jobFile("ssh_sftp", job("ssh_sftp", "POSTGRES", "SSH_PG", step("SFTP", 1, "pull", "<sshConnectionName>SSH_KEY</sshConnectionName><sourceDir>" + in
				+ "</sourceDir><sourceFile>*.csv</sourceFile><targetDir>" + target + "</targetDir><isWatermark>true</isWatermark><isAutoClean>true</isAutoClean>"
				+ "<isAutoArchive>false</isAutoArchive>", "")));

		assertEquals("COMPLETE", runBatch(job));
		// other.txt is not matched by *.csv, so exactly a.csv and b.csv are copied.
		assertTrue(stepLog("ssh_sftp", "pull").stream().anyMatch(l -> l.startsWith("Total File(s) Copied: 2,")), "a.csv and b.csv copied");
		assertEquals(0, names(target).length, "local copies cleaned after the run");

		// the next run takes only what is newer than the watermark the last one stored (b.csv's time)
		remoteFile(in, "c.csv", "333", now - 10);
		// c.csv is 10 seconds old, newer than b.csv's 20 seconds, so it alone passes the
		// watermark.
		assertEquals("COMPLETE", runBatch(job));
		assertTrue(stepLog("ssh_sftp", "pull").stream().anyMatch(l -> l.startsWith("Total File(s) Copied: 1,")), "only c.csv copied");

		// nothing new: the step is skipped
		assertEquals("COMPLETE", runBatch(job));
		assertEquals(List.of("pull=SKIPPED"), stepStates("ssh_sftp"));
	}

	@Test
	void fileWatchSetVariableAndSmartScriptOverSsh() throws Exception {
		File watch = remoteDir("ssh_watch");
		// With 0, the flag keeps its write time; only its presence matters to the watch.
		remoteFile(watch, "ready.flag", "", 0);
		File smart = remoteDir("ssh_smart");
		File smartIn = new File(smart, "in"), smartOut = new File(smart, "out");
		smartIn.mkdir();
		smartOut.mkdir();
		chown(smartIn);
		// remoteDir only chowns the top directory, so the subdirectories made here need their own
		// chown.
		chown(smartOut);
		remoteFile(smartIn, "a.txt", "", 0);
		remoteFile(smartIn, "b.txt", "", 0);
		// The arrows order the steps as watch, then answer, then fanout. The variable starts at 0
		// and the shell step sets it. The provider's ls lists a.txt and b.txt, basename strips
		// .txt to give a and b, and each action touches <base>.<answer>.done in out.
		String body = "<jobVariable><variableName>$SSH_ANSWER</variableName><variableDefaultValue>0</variableDefaultValue></jobVariable>\n"
				+ step("FILEWATCH", 1, "watch", "<sshConnectionName>SSH_PW</sshConnectionName><directory>" + watch + "</directory><fileName>ready.flag</fileName>"
						+ "<maxWaitMinutes>1</maxWaitMinutes><checkIntervalMinutes>1</checkIntervalMinutes><successOnTimeout>false</successOnTimeout>"
						+ "<deleteFileAfterFound>true</deleteFileAfterFound>", "")
				+ step("SETVARIABLE", 2, "answer", "<variableName>$SSH_ANSWER</variableName><isSQL>false</isSQL><isShell>true</isShell><isFixed>false</isFixed>"
						+ "<sshConnectionName>SSH_KEY</sshConnectionName><sshScript>echo $((6*7)) is the answer</sshScript>", "")
				+ step("SMARTSCRIPT", 3, "fanout", "<isProviderSQL>false</isProviderSQL><isProviderShell>true</isProviderShell><isProviderStep>false</isProviderStep>"
						+ "<providerConnection>SSH_PW</providerConnection><providerScript>ls " + smartIn + "</providerScript><exitState>FAILED</exitState><exitMessage>none</exitMessage>"
						+ "<variables><variable>" + agentArg("variableName", "$BASE", "variableValueScript", "basename $COLUMN .txt") + "</variable></variables>"
						+ "<actions><action>" + agentArg("isSSH", "true", "isSQL", "false", "connection", "SSH_KEY", "threads", "2", "script",
								"touch " + smartOut + "/$BASE.$SSH_ANSWER.done") + "</action></actions>", "")
				+ arrow(10, 1, 2) + arrow(11, 2, 3);
		assertEquals("COMPLETE", runBatch(jobFile("ssh_watch_set_smart", job("ssh_watch_set_smart", "POSTGRES", "SSH_PG", body))));
		assertFalse(new File(watch, "ready.flag").exists(), "the watched file is deleted once found");
		// The shell output "42 is the answer" is logged as the value 42, which the action then
		// uses in the file names.
		assertEquals(List.of("Variable: $SSH_ANSWER, Value: 42"), stepLog("ssh_watch_set_smart", "answer").stream().filter(l -> l.startsWith("Variable:")).toList());
		assertEquals(List.of("a.42.done", "b.42.done"), List.of(names(smartOut)));
	}

	@Test
	void remoteScanPullAndPushThroughSshAndSftp() throws Exception {
		File pull = remoteDir("ssh_pull");
		// z.txt stays out of the scan's *.csv key, so it must not appear anywhere downstream.
		remoteFile(pull, "x.csv", "x1", 0);
		remoteFile(pull, "y.csv", "y22", 0);
		remoteFile(pull, "z.txt", "z", 0);
		File pushSsh = remoteDir("ssh_push_ssh"), pushSftp = remoteDir("ssh_push_sftp");
		File pulled = new File(WORK, "ssh_pulled").getAbsoluteFile();
		FileUtils.deleteDirectory(pulled);
		// Both PUSHFILE steps hang off the pull step (arrows 11 and 12), so each pushes the two
		// pulled files. Only the SSH push sends a flag file.
		String body = step("REMOTEFILESCANNER", 1, "scan", "<connection_name>SSH_KEY</connection_name><scan_key>" + pull + "/*.csv</scan_key>"
				+ "<use_watermark>false</use_watermark><watermark_name>ssh_pull_wm</watermark_name>", "")
				+ step("PULLFILE", 2, "pull", "<destination_path>" + pulled + "</destination_path><is_autoclean>false</is_autoclean>", "")
				+ step("PUSHFILE", 3, "push_ssh", "<connection_name>SSH_PW</connection_name><destination_path>" + pushSsh + "</destination_path>"
						+ "<is_autoclean>false</is_autoclean><sendFlag>true</sendFlag><send1Flag>true</send1Flag><flagFileName>done.flag</flagFileName>", "")
				+ step("PUSHFILE", 4, "push_sftp", "<connection_name>SSH_KEY</connection_name><destination_path>" + pushSftp + "</destination_path>"
						+ "<is_autoclean>false</is_autoclean><sendFlag>false</sendFlag><send1Flag>false</send1Flag><flagFileName>x</flagFileName>", "")
				+ arrow(10, 1, 2) + arrow(11, 2, 3) + arrow(12, 2, 4);
		assertEquals("COMPLETE", runBatch(jobFile("ssh_pull_push", job("ssh_pull_push", "POSTGRES", "SSH_PG", body))));
		assertEquals(List.of("x.csv", "y.csv"), List.of(names(pulled)));
		// done.flag appears only here, because push_sftp has sendFlag false.
		assertEquals(List.of("done.flag", "x.csv", "y.csv"), List.of(names(pushSsh)));
		assertEquals(List.of("x.csv", "y.csv"), List.of(names(pushSftp)));
		// Comparing y.csv's content, not just its name, shows the bytes survive the pull and the
		// SFTP push.
		assertEquals("y22", Files.readString(new File(pushSftp, "y.csv").toPath()));
	}
}
