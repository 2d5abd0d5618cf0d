/*
 * Drives one batch run from start to finish against a metadata database reached through the "ABC"
 * connection. initializeEngine must run before runEngine: it loads the job, registers the batch
 * cycle and run number, checks that no earlier run of the same batch is still open, and publishes
 * batch-level global variables. runEngine then marks the run RUNNING, records the process id,
 * starts the job and waits for its final state. Afterwards it cleans up, sends alerts or runs a
 * post-alert script, and closes the process row. Batch-cycle writes and post-run steps happen only
 * while IS_MASTER_BATCH is true.
 */
package org.ixveria.engine.core.control;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.core.parts.SparkJob;
import org.ixveria.engine.launcher.RunBatch;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MaestroVariablePackage;
import org.ixveria.meta.connection.ConnectMailSmtp;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.ixveria.share.Printer;
import org.ixveria.share.VariableOverrides;

public class EngineState {
	/**
	 * Set when initialization throws; runEngine copies it onto the job before starting it.
	 */
	public boolean haltRequested = false;
	
	public long batchId = 0;
	public long batchRunNumber = 0;
	
	/**
	 * Static, so every EngineState in the process shares the last halt file computed from a run
	 * number.
	 */
	public static File haltFile = null;
	public boolean engineInitialized = false;
	
	Job job;
	
	/**
	 * True unless changed from within the package; when false, no batch cycle is deployed, no
	 * status is written and runEngine skips cleanup, alerts and the process-row update.
	 */
	boolean IS_MASTER_BATCH = true;

	/**
	 * Returns true at once on repeat calls. An exception anywhere below sets haltRequested and
	 * returns false, while the plain false returns for an open batch or a failed job.initialize
	 * leave haltRequested untouched.
	 */
	public boolean initializeEngine(String job_file_name, String batch_type_code) {
		if(engineInitialized) return true;

		try {
			Job tryJob = null;
			
			File f = new File(job_file_name);
			
			if(PG.globalVariable == null) PG.globalVariable = new MaestroVariablePackage();
			Helper.consoleName = f.getName();
			Helper.startServices();
			
			// A plain Job is built first just to read its job type; every type other than the one
			// constant checked below is then rebuilt from the same file as the other job class.
			tryJob = new Job(job_file_name, null, batch_type_code);
			
			if(tryJob.jobType != JobTypes.SNOWFLAKE)  job = new SparkJob(job_file_name, null, batch_type_code);
			else job = tryJob;
			
			if(IS_MASTER_BATCH) {
				batchId = deployBatch(job.jobName, job.jobTypeCode, job.jobInfo);
				Helper.stdInfo("(initializeEngine) batchName: " + job.jobName);
				Helper.stdInfo("(initializeEngine) batchId: " + batchId);
				
				if(!fixOpenBatchIssue(job.jobName)) return false;
				
				// In recovery mode no new run number is made, so batchRunNumber keeps its current
				// value, 0 unless set from outside, and that value also names the halt file below.
				if(!RunBatch.isRecoveryBatch) {
					batchRunNumber = getBatchRun(batchId);
				}
				
				PG.globalVariable.addVariable("$BATCH_NAME", job.jobName, true);
			}
			
			haltFile = Helper.getHaltFileName(batchRunNumber);
			Helper.stdInfo("(initializeEngine) batchRunNumber: " + batchRunNumber);
			
			Helper.stdInfo("(initializeEngine) initializingGlobalVariables");
			// Overrides are loaded before the validity variables so VariableOverrides.valueOr can
			// replace the computed start, end and period values; the watermark and high-date
			// variables are always taken as computed.
			VariableOverrides.loadFor(job.jobName);
			PG.globalVariable.addVariable("$BATCH_ID", "" + batchId, true);
			PG.globalVariable.addVariable("$BATCH_RUN_NUMBER", "" + batchRunNumber, true);
			PG.globalVariable.addVariable("$BATCH_START_DATA_VALIDITY_TIMESTAMP", VariableOverrides.valueOr("$BATCH_START_DATA_VALIDITY_TIMESTAMP", PG.getDataValidityStartTs(job.jobTypeCode)), true);
			PG.globalVariable.addVariable("$BATCH_END_DATA_VALIDITY_TIMESTAMP", VariableOverrides.valueOr("$BATCH_END_DATA_VALIDITY_TIMESTAMP", PG.getDataValidityEndTs(job.jobName)), true);
			PG.globalVariable.addVariable("$BATCH_DATA_VALIDITY_PERIOD", VariableOverrides.valueOr("$BATCH_DATA_VALIDITY_PERIOD", PG.getDataValidityPeriod(job.jobTypeCode)), true);
			PG.globalVariable.addVariable("$BATCH_HIGH_WATERMARK_VALUE", PG.getHighWatermarkValueBatch(job.jobName), true);
			PG.globalVariable.addVariable("$BATCH_LOW_WATERMARK_VALUE", PG.getLowWatermarkValueBatch(job.jobName), true);
			PG.globalVariable.addVariable("$BATCH_HIGHDATE", "9999-12-31", true);
		
			if(!job.initialize(batchId, batchRunNumber)) return false;
			
			if(IS_MASTER_BATCH) setBatchStatus(batchRunNumber, MaestroState.INITIALIZED);
			
			engineInitialized = true;
		} catch (Exception e) {
			e.printStackTrace();
			engineInitialized = false;
			haltRequested = true;
		}
		
		return engineInitialized; 
	}
	
