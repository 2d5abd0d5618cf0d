/*
 * Runs the wrapped step's cleanup when the step reports itself cleanable, and returns COMPLETE
 * whether or not cleanup ran, even when it throws an Exception.
 */
package org.ixveria.engine.parallel.steps;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;

public class ParallelStepCleanerNode extends ParallelNode 
{
	public ParallelStepCleanerNode( BaseStep base_step, String alias_name)
	{
		super(base_step, alias_name);
	}
	
	@Override
	public MaestroState execute() 
	{
		try
		{
			if(this.step.isCleanable())
			{
				this.step.runCleanup();
			}
		}
		catch(Exception e)
		{
			// swallow silently
		}
		
		return MaestroState.COMPLETE;
	}	
}
