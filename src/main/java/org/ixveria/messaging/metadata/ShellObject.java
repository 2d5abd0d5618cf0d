/*
 * Collects the stdout and stderr lines of a shell command, plus its exit status, and offers
 * searches, array copies, printing and joined-string views over them. Callers feed lines through
 * addOutput and addError, which stop accepting lines once a list holds maxOutputLength entries,
 * then read results through the query methods. Every loop except the joining ones reuses the
 * shared lineIndex field as its counter, so its value between calls carries no meaning.
 */
package org.ixveria.messaging.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.share.Crypt;
import org.ixveria.share.Printer;

public class ShellObject
{
	/**
	 * Caps the number of lines kept per list, not characters; the no-argument constructor sets it
	 * to 100000.
	 */
	public int maxOutputLength;

	public List<String> outputList;
	public List<String> errorList;
	public int exitStatus;

	private int lineIndex;
	private String outputArray[];
	private String errorArray[];

	public ShellObject()
	{
		maxOutputLength = 100000;

		outputList = new ArrayList<String>();
		errorList = new ArrayList<String>();

		lineIndex = 0;
		exitStatus = 0;
	}
	public ShellObject(int output_length)
	{
		maxOutputLength = output_length;

		outputList = new ArrayList<String>();
		errorList = new ArrayList<String>();

		lineIndex = 0;
		exitStatus = 0;
	}

	/**
	 * Strips every newline from the line before storing it, whereas addError stores error text
	 * unchanged; lines beyond the cap are dropped without notice.
	 */
	public void addOutput(String output)
	{
		if(outputList.size() < maxOutputLength)
		{
			outputList.add(output.replace("\n",""));
		}
	}

	public void addError(String error_output)
	{
		if(errorList.size() < maxOutputLength)
		{
			errorList.add(error_output);
		}
	}

	/**
	 * Case-insensitive substring search across output lines first, then error lines; isAbNormal
	 * runs the identical check.
	 */
	public boolean isNormal(String normalString)
	{
		for(lineIndex = 0; lineIndex < outputList.size(); lineIndex++)
		{
			if(outputList.get(lineIndex).toLowerCase().contains(normalString.toLowerCase()))
			{
				return true;
			}
		}
		for(lineIndex = 0; lineIndex < errorList.size(); lineIndex++)
		{
			if(errorList.get(lineIndex).toLowerCase().contains(normalString.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}
	public boolean isAbNormal(String abnormalString)
	{
		for(lineIndex = 0; lineIndex < outputList.size(); lineIndex++)
		{
			if(outputList.get(lineIndex).toLowerCase().contains(abnormalString.toLowerCase()))
			{
				return true;
			}
		}
		for(lineIndex = 0; lineIndex < errorList.size(); lineIndex++)
		{
			if(errorList.get(lineIndex).toLowerCase().contains(abnormalString.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Builds a fresh array on each call and keeps it in outputArray, so an array returned earlier
	 * does not grow when later lines are added.
	 */
	public String[] getOutputArray()
	{
		outputArray = new String[outputList.size()];
		for(lineIndex = 0; lineIndex < outputList.size(); lineIndex++)
		{
			outputArray[lineIndex] = outputList.get(lineIndex);
		}
		return outputArray;
	}
	public String[] getErrorArray()
	{
		errorArray = new String[errorList.size()];
		for(lineIndex = 0; lineIndex < errorList.size(); lineIndex++)
		{
			errorArray[lineIndex] = errorList.get(lineIndex);
		}
		return errorArray;
	}

	public void printOutput()
	{
		Printer.println("Printing Shell Output");
		for(lineIndex = 0; lineIndex < outputList.size(); lineIndex++)
		{
			Printer.println(outputList.get(lineIndex));
		}
	}
	public void printError()
	{
		Printer.println("Printing Shell Error");
		for(lineIndex = 0; lineIndex < errorList.size(); lineIndex++)
		{
			Printer.println(errorList.get(lineIndex));
		}
	}

	/**
	 * Joins the non-blank output lines with newlines, skipping lines that are empty after
	 * trimming; for example "a", "  ", "b" gives "a\nb".
	 */
	public String getConsoleOutputAsString()
	{
		String stringOutput = "";
		int lineCounter = 0;

		for(int i=0; i < outputList.size(); i++)
		{
			if(outputList.get(i).trim().length() > 0)
			{
				// The append branch is tested before the first-line branch so that the first line
				// is not appended a second time right after being set.
				if(lineCounter > 0)
				{
					stringOutput = stringOutput + "\n" +  outputList.get(i);
					lineCounter = lineCounter + 1;
				}

				if(lineCounter == 0)
				{
					stringOutput = outputList.get(i);
					lineCounter = lineCounter + 1;
				}
			}
		}

		return stringOutput;
	}
	public String getConsoleErrorAsString()
	{
		String stringError = "";
		int lineCounter = 0;

		for(int i=0; i < errorList.size(); i++)
		{
			if(errorList.get(i).trim().length() > 0)
			{
				if(lineCounter > 0)
				{
					stringError = stringError + "\n" +  errorList.get(i);
					lineCounter = lineCounter + 1;
				}

				if(lineCounter == 0)
				{
					stringError = errorList.get(i);
					lineCounter = lineCounter + 1;
				}
			}
		}

		return stringError;
	}
	public String getConsoleOutputAsString(int size)
	{
		String stringOutput = "";
		int lineCounter = 0;

		for(int i=0; i < outputList.size(); i++)
		{
			if(outputList.get(i).trim().length() > 0)
			{
				if(lineCounter > 0)
				{
					stringOutput = stringOutput + "\n" +  outputList.get(i);
					lineCounter = lineCounter + 1;
				}

				if(lineCounter == 0)
				{
					stringOutput = outputList.get(i);
					lineCounter = lineCounter + 1;
				}
			}
		}

		// Over-long text is cut to size-1 characters, e.g. size 5 on "abcdefg" returns "abcd";
		// size must be at least 1 whenever there is text to cut.
		if(stringOutput.length() > size)
		{
			return stringOutput.substring(0,size-1);
		}
		return stringOutput;
	}
	public String getConsoleErrorAsString(int size)
	{
		String stringError = "";
		int lineCounter = 0;

		for(int i=0; i < errorList.size(); i++)
		{
			if(errorList.get(i).trim().length() > 0)
			{
				if(lineCounter > 0)
				{
					stringError = stringError + "\n" +  errorList.get(i);
					lineCounter = lineCounter + 1;
				}

				if(lineCounter == 0)
				{
					stringError = errorList.get(i);
					lineCounter = lineCounter + 1;
				}
			}
		}

		if(stringError.length() > size)
		{
			return stringError.substring(0,size-1);
		}
		return stringError;

	}
	public String getConsoleOutputAsString64()
	{
		return Crypt.encodeStr(getConsoleOutputAsString());
	}

	public String getConsoleErrorAsString64()
	{
		return Crypt.encodeStr(getConsoleErrorAsString());
	}

	/**
	 * Returns the first space-separated token of the first output line, consulting the error list
	 * only when there is no output at all; a blank first output line yields null even if error
	 * lines exist.
	 */
	public String getFirstWord()
	{
		String[] split;
		if(outputList.size() > 0)
		{
			split = outputList.get(0).trim().split(" ");
			for (String s:split)
			{
				if(s.trim().length() > 0)
				{
					return s.trim();
				}
			}
		}
		else if(errorList.size() > 0)
		{
			split = errorList.get(0).trim().split(" ");
			for (String s:split)
			{
				if(s.trim().length() > 0)
				{
					return s.trim();
				}
			}
		}
		return null;
	}
}
