/*
 * Runs one variable-substituted SQL query on a separate thread through JdbcConnection.executeQuery
 * against the connection's mppCatalog. After start, confirmStart spins until execution begins, and
 * waitForFinalStatus polls every 200 ms until done, returning the result.
 */
package org.ixveria.util;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

public class CommandLauncherSQL extends Thread
{
  BaseStep step;
  String query="";
  boolean suppressError=false;
  public volatile boolean isSuccess=false;
  public volatile boolean isDone=false;
  
  JdbcConnection jdbcConnection;
  volatile boolean isStarted=false;
  
  public CommandLauncherSQL(BaseStep base_step, JdbcConnection jdbc_connection,String catalog_name,String sql_query)
  {
     step=base_step;
     query=step.getVarData(sql_query);
     jdbcConnection=jdbc_connection;
  }
  
  public void confirmStart()
  {
    while(!isStarted)
    {
      Helper.sleepMilliSeconds(50);
    }    
  }
  
  @Override
  public void run()
  {
    // isSuccess is written before the volatile isDone, so a waiter that sees isDone also sees the
    // final result.
    isSuccess=executeProgram();
    isDone=true;
  }
  
  public boolean isFinished()
  {
    return isDone;
  }
  
  public boolean waitForFinalStatus()
  {
    while(!isFinished())
    {
      Helper.sleepMilliSeconds(200);
    }
    return isSuccess;
  }
  
  public boolean executeProgram()
  {
    try
    {
      isStarted=true;
      if(jdbcConnection.executeQuery(step,jdbcConnection.mppCatalog, query))
         return true;
    }
    catch(Exception e)
    {
       // Exceptions yield false. The trace is printed unless suppressError is set.
       if(!suppressError)
          e.printStackTrace();
    }
    return false;
  }
}
