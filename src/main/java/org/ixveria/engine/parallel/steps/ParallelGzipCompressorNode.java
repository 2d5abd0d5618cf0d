/*
 * Runs gzip on one input file inside a parallel node, turns its exit code into COMPLETE or FAILED,
 * and logs the last lines of its output.
 */
package org.ixveria.engine.parallel.steps;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;

public class ParallelGzipCompressorNode extends ParallelNode {
	//In
	File file = null;
	
	//Helper
	
	int max_console = 100; 
	
	public ParallelGzipCompressorNode(BaseStep base_step, String alias_name, File file_input) {
		super(base_step,alias_name);
		this.file = file_input;   
	}
	
	public MaestroState execute() {  
		List<String> output = new ArrayList<String>();		
		try {
			// -1 favours speed over compression ratio
			ProcessBuilder processBuilder = new ProcessBuilder();
			// Merging stderr into stdout lets one reader drain both, so gzip cannot block on a
			// full pipe and its error text is kept.
			processBuilder.redirectErrorStream(true);
			processBuilder.command("gzip", file.getAbsolutePath(), "-1");
			
			Process process = processBuilder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String line;
			while ((line = reader.readLine()) != null) {
				output.add(line);
				// Keeps only the last max_console (100) lines: the 101st line evicts the first.
				if(output.size()>max_console) {
					output.remove(0);
				}
			} 
			
			int exitVal = process.waitFor();
			this.printOutput(output);
			if(exitVal==0) { 
				return MaestroState.COMPLETE;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}  
		// Reached on a nonzero exit or on any exception.
		this.dbLogError("Compression failed");
		return MaestroState.FAILED;// there are no errors but if gzip fails, be failed.
	}
	
	/**
	 * Joins lines with newlines and logs nothing when the list is empty.
	 */
	void printOutput(List<String> lines) {
		StringBuilder data = new StringBuilder();
		for(String str:lines) {
			if(data.length()>0) {
				data.append("\n"+str);
			} else {
				data.append(str);
			}
		}
    	if(data.length()>0) {
    		info(data.toString());
    	} 
	}

}
