/*
 * Ensures the Firebolt engine tied to a connection is running, using the Firebolt REST service.
 * startDefaultEngine picks the engine name and timing from a config file. Then connect obtains
 * tokens by HTTP POST, setEngineID resolves ids through curl, and startEngine polls by sending the
 * start request until the engine reports serving. Tokens, ids and status live in fields reused
 * across calls, so connect skips login while the tokens are young enough.
 */
package org.ixveria.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

public class MaestroFireboltAPI
{
  String loginURL="https://api.app.firebolt.io/auth/v1/login";
  String ACCESS_TOKEN_VALUE=null;
  String REFRESH_TOKEN_VALUE=null;
  
  JdbcConnection jc=null;
  
  String ENGINE_NAME;
  String ACCOUNT_ID;
  String ENGINE_ID;
  String CURRENT_STATUS;
  
  int TIMEOUT_SECONDS=300;
  int DELAY_SECONDS=15;
  
  
  /**
   * Both curl templates carry $ placeholders filled through singleQuotedContent, since each value
   * sits inside single quotes in a bash command.
   */
  String getIDCommand="curl --request GET 'https://api.app.firebolt.io/core/v1/account/engines:getIdByName?engine_name=$ENGINE_NAME' --header 'Authorization: Bearer $ACCESS_TOKEN_VALUE'";
  String startEngineCommand="curl --request POST 'https://api.app.firebolt.io/core/v1/account/engines/$ENGINE_ID:start' --header 'Authorization: Bearer $ACCESS_TOKEN_VALUE'";
  
  /**
   * Helper.getEpochHours value at the last login, zero until connect logs in.
   */
  Long TOKEN_START=0L;
  
  public MaestroFireboltAPI(JdbcConnection jdbc_connection)
  {
    jc=jdbc_connection;
  }
  
  public boolean startDefaultEngine() throws Exception
  {
    ENGINE_NAME="";
    String FBDATABASE=jc.getConnectionProperty("FBDATABASE");
    File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/firebolt/engine_defaults.cfg");
    if(!f.exists())
       throw new Exception("Firebolt config file engine_defaults.cfg not found");
    for(String line:FileUtils.readLines(f, Charset.defaultCharset()))
    {
      // Only lines with exactly one colon and no leading # are used. The key matching the
      // FBDATABASE property names the engine, and lines containing timeout_seconds or
      // delay_seconds override the defaults.
      String split[]=line.split(":");
      if(split.length==2 && !line.startsWith("#"))
      {
        if(Helper.match(FBDATABASE, split[0]))
           ENGINE_NAME=split[1].trim();
        if(line.contains("timeout_seconds"))
           TIMEOUT_SECONDS=Integer.parseInt(split[1].trim());
        if(line.contains("delay_seconds"))
           DELAY_SECONDS=Integer.parseInt(split[1].trim());
      }
    }
    // Adding the delay lets startEngine's loop, which begins counting at DELAY_SECONDS, still span
    // the full configured timeout.
    TIMEOUT_SECONDS+=DELAY_SECONDS;
    if(ENGINE_NAME.length()<2)
       throw new Exception("Firebolt engine name parser error: "+loginURL);
    if(!connect())
       throw new Exception("Cannot connect to Firebolt REST service: "+loginURL);
    if(!setEngineID(ENGINE_NAME))
       throw new Exception("Cannot get Firebolt engine id: "+ENGINE_NAME);
    Helper.stdInfo("Asserting Start EngineName: "+ENGINE_NAME+", EngineID: "+ENGINE_ID+", AccountID: "+ACCOUNT_ID+", TimeoutSeconds: "+(TIMEOUT_SECONDS-DELAY_SECONDS)+", DelaySeconds: "+DELAY_SECONDS);
    return startEngine();
  }
  
  boolean startEngine() throws Exception
  {
    // With timeout 300 and delay 15, TIMEOUT_SECONDS is 315. The loop runs from 15 to 314,
    // sleeping a second each time and checking status at 15, 30 and so on through 300: twenty
    // checks over about 300 seconds.
    for(int secondCounter=DELAY_SECONDS;secondCounter<TIMEOUT_SECONDS;secondCounter++)
    {
      if(secondCounter%DELAY_SECONDS==0)
      {
        if(getEngineStatus())
           return true;
      }
      Helper.sleepSeconds(1);
    }
    throw new Exception("Cannot start engine: "+ENGINE_NAME);
  }
  