	public boolean runEngine() {
		MaestroState jobState = MaestroState.UNKNOWN;
		boolean retval = true;
		
		// Forwards a halt requested during initialization so the job sees it before it starts.
		if(haltRequested) job.haltRequested = true;
		
		try {
			if(IS_MASTER_BATCH) setBatchStatus(batchRunNumber, MaestroState.RUNNING);
			
			job.batchRunNumber = batchRunNumber;
			
			registerPID();
			
			Helper.buildSensitiveData();
			
			Helper.stdInfo("Sensitive Metadata Count <log mask>: " + Helper.maskValues.size());
			
			job.haltFile = haltFile;
			if(IS_MASTER_BATCH) job.isMainJob = true;
			job.start();
			
			// Polls every 50 ms until the job reports that it has started; there is no timeout.
			while(!job.STARTED) {
				Helper.sleepMilliSeconds(50);
			}

			// If anything before this line throws, jobState stays UNKNOWN and that is the status
			// passed to the post-run step.
			jobState = job.getFinalStatus();
			if(IS_MASTER_BATCH) setBatchStatus(batchRunNumber, jobState);
			// Only COMPLETE and COMPLETE_OVERRIDE count as success. If an exception is thrown
			// before this point, retval is set to false.
			if(jobState == MaestroState.COMPLETE) retval = true;
			else if (jobState == MaestroState.COMPLETE_OVERRIDE) retval = true;
			else retval = false;
		} catch (final Exception e) {
			e.printStackTrace();
			retval = false;
		} finally {
			// Runs on success and failure alike, in this order: job cleanup, alerts, then closing
			// the process row.
			if(IS_MASTER_BATCH) {
				job.runCleanup();
	
				runPostBatchScriptCommand(Helper.consoleName, batchRunNumber, jobState.toString());

				clearPID();
			}
		}
		

		return retval;
	}// End of runEngine
	
	/**
	 * Records the run number, upper-cased trimmed batch name, host and process id; any failure is
	 * ignored, so the run goes on without the row.
	 */
	public void registerPID() {
        String logQuery = "insert into public.t_pid_sessions(run_number, workflow_name, server_host, pid) values(?, ?, ?, ?)";

        JdbcConnection jdbcConnection = null;
        PreparedStatement ps = null;

        try {
            jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jdbcConnection.connect(null, "default");

            ps = c.prepareStatement(logQuery);

            ps.setLong(1, job.batchRunNumber);
            ps.setString(2, job.jobName.toUpperCase().trim());
            ps.setString(3, Helper.getHostName());
            // Takes the text before '@' in the runtime name, so a name like 12345@host gives
            // process id 12345.
            ps.setLong(4, Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]));

