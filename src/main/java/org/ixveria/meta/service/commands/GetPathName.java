/*
 * Resolves a local path argument to a single file name. A file yields its own name, a directory
 * yields the first entry of its listing, and a missing path or empty directory fails with an
 * error. HDFS requests throw and are reported as errors, and with neither flag set the job simply
 * returns FAILED.
 */
package org.ixveria.meta.service.commands;

import java.io.File;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.service.MetaCommandJob;

public class GetPathName extends MetaCommandJob {

	public GetPathName(AgentArg agent_arg) {
		super(agent_arg);
	}

	@Override
	public MaestroState execute() {
		try {
		   	String objectPath="";
		    if(inputArg.isTrue("isLocalFileSystem")) {
		    	objectPath=inputArg.getString("objectPath"); //Pull the file/path pattern
		    	File f=new File(objectPath);
		    	if(!f.exists()) {
		    		//TODO:Potentially leverage WildCards
		    		error(objectPath +" does not exist, value could be expression");
		    		return MaestroState.FAILED;
		    	}
		    	
		    	if(f.isDirectory()) {
		    		// File.list gives no ordering guarantee, so which entry is returned first
		    		// depends on the file system.
		    		String[] files=f.list();
		    		if(files.length>0) {
		    			data(files[0]);
		    			return MaestroState.COMPLETE;
		    		}else {
		    			error(f.getAbsolutePath() +" is a directory containing zero files");
		    		}
		    		
		    	}else if(f.isFile()) {
		    		data(f.getName());
		    		return MaestroState.COMPLETE;
		    	}
		    	

		    }else if(inputArg.isTrue("isHdfsFileSystem")) {   

		    	throw new Exception("Hdfs read is not yet supported..");
		    }
		    
		    return MaestroState.FAILED;
			
		}catch(Exception e) {
			e.printStackTrace();
			try {error(e.getMessage());}catch(Exception x1){}
			return MaestroState.FAILED;
		}
	}

}
