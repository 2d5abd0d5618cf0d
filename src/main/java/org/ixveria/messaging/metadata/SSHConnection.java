/*
 * Connects to one remote host over SSH with JSch to run commands, list remote directories and move
 * files by SFTP. The host, user, password, key file and port come either from a connection2 row
 * looked up by name (with the password decoded) or from constructor arguments. Both constructors
 * parse the pem field into the key-file and SFTP flags. Each remote command, listing and transfer
 * opens a fresh session through getSession, opens an exec or sftp channel on it, and disconnects
 * what it opened through dispose in both catch and finally. Listings return SftpFile entries that
 * copyToLocal then fetches into a local directory.
 */
package org.ixveria.messaging.metadata;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.ixveria.share.Printer;

public class SSHConnection
{
	public String connectionName = "";
	public String hostName = "";
	public String userName = "";
	public String password = "";
	/**
	 * After parsing, this is the key file path when the field had the form key:<type>:<path>,
	 * empty when a three-part field did not start with key, and the raw value otherwise.
	 */
	public String pemFile = "";
	/**
	 * Kept as text and converted with Integer.parseInt in getSession, so a non-numeric port fails
	 * only when a session is opened.
	 */
	public String sshPort = "22";
	/**
	 * The lookup constructor sets this true only when the query and parsing finish without an
	 * exception; the argument constructor always sets it true.
	 */
	public boolean initialized = false;
	public boolean isSftp = false;
	public boolean isKeyFile = false;
	
