/*
 * Tracks one agent and session id pair, stamping the current time on update; getLastActiveDate
 * formats that time, or returns empty before the first update.
 */
package org.ixveria.messaging.metadata;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SessionAgent {
	public String agentId = "";
	public String sessionId = "";
	private Date lastActive = null;
	SimpleDateFormat sdfDate = null;
	
	public SessionAgent(String agent_id, String session_id)
	{
		agentId = agent_id;
		sessionId = session_id;
		sdfDate  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	public void update()
	{
		lastActive = new Date();
	}
	
	public String getLastActiveDate()
	{
		if (lastActive == null)
			return "";
		return sdfDate.format(lastActive);
	}
}
