/*
 * Describes one remote directory entry from an SFTP listing and converts it to and from a
 * comma-joined text form.
 */
package org.ixveria.messaging.metadata;

import java.io.File;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;

public class SftpFile {
	
	public String fileName = "";
	public String filePath = "";
	public boolean isDirectory = false;
	public long lastModifiedSeconds = 0;
	public long fileSize = 0;
	
	public SftpFile(String file_name, String file_path, boolean is_directory, long last_modified)
	{
		fileName = file_name;
		filePath = file_path;
		isDirectory = is_directory;
		lastModifiedSeconds = last_modified;
	}
	
	/**
	 * Expects the four encoded fields from getFileData64; fewer fields throw, and fileSize is not
	 * part of the form, so it stays 0.
	 */
	public SftpFile(String fileData64)
	{
		String[] split = fileData64.split(",");
		fileName = Crypt.decodeStr(split[0]);
		filePath = Crypt.decodeStr(split[1]);
		isDirectory =   Helper.isTrue(Crypt.decodeStr(split[2]));
		lastModifiedSeconds = Long.parseLong(Crypt.decodeStr(split[3]));
	}
	
	public String getFileData64()
	{
		return Crypt.encodeStr(fileName) + "," + Crypt.encodeStr(filePath) + "," + Crypt.encodeStr(isDirectory + "") + "," + Crypt.encodeStr(lastModifiedSeconds + "");
	}
	
	public void deleteFromLocal(String targetDir)
	{
		try
		{
			// Joins with "/" and ignores any failure, so a missing file or failed delete goes
			// unreported.
			File f = new File(targetDir + "/" + fileName);
			if(f.exists())
				f.delete();
		} catch(Exception e) {}
	}
}
