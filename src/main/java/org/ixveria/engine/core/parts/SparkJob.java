package org.ixveria.engine.core.parts;

import org.ixveria.engine.metadata.MaestroVariablePackage;
import org.ixveria.meta.connection.SparkEngine;

/**
 * The job built for every job type except SNOWFLAKE. Spark is not started when the job is built;
 * the first step that asks for the engine starts it, once, even when steps run in parallel. The
 * Spark session is shared by the whole JVM, so only the main job stops it, after its cleanup: a
 * child job (JOBSTEP) leaves it running for its parent.
 */
public class SparkJob extends Job
{
	private boolean sparkStarted = false;

	public SparkJob(String file_name, MaestroVariablePackage parent_variables, String batch_type_cd)
	{
		super(file_name, parent_variables, batch_type_cd);
	}

	@Override
	public synchronized SparkEngine getSparkEngine() throws Exception
	{
		SparkEngine sparkEngine = super.getSparkEngine();
		// The flag is set only when the super call returns without throwing.
		sparkStarted = true;
		return sparkEngine;
	}

	/**
	 * Does nothing when this job never started the engine.
	 */
	@Override
	public synchronized void stopSparkEngine()
	{
		if (!sparkStarted) return;

		try
		{
			super.stopSparkEngine();
		}
		catch (Exception e)
		{
			error(e);
		}
		// The flag is cleared even when the stop threw, so a second call does nothing.
		sparkStarted = false;
	}

	/**
	 * Step cleanups may still use Spark, so the engine is stopped after them, and only by the main
	 * job.
	 */
	@Override
	public boolean runCleanup()
	{
		boolean result = super.runCleanup();

		if (isMainJob) stopSparkEngine();

		return result;
	}
}
