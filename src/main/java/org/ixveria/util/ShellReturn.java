package org.ixveria.util;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.share.Printer;

/**
 * Holds the output lines and success flag of a shell command.
 *
 */
public class ShellReturn 
{
	List<String> listStd = new ArrayList<String>();
	public boolean isSuccess =true;
	/**
	 * Return a trimmed first line of output message.
	 * @return A trimmed first line of output message, or null if there is none.
	 */
	public String getFirstLine()
	{
		// Empty output gives null rather than an empty string.
		if (listStd.size() > 0)
		{
			String firstline = listStd.get(0);
			// Trims the ends and also drops any inner newline characters.
			return  firstline.trim().replace("\n", "");
		}
		
		return null;
	}
	
	/**
	 * Add standard message buffer into the container.
	 * @param message the message to add; null is stored as "NULL"
	 */
	public void addStdMsg ( String message)
	{
		// Storing "NULL" keeps one entry per call, so line indexes stay aligned with calls.
		if (message !=null)
			listStd.add(message);
		else
			listStd.add("NULL");
			
	}
	
	public void printOutput()
	{
		Printer.println("Printing output........");
		// Lines are numbered from 0.
		for (int i=0; i<listStd.size(); i++)
		{
			Printer.println ("Line " + i + ":" + listStd.get(i));
		}
	}
}
