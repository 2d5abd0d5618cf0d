/*
 * Keeps one process-wide list of named variable values and substitutes them into text. setVariable
 * is synchronized and adds or updates entries, rejecting empty values. getVariableValue and
 * getVarData read the list without locking. They need setVariable to have been called once, since
 * only it creates the list.
 */
package org.ixveria.share;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.metadata.MaestroVariable;

public class VarData
  {
    static List<MaestroVariable> varList;
  
    static void initialize()
    {
      if(varList==null)
        varList=new ArrayList<MaestroVariable>();
    }
      
    public synchronized static boolean setVariable(String variable_name,String variable_value)
    { 
      initialize();
      try
      {
        if(Helper.isNullOrEmptyStr(variable_value))
        {
          Helper.stdErr("Cannot set variable value for "+variable_name);
          return false;  
        }
        boolean varExists=false;
        for(int i=0;i<varList.size();i++)
        {
          // The first entry Helper.match accepts is updated in place, so a name is stored once as
          // far as that match decides.
          if(Helper.match(variable_name, varList.get(i).variableName))
          {
            varExists=true;
            varList.get(i).variableValue=variable_value;
            return true;
          }
        }
        if(!varExists)
        {
          Helper.stdInfo("Variable: "+variable_name+", Value: "+variable_value);
          varList.add(new MaestroVariable(variable_name,variable_value));
        }
      }
      catch(Exception e)
      {
        Helper.stdErr("Cannot set variable value for "+variable_name);
      }
      return true;
    }
    
    public static String getVariableValue(String variable_name)
    {
      for(int i=0;i<varList.size();i++)
      {
        if(Helper.match(variable_name, varList.get(i).variableName))
          return varList.get(i).variableValue;
      }
      return null;
    }
    
    /**
     * Five identical passes expand nested references. With list order B=y then A=x B, input A
     * becomes x B in pass one and x y in pass two.
     */
    static public String getVarData(String data_input)
    {
       String dataInput=data_input;
       for(int i=0;i<varList.size();i++)
       {  
         // Plain substring replace, so a name contained in a longer name or in other text also
         // matches.
         dataInput=dataInput.replace(varList.get(i).variableName,varList.get(i).variableValue );    
       }
       for(int i=0;i<varList.size();i++)
       {  
         dataInput=dataInput.replace(varList.get(i).variableName,varList.get(i).variableValue );    
       }
       for(int i=0;i<varList.size();i++)
       {  
         dataInput=dataInput.replace(varList.get(i).variableName,varList.get(i).variableValue );    
       }
       for(int i=0;i<varList.size();i++)
       {  
         dataInput=dataInput.replace(varList.get(i).variableName,varList.get(i).variableValue );    
       }
       for(int i=0;i<varList.size();i++)
       {  
         dataInput=dataInput.replace(varList.get(i).variableName,varList.get(i).variableValue );    
       }
       return dataInput;
    }
}
