/*
 * Downloads files matching one name pattern from one or two remote directories over an SSH
 * connection into a local target directory, bounded by a job watermark on remote modification time
 * in seconds. initializeDerivative reads the settings, and executeDerivative resolves variables
 * and makes sure the target directory exists. It then lists files once over the full long range to
 * find the newest modification time, which becomes the high watermark, and lists again between the
 * low and high watermarks before copying. The local copies that exist are kept in downloadedFiles
 * and FILES for later steps, the watermark is stored in the finally block, and runCleanup may
 * delete the local copies.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.SftpFile;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class Sftp extends BaseStep
{
	private String connectionName = "";
	private String sourceDir = "";
	/**
	 * Optional second remote directory searched with the same file name; an empty or null value
	 * turns it off, and executeDerivative then sets it to null.
	 */
	private String sourceDir2 = "";
	private String sourceFile = "";
	public String targetDir = "";
	private boolean isWatermark = false;
	private boolean isAutoClean = false;
	private boolean isAutoArchive = false;
	/**
	 * When no file is recorded, true yields SKIPPED and false yields FAILED.
	 */
	public boolean checkSkipZero = true;
	/**
	 * When true a missing target directory is created with mkdirs; when false its absence fails
	 * the step.
	 */
	public boolean checkCreateDir = true;
	
	/**
	 * Hold the remote listings of the current run; after executeDerivative they are the
	 * watermark-filtered listings, whose local copies runCleanup deletes.
	 */
	private List<SftpFile> sftpFiles1 = null;
	private List<SftpFile> sftpFiles2 = null;

	/**
	 * Filled by executeDerivative with the local files that exist after copying, from both
	 * directories; read through getSftpOutputFiles and getDownloadedBytes.
	 */
	public List<File> downloadedFiles = new ArrayList<File>();
	List<MaestroDataObject> FILES = new ArrayList<MaestroDataObject>();

	SSHConnection ssh = null;
	String agent_id = null;
	
	private boolean updateFileTimestamp = true;
	
	/**
	 * Bounds on remote modification time in seconds; the low value comes from the job's stored
	 * watermark, the high one is the newest file found in this run.
	 */
	private long LOW_WATERMARK = 0;
	private long HIGH_WATERMARK = Long.MAX_VALUE;

	public Sftp(String step_type, int step_id, String step_name, Element step_element, Job job_input) 
	{
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() 
	{
		connectionName = getValue("sshConnectionName", stepDetailElement); // connection_name
		sourceDir = getValue("sourceDir", stepDetailElement); // source_directory
		sourceFile = getValue("sourceFile", stepDetailElement); // source_file_name
		targetDir = getValue("targetDir", stepDetailElement); // target_directory

		isWatermark = Helper.isTrue(getValue("isWatermark", stepDetailElement)); // get_watermark_value
		isAutoClean = Helper.isTrue(getValue("isAutoClean", stepDetailElement)); // delete_after_copy
		isAutoArchive = Helper.isTrue(getValue("isAutoArchive", stepDetailElement)); // archive_after_copy

		sftpFiles1 = new ArrayList<>();
		sftpFiles2 = new ArrayList<>();
		
		try
		{
			updateFileTimestamp = Helper.isTrue(getValue("updateFileTimestamp", stepDetailElement));
			updateFileTimestamp = true;
			sourceDir2 = getValue("sourceDir2", stepDetailElement);
		}
		catch(Exception e)
		{
			updateFileTimestamp = true;
		}
		
		try
		{
			// A setting absent from the configuration, where getValue returns null, defaults to
			// true; any exception while reading resets both options to true.
			if(getValue("checkSkipZero", stepDetailElement) == null)
			{
				this.checkSkipZero = true;
			}
			else
			{
				this.checkSkipZero = Helper.isTrue(getValue("checkSkipZero", stepDetailElement));
			}

			if(getValue("checkCreateDir", stepDetailElement) == null)
			{
				this.checkCreateDir = true;
			}
			else
			{
				this.checkCreateDir = Helper.isTrue(getValue("checkCreateDir", stepDetailElement));
			}

		}
		catch(Exception e2)
		{
			this.checkSkipZero = true;
			this.checkCreateDir = true;
		}

		return true;
	}

	@Override
	public MaestroState executeDerivative() 
	{
		downloadedFiles.clear();
		FILES.clear();
		// Variable references are resolved into the fields themselves, so runCleanup later sees
		// the resolved target directory.
		sourceDir = this.getVarData(sourceDir);
		sourceFile = this.getVarData(sourceFile);
		targetDir = this.getVarData(targetDir);

		//-- Create target dir
		this.dbLogInfo("Options: Skip Zero Files: " + this.checkSkipZero + ", " + "Create Directory: " + this.checkCreateDir);
		// Both failure paths here return FAILED before any connection is opened or any file
		// listed.
		File d = new File(targetDir);
		if(d.exists() == false)
		{
			if(this.checkCreateDir == true)
			{
				if(d.mkdirs() == false)
				{
					this.dbLogError("Cannot create directory: " + targetDir);
					return MaestroState.FAILED;
				}
			}
			else
			{
				this.dbLogError("Directory does not exist: " + targetDir);
				return MaestroState.FAILED;
			}
		}

		if(Helper.isNullOrEmptyStr(sourceDir2) == true)
		{
			this.sourceDir2 = null;
		}
		else
		{
			sourceDir2 = this.getVarData(sourceDir2);
		}

		try
		{
			// Any failure reading or parsing the stored job watermark, such as a missing or
			// non-numeric value, falls back to 0, the same as running without watermarks.
			if(isWatermark == true)
			{
				LOW_WATERMARK = Long.parseLong(PG.getLowWatermarkValueJob(job.jobName));
			}
			else
			{
				LOW_WATERMARK = 0;
			}
		}
		catch (Exception x)
		{
			LOW_WATERMARK = 0;
		}
		
		try
		{

			//---------------------------------------------------------
			//-- 1. Get high_watermark_value
			long max_value_file = 0;
			this.dbLogInfo("Calculating watermarks");
			this.dbLogInfo("Using $JOB_LOW_WATERMARK_VALUE = " + LOW_WATERMARK);
			ssh = new SSHConnection(this.connectionName);
			// The first listing passes the full long range so the newest modification time can be
			// found across both directories.
			sftpFiles1 = ssh.getSftpFilesWatermarked(this, sourceDir, sourceFile, Long.MIN_VALUE, Long.MAX_VALUE);
			if(sourceDir2 != null)
			{
				sftpFiles2 = ssh.getSftpFilesWatermarked(this, sourceDir2, sourceFile, Long.MIN_VALUE, Long.MAX_VALUE);
			}

			// Worked example: files modified at 100, 250 and 180 seconds give a high watermark of
			// 250; with no files, or only non-positive times, it stays 0 and an error is logged,
			// but the run continues.
			for(SftpFile f : sftpFiles1)
			{
				if (max_value_file < f.lastModifiedSeconds)
				{
					max_value_file = f.lastModifiedSeconds;
				}
			}
		
			
			if(sourceDir2 != null)
			{
				for(SftpFile f : sftpFiles2)
				{
					if (max_value_file < f.lastModifiedSeconds)
					{
						max_value_file = f.lastModifiedSeconds;
					}
				}
			}
			
			HIGH_WATERMARK = max_value_file;
			this.dbLogInfo("Using $JOB_HIGH_WATERMARK_VALUE = " + HIGH_WATERMARK);
			if(HIGH_WATERMARK <= 0) this.dbLogError("File(s) not found between available watermarks");
			
			
			//---------------------------------------------------------
			//-- 2. Filter by LOW_WATERMARK and HIGH_WATERMARK Again..
			sftpFiles1 = ssh.getSftpFilesWatermarked(this, sourceDir, sourceFile, LOW_WATERMARK, HIGH_WATERMARK);
			// The second directory is re-listed with the same low and high bounds as the first, so
			// both are filtered against one shared window.
			if(sourceDir2 != null)
			{
				sftpFiles2 = ssh.getSftpFilesWatermarked(this, sourceDir2, sourceFile, LOW_WATERMARK, HIGH_WATERMARK);
			}
			System.gc();

			
			
			//---------------------------------------------------------
			//-- 3. Copy Files and collect the downloaded ones
			this.dbLogInfo("Files found on dir1: " + sftpFiles1.size());
			if(sftpFiles1.size() > 0)
			{
				this.dbLogInfo("Copying to target directory: " + targetDir);
				ssh.copyToLocal(this, sftpFiles1, sourceDir, targetDir, this);
		
				// Only files whose local copy exists at targetDir/fileName are recorded, so a file
				// that did not arrive is left out of the outputs and of the result check below.
				for(SftpFile sFile : sftpFiles1)
				{
					File f = new File(targetDir + "/" + sFile.fileName);
					if(f.exists() == true)
					{
						downloadedFiles.add(f);
						MaestroDataObject mdo = new MaestroDataObject(f.getName(), f.getAbsolutePath(), "file", f.getAbsolutePath(), f.getParent(), f.length(), f.lastModified());
						FILES.add(mdo);
					}
				}
			}
			
			if(sourceDir2 != null)
			{
				this.dbLogInfo("Files found on dir2: " + sftpFiles2.size());
				if(sftpFiles2.size() > 0)
				{
					this.dbLogInfo("Copying to target directory: " + targetDir);
					ssh.copyToLocal(this, sftpFiles2, sourceDir2, targetDir, this);

					for(SftpFile sFile : sftpFiles2)
					{
						File f = new File(targetDir + "/" + sFile.fileName);
						if(f.exists() == true)
						{
							downloadedFiles.add(f);
							MaestroDataObject mdo = new MaestroDataObject(f.getName(), f.getAbsolutePath(), "file", f.getAbsolutePath(), f.getParent(), f.length(), f.lastModified());
							FILES.add(mdo);
						}
					}
				}
			}

			// The result rests only on the number of local files recorded, not on how many were
			// listed.
			if(downloadedFiles.size() > 0)
			{
				return MaestroState.COMPLETE;
			}
			else
			{
				if(this.checkSkipZero == true)
				{
					return MaestroState.SKIPPED;
				}
				else
				{
					return MaestroState.FAILED;
				}
			}			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			this.dbLogError(e);
			// A halt request turns the exception into TERMINATED instead of FAILED.
			if (haltRequested == true) 
			{
				return MaestroState.TERMINATED;
			} 
			else
			{
				return MaestroState.FAILED;
			}
		}
		finally
		{
			this.dbLogInfo("Disconnect");
			// The watermark is stored on every path, failures included; with files recorded the
			// high watermark becomes the next run's low watermark, otherwise the previous low is
			// written back.
			if(downloadedFiles.size() > 0)
			{
				//-- Update WM only if files found
				PG.setLowWatermarkValueJob(this, job.batchRunNumber, job.jobId, "" + HIGH_WATERMARK);
			}
			else
			{
				//-- Keep the LOW watermark
				PG.setLowWatermarkValueJob(this, job.batchRunNumber, job.jobId, "" + LOW_WATERMARK);
			}
		}
		
	}
	
	@Override
	public boolean runCleanup()
	{
		if(isAutoArchive == true)
		{
		}
		
		if(isAutoClean == true)
		{
			// Deletion runs only when auto-clean is on and the step ended COMPLETE; each listed
			// file removes its own copy under targetDir.
			if(this.stepState == MaestroState.COMPLETE)
			{
				if(sftpFiles1 != null)
				{
					this.info("Cleanup: Deleting Files..Total Files: " + sftpFiles1.size());
					for(SftpFile sftpFile : sftpFiles1) sftpFile.deleteFromLocal(targetDir);
				}

				if(sftpFiles2 != null)
				{
					this.info("Cleanup: Deleting Files..Total Files: " + sftpFiles2.size());
					for(SftpFile sftpFile : sftpFiles2) sftpFile.deleteFromLocal(targetDir);
				}
			}
		}
		
		return true;
	}

	public List<File> getSftpOutputFiles()
	{
		return this.downloadedFiles;
	}
	
	/**
	 * Sums the sizes of the recorded local files; any exception while summing gives 0.
	 */
	long getDownloadedBytes()
	{
		long totalBytes = 0;
		try
		{
			for(File f : downloadedFiles)
			{
				totalBytes = totalBytes + f.length();
			}
			return totalBytes;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	@Override
	public List<MaestroDataObject> getOutputFiles()
	{
		return FILES;
	}
}
