/*
 * Holds an ordered list of name/value variables and substitutes them into text. Lookups scan the
 * list from the front and stop at the first entry whose isVariable accepts the name, while
 * setVariableValue overwrites every matching entry. The two- and three-argument add methods and
 * the addVariableSetting methods insert a name only when it is absent and otherwise pass the new
 * value to setVariableValue. getVarData then replaces each stored name inside a string with its
 * value.
 */
package org.ixveria.engine.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.share.Helper;

public class MaestroVariablePackage {
	/**
	 * Public and filled with an empty list by the constructor, so callers may read or change
	 * entries directly.
	 */
	public List<MaestroVariable> variables = null;

	public MaestroVariablePackage() {
		variables = new ArrayList<MaestroVariable>();
	}
	
	
	/**
	 * Makes no existence check, so a second entry with the same name can be added, and it stores a
	 * real null rather than "NULL".
	 */
	public void addVariable(String var_name){
		variables.add(new MaestroVariable(var_name, null));
	}
	
	public void addVariable(String var_name, String var_value){
		if(!variableExists(var_name)){
			// The "NULL" substitution applies only on insert; the update branch below passes a
			// null value straight through to setVariableValue.
			if(var_value == null){
				variables.add(new MaestroVariable(var_name, "NULL"));
			}else
			variables.add(new MaestroVariable(var_name, var_value));
		}else{
			this.setVariableValue(var_name, var_value);
		}
	}

	/**
	 * Adds or updates a variable and logs it; a new variable with a null value is stored as "NULL".
	 */
	public void addVariableSetting(String var_name, String var_value){
		if(!variableExists(var_name)){
			if(var_value == null){
				variables.add(new MaestroVariable(var_name, "NULL"));
			}else{				
				variables.add(new MaestroVariable(var_name, var_value));
				Helper.stdInfo("Variable " + var_name + " (" + var_value + ")");
			}
		}else{
			this.setVariableValue(var_name, var_value);
			Helper.stdInfo("Variable " + var_name + " (" + var_value
					+ ")");
		}
	}
	
	/**
	 * Adds a variable and logs it when verbose is set.
	 */
	public void addVariable(String var_name, String var_value, boolean verbose){
		this.addVariable(var_name, var_value);
		if(verbose){
			// Any exception from logging is swallowed, so verbose output can never make the add
			// fail.
			try{
				Helper.stdInfo("Variable " + var_name + " (" + var_value + ")");
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Same as addVariableSetting, without logging.
	 */
	public void addVariableSettingSilent(String var_name, String var_value){
		if(!variableExists(var_name)){
			if(var_value == null){
				variables.add(new MaestroVariable(var_name, "NULL"));
			}else
			variables.add(new MaestroVariable(var_name, var_value));
		}else{
			this.setVariableValue(var_name, var_value);
		}
	}
	
	public String getVariableValue(String var_name){
		for(int i = 0; i < variables.size(); i++){
			if(variables.get(i).isVariable(var_name))
				return variables.get(i).getVariableValue();
		}
		// An unknown name comes back unchanged, e.g. an undefined "$X" returns "$X", so getVarData
		// leaves unknown tokens as they are.
		return var_name;
	}


	/**
	 * Returns 0 both when the name is missing and when its value is not an integer, e.g. "12a"
	 * gives 0.
	 */
	public int getVariableValueInt(String var_name){
		try{
			for(int i = 0; i < variables.size(); i++){
				if(variables.get(i).isVariable(var_name))
					return Integer.parseInt(variables.get(i).getVariableValue());
			}
			return 0;
		}catch (Exception e) {
			return 0;
		}
	}
	
	
	public boolean setVariableValue(String var_name, String var_value){
		for(int i = 0; i < variables.size(); i++){
			if(variables.get(i).isVariable(var_name))
				variables.get(i).variableValue = var_value;
		}
		// Returns true whether or not any entry matched.
		return true;
	}

	
	public boolean variableExists(String variable) {
		for (int i = 0; i < variables.size(); i++) {
			if (variables.get(i).isVariable(variable)) {				
				return true;
			}
		}

		return false;
	}
	
	public String getVarData(String dataInput){
		String data_input = dataInput;
		// Replacement is plain substring replacement done in list order, and each value is fetched
		// through getVariableValue, so duplicate names all take the first entry's value.
		for (MaestroVariable var : variables) {    	  
    	  data_input = data_input.replace(var.variableName, getVariableValue(var.variableName));
	   }    
	   return data_input;
 }
}
