package org.ixveria.engine.steps.common.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixveria.JobTestSupport;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * The end-of-batch mail through a ConnectMailSmtp general connection, received by a GreenMail SMTP server in this
 * JVM: the BELL step's mail, and the t_job_alert_setting mail of a batch without a bell, each with the batch's
 * console log attached. The job files are named after their jobs, as deployed batch files are, since the alert
 * setting is looked up by the batch file name and the console log by the batch name.
 */
class MailAlertTest extends JobTestSupport {
	static GreenMail smtp;

	@BeforeAll
	static void server() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port. The socket is closed before GreenMail binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		jdbcConnection("SSH_PG");
		// ops@localhost is where the alert-setting mail goes. The bell names its own receivers.
		generalConnection("SSH_MAIL", "ConnectMailSmtp", "properties.mail.smtp.host", "127.0.0.1", "properties.mail.smtp.port", "" + port,
				"sender.address", "maestro@localhost", "receiver.addresses", "ops@localhost", "footer.text", "-- ixveria");
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	/** A job file named exactly after the job, and the console log the launcher would have written for it. */
	static File namedJob(String name, String body) throws Exception {
		WORK.mkdirs();
		File f = new File(WORK, name);
		Files.writeString(f.toPath(), job(name, "POSTGRES", "SSH_PG", body));
		// The mails attach this file by batch name, so MAESTRO_CONSOLE_LOG_DIR must be set in the
		// environment.
		File log = new File(System.getenv("MAESTRO_CONSOLE_LOG_DIR"), name + ".log");
		log.getParentFile().mkdirs();
		Files.writeString(log.toPath(), "console of " + name + "\n");
		// No alert setting is left for the job, so each run sends only its own mail. The alert
		// case inserts its setting after this.
		repository("delete from t_job_alert_setting where job_name = '" + name + "'");
		Helper.JOB_BELL = null; // as in a new process
		return f;
	}

	static MimeMessage receive() throws Exception {
		assertTrue(smtp.waitForIncomingEmail(10000, 1), "a mail arrives");
		MimeMessage[] m = smtp.getReceivedMessages();
		// Purged so the next receive() counts only the next mail.
		smtp.purgeEmailFromAllMailboxes();
		assertEquals(1, m.length);
		return m[0];
	}

	static String attachment(MimeMessage m, String name) throws Exception {
		Multipart mp = (Multipart) m.getContent();
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart p = mp.getBodyPart(i);
			// strip() drops the newline that namedJob wrote.
			if (name.equals(p.getFileName())) return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
		}
		// null when no part carries that file name.
		return null;
	}

	@Test
	void bellAndAlertSettingMailTheBatchResultWithItsLog() throws Exception {
		String bell = JobTestSupport.step("BELL", 1, "bell", "<connection>SSH_MAIL</connection><sender></sender><receivers>team@localhost</receivers>"
				+ "<subject>$WF_NAME ended $WF_STATUS</subject><body>Result: $CORE_BODY</body><bellConfig>rbWorkflowAll," + Crypt.encodeStr("true")
				+ "\ncheckAttachLogFile," + Crypt.encodeStr("true") + "</bellConfig>", "");
		assertEquals("COMPLETE", runBatch(namedJob("ssh_bell", bell)));
		MimeMessage m = receive();
		assertEquals("ssh_bell ended COMPLETE", m.getSubject());
		assertEquals("team@localhost", m.getAllRecipients()[0].toString());
		// The bell's sender is empty, so the mail comes from the connection's sender.address.
		assertEquals("maestro@localhost", m.getFrom()[0].toString());
		assertTrue(GreenMailUtil.getBody(m).contains("Workflow: ssh_bell"));
		assertEquals("console of ssh_bell", attachment(m, "ssh_bell.log"));

		// no bell: the alert setting of the batch sends the default mail to the connection's receivers
		File alertJob = namedJob("ssh_alert", SshStepsTest.ssh(1, "fail", "LOCAL", "exit 3", "exit", ""));
		// The condition is WF_SUCCESS, yet the failed run is still expected to mail, with trigger
		// WF_FAILED.
		repository("insert into t_job_alert_setting(job_name, connection_name, alert_condition) values ('ssh_alert', 'SSH_MAIL', 'WF_SUCCESS')");
		assertEquals("FAILED", runBatch(alertJob));
		m = receive();
		assertEquals("Workflow Status: FAILED, Name: ssh_alert, Trigger: WF_FAILED", m.getSubject());
		assertEquals("ops@localhost", m.getAllRecipients()[0].toString());
		assertEquals("console of ssh_alert", attachment(m, "ssh_alert.log"));
	}
}
