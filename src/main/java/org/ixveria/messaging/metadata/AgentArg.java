/*
 * Keeps named arguments as an ordered list of "name,encodedValue" lines, where values go through
 * Crypt.encodeStr on the way in and Crypt.decodeStr on the way out. Entries come from addArg, from
 * a step's identifiers, or from text made by getArgData, which the string constructor reads back
 * line by line. Lookups scan the list and take the first line whose name Helper.match accepts, and
 * the typed getters, isDefault and getVarData build on that scan. The no-argument and step
 * constructors, and clear, start the list with a DEFAULT entry.
 */
package org.ixveria.messaging.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.Printer;

public class AgentArg {

	/**
	 * The text before the first comma is the name and the second comma-separated part is the
	 * encoded value.
	 */
	List<String> argListLine = null;

	public AgentArg() {

		this.argListLine = new ArrayList<String>();
		addArg("DEFAULT", "NULL");

	}

	// Fills in the run, job and step identifiers of the given step
	public AgentArg(BaseStep base_step) {

		this.argListLine = new ArrayList<String>();
		addArg("DEFAULT", "NULL");

		// A null step leaves only the DEFAULT entry; inside the try, a failing read stops the
		// rest, but entries added before it stay.
		if (base_step == null) {
			// skip
		} else {
			try {

				addArg("batch_run_number", "" + base_step.job.batchRunNumber);
				addArg("job_id", "" + base_step.job.jobId);
				addArg("step_id", "" + base_step.stepID);
				addArg("step_name", base_step.stepName);
				addArg("step_type", base_step.stepType);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	// Same as above, but with an explicitly given step name
	public AgentArg(BaseStep base_step, String step_name) {
		this.argListLine = new ArrayList<String>();
		addArg("DEFAULT", "NULL");

		if (base_step == null) {
			// skip
		} else {
			try {

				addArg("batch_run_number", "" + base_step.job.batchRunNumber);
				addArg("job_id", "" + base_step.job.jobId);
				addArg("step_id", "" + base_step.stepID);
				addArg("step_name", step_name);
				addArg("step_type", base_step.stepType);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	// One argument per line, formatted as name,encodedValue
	public AgentArg(String arg_data) {

		this.argListLine = new ArrayList<String>();

		// No DEFAULT entry is added here and lines are kept as given, so duplicate names survive.
		String[] lines = arg_data.split("\n");

		for (String line : lines) {
			argListLine.add(line);
		}

	}

	/**
	 * Values that Helper.isNullOrEmptyStr flags are stored as "NULL" and others are trimmed. An
	 * existing name has its first matching line removed and the new line appended, so an update
	 * moves the argument to the end of the list.
	 */
	public void addArg(String arg, String value) {

		String argVal = "NULL";

		if (Helper.isNullOrEmptyStr(value)) {
			argVal = "NULL";
		} else {
			argVal = value.trim();
		}

		if (argExists(arg)) {

			for (int i = 0; i < argListLine.size(); i++) {
				String[] split = argListLine.get(i).split(",");

				if (Helper.match(split[0], arg)) {

					argListLine.remove(i);
					argListLine.add(arg + "," + Crypt.encodeStr(argVal));
					return;
				}
			}
		}

		argListLine.add(arg + "," + Crypt.encodeStr(argVal));

	}

	boolean argExists(String arg) {

		for (String line : argListLine) {
			String[] split = line.split(",");

			if (Helper.match(split[0], arg)) {
				return true;
			}
		}

		return false;
	}

	public String getArgValue(String arg) {

		try {

			for (String line : argListLine) {
				String[] split = line.split(",");

				if (Helper.match(split[0], arg)) {

					// A missing name, or a matching line with no value part (the exception is
					// caught), gives the empty string.
					return Crypt.decodeStr(split[1]).trim();
				}

			}
			return "";

		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Replaces each "$name" and then each bare name with the decoded value, skipping the default
	 * entry and lines without a value. Three passes let a value naming another argument be
	 * expanded: with list [b to "x", a to "$b"], input "$a" becomes "$b" in pass one and "x" in
	 * pass two.
	 */
	public String getVarData(String input) {

		String output = input;

		// Warning: Arbitrary 3 loops ahead...

		for (int k = 0; k < 3; k++) {
			for (String line : argListLine) {
				String[] split = line.split(",");

				if (split.length > 1 && !Helper.match(split[0], "default")) {
					output = output.replace("$" + split[0], Crypt.decodeStr(split[1]));
					output = output.replace(split[0], Crypt.decodeStr(split[1]));
				}
			}
		}

		return output;

	}

	public boolean isDefault(String arg) {

		// A missing argument reads as the empty string, so it reaches the last check.
		if (getArgValue(arg).toLowerCase().trim().contains("<default>")) {

			return true;

		}

		if (getArgValue(arg).toLowerCase().trim().contains("default")) {

			return true;

		}

		if (Helper.isNullOrEmptyStr(getArgValue(arg))) {

			return true;
		}

		return false;

	}

	public String getString(String arg) {

		return getArgValue(arg);

	}

	public int getInt(String arg) {

		try {
			// Missing or non-numeric values give 0, as in getLong.
			return Integer.parseInt(getArgValue(arg));
		} catch (Exception e) {
			return 0;
		}
	}

	public Long getLong(String arg) {

		try {
			return Long.parseLong(getArgValue(arg));
		} catch (Exception e) {
			return 0L;
		}

	}

	public Double getDouble(String arg) {

		// Unlike getInt and getLong, nothing is caught here, so a missing or non-numeric value
		// makes Double.parseDouble throw NumberFormatException to the caller.
		return Double.parseDouble(getArgValue(arg));

	}

	public boolean isTrue(String arg) {

		return Helper.isTrue(getArgValue(arg));

	}

	public boolean isValue(String arg, String value) {

		return Helper.match(getString(arg), value);
	}

	/**
	 * Prints each entry with its decoded value and returns "NULL" every time.
	 */
	public String printArgs() {

		for (String line : argListLine) {

			String[] split = line.split(",");

			Printer.println(split[0] + " = " + Crypt.decodeStr(split[1]));

		}

		return "NULL";

	}

	/**
	 * Duplicate names only come from text read by the string constructor, since addArg keeps one
	 * line per name.
	 */
	public List<String> getArgValues(String arg) {

		List<String> valueList = new ArrayList<String>();

		try {

			for (String line : argListLine) {
				String[] split = line.split(",");

				if (Helper.match(split[0], arg)) {

					valueList.add(Crypt.decodeStr(split[1]));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return valueList;
	}

	public List<String> getArgNames() {

		List<String> nameList = new ArrayList<String>();

		try {

			for (String line : argListLine) {

				String[] split = line.split(",");
				// Lines that do not split into exactly a name and a value, such as an empty line,
				// are left out.
				if (split.length == 2) {

					nameList.add(split[0]);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return nameList;
	}

	/**
	 * Joins lines with newlines and no trailing newline, the format the string constructor reads
	 * back.
	 */
	public String getArgData() {

		String argData = "";

		for (int i = 0; i < argListLine.size(); i++) {

			if (i == 0) {
				argData = argListLine.get(i);
			} else {
				argData += ("\n" + argListLine.get(i));
			}

		}

		return argData;
	}

	/**
	 * Leaves the list as a new no-argument instance would have it: only the DEFAULT entry.
	 */
	public void clear() {

		argListLine.clear();
		addArg("DEFAULT", "NULL");

	}

}
