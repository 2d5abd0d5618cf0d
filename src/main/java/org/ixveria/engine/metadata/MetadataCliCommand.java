/*
 * Runs a local shell command and sorts its output into decoded error and info messages and
 * pipe-delimited object records. execute must be called first, because it fills the lines that
 * getMaestroDataObjects parses.
 */
package org.ixveria.engine.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;

public class MetadataCliCommand {
	String command ="ls";
	List<String> lines = null;
	public StringBuilder errors = new StringBuilder();
	public StringBuilder info = new StringBuilder();

	/**
	 * Output lines starting with errorStr carry an error message and those starting with infoStr
	 * an info message; only the prefix is removed before decoding.
	 */
	static String errorStr = "8605d087e:";
	static String infoStr = "8605d087i:";
	
	List<String> data = new ArrayList<String>();
	
	public MetadataCliCommand(String local_command){
		command = local_command;
	}
	
	public boolean execute() throws Exception {
		lines = Helper.runLocalShellSilentIgnore(command);
		for (String line : lines){
			if(line.startsWith(errorStr)){
				// Keeps only the first error line and the first info line; any later ones are
				// ignored.
				if(errors.length() == 0)
					errors.append(Crypt.decodeStr(line.replace(errorStr, "")));
			}else{
				if(line.startsWith(infoStr)){
				  if(info.length() == 0)
					info.append(Crypt.decodeStr(line.replace(infoStr, "")));
				}
			}
		}
		// Returns true regardless of output; problems are reported only through errors.
		return true;
	}
	
	public List<MaestroDataObject> getMaestroDataObjects(){
		List<MaestroDataObject> output = new ArrayList<MaestroDataObject>();
		
		for (String line : lines){
			if(!line.startsWith(errorStr) && !line.startsWith(infoStr)){
				// Each non-message line needs at least seven |-separated fields, with the sixth
				// and seventh parseable as long; otherwise the exception ends the whole call.
				String[] split = line.split("\\|");
				MaestroDataObject mdo = new MaestroDataObject(split[0], split[1], split[2],split[3], split[4], Long.parseLong(split[5]),Long.parseLong(split[6]));
				output.add(mdo);
			}
		}
		return output;
	}
}
