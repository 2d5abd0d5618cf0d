/*
 * Bell builds a workflow status email and sends it through an SMTP connection.
 * initializeDerivative reads the connection, sender, receivers, subject and body templates and a
 * trigger configuration from the step element. executeDerivative does not send anything; it only
 * registers this step in Helper.JOB_BELL so that other code can call ringBell later, when the
 * job's final state is known. ringBell picks a trigger from the configuration, fills the templates
 * and sends at most one mail per instance.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.StateRecord;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.ConnectMailSmtp;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class Bell extends BaseStep {
	public AgentArg agentArg = new AgentArg();
	public String connection = "";
	public String sender = "";
	public String receivers = "";
	public String body = "";
	public String subject = "";

	public Bell(final String step_type, final int step_id, final String step_name, final Element step_element, final Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		this.connection = getValue("connection", this.stepDetailElement);
		this.sender = getValue("sender", this.stepDetailElement);
		this.receivers = getValue("receivers", this.stepDetailElement);
		this.body = getValue("body", this.stepDetailElement);
		this.subject = getValue("subject", this.stepDetailElement);
		// The bellConfig value holds the radio and checkbox flags that ringBell tests with isTrue,
		// such as rbWorkflowSuccess and checkAttachLogFile.
		this.agentArg = new AgentArg(getValue("bellConfig", this.stepDetailElement));
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		// Registering here means Helper.JOB_BELL points at the most recently executed Bell step,
		// which external code uses to ring it.
		Helper.JOB_BELL = this;
		return MaestroState.COMPLETE;
	}

	@Override
	public boolean runCleanup() {
		return true;
	}

	/**
	 * Set only when ringBell reaches its end without returning early, so a call that fails on the
	 * connection, the trigger or an exception can be retried.
	 */
	boolean bellRung = false;

	// ************** THIS JOB CAN BE CALLED EXTERNALLY
	public boolean ringBell() {
		if (bellRung) {
			return true;
		}
		try {
			// --- BUILD AND SEND MAIL

			String WF_STATUS = "";
			String WF_NAME = "";
			String TRIGGER = "";
			String FOOTER = "<EOM>";

			WF_STATUS = this.job.processState.toString();
			WF_NAME = this.job.jobName.toString();

			String CORE_BODY = "";
			String SUBJECT = "";
			ConnectMailSmtp smtp = null;

			// ------ VALIDATE AND CONNECT ----
			final GeneralConnection generalConnection = GeneralConnectionProvider.getGeneralConnection(this.connection);
			if (generalConnection instanceof ConnectMailSmtp) {
				smtp = (ConnectMailSmtp) generalConnection;
			}

			// Any connection that is not a ConnectMailSmtp, or no connection at all, ends the call
			// with false.
			if (smtp == null) {
				dbLogError("Connection is not available for [" + this.connection + "]");
				return false;
			}

			// ------ PROCESS LOGIC ----
			final StringBuilder trace = new StringBuilder();
			trace.append("\r\n-------------------Workflow(s): \r\n");

			// Lists every job of the current batch run with its status and start and end times,
			// sorted by job name; this text is appended to each body built below.
			trace.append(PG.getLogRows("select j.job_nm as job_name, r.job_status_cd as job_status, to_char(r.create_ts,'YYYY-MM-DD HH24:MI:SS') as job_started, to_char(r.last_upd_ts,'YYYY-MM-DD HH24:MI:SS') as job_ended from " + "batch_cycle_run_job r join job j on r.job_id = j.job_id where r.batch_run_num=" + this.job.batchRunNumber + " order by j.job_nm"));

			String parentName = PG.getTuple("select batch_cycle_nm from public.batch_cycle where batch_cycle_id=" + this.job.batchId);
			// When the job is itself the batch cycle, it has no separate parent, so the body shows
			// n/a.
			if (Helper.match(this.job.jobName, parentName)) {
				parentName = "n/a";
			}

			// ------ TRIGGER BASED BUILDING OF MAIL ---
			if (this.agentArg.isTrue("rbWorkflowSuccess")) {
				// The body is built either way, but TRIGGER stays empty unless the job completed,
				// and no mail is sent without a trigger.
				if (this.job.processState == MaestroState.COMPLETE) {
					TRIGGER = "WF_" + this.job.processState.toString();
				}

				CORE_BODY = "Workflow: " + this.job.jobName + "\r\n" + "Status: " + this.job.processState.toString() + "\r\n" + "Server: " + Helper.getHostName() + "\r\n" + "Failed/Skipped Steps Count: " + this.job.get_Failed_Skipped_Steps_Count();

				CORE_BODY = CORE_BODY + "\r\n" + trace.toString();

			} else if (this.agentArg.isTrue("rbWofkflowNotSuccess")) {
				// The reverse of the success case: only a job state other than COMPLETE gives a
				// trigger.
				if (this.job.processState != MaestroState.COMPLETE) {
					TRIGGER = "WF_" + this.job.processState.toString();
				}

				CORE_BODY = "Workflow: " + this.job.jobName + "\r\n" + "Parent Workflow: " + parentName + "\r\n" + "Status: " + this.job.processState.toString() + "\r\n" + "Server: " + Helper.getHostName() + "\r\n" + "Failed/Skipped Steps Count: " + this.job.get_Failed_Skipped_Steps_Count();

				CORE_BODY = CORE_BODY + "\r\n" + trace.toString();
			} else if (this.agentArg.isTrue("rbWorkflowAll")) {
				TRIGGER = "WF_" + this.job.processState.toString();

				CORE_BODY = "Workflow: " + this.job.jobName + "\r\n" + "Parent Workflow: " + parentName + "\r\n" + "Status: " + this.job.processState.toString() + "\r\n" + "Server: " + Helper.getHostName() + "\r\n" + "Failed/Skipped Steps Count: " + this.job.get_Failed_Skipped_Steps_Count();

				CORE_BODY = CORE_BODY + "\r\n" + trace.toString();
			} else if (this.agentArg.isTrue("rbSkippedSteps")) {
				// A trigger is set only when at least one step failed or was skipped; with a count
				// of 0 no mail is sent.
				final int cnt = this.job.get_Failed_Skipped_Steps_Count();
				if (cnt > 0) {
					TRIGGER = "WF_Skipped_Failed_Steps";

					CORE_BODY = "Workflow: " + this.job.jobName + "\r\n" + "Parent Workflow: " + parentName + "\r\n" + "Status: " + this.job.processState.toString() +
							"\r\n" + "Server: " + Helper.getHostName() + "\r\n" + "Failed/Skipped Steps Count: " + this.job.get_Failed_Skipped_Steps_Count() + "\r\n" + "Originator: Bell Step";
					CORE_BODY = CORE_BODY + "\r\n" + trace.toString();
				}
			} else if (this.agentArg.isTrue("rbNoFiles") || this.agentArg.isTrue("rbYesFiles")) {

			} else if (this.agentArg.isTrue("rbZeroMetrics")) {

			} else if (this.agentArg.isTrue("rbNonZeroMetrics")) {

			} else {
				dbLogError("Unsupported trigger");
				return false;
			}

			// ------ PROCESS ANY FILE USES ---
			File logFile = null;
			if (Helper.childJobStates.size() > 0) {

				for (final StateRecord record : Helper.childJobStates) {

				}

			}

			if (this.agentArg.isTrue("checkAttachLogFile")) {
				// The log path is MAESTRO_CONSOLE_LOG_DIR, then a slash, then the batch cycle name
				// with .log added. The file is attached only when it exists.
				final String file = Helper.getEnvironmentValue("MAESTRO_CONSOLE_LOG_DIR") + "/" + PG.getTuple("select batch_cycle_nm from public.batch_cycle where batch_cycle_id=" + this.job.batchId) + ".log";
				info("Checking: " + file);
				logFile = new File(file);
				if (!logFile.exists()) {
					logFile = null;
				}
			}

			// ------ SEND MAIL ---
			dbLogInfo("Processing trigger: " + TRIGGER);
			// Every branch that leaves TRIGGER empty skips the send, yet the method still returns
			// true and marks the bell rung.
			if (TRIGGER.length() > 0) {
				// For example, a subject of "$WF_NAME ended $WF_STATUS", for a job named Load
				// whose state prints as FAILED, becomes "Load ended FAILED".
				SUBJECT = this.subject.replace("$WF_STATUS", WF_STATUS).replace("$WF_NAME", WF_NAME).replace("$TRIGGER", TRIGGER);

				// The replacements run in order, so placeholders for status, name and trigger
				// inside the inserted CORE_BODY text are left alone, but a $FOOTER inside it is
				// still replaced with <EOM>.
				CORE_BODY = this.body.replace("$WF_STATUS", WF_STATUS).replace("$WF_NAME", WF_NAME).replace("$TRIGGER", TRIGGER).replace("$CORE_BODY", CORE_BODY).replace("$FOOTER", FOOTER);

				if (logFile != null) {
					smtp.sendEmailPlainText(this.sender, this.receivers, SUBJECT, CORE_BODY, null, new File[] { logFile });
				} else {
					smtp.sendEmailPlainText(this.sender, this.receivers, SUBJECT, CORE_BODY, null, null);
				}

			}
		} catch (final Exception e) {
			// Any failure from the queries, the connection or the send returns false and leaves
			// bellRung unset.
			e.printStackTrace();
			return false;
		}

		bellRung = true;
		return true;
	}

	@Override
	public void runSpyChild(final File f) {
	}
}
