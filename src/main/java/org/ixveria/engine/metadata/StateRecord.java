/*
 * Pairs a job name with its state, defaulting to "None" and WAITING.
 */
package org.ixveria.engine.metadata;

public class StateRecord 
{
	public String jobName="None";
	public MaestroState jobState=MaestroState.WAITING;
}