            ps.executeUpdate();
        } catch (Exception e) {
        } finally {
            Helper.unlock(jdbcConnection, ps);
        }
    }
	
	void clearPID() {
        // Only rows of this run not already in state OK or KILLED are closed, with state 'N/A' and
        // the current time as stop time.
        String logQuery = "update public.t_pid_sessions set updated_ts=current_timestamp, stop_ts=current_timestamp, pid_state='N/A' where run_number=? and pid_state not in ('OK','KILLED')";

        JdbcConnection jdbcConnection = null;
        PreparedStatement ps = null;

        try {
            jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jdbcConnection.connect(null, "default");

            ps = c.prepareStatement(logQuery);

            ps.setLong(1, job.batchRunNumber);

            ps.executeUpdate();
        } catch (Exception e) {
        } finally {
            Helper.unlock(jdbcConnection, ps);
        }
    }
	
	/**
	 * Alert choice: a custom bell, when set, replaces everything else; otherwise mail goes out
	 * when a setting row exists for the batch, and the post-alert script runs only when none does.
	 * Any exception is printed and swallowed.
	 */
	void runPostBatchScriptCommand(final String BATCH_NAME, final long BATCH_RUN_NUMBER, final String status) {
		try {
			// The query joins connection name and condition with a comma, so a row like
			// MAILCONN,WF_SUCCESS splits into connection MAILCONN and condition WF_SUCCESS.
			String defaultSQL = "select connection_name||','||alert_condition as tupleval from public.t_job_alert_setting where job_name = '" + escapeSql(BATCH_NAME) + "' and alert_condition not like '%empty%'";
			
			String output = PG.getTuple(defaultSQL);
			String smtp_connection = null;
			String smtp_condition = null;
			// The attachment is the console log named after the batch cycle; it becomes null when
			// that file does not exist.
			File logFile = new File(Helper.getEnvironmentValue("MAESTRO_CONSOLE_LOG_DIR") + "/" + PG.getTuple("select batch_cycle_nm from public.batch_cycle where batch_cycle_id=" + job.batchId) + ".log");
			if(!logFile.exists()) logFile = null;
			
			if(output != null) {
				smtp_connection = output.split(",")[0];
				smtp_condition = output.split(",")[1];
			}
			
			if(Helper.JOB_BELL != null) {
				if(Helper.JOB_BELL.ringBell()) Helper.stdInfo("************** [custom bell alert sent] **************");
			}
			else {
				if(smtp_connection != null && smtp_condition != null) {
					String SUBJECT = "Workflow Status: " + status + ", Name: " + BATCH_NAME + ", Trigger: WF_" + status;
					String CORE_BODY = "Workflow: " + BATCH_NAME + "\r\nStatus: " + status + "\r\nServer: " + Helper.getHostName() + "\r\nFailed/Skipped Steps Count: " + job.get_Failed_Skipped_Steps_Count() + "\r\nOrigin: Workflow Setting";
					
					ConnectMailSmtp smtp = null;
					GeneralConnection c = GeneralConnectionProvider.getGeneralConnection(smtp_connection);
					if(c instanceof ConnectMailSmtp) smtp = (ConnectMailSmtp) c;
					
					// A status containing COMPLETE, which includes COMPLETE_OVERRIDE, mails only
					// when the condition matches WF_SUCCESS or WF_ALL_STATE; any other status
					// always mails, e.g. FAILED with condition WF_SUCCESS skips the first branch
					// and, unless WF_ALL_STATE matches, is sent by the last one.
					if(status.toUpperCase().contains("COMPLETE") && Helper.match(smtp_condition, "WF_SUCCESS")) {
						smtp.sendEmailPlainText(null, null, SUBJECT, CORE_BODY, null, new File[] {logFile});
						
						Helper.stdInfo("************** [default bell alert sent] **************");
					}
					else if(Helper.match(smtp_condition, "WF_ALL_STATE")) {
						smtp.sendEmailPlainText(null, null, SUBJECT, CORE_BODY, null, new File[] {logFile});
						
						Helper.stdInfo("************** [default bell alert sent] **************");
					}
					else if(!status.toUpperCase().contains("COMPLETE")) {
						smtp.sendEmailPlainText(null, null, SUBJECT, CORE_BODY, null, new File[] {logFile});
						
						Helper.stdInfo("************** [default bell alert sent] **************");
					}
				}
				else {
					final String script_file = Helper.getEnvironmentValue("ELTM_POST_ALERT_SCRIPT");
					
					if(!Helper.isNullOrEmptyStr(script_file)) {
						// The script gets the batch name, run number and status as three
						// space-separated arguments, and each output line is printed.
						for(String str : Helper.runLocalShellSilent(script_file + " " + BATCH_NAME + " " + BATCH_RUN_NUMBER + " " + status)) {
							Printer.println(str);
						}
					}
				}	
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Calls the deploy_batch_cycle database function with name, type code and description and
	 * returns the batch_id it yields; errors are printed and rethrown so initializeEngine fails.
	 */
	long deployBatch(final String batch_name, final String batch_typecode, final String batch_description) throws Exception {
		JdbcConnection jdbcConnection = null;
		ResultSet rs = null;
		
		try {
			String query = "select deploy_batch_cycle('" + escapeSql(batch_name) + "','" + escapeSql(batch_typecode) + "','" + escapeSql(batch_description) + "') as batch_id";
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			rs = jdbcConnection.getResultSet(query);
			rs.next();
			
			return rs.getLong("batch_id");
		} 
		catch(Exception e) {
			 e.printStackTrace();
			 throw e;
		}
		finally {
			Helper.unlock(jdbcConnection, rs);
		}
	}
	
	long getBatchRun(final long batch_id) throws Exception {
		JdbcConnection jdbcConnection = null;
		ResultSet rs = null;

		try {
			// The database function make_batch_cycle_run_by_id produces the run number for this
			// batch id; errors go up to initializeEngine.
			final String query = "select make_batch_cycle_run_by_id(" + batch_id + ") as batch_run_num";
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			rs = jdbcConnection.getResultSet(query);
			rs.next();

			final long retVal = rs.getLong("batch_run_num");
			PG.dispose(rs);

			return retVal;
		} 
		catch(Exception e) { 
			throw e;
		}
		finally {
			Helper.unlock(jdbcConnection, rs);
		}
	}
	
	/**
	 * Any exception is swallowed, so the status write can fail without notice while the run
	 * carries on.
	 */
	void setBatchStatus(final Long batchRun, final MaestroState status_code){
		JdbcConnection jdbcConnection = null;
		
		try {
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			final String query = "select f_set_batch_cycle_run_status(" + batchRun + ",'" + status_code.toString() + "') as batch_status";
			Helper.stdInfo("(batchStatus) <" + status_code.toString() + ">");
			
			jdbcConnection.executeUpdate(query);
		} 
		catch (Exception e) {
		} 
		finally {
			Helper.unlock(jdbcConnection);
		}
	}// End setBatchStatus
	
	/* 
	 * PURPOSE: This function checks if a batch_name is already running	
	*/
	public boolean fixOpenBatchIssue(final String batchName) {
		// Returns true when the batch may start, or false after printing the error block when the
		// latest recorded status is not a done state.
		Helper.clearZombiePIDValues(batchName);
		
		if(isBatchRunning(batchName)) {
			Helper.stdErr("******************** Critical Error [Begin] ********************");
			Helper.stdErr("ERROR: Workflow [" + batchName + "] is already ACTIVE, Please wait or terminate manually");
			Helper.stdErr("ERROR: Workflow [" + batchName + "] is already ACTIVE, Please wait or terminate manually");
			Helper.stdErr("ERROR: Workflow [" + batchName + "] is already ACTIVE, Please wait or terminate manually");
			Helper.stdErr("ERROR: Workflow [" + batchName + "] is already ACTIVE, Please wait or terminate manually");
			Helper.stdErr("ERROR: Workflow [" + batchName + "] is already ACTIVE, Please wait or terminate manually");
			Helper.stdErr("******************** Critical Error [End] **********************");
			Helper.stdErr("ERROR: Program will halt");
			
			return false;
		}
		
		return true;
	}// End fixOpenBatchIssue
	
	public boolean isBatchRunning(final String batch_name) {		
		final String status = getLatestBatchStatus(batch_name);		
		// A failed lookup passes "UNKNOWN" and a batch with no recorded status passes "NULL", so
		// whether either blocks a start depends on Helper.isDoneState.
		if(Helper.isDoneState(status)) return false;
		else return true;
	}// End isBatchRunning
	
	public String getLatestBatchStatus(final String batch_name) {
		JdbcConnection jdbcConnection = null;
		String retVal = "UNKNOWN";
		
		ResultSet rs = null;
		try {
			// coalesce turns a null function result into the text NULL; the batch name is quoted
			// through escapeSql.
			final String query = "select coalesce(get_latest_batch_status('" + escapeSql(batch_name) + "'),'NULL') AS batch_status";
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			rs = jdbcConnection.getResultSet(query);
			rs.next();

			retVal = rs.getString(1);
		} 
		catch (Exception e) {
			Helper.stdErr(e);
		} 
		finally {
			Helper.unlock(jdbcConnection, rs);
		}
		return retVal;
	}// End getLatestBatchStatus
	
	// Doubles single quotes so a value can sit inside an SQL string literal
	private static String escapeSql(final String value) {
		// For example it's becomes it''s; a null value stays null and is concatenated into the
		// query as the text null.
		return value == null ? null : value.replace("'", "''");
	}
}// End EngineState
