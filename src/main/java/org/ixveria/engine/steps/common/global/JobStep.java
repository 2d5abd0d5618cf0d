/*
 * Runs a child job file from the deployed-files directory as a step of the current job, then may
 * rerun it according to nextAction. executeDerivative makes one guarded run through runOnce, which
 * skips the run when the batch run already records the job as complete and refuses to start while
 * it is running or initialized. Further runs go through runNextCycle, which always starts afresh.
 * Each run builds a SparkJob, or a plain Job for JobTypes.SNOWFLAKE, starts it, polls until done
 * while passing halt requests on, and records the child's state in finally. getLastState reads the
 * job's state back from the database between runs, and run_count is shared by all runs.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;

import org.ixveria.engine.core.control.EngineState;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.core.parts.SparkJob;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MaestroVariablePackage;
import org.ixveria.engine.metadata.RecoverState;
import org.ixveria.engine.metadata.StateRecord;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class JobStep extends BaseStep
{
	// attribute values
	private String jobFileName = "";
	Job jobStep = null;
	/**
	 * Target state for RESTART; ANY matches every state, so RESTART then stops after the first
	 * run.
	 */
	public RecoverState expectedState = RecoverState.COMPLETE;
	/**
	 * Expected to be DO_NOTHING, RUN_FOREVER, RESTART or RUN_LIMIT_LOOP; any other value skips all
	 * reruns and returns the database state.
	 */
	String nextAction = "DO_NOTHING";
	Long sleepSeconds = 60L;
	Long maxRuns = 5L;
	/**
	 * Kept as text so variables are substituted in executeDerivative before parsing into
	 * sleepSeconds and maxRuns.
	 */
	String sleepSecondsStr = "60";
	String maxRunsStr = "5";
	/**
	 * Copied onto each child job; set true only by the RUN_FOREVER and RUN_LIMIT_LOOP branches,
	 * after the first run, so runOnce passes false.
	 */
	boolean isSpecialJob = false;

	// Constructor
	public JobStep(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		super(step_type, step_id, step_name, step_element, job_input);
	}



	/**************************************************************************************************/
	// initialize derivative class
	public boolean initializeDerivative()
	{
		jobFileName = getValue("jobFileName",stepDetailElement);

		try {
			// The reads share one try in order, so a nextResult that valueOf rejects leaves
			// sleepSecondsStr and maxRunsStr at "60" and "5", while nextAction is already set.
			nextAction = getValue("nextAction",stepDetailElement);
			expectedState = RecoverState.valueOf(getValue("nextResult",stepDetailElement));
			sleepSecondsStr = getValue("sleepSeconds",stepDetailElement);
			maxRunsStr = getValue("maxRuns",stepDetailElement);

		}catch(Exception ex){}

		return true;
	}


	public MaestroState executeDerivative()
    {
        try
        {
            File f = new File(PG.MAESTRO_DEPLOYED_FILES_DIR+Helper.getSystemPathSeparator()+jobFileName);
            // A missing file ends the step as TERMINATED before any run is counted.
            if (!f.exists()) 
            {
				dbLogError("Job file does not exist for " + f.getName());
				Helper.stdErr("Job file does not exist for " + f.getAbsolutePath());
				return MaestroState.TERMINATED;
			}

			// Parsed only now, once variable values are resolved; text that does not parse throws
			// and the step returns FAILED.
			sleepSeconds = Long.parseLong(getVarData(sleepSecondsStr));
			maxRuns = Long.parseLong(getVarData(maxRunsStr));


			MaestroState return_value =  runOnce();

			// Taken from the database record for this batch run, not from return_value; see
			// getLastState for the mapping.
			RecoverState actualState = getLastState();

			if (return_value == MaestroState.TERMINATED) //restart attempted because of hierarchy child contains this job
			{
				dbLogError("Critical: master workflow contains same job referenced twice somewhere in hierarchy, please fix it");
				return return_value;
			}

			if (Helper.match(nextAction,"DO_NOTHING"))
			{
				printInfo("Job status is : " + actualState.toString());
				return return_value;
			}
			else if (Helper.match(nextAction,"RUN_FOREVER"))
			{
				isSpecialJob = true;
				// Reruns until the halt file appears or getLastState yields TERMINATED, which
				// covers every database state other than COMPLETE and FAILED; a FAILED run does
				// not stop it.
				while(!Helper.isHaltRequested(EngineState.haltFile) && actualState!=RecoverState.TERMINATED)
				{
					Helper.sleepSeconds(sleepSeconds);
					actualState = runNextCycle();
					printInfo("Job status is : " + actualState.toString());
				}

				printInfo("Stopping Mode [RUN_FOREVER]");
			}
			else if (Helper.match(nextAction,"RESTART")) 
			{
				// Example with maxRuns 5: runOnce already made run_count 1, so at most four more
				// cycles run, five in total, unless the expected state is reached sooner.
				if (match(actualState,expectedState)) return return_value;

				while(!match(actualState,expectedState) && run_count<maxRuns && actualState!=RecoverState.TERMINATED && !Helper.isHaltRequested(EngineState.haltFile))
				{
					Helper.sleepSeconds(sleepSeconds);
					actualState = runNextCycle();
					printInfo("Job status is : " + actualState.toString());
				}

				printInfo("Stopping Mode [RESTART]");
			}
			else if (Helper.match(nextAction,"RUN_LIMIT_LOOP")) 
			{
				isSpecialJob = true;
				// Same count limit as RESTART but ignores the resulting state, so it runs maxRuns
				// times in all unless halted or terminated.
				while(!Helper.isHaltRequested(EngineState.haltFile) && actualState!=RecoverState.TERMINATED && run_count<maxRuns)
				{
					Helper.sleepSeconds(sleepSeconds);
					actualState = runNextCycle();
					printInfo("Job status is : " + actualState.toString());
				}

				printInfo("Stopping Mode [RUN_LIMIT_LOOP]");
            }
            
            // The step result is read back from the database rather than taken from the last loop
            // state.
            return PG.getJobState(job.batchRunNumber, jobFileName);
		}
		catch (Exception ex)
		{ 
            ex.printStackTrace();
        	dbLogError(ex); 
        	return MaestroState.FAILED; 
        }
	}

	/**
	 * Prefixes messages, e.g. "Mode [RESTART], RunCount [2] ...".
	 */
	void printInfo(String message) { info("Mode [" + nextAction + "], RunCount [" + run_count + "] " + message);}
	void printError(String message) { error("Mode [" + nextAction + "], RunCount [" + run_count + "] " + message);}

	/**
	 * Called from finally after every run; appends the child's name and processState to
	 * Helper.childJobStates, ignores any error and always returns true.
	 */
	boolean runJobCleanup()
	{
		try
		{
			if (jobStep!=null) 
			{
				jobStep.runCleanup();
				StateRecord rec = new StateRecord();
				rec.jobName = jobStep.jobName;
				rec.jobState = jobStep.processState;
				Helper.childJobStates.add(rec);
			}
		}catch(Exception ex){}
		return true;
	}

	/**
	 * Incremented at the start of runOnce and of every runNextCycle, and compared against maxRuns
	 * by the loops.
	 */
	Long run_count = 0L;
	public MaestroState runOnce()
    {
        try
        {
            run_count++;
            printInfo("---> Run Count: " + run_count);

            // A fresh variable package is built per run from the owning job's variables, then its
            // parent's.
            MaestroVariablePackage mVar = new MaestroVariablePackage();
            // collect job and parent variables
		    if (job.jobVariables!=null)
            	for (int i=0;i<job.jobVariables.variables.size();i++)
                	mVar.addVariable(job.jobVariables.variables.get(i).variableName,job.jobVariables.variables.get(i).variableValue);
            
            if (job.parentVariables!=null)
            	for (int i=0;i<job.parentVariables.variables.size();i++)
                	mVar.addVariable(job.parentVariables.variables.get(i).variableName,job.parentVariables.variables.get(i).variableValue);
			
			// A COMPLETE or COMPLETE_OVERRIDE record returns COMPLETE without running; a RUNNING
			// or INITIALIZED record returns TERMINATED, which executeDerivative reports as the
			// same job referenced twice.
			MaestroState existing_state = PG.getJobState(job.batchRunNumber, jobFileName);
			if (existing_state != MaestroState.UNKNOWN)
				dbLogInfo("Job State Detected: "+existing_state.toString());

			if (existing_state==MaestroState.COMPLETE || existing_state==MaestroState.COMPLETE_OVERRIDE) return MaestroState.COMPLETE;
			if (existing_state== MaestroState.RUNNING || existing_state== MaestroState.INITIALIZED)
			{
				dbLogError("Terminating to avoid deadlock situation for active jobs..");
				return MaestroState.TERMINATED;
			}
			if (existing_state != MaestroState.UNKNOWN)
				dbLogInfo("Running on RECOVERY MODE with previous run number");
			

            // tryJob is built first to learn the job type; for any type but SNOWFLAKE it is
            // replaced by a SparkJob over the same file and variables.
            Job tryJob = new Job(PG.MAESTRO_DEPLOYED_FILES_DIR+Helper.getSystemPathSeparator()+jobFileName,mVar,job.jobTypeCode);
			tryJob.isSpecialJob = this.isSpecialJob;
			if (tryJob.jobType!= JobTypes.SNOWFLAKE)
			{
				jobStep = new SparkJob(PG.MAESTRO_DEPLOYED_FILES_DIR+Helper.getSystemPathSeparator()+jobFileName,mVar,job.jobTypeCode);
				jobStep.isSpecialJob = this.isSpecialJob;
			}
			else
			{
				jobStep = tryJob;
			}

            // initialize comes before start, and the halt file is copied so the child sees the
            // same halt signal.
            jobStep.initialize(job.batchId,job.batchRunNumber);
			jobStep.haltFile = job.haltFile;

			// Waits for the child's STARTED flag first, then polls isDone, passing this step's
			// halt request on at each poll.
			jobStep.start();
			while(!jobStep.STARTED) Helper.sleepMilliSeconds(50L);
			while (!jobStep.isDone())
            {
				try{Thread.sleep(Helper.SLEEP_LONG);}catch(Exception ex){}
				if (haltRequested)
					jobStep.haltRequested=true;
            }
            
            
            return jobStep.getFinalStatus();
        }
        catch (Exception ex)
        {
            dbLogError(ex);
            return MaestroState.FAILED;
        }
        finally
        {
            runJobCleanup();
        }

    }

	/**
	 * Unlike runOnce, skips the existing-state check and always starts a new run; errors are only
	 * logged, and the result is still read from the database via getLastState.
	 */
	public RecoverState runNextCycle()
    {
        try
        {
            run_count++;
            printInfo("---> Run Count: " + run_count);

            MaestroVariablePackage mVar = new MaestroVariablePackage();
            // collect job and parent variables
		    if (job.jobVariables!=null)
            for (int i=0;i<job.jobVariables.variables.size();i++)
                mVar.addVariable(job.jobVariables.variables.get(i).variableName,job.jobVariables.variables.get(i).variableValue);
            
            if (job.parentVariables!=null)
            for (int i=0;i<job.parentVariables.variables.size();i++)
                mVar.addVariable(job.parentVariables.variables.get(i).variableName,job.parentVariables.variables.get(i).variableValue);

			Job tryJob = new Job(PG.MAESTRO_DEPLOYED_FILES_DIR+Helper.getSystemPathSeparator()+jobFileName,mVar,job.jobTypeCode);
			tryJob.isSpecialJob = this.isSpecialJob;

			if (tryJob.jobType!= JobTypes.SNOWFLAKE)
			{
				jobStep = new SparkJob(PG.MAESTRO_DEPLOYED_FILES_DIR+Helper.getSystemPathSeparator()+jobFileName,mVar,job.jobTypeCode);
			}
			else
			{
				jobStep = tryJob;
			}


			jobStep.isSpecialJob = this.isSpecialJob;
            jobStep.initialize(job.batchId,job.batchRunNumber);
			jobStep.haltFile = job.haltFile;
            
			jobStep.start();
			while(!jobStep.STARTED) Helper.sleepMilliSeconds(50L);
			while (!jobStep.isDone())
            {
				try{Thread.sleep(Helper.SLEEP_LONG);}catch(Exception ex){}
				if (haltRequested)
					jobStep.haltRequested=true;
            }
            
            
            jobStep.getFinalStatus();
        }
        catch (Exception ex)
        {
            dbLogError(ex);
        }
        finally
        {
            runJobCleanup();
        }

        return getLastState();
    }

	/**
	 * COMPLETE becomes COMPLETE_WITH_SKIPPED_CHILDREN when any step was skipped, else COMPLETE;
	 * FAILED stays FAILED; every other state, including RUNNING and UNKNOWN, becomes TERMINATED.
	 */
	RecoverState getLastState()
	{
		MaestroState state = PG.getJobState(job.batchRunNumber, jobFileName);

		/**************************************************************************************************/
		// return complete with skipped children if the job has any SKIPPED step state
		if (state==MaestroState.COMPLETE && hasSkipState())
			return RecoverState.COMPLETE_WITH_SKIPPED_CHILDREN;

		/**************************************************************************************************/
		
		if (state==MaestroState.COMPLETE) return RecoverState.COMPLETE;
		if (state==MaestroState.FAILED) return RecoverState.FAILED;
		return RecoverState.TERMINATED;

	}

	boolean hasSkipState()
	{
		try
		{
			// Counts SKIPPED step rows for this batch run and the owning job's jobId; on any error
			// the trace is printed and no skips are reported.
			String sql = "select count(*) from public.t_step_status where step_status='SKIPPED' and batch_run_num = " + job.batchRunNumber + " and job_id = " + job.jobId;
			return (PG.getJdbcQueryValueInt(sql)>0L);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	boolean match(RecoverState state1, RecoverState state2)
	{
		// ANY on either side acts as a wildcard.
		if (state1==RecoverState.ANY||state2==RecoverState.ANY) return true;
		return (state1==state2);
	}

}