  boolean getEngineStatus()
  { 
    try
    {
       // Each poll re-sends the start request and reads engine.current_status from the first
       // output line. Only the running-and-serving status counts as success.
       List<String> output=Helper.runLocalShellSilent(this.startEngineCommand.replace("$ENGINE_ID",singleQuotedContent(this.ENGINE_ID)).replace("$ACCESS_TOKEN_VALUE",singleQuotedContent(this.ACCESS_TOKEN_VALUE)));
       JSONObject jso=new JSONObject(output.get(0));
       CURRENT_STATUS=jso.getJSONObject("engine").getString("current_status");
       Helper.stdInfo(jc.connectionName+": Engine Status: "+CURRENT_STATUS);
       if(!Helper.match(CURRENT_STATUS,"ENGINE_STATUS_RUNNING_REVISION_SERVING"))
          return false;
    }
    catch (Exception e)
    { 
      e.printStackTrace();
      return false; 
    }
    return true;
  }
  
  boolean connect() throws Exception
  {
    // Logs in when either token is missing or isExpired reports the token too old; otherwise the
    // cached tokens stand.
    if((ACCESS_TOKEN_VALUE==null) || (REFRESH_TOKEN_VALUE==null) || isExpired())
    {
      JSONObject jo=new JSONObject();
      jo.put("username", jc.userName);
      jo.put("password", jc.password);
      JSONObject retval=(sendPostRequest(this.loginURL,jo)).get(0);
      this.ACCESS_TOKEN_VALUE=retval.getString("access_token");
      this.REFRESH_TOKEN_VALUE=retval.getString("refresh_token");
      this.TOKEN_START=Helper.getEpochHours();
    }
    else
      return true;
    return true;
  }
  
  public boolean isExpired()
  {
    // Age is a difference in whole epoch hours, so a token counts as expired once that difference
    // reaches 7.
    if(Helper.getEpochHours()-TOKEN_START>6)
    {
      Helper.stdInfo(jc.connectionName+": Token Age(Hours): "+(Helper.getEpochHours()-this.TOKEN_START));
      return true;
    }
    else
       return false;
   }
  
  boolean setEngineID(String engine_name)
  {
    try
    {
       List<String> output=Helper.runLocalShellSilent(this.getIDCommand.replace("$ENGINE_NAME",singleQuotedContent(engine_name)).replace("$ACCESS_TOKEN_VALUE",singleQuotedContent(this.ACCESS_TOKEN_VALUE)));
       JSONObject jso=new JSONObject(output.get(0));
       // Both ids come from the engine_id object in the first output line. Any failure, including
       // a missing key, returns false.
       this.ACCOUNT_ID=jso.getJSONObject("engine_id").getString("account_id");
       this.ENGINE_ID=jso.getJSONObject("engine_id").getString("engine_id");
       
    }
    catch (Exception e)
    { 
      e.printStackTrace();
      return false; 
    }
    return true;
  }
  
  private static String singleQuotedContent(String value)
  {
    // Closes the quote, adds an escaped quote and reopens it. o'k becomes o'\''k, which bash reads
    // back as o'k inside single quotes.
    return value.replace("'", "'\\''");
  }
  
  List<JSONObject> sendPostRequest(String url,JSONObject query) throws Exception
  {
    List<JSONObject> output = new ArrayList<JSONObject>();
    URLConnection urlc = new URL(url).openConnection();
    urlc.setRequestProperty("Content-Type", "application/json");
    urlc.setDoOutput(true);
    urlc.setAllowUserInteraction(false);

    PrintStream ps = new PrintStream(urlc.getOutputStream());
    ps.print(query.toString());
    ps.close();
    BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
    String l = null;
    // Each response line is parsed as its own JSON object.
    while ((l=br.readLine())!=null) 
    {
      JSONObject jo = new JSONObject(l);
      output.add(jo);
    }
    return output;
    }
}
