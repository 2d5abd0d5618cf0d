/*
 * Connects the pipeline to an Azure Blob Storage container by running the azcopy tool, with
 * account, container and SAS token read from the connection configuration. connectChild loads
 * those three settings once, and disconnectChild clears the flag so the next connect reloads them.
 * Uploads stage files into a per-step temp folder and sync it to the container, while downloads
 * and recursive deletes issue azcopy commands per object or prefix. The preview methods first copy
 * blobs into a local cache folder that the shared SparkEngine then reads, and each command URL
 * places the SAS token directly after the blob key.
 */
package org.ixveria.meta.connection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.steps.spark.core.SparkDataFrame;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

public class AzureBlob extends GeneralConnection
{
	/**
	 * Guards connectChild so that repeated connects keep the settings already loaded; only
	 * disconnectChild resets it.
	 */
	boolean connected = false;
	String accountName;
	String containerName;
	String sas;

	public AzureBlob(AgentArg connection_arg, String connection_type, String connection_name)
	{
		super(connection_arg, connection_type, connection_name);
	}

	@Override
	public boolean connectChild() throws Exception
	{
		try
		{
			if(connected)
			{
				return true;
			}

			accountName = configArg.getString("account.name");
			containerName = configArg.getString("container.name");
			sas = configArg.getString("sas.token");

			connected = true;
		}
		catch (Exception e)
		{
			// A failed settings read disconnects before rethrowing, which leaves connected false.
			disconnect();
			throw e;
		}
		return true;
	}

	@Override
	public boolean disconnectChild()
	{
		connected = false;
		return true;
	}

	@Override
	public List<MaestroDataObject> getChildrenDerivative(String path) throws Exception
	{
		// An empty key is rejected first; any other key ends in UnsupportedOperationException, so
		// callers of this listing receive that exception.
		if(path.length() == 0)
		{
			throw new Exception("Invalid key provided");
		}
		throw new UnsupportedOperationException(
				"AzureBlob metadata listing is no longer supported (mlist tool removed)");
	}

	@Override
	public List<MaestroDataObject> getChildrenDerivative(BaseStep step, String path, long LOW_WATERMARK, long HIGH_WATERMARK) throws Exception
	{
		List<MaestroDataObject> output = new ArrayList<MaestroDataObject>();

		for(MaestroDataObject mdo: getChildrenDerivative(path))
		{
			// Keeps objects modified strictly after LOW_WATERMARK and up to and including
			// HIGH_WATERMARK; with 100 and 200, a date of 100 is skipped and a date of 200 is
			// kept.
			if((mdo.LAST_MODIFIED_DATE>LOW_WATERMARK) && (mdo.LAST_MODIFIED_DATE<=HIGH_WATERMARK))
			{
				output.add(mdo.clone());
			}
		}

		return output;
	}

