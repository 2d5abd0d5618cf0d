/*
 * Turns a migration XML string into a list of typed objects, then either checks or performs the
 * migration of each while building one text report. The constructor only stores the XML, so
 * initialize must run first to parse it and fill migrationObjects. After that, runMigrationCheck
 * and runMigration walk the list. All report text goes into the shared output field through info
 * and title. Each public method returns the whole report so far, not only its own part.
 */
package org.ixveria.util;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.messaging.metadata.MigrationObject;
import org.ixveria.share.Helper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MigrationUtility {

	String xmlData =""; 
	List<MigrationObject> migrationObjects = null;
	Document doc  =null;
	/**
	 * Accumulated report; it is never cleared, so calling runMigrationCheck and then runMigration
	 * returns both reports joined together.
	 */
	String output = "";
	
	
	public MigrationUtility (String migration_data)
	{
		this.xmlData = migration_data;
		migrationObjects = new ArrayList <MigrationObject>();
		
	}
	
	public String initialize() throws Exception 
	{
		doc = Helper.xmlStringToDocument(xmlData);
		
		NodeList jobNodes = null;
		NodeList sshNodes = null;
		NodeList jdbcNodes = null;
		NodeList generalNodes = null;
		NodeList controlTestNodes = null;
		
		NodeList migrationNode = doc.getElementsByTagName("migration");
		
		// Exactly one migration element is required; zero or several make initialize throw before
		// anything is collected.
		if (migrationNode.getLength() != 1)
		{
			throw new Exception ("Invalid xml data..");
		}
		
		try {
			// getElementsByTagName matches every descendant named job, at any depth under the
			// migration element, not only direct children.
			jobNodes = ((Element)migrationNode.item(0)).getElementsByTagName("job");
		} catch (Exception e)
		{
			
		}
		
		try {
			sshNodes =((Element)migrationNode.item(0)).getElementsByTagName("ssh");
		} catch (Exception e)
		{
						
		}
		
		try {
			jdbcNodes =((Element)migrationNode.item(0)).getElementsByTagName("jdbc");
		} catch (Exception e)
		{
						
		}
		
		try {
			generalNodes =((Element)migrationNode.item(0)).getElementsByTagName("generalConnection");
		} catch (Exception e)
		{
						
		}
		
		try {
			controlTestNodes =((Element)migrationNode.item(0)).getElementsByTagName("controlTest");
		} catch (Exception e)
		{
						
		}
		
		String nodeName = "";
		String nodeData = "";
		
		title("Initialize...");
		
		// These lists stay null only if the lookup above threw; an empty list still prints a total
		// of 0.
		if (jobNodes!=null)
		{
			for (int i=0; i < jobNodes.getLength(); i++)
			{
				// getValue yields null when the child tag is missing, so a MigrationObject can be
				// built with a null name or null content.
				nodeName = getValue ("jobName", jobNodes.item(i));
				nodeData = getValue ("jobContentEncoded", jobNodes.item(i));
				migrationObjects.add(new MigrationObject("JOB", nodeName, nodeData));
			}
			info ("Total Workflow(s): " + jobNodes.getLength());
		}
		
		if (sshNodes!=null)
		{
			for (int i=0; i < sshNodes.getLength(); i++)
			{
				nodeName = getValue ("sshName", sshNodes.item(i));
				nodeData = getValue ("sshContentEncoded", sshNodes.item(i));
				migrationObjects.add(new MigrationObject("SSH", nodeName, nodeData));
			}
			info ("Total SSH Connection(s): " + sshNodes.getLength());
		}
		
		if (jdbcNodes!=null)
		{
			for (int i=0; i < jdbcNodes.getLength(); i++)
			{
				nodeName = getValue ("jdbcName", jdbcNodes.item(i));
				nodeData = getValue ("jdbcContentEncoded", jdbcNodes.item(i));
				migrationObjects.add(new MigrationObject("JDBC", nodeName, nodeData));
			}
			info ("Total JDBC Connection(s): " + jdbcNodes.getLength());
		}
		
		if (generalNodes!=null)
		{
			for (int i=0; i < generalNodes.getLength(); i++)
			{
				nodeName = getValue ("generalConnectionName", generalNodes.item(i));
				nodeData = getValue ("generalConnectionContentEncoded", generalNodes.item(i));
				migrationObjects.add(new MigrationObject("GENERAL", nodeName, nodeData));
				
			}
			info ("Total General Connection(s): " + generalNodes.getLength());
		}
		
		if (controlTestNodes!=null)
		{
			for (int i=0; i < controlTestNodes.getLength(); i++)
			{
				nodeName = getValue ("controlTestName", controlTestNodes.item(i));
				nodeData = getValue ("controlTestDataEncoded", controlTestNodes.item(i));
				migrationObjects.add(new MigrationObject("CONTROLTEST", nodeName, nodeData));
			}
			info ("Total Control Test(s): " + controlTestNodes.getLength());
		}
		return output;
	}
	
	/**
	 * Passes true to migrate, while runMigration passes false; each result is followed by a "-"
	 * separator line. The list is scanned once per type, so objects appear grouped in the fixed
	 * order JOB, SSH, JDBC, GENERAL, CONTROLTEST, keeping document order within each group.
	 */
	public String runMigrationCheck () throws Exception
	{
		
		title ("Workflow(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "JOB")) 
				{
					info (obj.migrate(true));
					info("-");
				}
		}
		
		title ("SSH Connection(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "SSH")) 
			{
				info (obj.migrate(true));
				info("-");
			}
		}
		
		title ("JDBC Connection(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "JDBC")) 
			{
				info (obj.migrate(true));
				info("-");
			}
		}
		
		title ("General Connection(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "GENERAL")) 
			{
				info (obj.migrate(true));
				info("-");
			}
		}
		
		title ("Control Test(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "CONTROLTEST")) 
			{
				info (obj.migrate(true));
				info("-");
			}
		}
		
		info("Migration Check Completed..");
		
		return output;
	}
	
	public String runMigration () throws Exception
	{
		
		title ("Workflow(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "JOB")) 
			{
				info (obj.migrate(false));
				info("-");
			}
				
		}

		title ("SSH Connection(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "SSH")) 
			{
				info (obj.migrate(false));
				info("-");
			}
		}

		title ("JDBC Connection(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "JDBC")) 
			{
				info (obj.migrate(false));
				info("-");
			}
		}

		title ("General Connection(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "GENERAL")) 
			{
				info (obj.migrate(false));
				info("-");
			}
		}

		title ("Control Test(s)");
		for (MigrationObject obj : migrationObjects)
		{
			if (Helper.match(obj.objectType, "CONTROLTEST")) 
			{
				info (obj.migrate(false));
				info("-");
			}
		}

		info("-");
		info("-");
		info("-");
		info("-");
		info("-");

		info("Migration Process Completed..");
		
		return output;
		
	}

	
	/**
	 * The first message is stored without a leading newline. For example, with empty output,
	 * info("") leaves it empty, so a title written first produces "X\n----..." with no blank lines
	 * above it; a later info("b") on "a" gives "a\nb".
	 */
	void info (String message)
	{
		if (output.length()==0)
		{
			output = message;
		} else {
			output = output + "\n" + message; 
		}
	}
	
	void title (String title_name)
	{
		info("");
		info("");
		info(title_name);
		info("------------------------------------------------------------");
	}
	
	/**
	 * Same joining rule as info, but every message gets an "ERROR: " prefix.
	 */
	void error (String message)
	{
		if (output.length()==0)
		{
			output = "ERROR: "+ message;
		} else {
			output = output + "\n" + "ERROR: " + message; 
		}
	}
	
	String getValue (String tag, Node node_input)
	{
		// The cast happens outside the try below, so a node that is not an Element throws here
		// instead of returning null.
		return getValue (tag, (Element) node_input);
	}
		
	String getValue (String tag, Element element)
	{
		try 
		{
			// Only the first matching descendant is read. A missing tag makes item(0) null, and
			// the resulting exception is caught, printed and turned into a null return.
			return element.getElementsByTagName(tag).item(0).getTextContent();
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	

}
