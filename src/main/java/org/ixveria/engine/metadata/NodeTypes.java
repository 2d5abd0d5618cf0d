/*
 * Names the run, job, step, connection, object and attribute-map fields used as node types.
 */
package org.ixveria.engine.metadata;

public enum NodeTypes 
{
	batchRunNumber,
	jobId,
	jobName, 
	jobType, 
	stepId, 
	stepType, 
	stepName, 
	sourceConnection,
	sourceObject, 
	targetConnection, 
	targetObject, 
	attributeMap
}
