/*
 * Moves files between an S3 bucket (or an S3-compatible server), local disk and the Spark engine's
 * HDFS, using the bucket named in the connection's configuration. connectChild builds the shared
 * amazonS3 client once, and every listing, upload, download and delete call goes through it.
 * disconnectChild drops the client, so it must be connected again before further use. Listings go
 * through listAllSummaries, which follows continuation tokens, and the getChildrenDerivative pair
 * turns the keys into flat file entries. Previews read either a local meta profile or a small
 * local cache filled by data2LocalCache, then hand that folder to the Spark engine.
 */
package org.ixveria.meta.connection;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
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

public class ConnectS3 extends GeneralConnection {

	/**
	 * The shared client; null means not connected, and connectChild reuses it when it is already
	 * set.
	 */
	AmazonS3 amazonS3 = null;

	public ConnectS3(AgentArg connection_arg, String connection_type, String connection_name) {
		super(connection_arg, connection_type, connection_name);
	}

	@Override
	public boolean connectChild() throws Exception {
		try {
			// Returning early makes repeated connect calls cheap and keeps one client per
			// connection instance.
			if (amazonS3 != null)
				return true;
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(configArg.getString("access.key"),
					configArg.getString("secret.key"));
			// Regions.fromName throws for an unknown region name, and the catch below handles that
			// failure.
			Regions clientRegion = Regions.fromName(configArg.getString("aws.region"));
			AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds));
			// endpoint.url (optional): an S3-compatible server at this address, reached path-style; without it, AWS in aws.region
			if (configArg.isDefault("endpoint.url"))
				builder.withRegion(clientRegion);
			else
				builder.withEndpointConfiguration(new EndpointConfiguration(configArg.getString("endpoint.url"), clientRegion.getName()))
						.withPathStyleAccessEnabled(true);
			amazonS3 = builder.build();
			return true;
		} catch (Exception e) {
			// On any failure the connection state is cleared through disconnect before rethrowing,
			// so a later connect starts over.
			disconnect();
			throw e;
		}
	}

	@Override
	public boolean disconnectChild() {
		try {
			amazonS3 = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Repeats the listing with each next continuation token until a result is no longer truncated.
	 * The request object is changed along the way, so it is not reused afterwards. For example,
	 * 12000 keys at 5000 per page take three calls.
	 */
	private List<S3ObjectSummary> listAllSummaries(ListObjectsV2Request listObjectsRequest) {
		List<S3ObjectSummary> summaries = new ArrayList<>();
		ListObjectsV2Result result;
		do {
			result = amazonS3.listObjectsV2(listObjectsRequest);
			summaries.addAll(result.getObjectSummaries());
			listObjectsRequest.setContinuationToken(result.getNextContinuationToken());
		} while (result.isTruncated());
		return summaries;
	}

	@Override
	public List<MaestroDataObject> getChildrenDerivative(String path) throws Exception {
		List<MaestroDataObject> output = new ArrayList<>();
		// An empty path is rejected here, so the empty-path branch below never runs in this
		// method.
		if (path.length() == 0)
			throw new Exception("Invalid key provided");
		ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request();
		listObjectsRequest.setBucketName(configArg.getString("bucket.name"));
		listObjectsRequest.setMaxKeys(5000);
		String path_s3 = path;
		if (path_s3.length() == 0)
			path_s3 = "";
		else {
			
			// S3 keys carry no leading slash, so one is stripped: "/in/data" becomes "in/data". A
			// lone "/" stays as it is and sets no prefix below, which lists the whole bucket.
			if (path_s3.contains("/") && path_s3.length()>1 && path_s3.startsWith("/")) path_s3 = path.substring(1, path.length());
		}
		if (path_s3.length() > 0 && !path_s3.equals("/"))
			listObjectsRequest.setPrefix(path_s3);
		// The prefix matches raw key text, so "in/data" also matches "in/data2/x.csv".
		for (S3ObjectSummary summary : listAllSummaries(listObjectsRequest)) {
			String path_value = summary.getKey();
			String[] split = path_value.split("/");
			// Keys ending in "/" are folder placeholders and are skipped. Every other key becomes
			// a "File" entry named by its last segment: "in/data/a.csv" gives the name "a.csv" and
			// the path "in/data/a.csv".
			if (path_value.endsWith("/"))
				continue;
			String NAME = split[split.length - 1];
			String DISPLAY_NAME = path_value;
			String TYPE = "File";
			String PATH = path_value;
			String PARENT_PATH = "None";
			Long SIZE = summary.getSize();
			Long LAST_MODIFIED_DATE = summary.getLastModified().getTime();

			MaestroDataObject mdo = new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE,
					LAST_MODIFIED_DATE);
			output.add(mdo);
			// The size check runs after the add, so a capped result holds MAX_METADATA_RESULT + 1
			// entries.
			if (output.size() > Helper.MAX_METADATA_RESULT) {
				dbLogError(null, "Max resultset reached (" + Helper.MAX_METADATA_RESULT + ")");
				break;
			}
		}

		return output;
	}

	/**
	 * Lists the bucket the same way as the single-argument overload, then keeps only objects whose
	 * last-modified time in epoch milliseconds lies in (LOW_WATERMARK, HIGH_WATERMARK]. With low
	 * 1000 and high 2000, a time of 2000 is kept but 1000 is not. Empty objects and names starting
	 * with "." are dropped as well.
	 */
	@Override
	public List<MaestroDataObject> getChildrenDerivative(BaseStep step, String path, 
			long LOW_WATERMARK, long HIGH_WATERMARK)
			throws Exception {
		List<MaestroDataObject> output = new ArrayList<>();
		if (path.length() == 0)
			throw new Exception("Invalid key provided");
		ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request();
		listObjectsRequest.setBucketName(configArg.getString("bucket.name"));
		listObjectsRequest.setMaxKeys(5000);
		String path_s3 = path;
		if (path_s3.length() == 0)
			path_s3 = "";
		else {
			if (path_s3.contains("/") && path_s3.length()>1 && path_s3.startsWith("/")) path_s3 = path.substring(1, path.length());
		}
		if (path_s3.length() > 0 && !path_s3.equals("/"))
			listObjectsRequest.setPrefix(path_s3);
		for (S3ObjectSummary summary : listAllSummaries(listObjectsRequest)) {
			String path_value = summary.getKey();
			String[] split = path_value.split("/");
			if (path_value.endsWith("/"))
				continue;
			String NAME = split[split.length - 1];
			String DISPLAY_NAME = path_value;
			String TYPE = "File";
			String PATH = path_value;
			String PARENT_PATH = "None";
			Long SIZE = summary.getSize();
			Long LAST_MODIFIED_DATE = summary.getLastModified().getTime();

			if (LAST_MODIFIED_DATE > LOW_WATERMARK && LAST_MODIFIED_DATE<=HIGH_WATERMARK)
			{
				MaestroDataObject mdo = new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE,
						LAST_MODIFIED_DATE);
				// Zero-byte objects and hidden names such as ".done" are left out even when they
				// fall inside the window.
				if (mdo.SIZE>0 && !mdo.NAME.startsWith(".")) {
					output.add(mdo);
				}
			}
			
			// Only kept entries count towards the cap, so filtered-out keys do not stop the
			// listing.
			if (output.size() > Helper.MAX_METADATA_RESULT) {
				dbLogError(step, "Max resultset reached (" + Helper.MAX_METADATA_RESULT + ")");
				break;
			}
		}

		return output;
	}

	/**
	 * Writes the DataFrame through the Spark engine into a temporary HDFS folder and uploads each
	 * file entry found there to the bucket under objectPath. Returns the temporary folder path.
	 */
	@Override
	public String data2Connection(SparkDataFrame step, Dataset<Row> df, SparkEngine se) throws Exception {
		FSDataInputStream in = null;
		S3Object s3Object = null;
		String TEMP_DIR = null;
		try {
			// The folder name includes the step's temp table GUID, so separate exports do not
			// share a folder.
			TEMP_DIR = step.getVarData(se.getTempDir() + "/export." + step.getTempTableGuid().toLowerCase());
			step.dbLogInfo("Preparing data for export at " + TEMP_DIR);
			se.writeDataFrame(step,df, step.arg, true, TEMP_DIR);
			String hdfsFolder = TEMP_DIR;

			String uploadPath = step.getVarData(step.arg.getString("objectPath"));
			// A leading slash is stripped, and each key becomes uploadPath + "/" + file name.
			if (uploadPath.startsWith("/")) uploadPath = uploadPath.substring(1, uploadPath.length());
			List<MaestroDataObject> filesToUpload = new ArrayList<MaestroDataObject>();
			List<MaestroDataObject> mdoList = se.getChildrenDerivative(hdfsFolder);
			for (MaestroDataObject mdo : mdoList) {
				if (mdo.TYPE.toLowerCase().contains("file")) filesToUpload.add(mdo.clone());
			}
			// The engine must be connected before its hdfs handle is used below.
			se.connect();
			for (MaestroDataObject mdo : filesToUpload) {
				s3Object = null;
				in = null;
				// The fs.prefix value is prepended because the listed PATH lacks the filesystem
				// prefix.
				Path filePath = new Path(se.configArg.getString("fs.prefix") + mdo.PATH);
				FileStatus fs = se.hdfs.getFileStatus(filePath);
				// Skips directories and files of 0 or 1 byte.
				if (!fs.isFile() || fs.getLen() <= 1)
					continue;
				in = se.hdfs.open(filePath);
				ObjectMetadata omd = new ObjectMetadata();
				omd.setHeader("filename", mdo.NAME);

				s3Object = new S3Object();
				s3Object.setObjectContent(in);
				// The HDFS stream is read directly into the upload, and the file name is also
				// stored as a "filename" header on the object.
				amazonS3.putObject(new PutObjectRequest(configArg.getString("bucket.name"), uploadPath + "/" + mdo.NAME,
						in, omd));
				s3Object.close();
				in.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				s3Object.close();
			} catch (Exception e) {

			}
			try {
				in.close();
			} catch (Exception e) {

			}
		}
		return TEMP_DIR;
	}

	/**
	 * Uploads local files to keys under path with both leading and trailing slashes trimmed, so
	 * "/out/run/" gives keys like "out/run/a.csv". Returns false at the first failing file, and
	 * files uploaded before it stay in the bucket. On success it records file and byte counts as
	 * step metrics. It always disconnects at the end, which drops the shared client.
	 */
	@Override
	public boolean putFiles(BaseStep step, List<MaestroDataObject> files, String path) {
		List<File> targetFiles = new ArrayList<File>();
		int file_counter = 0;
		long byte_counter = 0;
		String targetPath = path;
		try {
			connect();			
			targetPath = Helper.ltrim(step.getVarData(path), '/');
			targetPath = Helper.rtrim(step.getVarData(targetPath), '/');
			
			for (MaestroDataObject f : files) {
				InputStream in = new FileInputStream(new File(f.PATH));
				try {
					ObjectMetadata omd = new ObjectMetadata();
					omd.setHeader("filename", f.NAME);
					// The content length comes from the entry's SIZE, so that value must match the
					// local file.
					omd.setContentLength(f.SIZE);
					S3Object s3Object = new S3Object();
					s3Object.setObjectContent(in);
					amazonS3.putObject(new PutObjectRequest(configArg.getString("bucket.name"),
							targetPath + "/" + f.NAME, in, omd));
					s3Object.close();
					targetFiles.add(new File(targetPath + "/" + f.NAME));
					file_counter++;
					byte_counter += f.SIZE;
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					in.close();
				}
			}
			dbLogInfo(step, "Copied " + targetFiles.size() + " file(s) to " + targetPath);
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Files_Staged, "" + file_counter);
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Size_Bytes_Staged, "" + byte_counter);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(step, "Error transferring file to S3");
			targetFiles.clear();
			return false;
		} finally {
			disconnect();
		}
	}

	/**
	 * Deletes each object whose key starts with the resolved path, sending one request per key.
	 * Returns false and logs the error on any failure; objects deleted before the failure stay
	 * deleted. The empty check tests the unresolved path, after connectChild has already run.
	 */
	@Override
	public boolean cleanFiles(BaseStep step, String path) {
		int deleteCount = 0;
		try {
			connectChild();
			if (path.length() == 0) throw new Exception("Invalid key provided");
			ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request();
			listObjectsRequest.setBucketName(configArg.getString("bucket.name"));
			listObjectsRequest.setMaxKeys(5000);
			String path_s3 = step.getVarData(path);
			if (path_s3.length() == 0) path_s3 = "";
			else {				
				if (path_s3.contains("/") && path_s3.length()>1 && path_s3.startsWith("/")) path_s3 = path_s3.substring(1, path_s3.length());
			}
			// Only an empty prefix lists the whole bucket here; unlike the listings, a lone "/" is
			// kept as the prefix.
			if (path_s3.length() > 0) listObjectsRequest.setPrefix(path_s3);
			for (S3ObjectSummary summary : listAllSummaries(listObjectsRequest)) {
				amazonS3.deleteObject(summary.getBucketName(), summary.getKey());
				deleteCount++;
			}
			dbLogInfo(step, "Deleted " + deleteCount + " file(s) from " + path);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(step, "Cannot delete target path: " + path);
			return false;
		} finally {
			disconnect();
		}
	}

	/**
	 * Downloads each listed object newer than the step's current watermark into target_path,
	 * creating the folder if it is missing. Each file is named by its last key segment. Returns
	 * false after logging if any download fails.
	 */
	@Override
	public boolean pullFiles(BaseStep step, List<MaestroDataObject> remoteFiles, String target_path) {
		try {						
			connect();
			File dir = new File(step.getVarData(target_path));
			if (!dir.exists())
				dir.mkdirs();

			int downloadCount = 0;
			long size = 0;
			for (MaestroDataObject mdo : remoteFiles) {
				if (mdo.LAST_MODIFIED_DATE > step.getCurrentWatermark()) {

					S3Object object = amazonS3.getObject(configArg.getString("bucket.name"), mdo.PATH);

					InputStream in = object.getObjectContent();
					File targetFile = new File(dir.getAbsolutePath() + "/" + mdo.NAME);
					FileOutputStream out = new FileOutputStream(targetFile);
					// With its last argument true, Hadoop's IOUtils.copyBytes closes both streams
					// itself; the closes below swallow any error.
					IOUtils.copyBytes(in, out, 4096, true);
					try {
						in.close();
					} catch (Exception e) {
					}
					try {
						out.close();
					} catch (Exception e) {
					}
					downloadCount++;
					size += mdo.SIZE;
					// Each downloaded file's time is passed to the step as a candidate next
					// watermark.
					step.updateNextWatermark(mdo.LAST_MODIFIED_DATE);
				}
			}
			dbLogInfo(step, "Downloaded " + downloadCount + " file(s) to " + target_path);
			step.addMetrics("[" + connectionType + "] " + target_path, MetricsType.Files_Staged, "" + downloadCount);
			step.addMetrics("[" + connectionType + "] " + target_path, MetricsType.Size_Bytes_Staged, "" + size);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(step, "Cannot download files");
		}
		return false;
	}

	/**
	 * Keys the cache folder by the MD5 of connection name plus source path, so the same source on
	 * the same connection reuses one folder. A non-empty folder is returned as it is, without
	 * contacting S3.
	 */
	String data2LocalCache(String source_path) throws Exception {
		File localTempDir = new File(PG.MAESTRO_TMP_DIR + "/cache/" + "tmp_" + Crypt.md5(connectionName + source_path));
		try {

			if (localTempDir.exists()) {
				if (localTempDir.listFiles().length > 0)
					return localTempDir.getAbsolutePath();
			} else {
				localTempDir.mkdirs();
			}
			connectChild();
			int cacheLimit = 5;
			
			connect();
			int downloadCount = 0;
			for (MaestroDataObject mdo : getChildrenDerivative(source_path)) {

				// Only file entries are downloaded into the cache.
				if (!mdo.TYPE.toLowerCase().contains("file"))
					continue;
				if (downloadCount > cacheLimit)
					break;

				S3Object object = amazonS3.getObject(configArg.getString("bucket.name"), mdo.PATH);

				InputStream in = object.getObjectContent();
				File targetFile = new File(localTempDir.getAbsolutePath() + "/" + mdo.NAME);
				FileOutputStream out = new FileOutputStream(targetFile);
				IOUtils.copyBytes(in, out, 4096, true);
				try {
					in.close();
				} catch (Exception e) {
				}
				try {
					out.close();
				} catch (Exception e) {
				}
				downloadCount++;
				downloadCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return localTempDir.getAbsolutePath();
	}



	/**
	 * Empties target_dir, then downloads the listing of source_path through pullFiles, so the
	 * step's watermark filter applies. Returns true only when at least one file ended up in the
	 * folder.
	 */
	public boolean data2LocalDir(BaseStep step, String source_path, File target_dir) throws Exception {
		try {
			Helper.deleteFolder(target_dir);
			if (!target_dir.exists())
				target_dir.mkdirs();
			connectChild();
			if (!pullFiles(step, getChildrenDerivative(source_path), target_dir.getAbsolutePath()))
				return false;
			if (target_dir.listFiles().length != 0)
				return true;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Previews the parquet meta profile when one exists for objectPath; otherwise previews the
	 * files in the local cache for that path.
	 */
	@Override
	public String getDataGrid(BaseStep nullStep, AgentArg arg, String objectPathCustom) throws Exception {
		SparkEngine se = GeneralConnectionProvider.getSparkConnection();
		se.connect();
		File metaObject = Helper.getMetaFilePathLocal(arg.getString("objectPath"));
		if (Helper.hasMetaProfile(arg.getString("objectPath"))) {
			return se.getDataGridLocalParquet(metaObject.getAbsolutePath());	
		} 
		String localFolder = data2LocalCache(arg.getString("objectPath"));
		return se.getDataGridLocal(arg, localFolder);
	}

	/**
	 * Same choice as getDataGrid: the parquet meta profile first, otherwise the cached files, read
	 * for their column list.
	 */
	@Override
	public List<Column> getColumns(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception {
		SparkEngine se = GeneralConnectionProvider.getSparkConnection();		
		se.connect();
		File metaObject = Helper.getMetaFilePathLocal(arg.getString("objectPath"));
		if (Helper.hasMetaProfile(arg.getString("objectPath"))) {
			return se.getColumnsLocalParquet(metaObject.getAbsolutePath());	
		} 
		String localFolder = data2LocalCache(arg.getString("objectPath"));
		return se.getColumnsLocal(arg, localFolder);
	}

	/**
	 * Reads the cached files into a DataFrame and runs the max-select query built from its columns
	 * over a temporary view. Returns one "name|sqlType|length|0|0|tag" string per column.
	 */
	@Override
	public List<String> getOnstageColumns(BaseStep step, AgentArg arg, String objectPath) throws Exception {

		SparkEngine se = GeneralConnectionProvider.getSparkConnection();		
		se.connect();
		String localFolder = data2LocalCache(arg.getString("objectPath"));
		Dataset<Row> df = null;
		Dataset<Row> sdf = null;
		String tmpView = "tmp_" + Helper.getGuid().toLowerCase();
		List<Column> columns = null;
		List<String> output = new ArrayList<String>();
		try {
			df = se.getDataFrameLocal(arg, localFolder);
			columns = se.getColumns(df);
			df.createOrReplaceTempView(tmpView);
			String sql = getMaxSelectQueryTemplate(columns).replace("$object", tmpView);
			sdf = se.spark.sql(sql);
			// The single result row holds one value per column, in column order; a null value
			// means no length was found, so 256 is used.
			Row row = sdf.collectAsList().get(0);
			Object tObject = null;
			for (int i = 0; i < row.size(); i++) {
				tObject = row.get(i);
				if (tObject != null) {
					columns.get(i).length = Long.parseLong(row.get(i).toString());
				} else {
					columns.get(i).length = 256L;
				}
				columns.get(i).sqlType = this.getSQLType(columns.get(i).dataType);
			}
			for (Column c : columns)
				output.add(c.columnName + "|" + c.sqlType + "|" + c.length + "|0|0|" + this.getSQLTag(c.dataType));
			return output;
		} catch (Exception e) {
			throw e;
		} finally {
			// The temporary view is dropped only when the DataFrame was created, since the view
			// cannot exist otherwise.
			if (df != null)
				se.spark.catalog().dropTempView(tmpView);
		}

	}


}
