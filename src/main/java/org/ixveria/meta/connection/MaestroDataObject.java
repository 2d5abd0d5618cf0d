package org.ixveria.meta.connection;

import java.io.File;

import org.ixveria.messaging.metadata.AgentArg;

/**
 * One entry of a file or object listing: a local file, a remote object, a folder or a table.
 * SIZE is in bytes, LAST_MODIFIED_DATE in epoch milliseconds.
 */
public class MaestroDataObject {

	/**
	 * Public, mutable fields that default to empty text and 0.
	 */
	public String NAME = "";
	public String DISPLAY_NAME = "";
	public String TYPE = "";
	public String PATH = "";
	public String PARENT_PATH = "";
	public long SIZE = 0L;
	public long LAST_MODIFIED_DATE = 0L;

	public MaestroDataObject(String name, String display_name, String type, String path, String parent_path,
			long size, long last_modified_date) {
		NAME = name;
		DISPLAY_NAME = display_name;
		TYPE = type;
		PATH = path;
		PARENT_PATH = parent_path;
		SIZE = size;
		LAST_MODIFIED_DATE = last_modified_date;
	}

	@Override
	public MaestroDataObject clone() {
		// All fields are strings or longs, so this field-by-field copy is independent of the
		// original.
		return new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE, LAST_MODIFIED_DATE);
	}

	/**
	 * True when PATH is a local file that holds all SIZE bytes.
	 */
	public boolean isWholeFileLocal() {
		File f = new File(PATH);
		// A partial local file fails: SIZE 1024 with a local length of 1000 gives false; a missing
		// file or a directory also gives false.
		return f.isFile() && f.length() == SIZE;
	}

	/**
	 * The fields as AgentArg text, one "FIELD,encodedValue" line each.
	 */
	public String toAgentArgData() {
		AgentArg arg = new AgentArg();
		arg.addArg("NAME", NAME);
		arg.addArg("DISPLAY_NAME", DISPLAY_NAME);
		arg.addArg("TYPE", TYPE);
		arg.addArg("PATH", PATH);
		arg.addArg("PARENT_PATH", PARENT_PATH);
		// Numbers are written as decimal text.
		arg.addArg("SIZE", "" + SIZE);
		arg.addArg("LAST_MODIFIED_DATE", "" + LAST_MODIFIED_DATE);
		return arg.getArgData();
	}
}
