/*
 * Loads one job definition from an XML file, turns its steps and step arrows into a dependency
 * graph held by a JobProcessManager, and runs that graph on its own thread until every step has
 * finished. The constructor parses the file and seeds job variables from the XML and from the
 * platform's system.cfg. initialize(batch_id, batch_run_number) must then be called: it obtains
 * the job id, builds the remaining variables, creates every step, and links the steps. run() calls
 * execute(), which cleans leftovers, starts the independent steps and polls for completion, alerts
 * and halt requests, then settles the final state. All state changes go through setProcessState,
 * which isDone and getFinalStatus read from other threads.
 */
package org.ixveria.engine.core.parts;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.interfaces.MaestroLoggerInterface;
import org.ixveria.engine.interfaces.MaestroThreadInterface;
import org.ixveria.engine.launcher.RunBatch;
import org.ixveria.engine.metadata.JobConfig;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MaestroVariablePackage;
import org.ixveria.engine.metadata.WorkflowStates;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Job extends Thread implements MaestroThreadInterface, MaestroLoggerInterface
{
	/**
	 * Starts as WAITING and is assigned only inside setProcessState; isDone, getFinalStatus and
	 * emitLineageComplete all read it.
	 */
	public MaestroState processState = MaestroState.WAITING;
	/**
	 * Set by terminate or when the halt file is seen in execute; once true, each polling pass
	 * forwards the halt to jobManager.
	 */
	public boolean haltRequested = false;
	public String jobFile = "";

	public long batchId = 0;
	public long jobId = 0;
	public long batchRunNumber = 0;

	public String jobName = "";
	public String jobTypeCode = "ONREQ";
	public String userName = "";

	public org.ixveria.engine.lineage.LineageGraph lineageGraph = null;

	/**
	 * Replaced by the constructor with Helper.getJobType of the XML jobType; it selects the
	 * system.cfg folder, the branch in initializeJobVariables and the cleanup queries.
	 */
	public JobTypes jobType = JobTypes.POSTGRES;
	public String jobInfo = "";
	/**
	 * Filled only by the initializeJobVariables branches that fetch a connection, so it stays
	 * empty for POSTGRES and GREENPLUM; runPreCleanupChild looks the connection up by this name.
	 */
	public String mppConnectionName = "";
	/**
	 * Taken from the XML platformID tag and used to fetch the platform connection for variables
	 * and temp-object cleanup.
	 */
	public String mppConnectionId = "";

	public List<JobConfig> jobConfigList = null;

	public JobProcessManager jobManager = null;
	public MaestroVariablePackage jobVariables = null;
	public MaestroVariablePackage parentVariables = null;

	DocumentBuilderFactory docBuilderFactory;
	DocumentBuilder docBuilder;
	Document doc;
	Node jobNode;

	/**
	 * True only when the constructor parsed the XML through to the end; initialize(long, long)
	 * returns false without doing anything while it is false.
	 */
	boolean docInitialized = false;
	/**
	 * init and running only log a second call; they do not stop it from running again.
	 */
	boolean init = false;
	boolean running = false;
	boolean done = false;

	public File haltFile = null;
	public boolean isMainJob = false;
	public long RUN_SEQ_NUMBER = 0;
	public boolean isSpecialJob = false;

	/**
	 * Any parse failure, a missing tag, or a job element count other than one ends in terminate()
	 * with docInitialized left false. At this point batchRunNumber and jobId are still 0, so
	 * setProcessState only logs and writes no status.
	 */
	public Job(String file_name, MaestroVariablePackage parent_variables, String batch_type_cd)
	{
		jobFile = file_name;
		jobTypeCode = batch_type_cd;
		jobManager = new JobProcessManager();
		jobVariables = new MaestroVariablePackage();
		parentVariables = parent_variables;

		if (parentVariables == null)
			parentVariables = new MaestroVariablePackage();

		// Field initializers run before the constructor body, so the list is always null here and
		// this always creates an empty list.
		if (jobConfigList == null) jobConfigList = new ArrayList<JobConfig>();

		docBuilderFactory = DocumentBuilderFactory.newInstance();
		try
		{
			docBuilder = docBuilderFactory.newDocumentBuilder();
			 doc = docBuilder.parse(new File(jobFile));
			 NodeList jobsList = doc.getElementsByTagName("job");

			 //error check - see it there are multiple jobs in this file or if not job at all..
			 if (jobsList.getLength() != 1)
			 {
				 error("Invalid Platform..");
				 docInitialized = false;
				 terminate();
				 return;
			 }

			 jobNode = jobsList.item(0);
			 // getValue throws when the tag is absent or empty, which sends control to the catch
			 // below and terminates the job.
			 jobName = getValue("jobName", (Element)jobNode);
			 userName = getValue("userName", (Element)jobNode);
			 jobInfo = getValue("jobInfo", (Element)jobNode);

			 //initialize the job variables..

			 //static job variables is being built in method initializeJobVariables..
			 jobVariables.addVariable("$JOB_NAME", jobName);

			 String jobTypeStr = getValue("jobType", (Element)jobNode);
			 jobVariables.addVariable("$JOB_TYPE", jobTypeStr);

			 mppConnectionId = getValue("platformID", (Element)jobNode);

			 jobVariables.addVariable("$PLATFORM_ID", mppConnectionId);
			 jobType = Helper.getJobType(jobTypeStr);

			 // An unrecognised jobType string makes Helper.getJobType return null, and the whole
			 // process exits with code 127 rather than terminating just this job.
			 if (jobType == null)
			 {
				 Helper.stdErr("Launcher", "Unsupported Platform !!!");
				 Helper.stdErr("Launcher", "Exiting with error 127");
				 System.exit(127);
			 }

			 // The tag search covers all descendants, so jobVariable elements nested at any depth
			 // under the job are read; each adds its name with its default value.
			 NodeList jobVariableNodes = ((Element)jobNode).getElementsByTagName("jobVariable");
			 for (int i=0; i < jobVariableNodes.getLength(); i++)
			 {
				 Node jobVariableNode = jobVariableNodes.item(i);
				 jobVariables.addVariable(getValue("variableName",(Element)jobVariableNode), getValue("variableDefaultValue", (Element)jobVariableNode));
			 }

			// Runs after the XML variables are added; its return value is ignored and it never
			// throws.
			loadConfiguration();

			 docInitialized = true;
			 setProcessState(MaestroState.INITIALIZED);
		}
		catch (Exception e)
		{
			error(e);
			docInitialized = false;
			terminate();
		}
	}

	/**
	 * Reads PGDIR/metadata/integrators/<job type in lower case>/system.cfg and adds each key=value
	 * line as a job variable. Any failure, including a missing file, is swallowed, and the method
	 * always returns false.
	 */
	boolean loadConfiguration()
	{
		if (jobConfigList == null) jobConfigList = new ArrayList<JobConfig>();

		try
		{
			File f = new File(Helper.getEnvironmentValue("PGDIR")
					            + "/metadata/integrators/"
					            + jobType.toString().toLowerCase()
					            + "/system.cfg");

			if (!f.exists()) throw new Exception("Job configuration system.cfg does not exist");

			for (String line : FileUtils.readLines(f,  Charset.defaultCharset()))
			{
				// The length check must come first, because indexing the first character of an
				// empty line would throw.
				if (line.length() <= 0) continue;
				if (line.toCharArray()[0] == '#') continue;

				// split drops trailing empty pieces, so "K=" yields one piece and is skipped by
				// the next check.
				String[] tuples = line.split("=");
				if (tuples.length < 2) continue;
				// A line such as "K==x" gives an empty second piece and is skipped, even though
				// text follows.
				if (Helper.isNullOrEmptyStr(tuples[1])) continue;

				// splitMerge restores any '=' inside the value; "URL=a=b" splits into
				// ["URL","a","b"] and is stored as URL -> "a=b".
				jobVariables.addVariable(tuples[0], splitMerge(tuples));
			}

		}
		catch (Exception e)
		{

		}
		return false;
	}

	/**
	 * Rejoins pieces 1..n with "=", so ["K","a","","b"] becomes "a==b"; piece 0, the key, is left
	 * out.
	 */
	String splitMerge(String[] str)
	{
		String output = "";
		for (int i=1; i < str.length; i++)
		{
			if (output.length() > 0)
				output = output + "=" + str[i];
			else
				output = str[i];
		}

		return output;
	}

	/**
	 * The db* logging callbacks simply route to the job's own info and error, so every message is
	 * prefixed with jobName.
	 */
	@Override
	public void dbInfo(String message) {
		info(message);
	}

	@Override
	public void dbErr(String message) {
		error(message);
	}

	public void dbErr(Exception e) {
		error(e);
	}

	@Override
	public void info(String message) {
		Helper.stdInfo(jobName, message);
	}

	@Override
	public void error(String message) {
		Helper.stdErr(jobName, message);
	}

	/**
	 * Logs the exception through Helper and also prints its stack trace to standard error.
	 */
	@Override
	public void error(Exception e) {
		Helper.stdErr(jobName,e);
		e.printStackTrace();
	}

	/**
	 * Must follow the constructor. The id returned by PG.deploy_job becomes jobId before
	 * initializeJobVariables runs, because $JOB_ID is built from it. Plain steps are created
	 * before arrows because each arrow looks up its source and target steps by id. Any exception
	 * in step building terminates the job and returns false.
	 */
	public boolean initialize(long batch_id, long batch_run_number)
	{
		if (init) error("Already initialized");
		init = true;

		//if xml is not initialized, this is a failure point.. log and exit..
		if (!docInitialized) return false;

		batchId = batch_id;
		batchRunNumber = batch_run_number;

		jobId = PG.deploy_job(jobName, "Platform: (" + jobType.toString() + "), Info: " + jobInfo);
		PG.makeJobInitialize(batchRunNumber, jobId, "INITIALIZED");
		info("JobName: " + jobName + ", JobID:" + jobId + ", JobRunID: " + batchRunNumber + ", TargetPlatform (" + jobType.toString() + ")");

		// Removes step rows already stored for this run number and job id, so rerunning the same
		// batch run starts with no step history.
		PG.executeJdbcUpdate("delete from t_step_status where batch_run_num = " + batchRunNumber + " and job_id = " + jobId);
		PG.executeJdbcUpdate("delete from t_step_run_detail where batch_run_num = " + batchRunNumber + " and job_id = " + jobId);

		initializeJobVariables();

		/*
		 * InitializeJobMetatdataDirectory..
		 * metadata/integrators..
		 */

		Helper.initMetadataDirectory();

		if (jobType == JobTypes.REDSHIFT)
		{

		}

		info("Total Variables Initialized: " + jobVariables.variables.size());

		try
		{
			//STEP NODES
			 NodeList stepNodes = ((Element)jobNode).getElementsByTagName("step");
			 NodeList stepArrowNodes = ((Element)jobNode).getElementsByTagName("stepArrow");

			 for (int i=0; i < stepNodes.getLength(); i++)
			 {
				 Node stepNode = stepNodes.item(i);

				 String stepType = getValue("stepType", stepNode);

				 int stepID = Integer.parseInt(getValue("stepID", stepNode));
				 String stepName = getValue("stepName", stepNode);

				 // The step receives this job so it can use the job's variables, connections and
				 // logging.
				 BaseStep step = StepProvider.getBaseStep(stepType, stepID, stepName, (Element)stepNode, this);
				 try
				 {
					 String step_isSpyEnabled = getValue("isSpyEnabled", stepNode);
					 String step_spyRecordLimit = getValue("spyRecordLimit", stepNode);
					 String step_spyCollectCountStatistics = getValue("spyCollectCountStatistics", stepNode);
					 String step_spyCollectAllColumnStatistics = getValue("spyCollectAllColumnStatistics", stepNode);
					 String step_spyCollectQueryPlan = getValue("spyCollectQueryPlan", stepNode);

					 step.isSpyEnabled = Helper.isTrue(step_isSpyEnabled);
					 step.spyRecordLimit = Integer.parseInt(step_spyRecordLimit);
					 step.spyCollectCountStatistics = Helper.isTrue(step_spyCollectCountStatistics);
					 step.spyCollectAllColumnStatistics = Helper.isTrue(step_spyCollectAllColumnStatistics);
					 step.spyCollectQueryPlan = Helper.isTrue(step_spyCollectQueryPlan);
				 }
				 catch (Exception es)
				 {
					 step.isSpyEnabled = false;
				 }

				 try
				 {
					 step.isWatermarkEnabled = Helper.isTrue(getValue("isWatermarkEnabled", stepNode));
				 }
				 catch (Exception es)
				 {
					 step.isWatermarkEnabled = false;
				 }

				 // A missing tag or a non-integer value stops at that line; isAutoRerun may
				 // already be set while rInterval and rMaxRunCount keep BaseStep's values.
				 try {
					 step.isAutoRerun = Helper.isTrue(getValue("isAutoRerun", stepNode));
					 step.rInterval = Integer.parseInt(getValue("rInterval", stepNode));
					 step.rMaxRunCount = Integer.parseInt(getValue("rMaxRunCount", stepNode));
				 } catch (Exception ex) {
				 }

				 // Each step is initialized before it is handed to jobManager.
				 step.initialize();
				 jobManager.addStep(step);
			 }

			//STEP LINKS
			 for (int i=0; i < stepArrowNodes.getLength(); i++)
			 {
				 Node stepArrowNode = stepArrowNodes.item(i);
				 int stepID = Integer.parseInt(getValue("stepID", stepArrowNode));

				 //stepType is always Transformer...
				 String stepType = "Transformer";

				 int sourceStepId = Integer.parseInt(getValue("sourceStep", stepArrowNode));
				 int targetStepId = Integer.parseInt(getValue("targetStep", stepArrowNode));

				 String srcName = jobManager.getStep(sourceStepId).stepName;
				 String tgtName = jobManager.getStep(targetStepId).stepName;

				 //build stepName...
				 String stepName = srcName + "-->" + tgtName;

				 BaseStep step = StepProvider.getBaseStep(stepType, stepID, stepName, (Element)stepArrowNode, this);
				 step.initialize();
				 jobManager.addStep(step);
				 jobManager.addStepLink(sourceStepId, stepID);
				 jobManager.addStepLink(stepID, targetStepId);
			 }

			 //Lineage: build a graph from the job XML.
			 //Wrapped so a build failure can never break the job.
			 try {
			     lineageGraph = org.ixveria.engine.lineage.LineageGraphBuilder.from(
			             (Element) jobNode, jobName,
			             jobType == null ? null : jobType.toString(), batchRunNumber);
			 } catch (Throwable t) {
			     error("LineageGraphBuilder failed (non-fatal): " + t.getMessage());
			     lineageGraph = null;
			 }

			 // Logs a summary; two edges 1->2 with 3 linkers and 2->3 with 1 linker log "4
			 // linkers; edges=1->2(3),2->3(1)".
			 if (lineageGraph != null) {
			     int totalLinkers = 0;
			     StringBuilder perEdge = new StringBuilder();
			     for (org.ixveria.engine.lineage.LineageEdge e : lineageGraph.edges) {
			         totalLinkers += e.linkers.size();
			         if (perEdge.length() > 0) perEdge.append(",");
			         perEdge.append(e.sourceStepID).append("->").append(e.targetStepID)
			                .append("(").append(e.linkers.size()).append(")");
			     }
			     info("lineageGraph: " + lineageGraph.nodes.size() + " nodes, "
			             + lineageGraph.edges.size() + " edges, "
			             + totalLinkers + " linkers; edges=" + perEdge);
			 }

			 // The constructor already set INITIALIZED, so this call normally returns at its
			 // equality check; the stored status came from PG.makeJobInitialize above.
			 setProcessState(MaestroState.INITIALIZED);
			 PG.setWorkflowState(this, WorkflowStates.INITIALIZED);
			 return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error(e);
			return terminate();
		}
	}

	@Override
	public void run()
	{
		if (running)
			error("Already running");

		running = true;
		setProcessState(MaestroState.RUNNING);
		execute();
	}

	/**
	 * STARTED is set by execute. The timing defaults of 15 and 45 minutes are replaced in execute
	 * once the job's run history is read.
	 */
	public boolean STARTED = false;
	public long avg_seconds = 15*60,
			    start_time = 0, elapsed_time = 0,
                alert_threshold = 45 * 60;

	/**
	 * Lineage helper: emit a start event for this job's lineage graph.
	 * Always non-fatal; an emit failure must never break the job.
	 */
	protected void emitLineageStart() {
	    info("LineageEmitter.emitStart: before (lineageGraph=" + (lineageGraph == null ? "null" : "set") + ")");
	    try {
	        org.ixveria.engine.lineage.LineageEmitter.emitStart(lineageGraph);
	        info("LineageEmitter.emitStart: after-return");
	    } catch (Throwable t) {
	        error("LineageEmitter.emitStart failed (non-fatal): "
	                + t.getClass().getSimpleName() + ": " + t.getMessage());
	        StringWriter sw = new StringWriter();
	        t.printStackTrace(new PrintWriter(sw));
	        error("stack: " + sw.toString());
	    }
	}

	/**
	 * Lineage helper: emit COMPLETE for a COMPLETE or COMPLETE_OVERRIDE job, FAIL for anything else.
	 * Always non-fatal; emit failure must not change the job outcome.
	 */
	protected void emitLineageComplete() {
	    try
	    {
	    	if (processState == MaestroState.COMPLETE
	    		||  processState == MaestroState.COMPLETE_OVERRIDE) {
	    		org.ixveria.engine.lineage.LineageEmitter.emitComplete(lineageGraph);
	    	} else {
	    		org.ixveria.engine.lineage.LineageEmitter.emitFail(lineageGraph);
	    	}
	    }
	    catch (Throwable t)
	    {
	        error("LineageEmitter completion emit failed (non-fatal): " + t.getMessage());
	    }
	}
	
	/**
	 * Order: pre-cleanup, timing setup, lineage start, step launch, then polling until jobManager
	 * reports all steps done. After that come final state, lineage completion, watermarks for
	 * every step, the FINISHED workflow state and the post-cleanup hook.
	 */
	public void execute()
	{
		STARTED = true;

		PG.setWorkflowState(this, WorkflowStates.STARTED);
		// Reached when execute is called without run(). The state becomes TERMINATED, but the
		// method carries on, and the final state later replaces it.
		if (processState != MaestroState.RUNNING)
		{
			setProcessState(MaestroState.TERMINATED);
		}

		runPreCleanup();

		try {
			// coalesce gives 3600 when the job has no history in the view; any failure, such as an
			// unparsable value, leaves 900. Single quotes in the job name are doubled inside the
			// literal.
			avg_seconds = Long.parseLong(PG.getTuple("select coalesce(max(run_seconds_avg),3600) as avg_runtime from public.v_job_run_seconds_avg_15d where job_nm='" + String.valueOf(jobName).replace("'", "''") + "'"));
		} catch (Exception x) {
			avg_seconds = 15 * 60;
		}

		// A floor of 5 seconds, then three times the average: an average of 3600 gives an alert
		// after 10800 seconds, and an average of 2 becomes 5, giving 15.
		if (avg_seconds < 5) avg_seconds = 5;
		alert_threshold = avg_seconds * 3;
		start_time = Helper.getEpochSeconds();

		emitLineageStart();

		jobManager.runIndependentSteps();
		while ((!jobManager.allStepsDone()))
		{
			Helper.sleepMilliSeconds(Helper.SLEEP_LONG);

			elapsed_time=Helper.getEpochSeconds() - start_time;
			// Once past the threshold, the alert fires on every polling pass, not just once. It
			// reads RunBatch.batchF, which must already be set.
			if (elapsed_time > alert_threshold)
			{
				Helper.alertLongRunningBatch(RunBatch.batchF.getName(), jobName, batchRunNumber, processState.toString(), elapsed_time);
			}

			if (!haltRequested)
			{
				// The halt file is checked only until it is first seen; after that, haltRequested
				// stays true.
				if (Helper.isHaltRequested(haltFile)) { haltRequested = true; info("Halt Request Detected.."); }
			}

			if (haltRequested)
			{
				jobManager.haltRequested();
			}
		}
		
		setProcessState(getJobStateFinalized());
		emitLineageComplete();

		/*
		 * update step watermarks
		 */
		for (BaseStep baseStep: jobManager.stepsList)
		{
			// Called for every step whatever its outcome, including failed and skipped ones.
			baseStep.setStepWatermarkLong();
		}
		
		done = true;
		PG.setWorkflowState(this, WorkflowStates.FINISHED);
		runPostCleanupChild();
	}

	/**
	 * Walks steps in list order and skips ignored ones. The first TERMINATED step gives
	 * TERMINATED, and the first other step that is not a success gives FAILED. So [FAILED,
	 * TERMINATED] yields FAILED, while [TERMINATED, FAILED] yields TERMINATED. An empty list
	 * yields COMPLETE.
	 */
	MaestroState getJobStateFinalized()
	{
		for (BaseStep step:jobManager.stepsList)
		{
			if (step.isStateIgnored) continue;
			if (step.stepState == MaestroState.TERMINATED) return MaestroState.TERMINATED;
			if (step.isDoneSuccess()) continue;
			return MaestroState.FAILED;
		}

		return MaestroState.COMPLETE;
	}

	/**
	 * Returns true at the first non-ignored step in SKIPPED state.
	 */
	public boolean containsSkippedSteps()
	{
		for (BaseStep step:jobManager.stepsList)
		{
			if (step.isStateIgnored) continue;
			if (step.stepState != MaestroState.SKIPPED) continue;
			return true;
		}

		return false;
	}

	@Override
	public boolean isDone()
	{
		if (processState == MaestroState.COMPLETE
			|| processState == MaestroState.COMPLETE_OVERRIDE
			|| processState == MaestroState.FAILED
				|| processState == MaestroState.SKIPPED
				|| processState == MaestroState.TERMINATED) return true;

		return false;
	}

	@Override
	public MaestroState getFinalStatus()
	{
		while (!isDone())
		{
			try
			{
				Thread.sleep(Helper.SLEEP_LONG);
			}
			catch (Exception e) {}
		}

		info("Final Job Status: <" + processState.toString() + ">");

		return processState;
	}

	@Override
	public boolean runCleanup()
	{
		jobManager.cleanSteps();//ignore the return value
		info("Running cleanup");

		runTempObjectCleanup();

		return false;
	}

	@Override
	public boolean terminate()
	{
		haltRequested = true; info("Halt Request Detected");
		jobManager.terminateSteps();
		setProcessState(MaestroState.TERMINATED);
		return false;
	}

	@Override
	public boolean initialize()
	{
		return false;
	}

	/**
	 * Returns the text of the first descendant with the given tag, so <jobName>Daily</jobName>
	 * gives "Daily". A missing tag or an empty element makes item(0) return null, and the next
	 * call throws NullPointerException; several callers rely on that exception as a default.
	 */
	public String getValue(String tag, Node node_input)
	{
		Element element = (Element)node_input;
		NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
		Node valueNode = nodes.item(0);
		return valueNode.getNodeValue();
	}

	/**
	 * An unchanged state returns at once, with no log line and no status write. The status is
	 * passed to PG.setJobStatus only after initialize sets both batchRunNumber and jobId, so
	 * constructor-time changes are only logged.
	 */
	public void setProcessState(MaestroState state)
	{
		if (state == processState) return;
		processState = state;

		if (batchRunNumber != 0)
		{
			if (jobId != 0)
			{
				PG.setJobStatus(batchRunNumber, jobId, state.toString());
			}
		}

		info("<" + processState.toString() + ">");
	}

	/**
	 * Adds job, environment, platform, watermark, date and connection variables in that order. A
	 * platform connection fetched in a branch is released in the finally block; a failure in any
	 * step before the connection-variable block logs and skips the rest.
	 */
	void initializeJobVariables()
	{
		//Prepare for static job attributes
		jobVariables.addVariableSetting("$JOB_NAME" , jobName);
		jobVariables.addVariableSetting("$JOB_ID" , "" + jobId);
		initEnvVariables();

		JdbcConnection mppConnection = null;
		try
		{
			String pvalue = Helper.getEnvironmentValue("ELTMAESTRO_PIPE_NAME");

			// $ELTMAESTRO_PIPE_NAME falls back to "eltmaestro.delta.lake" when the environment
			// value is null or empty.
			if (Helper.isNullOrEmptyStr(pvalue))
				jobVariables.addVariableSetting("$ELTMAESTRO_PIPE_NAME", "eltmaestro.delta.lake");
			else
				jobVariables.addVariableSetting("$ELTMAESTRO_PIPE_NAME", pvalue);

			// The variable and the static Helper.FILE_WATERMARK each come from their own call to
			// Helper.getFileWatermark.
			jobVariables.addVariableSetting("FILE_WATERMARK", "" + Helper.getFileWatermark());
			Helper.FILE_WATERMARK = Helper.getFileWatermark();

			
			//[NetezzaSql Only]
			if (jobType == JobTypes.NETEZZA)
			{
				mppConnection = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
				mppConnectionName = mppConnection.connectionName;

				jobVariables.addVariableSetting("$NZ_XID", mppConnection.getQueryTupleIgnore("SELECT LAST_XID AS XID FROM _VT_HOSTTXMGR"));
				jobVariables.addVariableSetting("$NZ_MIN_DSID", mppConnection.getQueryTupleIgnore("SELECT MIN(DS_ID) AS MIN_DSID FROM _v_dslice"));
				jobVariables.addVariableSetting("$NZ_MAX_DSID", mppConnection.getQueryTupleIgnore("SELECT MAX(DS_ID) AS MAX_DSID FROM _v_dslice"));
				jobVariables.addVariableSetting("$MAESTROID", mppConnectionId);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_DATABASE", mppConnection.mppCatalog);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_SCHEMA", mppConnection.mppSchema);
			}
			//[ClickhouseSql Only]
			else if (jobType == JobTypes.CLICKHOUSE)
			{
				mppConnection = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
				mppConnectionName = mppConnection.connectionName;

				jobVariables.addVariableSetting("$MPP_HOST", mppConnection.getQueryTupleIgnore("select hostName()"));
				jobVariables.addVariableSetting("$MAESTROID", mppConnectionId);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_DATABASE", mppConnection.mppCatalog);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_SCHEMA", mppConnection.mppSchema);
			}
			//[ExasolSql Only]
			else if(jobType == JobTypes.EXASOL)
			{
			    mppConnection = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
			    mppConnectionName = mppConnection.connectionName;
	
			    jobVariables.addVariableSetting("$MAESTROID", mppConnectionId);
			    jobVariables.addVariableSetting("$SYSTEM_DEFAULT_DATABASE", mppConnection.mppCatalog);
			    jobVariables.addVariableSetting("$SYSTEM_DEFAULT_SCHEMA", mppConnection.mppSchema);

			    // Needs exactly four colon-separated pieces. For example, "jdbc:exa:host/tok:8563"
			    // gives host "host", token "tok" and port "8563"; a third piece without '/' throws
			    // into the outer catch.
			    String[] split = mppConnection.jdbcConnectionString.split(":");
			    if (split.length == 4)
			    {
			    	jobVariables.addVariableSetting("$EXA_HOST", split[2].split("/")[0]);
				    jobVariables.addVariableSetting("$EXA_TOKEN", split[2].split("/")[1]);
				    jobVariables.addVariableSetting("$EXA_PORT", split[3]);
			    }
			    else
			    {
			    	Helper.stdErr("Malformed connection string: cannot parse $EXA_HOST, $EXA_TOKEN, $EXA_PORT");
			    }
			}
		    else if(jobType == JobTypes.SYNAPSE)
		    {
		        mppConnection = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
		        mppConnectionName = mppConnection.connectionName;

		        jobVariables.addVariableSetting("$MAESTROID", mppConnectionId);
		        jobVariables.addVariableSetting("$SYSTEM_DEFAULT_DATABASE", mppConnection.mppCatalog);
		        jobVariables.addVariableSetting("$SYSTEM_DEFAULT_SCHEMA", mppConnection.mppSchema);
		    }
		    //Firebolt vars
		    else if (jobType == JobTypes.FIREBOLT)
			{
				mppConnection = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
				mppConnectionName = mppConnection.connectionName;

				jobVariables.addVariableSetting("$MAESTROID", mppConnectionId);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_DATABASE", mppConnection.mppCatalog);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_SCHEMA", mppConnection.mppSchema);
			}
		    else if (jobType == JobTypes.POSTGRES)
			{
				//there are no special variables for postgres atm.
			}
		    else if(jobType == JobTypes.REDSHIFT)
		    {
		        mppConnection = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
		        mppConnectionName = mppConnection.connectionName;

		        jobVariables.addVariableSetting("$MAESTROID", mppConnectionId);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_DATABASE", mppConnection.mppCatalog);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_SCHEMA", mppConnection.mppSchema);
			}
		    else if (jobType == JobTypes.GREENPLUM) {
		        
		    }
		    //[YellowbrickSql Only], session initialization..
		    else if (jobType == JobTypes.YELLOWBRICK)
			{
				mppConnection = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
				mppConnectionName = mppConnection.connectionName;

				// YELLOWBRICK only opens the connection, with an empty catalog, and adds no
				// platform variables.
				mppConnection.connect(this, "");
			}
		    //[SnowflakeSql Only]
		    else if(jobType == JobTypes.SNOWFLAKE)
			{
				mppConnection = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
				mppConnection.connect(this, mppConnection.mppCatalog);
				mppConnectionName = mppConnection.connectionName;

				jobVariables.addVariableSetting("$MAESTROID", mppConnectionId);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_DATABASE", mppConnection.mppCatalog);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_SCHEMA", mppConnection.mppSchema);

				String part0 = mppConnection.jdbcConnectionString.replace("jdbc:snowflake://", "");
				String part1 = part0.replace("https://", "").replace(".snowflakecomputing.com", "/");
				jobVariables.addVariableSetting("$CURRENT_ACCOUNT", part1.split("/")[0].trim());
				// Role and warehouse come from a map with upper-case keys; a property absent from
				// the connection string yields whatever get returns for a missing key.
				jobVariables.addVariableSetting("$CURRENT_ROLE", mppConnection.getConnectionStringPropertyUpper().get("ROLE"));
				jobVariables.addVariableSetting("$CURRENT_WAREHOUSE", mppConnection.getConnectionStringPropertyUpper().get("WAREHOUSE"));

				jobVariables.addVariableSetting("$CURRENT_USER", mppConnection.userName);
				// The password is stored encoded through Crypt.encodeStr, and only a hidden marker
				// is logged in its place.
				jobVariables.addVariable("$CURRENT_PASSWORD_ENCODED", Crypt.encodeStr(mppConnection.password));
				Helper.stdInfo("Variable $CURRENT_PASSWORD_ENCODED (<hidden>)");
			}
		    else if(jobType == JobTypes.DATABRICKS)
			{
				mppConnection = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
				mppConnectionName = mppConnection.connectionName;

				jobVariables.addVariableSetting("$MAESTROID", mppConnectionId);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_DATABASE", mppConnection.mppCatalog);
				jobVariables.addVariableSetting("$SYSTEM_DEFAULT_SCHEMA", mppConnection.mppSchema);
				
				info("initialized databricks sql variables...");
			}
		    
		    
			// A separate if rather than part of the chain; for SPARKSQL it only logs.
			if (jobType == JobTypes.SPARKSQL)
			{
				info("initializing spark variables...");
			}
			
			//high and low watermark values..			
			jobVariables.addVariableSetting("$JOB_HIGH_WATERMARK_VALUE", PG.getHighWatermarkValueJob(jobName));
			jobVariables.addVariableSetting("$JOB_LOW_WATERMARK_VALUE", PG.getLowWatermarkValueJob(jobName));
			
			DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");
			DateTimeFormatter TSF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			
			// A single now value feeds all four variables, so the date and timestamp variables
			// always describe the same instant.
			LocalDateTime now = LocalDateTime.now();		
					
			jobVariables.addVariableSetting("$CURRENT_DATE", DTF.format(now));
			jobVariables.addVariableSetting("$CURRENT_TIMESTAMP", TSF.format(now));
			jobVariables.addVariableSetting("$PROCESSED_DATE", DTF.format(now));  
			jobVariables.addVariableSetting("$PROCESSED_TIMESTAMP", TSF.format(now));
			
			JdbcConnection jc_abc = null;
			ResultSet rs_abc = null;
			int counter = 0;
			
			try		
			{
				String query = "select variable_name, variable_value from"
						+ "(select variable_name, variable_value from "
						+ "(select '$cloud.'||connection_name||'.'||"
						+ "split_part(unnest(string_to_array(connection_parameters, chr(10))),',',1) as "
						+ " variable_name, "
						+ "split_part(unnest(string_to_array(connection_parameters, chr(10))),',',1) as "
						+ "arg_name, "
						+ "convert_from(decode(split_part(unnest(string_to_array(connection_parameters, chr(10))),',',2), 'base64'), 'UTF8') as variable_value "
						+ "from t_connection_general)k where upper(arg_name) != 'DEFAULT' and upper(variable_value) != 'NULL'" //extract cloud connections variables
						+ " union all select "
						+ "'$jdbc.'||connection_name||'.user_name', user_name from t_jdbc " //extract jdbc connections (login)
						+ "union all select '$jdbc.'||connection_name||'.password', convert_from(decode(password64, 'base64'), 'UTF8') from t_jdbc " //extract jdbc connections (password)
						+ "union all select '$ssh.'||connection_nm||'.host_name',host_distinguished_nm from connection2 " //extract ssh connections (host distinguished name)
						+ "union all select '$ssh.'||connection_nm||'.user_name', login_nm from connection2 " //extract ssh connections (login)
						+ "union all select '$ssh.'||connection_nm||'.password',"
						+ "convert_from(decode(password_encrypted_txt, 'base64'), 'UTF8') from connection2) foo " //extract ssh connections (password)
						+ "order by length(variable_value) desc, 1 asc"; 	
								
				jc_abc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
				rs_abc = jc_abc.getResultSet("default", query);
							
				while(rs_abc.next())
				{
					// The silent setter is used so that these values do not appear in the log.
					jobVariables.addVariableSettingSilent(rs_abc.getString(1), rs_abc.getString(2));
					counter++;
				}	
				
				Helper.stdInfo("Added "+counter+" connection variables.");				
				Helper.unlock(jc_abc, rs_abc);
			}
			catch (Exception e)
			{		
				e.printStackTrace();
				Helper.unlock(jc_abc, rs_abc);
			}			
		}
		catch (Exception e)
		{
			error(e);
			error("Cannot initialize job variables.");
		}
		finally
		{
			Helper.unlock(mppConnection);
		}
	}
	
	/**
	 * Reads $HOME/.env_integrator. For each "export NAME=..." line, it stores $NAME with the value
	 * from the current process environment, not the value written in the file. A missing file or a
	 * malformed line is skipped silently.
	 */
	void initEnvVariables()
	{		
		try
		{
			for (String line : FileUtils.readLines(new File(Helper.getEnvironmentValue("HOME") + "/.env_integrator"), Charset.defaultCharset()))
			{
				if (line.startsWith("export "))
				{
					try
					{
						String exportDeclaration = line.split("=")[0];
						String variableName = exportDeclaration.split(" ")[1].trim();
						jobVariables.addVariableSettingSilent("$" + variableName, Helper.getEnvironmentValue(variableName));
					}
					catch (Exception e)
					{
						
					}				
				}
			}					
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * Returns the first entry that matches by Helper.match or whose name contains config_name. An
	 * earlier substring hit wins over a later exact match: with entries MAX_ROWS_LIMIT then
	 * MAX_ROWS, asking for MAX_ROWS returns MAX_ROWS_LIMIT's value. It returns null when nothing
	 * matches.
	 */
	public String getConfigValue(String config_name)
	{
		for (int i=0; i < jobConfigList.size(); i++)
		{
			if (Helper.match(config_name, jobConfigList.get(i).configName))
				return jobConfigList.get(i).configValue;

			if (jobConfigList.get(i).configName.contains(config_name))
				return jobConfigList.get(i).configValue;
		}
		return null;
	}

	/**
	 * Same lookup order as getConfigValue; -1 means not found, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getConfigValueInt(String config_name)
	{
		for (int i=0; i < jobConfigList.size(); i++)
		{
			if (Helper.match(config_name, jobConfigList.get(i).configName))
				return Integer.parseInt(jobConfigList.get(i).configValue);

			if (jobConfigList.get(i).configName.contains(config_name))
				return Integer.parseInt(jobConfigList.get(i).configValue);
		}
		return -1;
	}

	boolean isModulus = false;
	boolean isContinue = false;

	/**
	 * Runs only when batchRunNumber is a multiple of 20 (including 0) or the job name contains
	 * "cleanup": run 40 qualifies, and run 41 qualifies only through the name. Two connections are
	 * taken because dropExpiredObjects lists objects on the first and drops them on the second.
	 * All errors are swallowed, and both connections are released in finally.
	 */
	void runTempObjectCleanup()
	{
		isContinue = false;
		isModulus = false;

		if ((batchRunNumber % 20) == 0)
			isModulus = true;

		if (isModulus) isContinue = true;
		if (jobName.toLowerCase().contains("cleanup")) isContinue = true;
		if (!isContinue) return;

		JdbcConnection jc = null;
        JdbcConnection jc1 = null;
		String query="";

		try
		{
			jc = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
            jc1 = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionId);
			query="";

			// Only SNOWFLAKE, GREENPLUM and YELLOWBRICK have a listing query; the SNOWFLAKE and
			// GREENPLUM queries sort "view" rows before "table" rows.
			if (jobType == JobTypes.SNOWFLAKE)
	        {
	             query = "select table_name, 'table' AS object_type from information_schema.tables where lower(table_catalog) = lower('"
	                    + jc.mppCatalog
	                    + "') and lower(table_schema)=lower('"
	                    + jc.mppSchema
	                    + "') and table_type='BASE TABLE' "
	                    + "UNION all "
	                    + "select table_name, 'view' AS object_type from information_schema.tables where lower(table_catalog) = lower('"
	                    + jc.mppCatalog
	                    + "') and lower(table_schema)=lower('"
	                    + jc.mppSchema
	                    + "') and table_type='VIEW' "
	                    + "ORDER BY 2 desc, 1 desc";
	        }
	        else if (jobType == JobTypes.GREENPLUM)
	        {
	            query = "select table_name, 'table' as object_type from information_schema.tables where lower(table_schema)=lower('"
	                    + jc.mppSchema
	                    + "') and table_type='BASE TABLE' "
	                    + "union all "
	                    + "select table_name, 'view' as object_type from information_schema.tables where lower(table_schema)=lower('"
	                    + jc.mppSchema
	                    + "') and table_type='VIEW' "
	                    + "order by 2 desc, 1 desc";
	        }
	        else if (jobType == JobTypes.YELLOWBRICK)
	        {
	            query = "select t.\"name\", 'table' AS object_type from sys.\"table\" t join sys.\"schema\" s on t.schema_id = s.schema_id and lower(s.\"name\") = lower('"
	                    + jc.mppSchema
	                    + "') "
	                    + "union all "
	                    + "select v.\"name\" as view_name, 'view' as object_type from sys.\"view\" v join sys.\"schema\" s on v.schema_id = s.schema_id and lower(s.\"name\") = lower('"
	                    + jc.mppSchema + "')";
	        }
			
            // Returning here still runs finally, but the temp, load-log and socket directory
            // cleanup below is then skipped too.
            if (Helper.isNullOrEmptyStr(query))
            {
                Helper.stdErr("Temp table(s) cleanup not available on this platform");
                return;
            }

            dropExpiredObjects(jc, jc1, query);
            dropExpiredFiles(new File(Helper.getEnvironmentValue("MAESTRO_TMP_DIR")));
            dropExpiredFiles(new File(Helper.getEnvironmentValue("MAESTRO_LOAD_LOG_DIR")));
                    	
            //cleanup expired sockets
            dropExpiredFiles(new File(Helper.getEnvironmentValue("MAESTRO_SOCKET_DIR")));
		}
		catch (Exception e)
		{
		}
		finally
		{
			Helper.unlock(jc);
			Helper.unlock(jc1);
		}
	}
	
	/**
	 * Ages are whole hours from lastModifiedTime truncated to hours. Entries older than 24 hours
	 * are deleted, whether files or folders. Younger files whose names contain both
	 * "snowflake_jdbc" and ".log." are deleted once diff exceeds 1: diff 25 removes anything, diff
	 * 2 removes "snowflake_jdbc0.log.1", diff 1 keeps it. A missing directory makes listFiles
	 * return null, and the loop's exception is swallowed.
	 */
	void dropExpiredFiles(File lookDirectory)
	{
	    long deletedFilesCount = 0;
	    long deletedFoldersCount = 0;
	    
        try
        {
            Path filePath = null;
            BasicFileAttributes attributes = null;
            long created = 0;
            long now = 0;
            long diff = 0;
            
            for(File f:lookDirectory.listFiles())
            {
                filePath = f.toPath();                 
                attributes = Files.readAttributes(filePath, BasicFileAttributes.class);
                created = attributes.lastModifiedTime().to(TimeUnit.HOURS);    
                now = Helper.getEpochHours();
                diff = now-created;
                
                if(diff>24) //drop file/folder if last modification older than 24h                                  
                {
                    try
                    {
                        if(f.isFile())
                        {
                            f.delete(); 
                            deletedFilesCount++;
                        }
                        if(f.isDirectory())
                        {
                            Helper.deleteFolder(f);
                            deletedFoldersCount++;
                        }
                    }
                    catch(Exception e){}
                }
                else // drop Snowflake JDBC log file if older than 1h
                {
                    try
                    {
                        if(diff>1 
                                && (f.getName().toLowerCase().contains("snowflake_jdbc")                                  
                                && f.getName().toLowerCase().contains(".log.")
                                )
                                && f.isFile())
                        {
                            f.delete();
                            deletedFilesCount++;
                        }
                    }
                    catch(Exception e){}
                }
            }
        }
        catch(Exception e){}
        finally
        {
            try
            {
                // Logs counts only when something was counted; it runs in finally, so a partial
                // pass still reports.
                if(deletedFilesCount>0 || deletedFoldersCount>0)
                    Helper.stdInfo("Cleaned "+deletedFoldersCount+" folder(s) and "+deletedFilesCount+" file(s) in "+lookDirectory.getPath());
            }
            catch(Exception e){}
        }
	    
	    
	}
	
	/**
	 * Reads every row into memory as "name.type" before dropping, so the listing result set is
	 * disposed before any drop runs on the second connection.
	 */
	void dropExpiredObjects(JdbcConnection jc, JdbcConnection jc1, String query)
    {
        long batchTag = 0;
        ResultSet rs = null;
        List<String> objectList = new ArrayList<String>();
        
        try
        {
            // If getBatchTag throws, the catch below prints the error and nothing is dropped.
            batchTag = getBatchTag();
            rs = jc.getResultSet(jc.mppCatalog, query);
            
            while (rs.next())
            {
                objectList.add(rs.getString(1)+"."+rs.getString(2));
            }
            Helper.dispose(rs);
            
            boolean isDrop = false;
            for(String rec:objectList)
            {
                String[] rsplit = rec.split("\\.");
                // A name containing a '.' splits into more than two pieces and ends the whole
                // pass, leaving later names untouched.
                if(rsplit.length!=2) return;
                String[] tsplit = rsplit[0].split("_");
                
                if(tsplit.length>=2)    
                {
                    // Drops only names whose second '_' piece is an integer below batchTag. With
                    // batchTag 500, "tmp_480_12_x" is dropped and "tmp_520_1" is kept; "x_tmp_5"
                    // is kept because its second piece is "tmp".
                    if(rsplit[0].toLowerCase().contains("tmp_"))
                    {
                        if(Helper.isInteger(tsplit[1]))
                        {
                            if(Long.parseLong(tsplit[1])<batchTag) isDrop=true;
                        }
                    } 
                }
                
                if(isDrop)
                {
                    Helper.stdInfo("Drop: "+isDrop+", Object: "+rsplit[0]+", Type: "+rsplit[1]);
                    if(Helper.match(rsplit[1], "table"))
                    {
                        jc1.dropTable(this, Helper.dQuoteStr(jc1.mppSchema)+"."+Helper.dQuoteStr(rsplit[0]));
                    }
                    if(Helper.match(rsplit[1], "view"))
                    {
                        jc1.dropView(this, Helper.dQuoteStr(jc1.mppSchema)+"."+Helper.dQuoteStr(rsplit[0]));
                    }
                    if(Helper.match(rsplit[1], "external table"))
                    {
                        jc1.dropExternalTable(this, Helper.dQuoteStr(jc1.mppSchema)+"."+Helper.dQuoteStr(rsplit[0]));
                    }
                }
                // Reset on every pass so one match does not carry over to the next name.
                isDrop = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(rs!=null)
                Helper.dispose(rs);
        }
    }
	
	/*
	 * returns the greater of the latest batch run number created more than 7 days ago
	 * and the run number just before the oldest running batch.
	 */
	long getBatchTag() throws Exception
	{
		// Both CTEs yield one row keyed 1. Postgres greatest ignores nulls, so with no running
		// batch the expired run number alone is used. If both are null, parseLong fails and the
		// method throws. For example, max expired 900 and oldest running 950 give greatest(900,
		// 949) = 949.
		long retval = 0;

		JdbcConnection jc = null;

		try
		{
			jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			String query ="with expired as "
					     + "(select 1 as key, max(batch_run_num) as run_number from batch_cycle_run where create_ts < (current_timestamp - interval '7 day')), "
					     + "running as (select 1 as key, min(batch_run_num)-1 as run_number from batch_cycle_run where batch_status_cd='RUNNING') "
					     + "select greatest(x.run_number, r.run_number) from running r join expired x on r.key = x.key";

			retval = Long.parseLong(jc.getQueryTuple(query));
			return retval;
		}
		catch (Exception e)
		{
		}
		finally
		{
			Helper.unlock(jc);
		}

		throw new Exception("Cannot calculate run number");
	}

	public String getEncloser()
	{
		return jobVariables.getVariableValue("$SYSTEM_TOKEN_ENCLOSER");
	}

	/**
	 * Wraps str on both sides with $SYSTEM_TOKEN_ENCLOSER, so an encloser of '"' turns abc into
	 * "abc".
	 */
	public String quote(String str)
	{
		return getEncloser() + str + getEncloser();
	}

	private SparkEngine sparkEngine = null;
	/**
	 * Created and connected once, on first use, and reused afterwards; RUNTIME_APP_NAME is set to
	 * the job name before the connection is requested.
	 */
	public SparkEngine getSparkEngine() throws Exception
	{
		if (sparkEngine ==  null)
		{
			Helper.RUNTIME_APP_NAME = jobName;

			sparkEngine = GeneralConnectionProvider.getSparkConnection();
			sparkEngine.connect();
		}
		return sparkEngine;
	}

	/**
	 * Requires an earlier getSparkEngine call; clearing the field lets the next getSparkEngine
	 * build a new engine.
	 */
	public void stopSparkEngine()
	{
		sparkEngine.disconnect();
		sparkEngine.destroySC();
		sparkEngine = null;
	}

	/*
	 * THIS IS A GENERIC FUNCTION THAT CAN BE CALLED BY OTHER JOBS AS NEEDED...
	 */
	public void runPreCleanup()
	{
		Helper.stdInfo("runPreCleanup [begin]");
		try
		{
			File tmp = new File(Helper.getEnvironmentValue("MAESTRO_TMP_DIR"));
			for (File f: tmp.listFiles())
			{
				if (isOwnTempName(f.getName().toLowerCase(), "tmp_"+batchRunNumber+"_"+jobId))
				{
					if (f.isDirectory())
						Helper.deleteFolder(f);
					else f.delete();
				}
			}
			PG.executeJdbcUpdate("delete from metrics.data_quality_metrics where run_number = " + batchRunNumber + " and job_id = " + jobId);
		}
		catch (Exception e)
		{
		}

		if(jobType != JobTypes.YELLOWBRICK) runPreCleanupChild();

		Helper.stdInfo("runPreCleanup [end]");
	}

	/**
	 * Skipped for FIREBOLT. The LIKE pattern TMP_<run>% narrows the listing, and isOwnTempName
	 * keeps only this job's names. Tables are dropped before views; errors are swallowed, and the
	 * connection is released in finally.
	 */
	void runPreCleanupChild()
	{
		if(jobType == JobTypes.FIREBOLT)
		{
			Helper.stdInfo("runPreCleanupChild [skipped]");
			return;
		}
		Helper.stdInfo("runPreCleanupChild [begin]");
		JdbcConnection jc=null;
		try
		{
			jc = PG.jdbcConnectionManager.getJdbcConnection(mppConnectionName);
			jc.connect(this, jc.mppCatalog);

			for (String table : jc.getMppTableNames(jobType.toString(), jc.mppCatalog, jc.mppSchema, "TMP_" +  batchRunNumber + "%"))
			{
				if (isOwnTempName(table.toUpperCase(), "TMP_" + batchRunNumber + "_" + jobId))
				{
					jc.dropTable(this, jc.tbl(table));
				}
			}

			for (String table : jc.getMppViewNamesPattern(jobType.toString(), jc.mppCatalog, jc.mppSchema, "TMP_" +  batchRunNumber + "%"))
			{
				if (isOwnTempName(table.toUpperCase(), "TMP_" + batchRunNumber + "_" + jobId))
				{
					jc.dropView(this, jc.tbl(table));
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			Helper.unlock(jc);
		}
		Helper.stdInfo("runPreCleanupChild [end]");
	}

	// True when name starts with prefix and the next character, if any, is not a digit.
	private boolean isOwnTempName(String name, String prefix)
	{
		// The digit check stops prefix TMP_7_3 from also matching TMP_7_31, which belongs to job
		// 31.
		return name.startsWith(prefix)
				&& (name.length() == prefix.length() || !Character.isDigit(name.charAt(prefix.length())));
	}

	//hook for subclasses; no post cleanup by default
	void runPostCleanupChild()
	{

	}
	
	/**
	 * Unlike getJobStateFinalized and containsSkippedSteps, this count also includes steps marked
	 * isStateIgnored.
	 */
	public int get_Failed_Skipped_Steps_Count()
	{
	    int skipOrFailCount = 0;
	    for (BaseStep step: jobManager.stepsList) 
        {
            if(step.stepState == MaestroState.SKIPPED ||
               step.stepState == MaestroState.FAILED ||
               step.stepState == MaestroState.TERMINATED)
            {   
                skipOrFailCount++;
            }
        }
        
        return skipOrFailCount;
	}
}
