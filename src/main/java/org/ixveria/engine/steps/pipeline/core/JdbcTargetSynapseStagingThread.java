/*
 * Copies one load file into the staging directory of its JdbcTargetSynapse step, as one parallel
 * node. The source file is deleted whether or not the copy succeeds. If the copy fails, the node
 * sets the step's load-issue and halt flags and returns FAILED.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelNode;

public class JdbcTargetSynapseStagingThread extends ParallelNode 
{
	public boolean isSilent = false;		
	JdbcTargetSynapse step = null;	
	public long rowCount = 0;
	File loadFile = null;

	public JdbcTargetSynapseStagingThread(JdbcTargetSynapse baseStep, String aliasName, File loadFile)
	{
		super(baseStep, aliasName);	
		step = baseStep;
		this.loadFile = loadFile;
	}
	
	boolean isCompressed = false;
	@Override
	public MaestroState execute() 
	{	
		try 
		{			
			FileUtils.copyFile(loadFile, new File(step.psvDir.getAbsolutePath() + "/" + loadFile.getName()));
			return MaestroState.COMPLETE;	
			
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
			loadFile.delete();
			}catch(Exception eIgnore) { }
		}			
		
		// Reached only when the copy threw, since the success path returns from inside the try.
		step.hasParallelLoadIssues = true;
		step.haltRequested = true;
		return MaestroState.FAILED;
	}
	
	@Override
	public boolean silentAction() 
	{
		return true;
	}
}
