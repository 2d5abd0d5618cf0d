/*
 * A minimal step: it needs no settings, sleeps for Helper.SLEEP_SHORT when run and then reports
 * COMPLETE, and only logs a message on cleanup.
 */
package org.ixveria.engine.steps.base;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class StepTemplate extends BaseStep {
	
	
	public StepTemplate(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		super(step_type, step_id, step_name, step_element, job_input);
	}
	@Override
	public boolean initializeDerivative()
	{
		return true;
	}
	
	
	@Override
	public MaestroState executeDerivative()
	{			
		try
		{
			// The step reports COMPLETE whether or not the sleep ran its full length.
			Thread.sleep(Helper.SLEEP_SHORT);
		}
		catch(Exception ex)
		{
			// interruption is ignored
		}

		return MaestroState.COMPLETE;
		
	}
	
	@Override
	public boolean runCleanup()
	{
		 dbLogInfo("Cleanup");
		
		return true;
	}
}
