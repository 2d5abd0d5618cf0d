/*
 * Runs a background loop that, every ten seconds, asks the shared JdbcConnectionManager to recycle
 * connections by expiry, by name and by driver file. The constructor only creates thread t. A
 * caller starts t and may then call waitStart, which polls once a second until run has set
 * isTrackerStarted.
 */
package org.ixveria.share;

public class JdbcConnectionTracker implements Runnable
{
  public boolean isTrackerStarted=false;
  JdbcConnectionManager jdbcConnectionManager=null;
  public Thread t;
  String sender="JDBC-Tracker-Thread";
  
  public JdbcConnectionTracker(JdbcConnectionManager jdbc_connection_manager)
  {
    jdbcConnectionManager=jdbc_connection_manager;
    t = new Thread (this);
  }
  
  public boolean waitStart(int timeout_seconds)
  {
    int counter=0;
    while(!isTrackerStarted)
    { 
      Helper.sleepSeconds(1);
      Helper.stdInfo(sender, "Waiting To Start Connection Tracker");
      counter++;
      // With a timeout of 5, the check gives up after the sixth one-second wait.
      if(counter>timeout_seconds)
      {
        Helper.stdErr(sender, "Cannot Start Connection Tracker" );
        return false;
      }
    }
    return true;
  }
    
  public void run() 
  {
    // Interrupting t during the sleep throws InterruptedException, which breaks the loop. Any
    // exception from the recycle calls also ends tracking.
    while(true && !Thread.interrupted() ) 
    {
      try
      {
        isTrackerStarted=true;
        Thread.sleep(10000);
        jdbcConnectionManager.recycleExpired();
        jdbcConnectionManager.recycleByName("ABC", 4);
        jdbcConnectionManager.recycleByDriverFile("snowflake", 2);
      }
      catch(Exception e)
      {
        break;  
      }
    }
    Helper.stdInfo(sender, "Stopping Connection Tracker");
    isTrackerStarted=false;
  } 
}