	/**
	 * Returns a local folder holding copies of the blob data at source_path, named by the MD5 of
	 * connection name plus path so each connection and path pair gets its own folder under
	 * PG.MAESTRO_TMP_DIR/cache.
	 */
	String data2LocalCache(String source_path) throws Exception {
		String targetDirName = null;
		File localTempDir = new File(PG.MAESTRO_TMP_DIR + "/cache/tmp_" + Crypt.md5(connectionName+source_path));

		try
		{
			// An existing non-empty folder is reused as is without contacting storage; an existing
			// empty one falls through and is refilled.
			if(localTempDir.exists())
			{
				if(localTempDir.listFiles().length > 0){
					return localTempDir.getAbsolutePath();
				}
			}
			else
			{
				localTempDir.mkdirs();
			}

			// Settings must be loaded before building commands, since accountName, containerName
			// and sas are filled only by connectChild.
			connectChild();

			int fileCount = 0, cacheLimit = 5;
			String FILE_NAME, azcopyTemplate, sourcePath = source_path;
			String splits[];
			long WATERMARK_SOURCE = 0L;

			for (MaestroDataObject mdo : getChildrenDerivative(sourcePath))
			{
				if(mdo.TYPE.toLowerCase().contains("file"))
				{
					// The limit is tested before each download with fileCount starting at 0, so at
					// most six files are cached: the check breaks only once fileCount has reached
					// 6.
					if(fileCount > cacheLimit){
						break;
					}

					splits = Helper.trim(mdo.NAME).split("/");
					// The local file name is the last slash-separated segment of the object name,
					// e.g. "dir/sub/a.csv" becomes "a.csv".
					FILE_NAME = splits[splits.length-1];

					azcopyTemplate = "azcopy cp \"https://$STORAGE_ACCOUNT.blob.core.windows.net/$CONTAINER/$BLOB_KEY$SAS_TOKEN\" $LOCAL_FILE --log-level error 2>&1";
					azcopyTemplate = azcopyTemplate.replace("$STORAGE_ACCOUNT", accountName);
					azcopyTemplate = azcopyTemplate.replace("$CONTAINER", containerName);
					azcopyTemplate = azcopyTemplate.replace("$BLOB_KEY", Helper.trim(mdo.PATH));
					azcopyTemplate = azcopyTemplate.replace("$SAS_TOKEN", sas);
					azcopyTemplate = azcopyTemplate.replace("$LOCAL_FILE", localTempDir.getPath() + "/" + FILE_NAME);

					if(!Helper.runSilentStageCommand(azcopyTemplate)){
						throw new Exception("Error downloading from blob: " + FILE_NAME);
					}
					fileCount++;
					Helper.stdInfo("Cached: " + FILE_NAME +" --> "+ localTempDir.getPath());
				}
			}

			// When no file entries were downloaded, source_path is treated as a single blob key
			// and saved under its last path segment.
			if(fileCount == 0){
				splits = Helper.trim(sourcePath).split("/");
				FILE_NAME = splits[splits.length-1];

				azcopyTemplate = "azcopy cp \"https://$STORAGE_ACCOUNT.blob.core.windows.net/$CONTAINER/$BLOB_KEY$SAS_TOKEN\" $LOCAL_FILE --log-level error 2>&1";
				azcopyTemplate = azcopyTemplate.replace("$STORAGE_ACCOUNT", accountName);
				azcopyTemplate = azcopyTemplate.replace("$CONTAINER", containerName);
				azcopyTemplate = azcopyTemplate.replace("$BLOB_KEY", Helper.trim(sourcePath));
				azcopyTemplate = azcopyTemplate.replace("$SAS_TOKEN", sas);
				azcopyTemplate = azcopyTemplate.replace("$LOCAL_FILE", localTempDir.getPath() + "/" + FILE_NAME);

				if(!Helper.runSilentStageCommand(azcopyTemplate)){
					throw new Exception("Error downloading from blob: " + FILE_NAME);
				}
				fileCount++;
				Helper.stdInfo("Cached: " + FILE_NAME +" --> "+ localTempDir.getPath());
			}

			Helper.stdInfo("Cached File Count: " + fileCount);

			return localTempDir.getAbsolutePath();
		}
		catch(Exception e)
		{
			// The stack trace is printed here and the exception still propagates to the preview
			// callers.
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public String data2Connection(SparkDataFrame step, Dataset<Row> df, SparkEngine se) throws Exception {
		throw new Exception("data2Connection not implemented yet..");
	}

	@Override
	public boolean putFiles(BaseStep step, List<MaestroDataObject> files, String path)
	{
		String tmpDirPath;
		File tmpDir;
		int file_counter = 0;
		long byte_counter = 0;
		String azcopyTemplate, targetPath = path;
		azcopyTemplate = "azcopy sync $LOCAL_FOLDER \"https://$STORAGE_ACCOUNT.blob.core.windows.net/$CONTAINER/$TARGET_FOLDER$SAS_TOKEN\" --log-level error 2>&1";

		// The staging folder is named after the step's GUID under the MAESTRO_TMP_DIR environment
		// value and is wiped first so leftovers from an earlier run are not synced.
		tmpDirPath = Helper.getEnvironmentValue("MAESTRO_TMP_DIR") + Helper.getSystemPathSeparator() + step.getGuidName();
		tmpDir = new File(tmpDirPath);
		Helper.deleteFolder(new File(tmpDirPath));
		if(!tmpDir.mkdirs())
		{
			step.dbLogError("Cannot create temp directory: " + tmpDir.getPath());
			return false;
		}

		try
		{
			this.connect();

			// Resolves step variables in the path and strips leading, then trailing, slashes; for
			// a path needing no substitution, "/out/day/" becomes "out/day".
			targetPath = Helper.ltrim(step.getVarData(path),'/');
			targetPath = Helper.rtrim(step.getVarData(targetPath),'/');

			for(MaestroDataObject mdo: files)
			{
				// mdo.PATH must be a local file path here; the byte total adds each object's
				// recorded SIZE rather than measuring the copied file.
				FileUtils.copyFile(new File(mdo.PATH), new File(tmpDir + "/" + mdo.NAME));
				file_counter++;
				byte_counter += mdo.SIZE;
			}

			azcopyTemplate = azcopyTemplate.replace("$LOCAL_FOLDER", tmpDir.getPath());
			azcopyTemplate = azcopyTemplate.replace("$STORAGE_ACCOUNT", configArg.getString("account.name"));
			azcopyTemplate = azcopyTemplate.replace("$CONTAINER", configArg.getString("container.name"));
			azcopyTemplate = azcopyTemplate.replace("$TARGET_FOLDER", targetPath + "/");
			azcopyTemplate = azcopyTemplate.replace("$SAS_TOKEN", configArg.getString("sas.token"));

			if(!Helper.runStageCommand(step, azcopyTemplate, true))
			{
				return false;
			}
			this.dbLogInfo(step, "Copied " + file_counter+" file(s) to " + targetPath);
			// Metrics are keyed by the connection type and the unresolved path argument, not the
			// resolved targetPath.
			step.addMetrics("[" + this.connectionType +"] "+path, MetricsType.Files_Staged,""+file_counter);
			step.addMetrics("[" + this.connectionType +"] "+path, MetricsType.Size_Bytes_Staged,""+byte_counter);

			return true;

		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.dbLogError(step, "Error transferring file");
			return false;
		}
		finally
		{
			// Runs whether the sync succeeded, failed or threw, so the staging folder is removed
			// and the connection closed in each of those cases.
			this.disconnect();

			Helper.deleteFolder(new File(tmpDirPath));
		}
	}

	@Override
	public boolean cleanFiles(BaseStep step, String path)
	{
		String targetPath = "";

		try
		{
			// The path is resolved the same way as in putFiles, and azcopy remove with
			// recursive=true deletes every blob under that prefix.
			targetPath = Helper.ltrim(step.getVarData(path),'/');
			targetPath = Helper.rtrim(step.getVarData(targetPath),'/');
			this.dbLogInfo(step, "Cleaning: " + targetPath);

			String cmd = "azcopy remove \"https://"
					+ configArg.getString("account.name") + ".blob.core.windows.net/"
					+ configArg.getString("container.name") + "/" + targetPath + configArg.getString("sas.token") + "\" --recursive=true";
			if(!Helper.runStageCommand(step, cmd, true))
			{
				this.dbLogError(step, "Cannot delete target path: " + targetPath);
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.dbLogError(step, "Cannot delete target path: " + targetPath);
			return false;
		}
		finally
		{
			this.disconnect();
		}
	}

	@Override
	public boolean pullFiles(BaseStep step, List<MaestroDataObject> remoteFiles, String target_path)
	{
		File dir, targetFile;
		String azcopyTemplate = "azcopy cp \"https://$STORAGE_ACCOUNT.blob.core.windows.net/$CONTAINER/$TARGET_PATH$SAS_TOKEN\" $LOCAL_PATH --log-level error 2>&1";

		try
		{
			this.connect();

			// The local target folder is created when missing; each object's NAME becomes the file
			// name inside it.
			dir = new File(step.getVarData(target_path));
			if(!dir.exists())
			{
				dir.mkdirs();
			}

			int downloadCount = 0;
			long size = 0;
			String blob_path, cmd;
			for(MaestroDataObject mdo: remoteFiles)
			{
				targetFile = new File(dir.getAbsolutePath() + "/" + mdo.NAME);
				// Slashes are trimmed from both ends of the blob path before it is placed after
				// the container segment of the URL.
				blob_path = Helper.rtrim(Helper.ltrim(mdo.PATH,'/'),'/');

				// each file gets its own command built from the untouched template
				cmd = azcopyTemplate.replace("$LOCAL_PATH", targetFile.getPath());
				cmd = cmd.replace("$STORAGE_ACCOUNT", configArg.getString("account.name"));
				cmd = cmd.replace("$CONTAINER", configArg.getString("container.name"));
				cmd = cmd.replace("$TARGET_PATH", blob_path);
				cmd = cmd.replace("$SAS_TOKEN", configArg.getString("sas.token"));

				// The first failed download returns false at once; files already downloaded stay
				// in the target folder and no metrics are recorded.
				if(!Helper.runStageCommand(step, cmd, true))
				{
					return false;
				}

				step.info("Downloaded: " + mdo.PATH+ " --> " + targetFile.getAbsolutePath());
				downloadCount++;
				size += mdo.SIZE;
			}

			this.dbLogInfo(step, "Downloaded " + downloadCount + " file(s) to " + target_path);
			step.addMetrics("[" + this.connectionType +"] "+target_path, MetricsType.Files_Staged,""+downloadCount);
			step.addMetrics("[" + this.connectionType +"] "+target_path, MetricsType.Size_Bytes_Staged,""+size);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.dbLogError(step, "Cannot download files");
			return false;
		}
	}

	@Override
	public String getDataGrid(BaseStep nullStep, AgentArg arg, String objectPathCustom) throws Exception
	{
		// Both preview methods connect the shared Spark engine, cache the object named by the
		// objectPath argument locally, and let the engine read from that folder.
		SparkEngine se = GeneralConnectionProvider.getSparkConnection();
		se.connect();

		String localFolder = this.data2LocalCache(arg.getString("objectPath"));
		return se.getDataGridLocal(arg, localFolder);
	}

	@Override
	public List<Column> getColumns(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception
	{
		SparkEngine se = GeneralConnectionProvider.getSparkConnection();
		se.connect();

		String localFolder = this.data2LocalCache(arg.getString("objectPath"));
		return se.getColumnsLocal(arg, localFolder);
	}

	@Override
	public List<String> getOnstageColumns(BaseStep step, AgentArg arg, String objectPath) throws Exception
	{
		SparkEngine se = GeneralConnectionProvider.getSparkConnection();
		se.connect();

		String localFolder = this.data2LocalCache(arg.getString("objectPath"));

		Dataset<Row> df = null;
		Dataset<Row> sdf = null;
		String tmpView = "tmp_"+ Helper.getGuid().toLowerCase(), sql;
		List<Column> columns = null;
		List<String> output = new ArrayList<String>();

		try
		{
			df = se.getDataFrameLocal(arg, localFolder);
			columns = se.getColumns(df);

			// A temp view with a random name lets the max-select query template run through Spark
			// SQL, with $object replaced by the view name.
			df.createOrReplaceTempView(tmpView);
			sql = getMaxSelectQueryTemplate(columns).replace("$object", tmpView);
			sdf = se.spark.sql(sql);

			// The query must return one row whose i-th value is the max length for column i; a
			// null value falls back to length 256.
			Row row = sdf.collectAsList().get(0);

			Object tObject = null;
			for (int i = 0; i < row.size(); i++)
			{
				tObject = row.get(i);
				if(tObject != null)
				{
					columns.get(i).length = Long.parseLong(row.get(i).toString());
				}
				else
				{
					columns.get(i).length = 256;
				}

				columns.get(i).sqlType = getSQLType(columns.get(i).dataType);
			}

			for(Column c: columns)
			{
				// Each entry reads name|sqlType|length|0|0|tag.
				output.add(c.columnName + "|" + c.sqlType + "|" + c.length + "|" + "0|0|" + getSQLTag(c.dataType));
			}

			return output;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// The temp view is dropped only when the DataFrame was loaded, since a failure before
			// that point never registered it.
			if(df != null)
			{
				se.spark.catalog().dropTempView(tmpView);
			}
		}
	}
}