	/**
	 * Loads the connection by name from connection2; the name is matched case-insensitively with
	 * like, so % or _ in it can match several rows.
	 */
	public SSHConnection(String connection_name)
	{
		JdbcConnection jc = null;
		ResultSet rs = null;
		// Escape single quotes so the name cannot break out of the SQL literal
		String safeName = connection_name == null ? null : connection_name.replace("'", "''");
		String query = "select connection_nm, host_distinguished_nm, login_nm, password_encrypted_txt," +
				"database_instance_nm as pem_file, port_num from connection2 " +
				"where upper(connection_nm) like upper('" + safeName + "')";

		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			rs = jc.getResultSet(query);
			// Only the first row is read; with no row, the reads below fail and the catch leaves
			// initialized false.
			rs.next();
			connectionName = rs.getString(1);
			hostName = rs.getString(2);
			userName = rs.getString(3);
			password = Crypt.decodeStr(rs.getString(4)); 
			pemFile = rs.getString(5);
			sshPort = rs.getString(6);
			// Worked example: "key:sftp:/keys/id" splits into three parts, giving pemFile
			// "/keys/id", isKeyFile true and isSftp true, while "pw:ssh:x" gives pemFile "" and
			// both flags false.
			String s[] = pemFile.split(":");
			if(s.length == 3)
			{
				if(s[0].equals("key"))
				{
					pemFile = s[2];
					isKeyFile = true;
				}
				else
					pemFile = "";
				isSftp = s[1].equals("sftp");
			}
				
			initialized = true;
		}
		catch(Exception e)
		{
			// Fields assigned before the failure keep the values they already received.
			initialized = false;	
		}
		finally
		{
			// Runs on success and failure alike, so the JDBC connection and result set are handed
			// back either way.
			Helper.unlock(jc, rs);	
		}
	}

	public void printInfo() {
		try {
			Printer.println("Name: hostName, User: " + userName + ", Password: ********");
		} catch (Exception e){
			Helper.stdErr("SSH Print Error");
		}
	}
	
	/**
	 * Builds the connection from the given values without a lookup; a null pem_file throws at the
	 * split below.
	 */
	public SSHConnection(String connection_name, String host_name, String user_name, String in_password, String pem_file, String port) {
		connectionName = connection_name;
		hostName = host_name;
		userName = user_name;
		password = in_password;
		pemFile = pem_file;
		sshPort = port;
		
		String s[] = pemFile.split(":");
		if(s.length == 3)
		{
			if(s[0].equals("key"))
			{
				pemFile = s[2];
				isKeyFile = true;
			}
			else 
			{
				pemFile = "";
				isKeyFile = false;
			}
			isSftp = s[1].equals("sftp");
		}
		else
		{
			isKeyFile = false;
		}
		
		// Key authentication is kept only when the parsed path names an existing local file; an
		// empty path never exists, so password authentication is used.
		File f = new File(pemFile);
		if(!f.exists())
			isKeyFile = false;
		
		initialized = true;
	}

	/**
	 * Returns true only if a session can be opened and connected; dispose tolerates null and
	 * repeated calls, so disconnecting in several branches is harmless.
	 */
	public boolean test()
	{
		Session session = null;
		try
		{
			session = getSession();
			dispose(session);
			return true;
		}
		catch(Exception e)
		{ 
			dispose(session);
			return false;
		}
		finally
		{
			dispose(session);
		}
	}
	
	/**
	 * The constructor re-parses pemFile, which already holds the extracted path, so the flags are
	 * copied afterwards to keep the source's values.
	 */
	@Override
	public SSHConnection clone()
	{
		SSHConnection copy = new SSHConnection(connectionName, hostName, userName, password, pemFile, sshPort);
		copy.pemFile = pemFile;
		copy.isKeyFile = isKeyFile;
		copy.isSftp = isSftp;
		copy.initialized = initialized;
		return copy;
	}
	
	/**
	 * Runs the command locally when the connection name matches one of the local aliases;
	 * otherwise it runs it over an SSH exec channel, collecting stdout line by line and stderr as
	 * one block.
	 */
	public ShellObject execShell(Object base, String shell_command, boolean verbose) throws Exception {
		
		if(Helper.match(connectionName, "MAESTRO_LOCAL") || Helper.match(connectionName, "LOCAL_MAESTRO") || 
			Helper.match(connectionName, "LOCAL") || Helper.match(connectionName, "LOCALHOST") ||
			Helper.match(connectionName, "SELF") || Helper.match(connectionName, "LOCAL_SERVER"))
		{
			return Helper.getLocalShellObject(shell_command);				
		}
		else
		{
			ShellObject shellObject = new ShellObject();
			// Starts at 1 so a run that ends before the channel closes reports failure.
			shellObject.exitStatus = 1;
							
			InputStream in=null;
			OutputStream out=null;
			String tmpOutput="";
			String tmpStr="";
			int i=0;
			
			Channel channel = null;
			Session session = null;
			try {
				session = getSession();
				channel = session.openChannel("exec");
				((ChannelExec)channel).setCommand(shell_command);
				channel.setInputStream(null);
				
				// Stderr goes to an in-memory buffer and is added as a single error only after the
				// command finishes.
				out = new ByteArrayOutputStream();
				((ChannelExec)channel).setErrStream(out);
				
				in = channel.getInputStream();
				channel.connect(Helper.DEFAULT_SSH_TIMEOUT);			
				
				// Stdout is read one byte at a time, and each newline closes a line; for output
				// "a\nb", "a" is added here and "b" is still pending when the loop ends.
				byte[] tmp = new byte[1];
				while(true){
					while(in.available()>0){
						i =  in.read(tmp, 0, 1);
						if(i<0) break;
						tmpStr = "";
						tmpStr = new String(tmp, 0, i);
						
						if(tmpStr.toCharArray()[0]!='\n')
						{
							tmpOutput+=tmpStr;
						} else {
							shellObject.addOutput(tmpOutput);
							if (verbose)
								Printer.println("> " + tmpOutput);
							tmpOutput="";			                    				                   
						}
					}
					// Only a closed channel ends the loop; until then it sleeps SLEEP_LONG between
					// polls of the available bytes.
					if(channel.isClosed())
					{
						shellObject.exitStatus = channel.getExitStatus();
						dispose(channel);
						dispose(session);
						break;
					}
					// An interrupted sleep returns what was gathered so far, with exit status
					// still 1; finally still disconnects.
					try{Thread.sleep(Helper.SLEEP_LONG);}catch(Exception ee){ee.printStackTrace(); return shellObject;}
				   
				}		
			} catch(Exception e) {
				e.printStackTrace();
				dispose(channel);
				dispose(session);
				
				// The error is logged to the step only when the caller passed a BaseStep, and is
				// then rethrown in every case.
				if(base!=null)
				{
					if(base instanceof BaseStep)
						((BaseStep)base).dbLogError(e);
				}
				throw e;
			}
			finally {
				dispose(channel);
				dispose(session);
			}
	
			// Adds the last line when the output did not end with a newline.
			if(!tmpOutput.isEmpty())
				shellObject.addOutput(tmpOutput);
			shellObject.addError(out.toString());
			return shellObject;
		}
	}
	
	/**
	 * Builds a new JSch instance per call and returns a connected session that the caller must
	 * disconnect; both branches set the same session config.
	 */
	public Session getSession() throws Exception {
	  JSch jsch = new JSch();
	  Session session = null;
	   try {
			if(!isKeyFile)
			{      
			
				session = jsch.getSession( userName, hostName, Integer.parseInt(sshPort) );    				    	   
				Properties config = new Properties();
				 config.put("StrictHostKeyChecking","no");
				 config.put("PreferredAuthentications","publickey,keyboard-interactive,password");
				 session.setConfig(config);
				 
			    session.setPassword( password );
				 
			}
			else
			{
			    // The identity has to be registered before the session is created and connected;
			    // the stored password serves as the key's passphrase.
			    jsch.addIdentity( pemFile, password );   
			      
			    session = jsch.getSession( userName, hostName, Integer.parseInt(sshPort) );    				    	   
			    Properties config = new Properties();
			    config.put("StrictHostKeyChecking","no");
			    config.put("PreferredAuthentications","publickey,keyboard-interactive,password");
			    session.setConfig(config);
			}
	      session.connect(Helper.DEFAULT_SSH_TIMEOUT);
	      return session;
	    } catch (Exception e) {
	    	dispose(session);
	    	Printer.println(e.getMessage().toString());
	      // The half-built session has already been disconnected, so callers only see the
	      // exception.
	      throw e;
	    }
	}
	
	/**
	 * Lists every entry of the given directory except . and .., marking directories; fileSize is
	 * not filled in and stays 0.
	 */
	public List<SftpFile> getSftpFiles(String path) throws Exception 
	{
	    List<SftpFile> filesList = new ArrayList<SftpFile>();
	    String SFTPWORKINGDIR = path.trim();
	    Session session = null;
		Channel channel = null;
		ChannelSftp channelSftp = null;
	    try{

		    	session = getSession();
		    	Properties config = new Properties();
		    	config.put("StrictHostKeyChecking","no");
		    	config.put("PreferredAuthentications","publickey,keyboard-interactive,password");
		    	session.setConfig(config);
		   
	      channel = session.openChannel("sftp");
	      channel.connect(Helper.DEFAULT_SSH_TIMEOUT);
	      channelSftp = (ChannelSftp) channel;
	      channelSftp.cd(SFTPWORKINGDIR);
	      
	      Vector<ChannelSftp.LsEntry> list = channelSftp.ls(".");
	      for (ChannelSftp.LsEntry entry : list) {
	    	  
	    	  SftpATTRS attrs = entry.getAttrs();
	    	  if(attrs.isDir())
	    	  {
	    		  if(!Helper.match(entry.getFilename(), ".") && !Helper.match(entry.getFilename(), ".."))
	    		  {
					String fileName = entry.getFilename();
					// The path is the bare name, relative to the directory that was listed.
					String filePath = entry.getFilename();
	    			  SftpFile sftpFile = new SftpFile(fileName,filePath, true, attrs.getMTime());
	    			  sftpFile.lastModifiedSeconds = attrs.getMTime();
	    			  filesList.add(sftpFile);
	    		  }
	    	  }
	    	  else
	    	  {
	    		  if(!Helper.match(entry.getFilename(), ".") && !Helper.match(entry.getFilename(), ".."))
	    		  {
					String fileName = entry.getFilename();
					String filePath = entry.getFilename();
	    			  SftpFile sftpFile = new SftpFile(fileName, filePath, false, attrs.getMTime());	
	    			  sftpFile.lastModifiedSeconds = attrs.getMTime();
	    			  filesList.add(sftpFile);
	    		  }
	    	  }
		  }
	      
	      dispose(channel);
	      dispose(session);
	      return filesList;
	   } catch (Exception ex) {
		    dispose(channel);
			dispose(session);
	    	throw ex;
	    }
		finally
		{
			dispose(channel);
			dispose(session);
		}
	  }
	
	/**
	 * Lists only the regular files matching the pattern in the directory, with modification time
	 * and size, for the caller to compare.
	 */
	public List<SftpFile> getSftpWatermarkHighValue(String directory, String filePattern) throws Exception 
	{
	    List<SftpFile> filesList = new ArrayList<SftpFile>();
	    String SFTPWORKINGDIR = directory.trim();
	    Session session = null;
		Channel channel = null;
		ChannelSftp channelSftp = null;
	    try{

		    	session = getSession();
		    	Properties config = new Properties();
		    	config.put("StrictHostKeyChecking","no");
		    	config.put("PreferredAuthentications","publickey,keyboard-interactive,password");
		    	session.setConfig(config);
		   
	      channel = session.openChannel("sftp");
	      channel.connect(Helper.DEFAULT_SSH_TIMEOUT);
	      channelSftp = (ChannelSftp) channel;
	      channelSftp.cd(SFTPWORKINGDIR);
	      
	      // ls takes the pattern as a glob relative to the directory set by cd.
	      Vector<ChannelSftp.LsEntry> list = channelSftp.ls(filePattern);
	      for (ChannelSftp.LsEntry entry : list) {
	    	  
	    	  SftpATTRS attrs = entry.getAttrs();
	    	  if(!attrs.isDir())
	    	  {
	    		  if(!Helper.match(entry.getFilename(), ".") && !Helper.match(entry.getFilename(), ".."))
	    		  {
					String fileName = entry.getFilename();
					String filePath = entry.getFilename();
	    			  SftpFile sftpFile = new SftpFile(fileName, filePath, false, attrs.getMTime());	
	    			  sftpFile.lastModifiedSeconds = attrs.getMTime();
					  sftpFile.fileSize = attrs.getSize();
	    			  filesList.add(sftpFile);
	    		  }
	    	  }
		  }
	      
	      dispose(channel);
	      dispose(session);
	      return filesList;
	   } catch (Exception ex) {
		    dispose(channel);
			dispose(session);
	    	throw ex;
	    }
		finally
		{
			dispose(channel);
			dispose(session);
		}
	  }
		
	/**
	 * Returns files and directories matching the pattern whose modification time falls in the
	 * window above lowWatermark up to and including highWatermark; failures are logged to base and
	 * rethrown.
	 */
	public List<SftpFile> getSftpFilesWatermarked(BaseStep base, String directory, String filePattern, long lowWatermark, long highWatermark) throws Exception 
	{
	    List<SftpFile> filesList = new ArrayList<SftpFile>();
	    String SFTPWORKINGDIR = directory.trim();
	    Session session = null;
		Channel channel = null;
		ChannelSftp channelSftp = null;
	    try{

		    	session = getSession();
		    	Properties config = new Properties();
		    	config.put("StrictHostKeyChecking","no");
		    	config.put("PreferredAuthentications","publickey,keyboard-interactive,password");
		    	session.setConfig(config);
		   
	      channel = session.openChannel("sftp");
	      channel.connect(Helper.DEFAULT_SSH_TIMEOUT);
	      channelSftp = (ChannelSftp) channel;
	      channelSftp.cd(SFTPWORKINGDIR);
	      
	      Vector<ChannelSftp.LsEntry> list = channelSftp.ls(filePattern);
	      for (ChannelSftp.LsEntry entry : list) {
	    	  
	    	  SftpATTRS attrs = entry.getAttrs();
	    	  if(attrs.isDir())
	    	  {
	    		  // Worked example: with low 100 and high 200, an entry with mtime 100 is left
	    		  // out, while 150 and 200 are kept.
	    		  if(!Helper.match(entry.getFilename(), ".") && !Helper.match(entry.getFilename(), 
	    				  "..") && attrs.getMTime() > lowWatermark && attrs.getMTime() <= highWatermark)
	    		  {
					 String fileName = entry.getFilename();
					 String filePath = entry.getFilename();
	    			  SftpFile sftpFile = new SftpFile(fileName, filePath, true, attrs.getMTime());
	    			  sftpFile.lastModifiedSeconds = attrs.getMTime();
	    			  sftpFile.fileSize = attrs.getSize();
					  sftpFile.isDirectory = true;
					  
						filesList.add(sftpFile);
	    		  }
	    	  }
	    	  else
	    	  {
	    		  if(!Helper.match(entry.getFilename(), ".") && !Helper.match(entry.getFilename(), 
	    				  "..") && attrs.getMTime() > lowWatermark && attrs.getMTime() <= highWatermark)
	    		  {
					String fileName = entry.getFilename();
					String filePath = entry.getFilename();
	    			  SftpFile sftpFile = new SftpFile(fileName,filePath, false, attrs.getMTime());	
	    			  sftpFile.lastModifiedSeconds = attrs.getMTime();
	    			  sftpFile.fileSize = attrs.getSize();
	    			  filesList.add(sftpFile);
	    		  }
	    	  }
		  }
	      
	      dispose(channel);
	      dispose(session);
	      return filesList;
	   } catch (Exception ex) {
		    dispose(channel);
			dispose(session);
			base.dbLogError(ex);
	    	throw ex;
	    }
		finally
		{
			dispose(channel);
			dispose(session);
		}
	  }
	
	/**
	 * Opens and connects an sftp channel on a session that is already connected; the caller
	 * disconnects both the channel and the session.
	 */
	public ChannelSftp getChannelSftp(Session session) throws Exception {
		Channel channel = null;
		try {
			channel = session.openChannel("sftp");
			channel.connect(Helper.DEFAULT_SSH_TIMEOUT);
			return (ChannelSftp) channel;
		} catch (JSchException e) {
			e.printStackTrace();
			dispose(channel);
			throw new Exception(e.getStackTrace().toString());
		}
	}
	
	/**
	 * Swallows disconnect errors and ignores null, so cleanup in catch and finally can repeat
	 * without hiding the original exception.
	 */
	public void dispose(Channel object)
	{
		try
		{
			if(object != null)
				object.disconnect();
		}
		catch(Exception e)
		{
		}
	}
		
	public void dispose(Session object)
	{
		try
		{
			if(object != null)
				object.disconnect();
		}
		catch(Exception e)
		{
		}
	}
						
	/**
	 * Fetches each listed non-directory file from source_dir into target_dir; step receives halt
	 * checks, progress logs and metrics, while base receives the exception. Returns false on the
	 * first failure, and files already copied stay in place.
	 */
	public boolean copyToLocal(BaseStep base, List<SftpFile> files, String source_dir, String target_dir, BaseStep step) {
		ChannelSftp channelSftp = null;
		Session session = null;
		int files_copied = 0;
		long bytes_staged = 0;
		int files_skipped = 0;
		int files_deleted = 0;
		
		try {
			session = getSession();
			channelSftp = getChannelSftp(session);
			channelSftp.cd(source_dir);
			
				for (SftpFile file : files) {
					// A halt request becomes an exception, so the catch returns false and the
					// metrics below are not recorded.
					if(step.haltRequested)
					{
						step.dbLogError("Halt detected by sftp");
						throw new Exception("Halting sftp process immediately");
					}
					
					if(file.isDirectory)
					{
						step.dbLogInfo("Skipping Directory: " + source_dir + "/" + file.fileName);
						continue;
					}
					
					//Check if the file exists in the local server.
					File targetFile = new File(target_dir + Helper.getSystemPathSeparator() + file.fileName);
					// Worked example: for a remote size of 2048 bytes, a local file of 2048 bytes
					// is skipped, while one of 1000 bytes is deleted, counted as replaced and
					// fetched again.
					if(targetFile.exists())
					{
						if(targetFile.length() == file.fileSize)
						{
							files_skipped++;
							continue;
						}
						else
						{
							targetFile.delete();
							files_deleted++;
						}
					}

					channelSftp.get(source_dir + "/" + file.fileName, targetFile.getPath());
					// Size is shown in MiB: 1048576 bytes prints as 1.0 MB.
					step.info("Copied: " + file.fileName + ", Size: " + file.fileSize/(1024.0*1024.0) + " MB");
					files_copied++;
					bytes_staged += file.fileSize;
				}
				// Metrics are recorded only once every file has been handled.
				step.addMetrics("[" + step.stepType + "] " + target_dir, MetricsType.Files_Staged, "" + files_copied);
				step.addMetrics("[" + step.stepType + "] " + target_dir, MetricsType.Size_Bytes_Staged, "" + bytes_staged);
				step.dbLogInfo("Total File(s) Copied: " + files_copied + ", Replaced: " + files_deleted + ", Skipped: " + files_skipped +
						", Total Size: " + FileUtils.byteCountToDisplaySize(bytes_staged));
			
		} catch (Exception e) {
			step.dbLogError(e.getMessage().toString());
			base.dbLogError(e);
			return false;
		}
		finally
		{
			dispose(channelSftp);
			dispose(session);
		}
		
		return true;
	}

	/**
	 * Uploads each local file under its base name into target_directory; it stops at the first
	 * failure and returns false, and earlier uploads remain on the host.
	 */
	public boolean putFiles(List<File> localFiles, String target_directory)
	{
		ChannelSftp channelSftp = null;
		Session session = null;
		try {
			session = getSession();

			channelSftp = getChannelSftp(session);
			channelSftp.cd(target_directory);

			for (File f: localFiles)
			{
				// try-with-resources closes each input stream before the next file is opened.
				try (FileInputStream fileIn = new FileInputStream(f))
				{
					channelSftp.put(fileIn, f.getName());
				}
				Helper.stdInfo("Transmitted: "+f.getName());
			}

		}
		catch (Exception e)
		{
			Helper.stdInfo("Error transmitting file..");
			e.printStackTrace();
			return false;
		}
		finally
		{
			dispose(channelSftp);
			dispose(session);
		}

		return true;
	}

	/**
	 * Same upload as putFiles above, but each object is read from its PATH and stored remotely
	 * under its NAME.
	 */
	public boolean putFiles(BaseStep step, List<MaestroDataObject> localFiles, String target_directory)
	{
		ChannelSftp channelSftp = null;
		Session session = null;
		try {
			session = getSession();

			channelSftp = getChannelSftp(session);
			channelSftp.cd(target_directory);

			for (MaestroDataObject f: localFiles)
			{
				try (FileInputStream fileIn = new FileInputStream(new File(f.PATH)))
				{
					channelSftp.put(fileIn, f.NAME);
				}
				Helper.stdInfo("Transmitted: "+f.NAME);
			}

		}
		catch (Exception e)
		{
			Helper.stdInfo("Error transmitting file..");
			e.printStackTrace();
			return false;
		}
		finally
		{
			dispose(channelSftp);
			dispose(session);
		}

		return true;
	}
}
