/*
 * Exposes the local file system as a connection: it lists files and folders as MaestroDataObject
 * entries, stages them by copying, and reads or writes their contents through Spark. Listing feeds
 * the rest: the watermark overload filters the plain listing by modification time, and
 * data2LocalDir passes the listing to pullFiles, which copies only entries newer than the step's
 * current watermark. Reads use a step's Spark engine or the shared one from
 * GeneralConnectionProvider. Metadata previews and column lists prefer parquet files under
 * Helper.getMetaFilePathLocal and otherwise read the source through the engine.
 */
package org.ixveria.meta.connection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.steps.spark.core.SparkDataFrame;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;

/**
 * Connection for paths on the machine running the engine; connect and disconnect open nothing, so
 * any method can be called without setup.
 */
public class ConnectFS extends GeneralConnection {

	
	/**
	 * Creates a local file system connection
	 * @param connection_arg
	 * @param connection_type
	 * @param connection_name
	 */
	public ConnectFS(AgentArg connection_arg,String connection_type, String connection_name) {
		super(connection_arg, connection_type, connection_name);
		
	}

	/**
	 * Nothing needs opening for local paths, so this always reports success.
	 */
	@Override
	public boolean connectChild() throws Exception {
		return true;
	}
	
	@Override
	public boolean disconnectChild() {
		// Always succeeds because no resources are held.
		return true;
	}
	
	/**
	 * Lists a path: a non-directory path goes to Helper.getLocalFilesList and each returned file
	 * becomes a "File" entry, while a directory yields one entry per direct child, typed
	 * "Directory" with size 0 or "File" with its byte length. An empty directory returns null
	 * rather than an empty list.
	 */
	@Override
	public List<MaestroDataObject> getChildrenDerivative(String path) throws Exception{
		
		List<MaestroDataObject> mdoList = new ArrayList<MaestroDataObject>();
		
		String LOCAL_PATH = path;
		File pathObject = new File(LOCAL_PATH);
		
		/* Select a file */
		if( !pathObject.isDirectory() ) {
			List<File> files = Helper.getLocalFilesList(LOCAL_PATH);
			// An empty match only fails when the path itself is also missing, so an existing path
			// that matches nothing returns an empty list.
			if( files.size()==0 && !pathObject.exists()) {
				throw new Exception("File(s) not found on " + LOCAL_PATH);
			}
			for(File f : files) {
				String NAME = f.getName();
				String DISPLAY_NAME = f.getName();
				String TYPE = "File";
				String PATH = f.getAbsolutePath();
				String PARENT_PATH = f.getParentFile().getAbsolutePath();
				Long SIZE = f.length();
				Long LAST_MODIFIED_DATE = f.lastModified();
				MaestroDataObject mdo = new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE,
						LAST_MODIFIED_DATE);
				mdoList.add(mdo);
			}
		}
		
		/* Select a folder */
		if( pathObject.isDirectory()) {
			if( !pathObject.exists() ) {
				throw new Exception("Folder does not exist..");
			}
			// Only direct children are listed; subfolders appear as single entries and are not
			// descended into.
			File[] all_child = pathObject.listFiles();
			if(all_child.length==0) {
				return null;
			}
			for(File child : all_child) {
				
				if(child.isDirectory()) {
					String NAME = child.getName();
					String DISPLAY_NAME = child.getName();
					String TYPE = "Directory";
					String PATH = child.getAbsolutePath();
					String PARENT_PATH = child.getParentFile().getAbsolutePath();
					Long SIZE = 0L;
					Long LAST_MODIFIED_DATE = child.lastModified();
					MaestroDataObject mdo = new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE,
							LAST_MODIFIED_DATE);
					mdoList.add(mdo);
				} else 	if(child.isFile()) {
					String NAME = child.getName();
					String DISPLAY_NAME = child.getName();
					String TYPE = "File";
					String PATH = child.getAbsolutePath();
					String PARENT_PATH = child.getParentFile().getAbsolutePath();
					Long SIZE = child.length();
					Long LAST_MODIFIED_DATE = child.lastModified();
					MaestroDataObject mdo = new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE,
							LAST_MODIFIED_DATE);
					mdoList.add(mdo);
				}
				
				// The check runs after each add, so the list stops at MAX_METADATA_RESULT + 1
				// entries and the rest of the folder is skipped with an error logged.
				if(mdoList.size()>Helper.MAX_METADATA_RESULT) {
					this.dbLogError(null,"Max resultset reached (" + Helper.MAX_METADATA_RESULT + ")");
					break;
				}
				
			}
		}
		
		
		
		return mdoList;
		
	}
	

	@Override
	public List<MaestroDataObject> getChildrenDerivative(BaseStep step, String path, long LOW_WATERMARK, long HIGH_WATERMARK) throws Exception {
		List<MaestroDataObject> output = new ArrayList<MaestroDataObject>();
		
		 List<MaestroDataObject> simple = getChildrenDerivative(path);
		 // Covers the null returned for an empty folder so callers always get a list.
		 if(simple==null) {
			 return output;
		 }
		 for(MaestroDataObject mdo : simple) {
			 if( mdo.LAST_MODIFIED_DATE > LOW_WATERMARK && mdo.LAST_MODIFIED_DATE <= HIGH_WATERMARK  ) {
				 // Clones are returned so callers can change entries without touching the
				 // listing's objects.
				 output.add(mdo.clone());
			 }
		 }
		 
		return output;
		
	}
	
	
	/**
	 * Transfer all data from a local FS dir to target local directory
	 * @param step
	 * @param source_path
	 * @param target_dir
	 * @return
	 * @throws Exception
	 */
	public boolean data2LocalDir(BaseStep step, String source_path, File target_dir) throws Exception {
		
		
		
		// The target directory is deleted and recreated first, so files from an earlier run never
		// count toward the non-empty result below.
		try {
			
			/* Reset temp dir */
			Helper.deleteFolder(target_dir);
			if(!target_dir.exists()) {
				target_dir.mkdirs();
			}
			
			/* Connect */
			connectChild();
			
			/* Get list to be processed and copy them to target */
			if(!pullFiles(step, getChildrenDerivative(source_path),target_dir.getAbsolutePath())) {
				return false;
			}
			
			if(target_dir.listFiles().length!=0) {
				return true;
			} else {
				return false;
			}
		} catch(Exception e) {
			// The trace is printed and the exception rethrown, so callers still see the failure.
			e.printStackTrace();
			throw e;
		}
	}
	
	
	
	/**
	 * Transfer all data from spark df to target local directory
	 * @param step
	 * @param df
	 * @param se
	 * @return
	 * @throws Exception
	 */
	@Override
	public String  data2Connection(SparkDataFrame step, Dataset<Row> df, SparkEngine se) throws Exception {
		try {
			/* Direct export */
			step.dbLogInfo("Direct Export: " + step.getVarData(step.arg.getString("objectPath") ));
			
			// The engine writes the frame straight to the step's resolved objectPath; this method
			// then tidies that folder and returns null as no further location is produced.
			se.writeDataFrameLocalFS(step, df, step.arg, true, null);
			
			/* Remove empty and hidden files left by the writer */
			File dir = new File(step.getVarData( step.arg.getString("objectPath")));
			// Zero-length and hidden files the writer leaves beside the data files are deleted so
			// the folder holds only data files; subfolders are left alone.
			for(File f : dir.listFiles()) {
				if(f.isFile()) {
					if(f.length()==0) {
						f.delete();
					}
					if(f.isHidden()) {
						f.delete();
					}
				}
			}
			
			
			return null;
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		
	
	}

	
	public Dataset<Row> getDataFrame(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception{
		
		String objectPath = "";
		if(Helper.isNullOrEmptyStr(objectPathCustom)) {
			objectPath = arg.getString("objectPath");
		} else {
			objectPath = objectPathCustom;
		}
		
		if(step!=null) {
			objectPath = step.getVarData(objectPath);
		}
		
		objectPath = "file://" + objectPath;
		
		// Without a step, the shared Spark connection is used for reading.
		SparkEngine readEngine = (step!=null) ? step.job.getSparkEngine() : GeneralConnectionProvider.getSparkConnection();
		// The shared engine is connected here because no running job has set it up; a step's
		// engine is used as it is.
		if(step==null) {
			readEngine.connect();
		}
		DataFrameReader reader = readEngine.spark.read();
		
		Helper.stdInfo("Reading: " + objectPath);
		
		
		if (arg.isValue("fileFormat","Csv")) {
			
			// The separator is stored as a character code, so 44 becomes "," and 59 becomes ";".
			int iDelim = arg.getInt("sep");
			String sep = Character.toString((char) iDelim);
			
			
			reader 
			.option("sep", sep );
		
		
			// Each option below is set only when arg holds a non-default value, leaving Spark's
			// own default in force otherwise.
			if(!arg.isDefault("quote")) {
				reader 
				.option("quote", arg.getString("quote") );
			}

			if(!arg.isDefault("header")) {
				reader
				.option("header", arg.getString("header") );
			}
			
			if(!arg.isDefault("enforceSchema")) {
				reader 
				.option("enforceSchema", arg.getString("enforceSchema") );
			}
			
			if(!arg.isDefault("inferSchema")) {
				reader 
				.option("inferSchema",arg.getString("inferSchema") );
			}
			
			if(!arg.isDefault("ignoreLeadingWhiteSpace")) {
				reader 
				.option("ignoreLeadingWhiteSpace",arg.getString("ignoreLeadingWhiteSpace") );
			}
			
			if(!arg.isDefault("ignoreTrailingWhiteSpace")) {
				reader 
				.option("ignoreTrailingWhiteSpace",arg.getString("ignoreTrailingWhiteSpace") );
			}		
			
			if(!arg.isDefault("dateFormat")) {
				reader 
				.option("dateFormat",arg.getString("dateFormat") );
			}
			
			if(!arg.isDefault("timestampFormat")) {
				reader 
				.option("timestampFormat",arg.getString("timestampFormat") );
			}	
			
			if(!arg.isDefault("maxColumns")) {
				reader 
				.option("maxColumns",arg.getString("maxColumns") );
			}			
			

			if(!arg.isDefault("maxCharsPerColumn")) {
				reader 
				.option("maxCharsPerColumn",arg.getString("maxCharsPerColumn") );
			}				

			if(!arg.isDefault("mode")) {
				reader 
				.option("mode",arg.getString("mode") );
			}						

			if(!arg.isDefault("multiLine")) {
				reader 
				.option("multiLine",arg.getString("multiLine") );
			}								
			
			
			reader.csv(objectPath);
			
			
		} else if (arg.isValue("fileFormat", "Json")) {
			
			if(!arg.isDefault("primitivesAsString")) {
				reader 
				.option("primitivesAsString",arg.getString("primitivesAsString") );
			}
			
			if(!arg.isDefault("prefersDecimal")) {
				reader 
				.option("prefersDecimal",arg.getString("prefersDecimal") );
			}
			
			if(!arg.isDefault("allowComments")) {
				reader 
				.option("allowComments",arg.getString("allowComments") );
			}			
			
			if(!arg.isDefault("allowUnquotedFieldNames")) {
				reader 
				.option("allowUnquotedFieldNames",arg.getString("allowUnquotedFieldNames") );
			}			
			
			if(!arg.isDefault("allowSingleQuotes")) {
				reader
				.option("allowSingleQuotes",arg.getString("allowSingleQuotes") );
			}
			
			if(!arg.isDefault("dropFieldIfAllNull")) {
				reader 
				.option("dropFieldIfAllNull",arg.getString("dropFieldIfAllNull") );
			}
			
			if(!arg.isDefault("allowNumericLeadingZeros")) {
				reader 
				.option("allowNumericLeadingZeros",arg.getString("allowNumericLeadingZeros") );
			}	
			
			if(!arg.isDefault("dateFormat")) {
				reader 
				.option("dateFormat",arg.getString("dateFormat") );
			}
			
			if(!arg.isDefault("timestampFormat")) {
				reader 
				.option("timestampFormat",arg.getString("timestampFormat") );
			}	
			
			if(!arg.isDefault("allowBackslashEscapingAnyCharacter")) {
				reader 
				.option("allowBackslashEscapingAnyCharacter",arg.getString("allowBackslashEscapingAnyCharacter") );
			}	

			if(!arg.isDefault("allowUnquotedControlChars")) {
				reader 
				.option("allowUnquotedControlChars",arg.getString("allowUnquotedControlChars") );
			}	
			
			if(!arg.isDefault("mode")) {
				reader 
				.option("mode",arg.getString("mode") );
			}				
			
			if(!arg.isDefault("multiLine")) {
				reader 
				.option("multiLine",arg.getString("multiLine") );
			}				

			reader.json(objectPath);
		
		} else if (arg.isValue("fileFormat", "Parquet")) {
			
		
			
			reader.parquet(objectPath);
		
		} else if (arg.isValue("fileFormat", "Orc")) {
			
	
			reader.orc(objectPath);
			
		} else if (arg.isValue("fileFormat", "Avro")) {
			
			// Avro is refused with an exception before any read is attempted.
			throw new Exception("Avro read is not yet supported..");
		
		} else if (arg.isValue("fileFormat", "Text")) {
			reader.text(objectPath);
		}
		
		Dataset<Row> dataSet = reader.load(objectPath);
		return dataSet;
		
	}

	@Override
	public boolean putFiles(BaseStep step, List<MaestroDataObject> files, String path) {
		
		
		int file_counter = 0;
		long byte_counter = 0L;
		File dir = null;
		
		try {
			dir = new File( step.getVarData(path) );
			if(!dir.exists()) {
				dir.mkdirs();
			}
			
			
			for(MaestroDataObject f : files) {
				FileUtils.copyFileToDirectory(new File(f.PATH), dir);
				file_counter++;
				byte_counter = byte_counter + f.SIZE;
			}
			dbLogInfo(step,"Copied " + file_counter + " file(s) to " + path);
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Files_Staged, "" + file_counter);
			step.addMetrics("[" + connectionType + "] " + path, MetricsType.Size_Bytes_Staged, "" + byte_counter);
		} catch(Exception e) {
			e.printStackTrace();
			dbLogError(step,"Error transferring file");
			return false;
		}
		return true;
	}
	
	@Override
	public boolean cleanFiles(BaseStep step, String path) {
		
		File dir = null;
		
		try {
			dbLogInfo(step,"Cleaning: " + path);
			dir = new File(step.getVarData(path));
			if(dir.exists()) {
				FileUtils.forceDelete(dir);
				dbLogInfo(step,"Deleted: " + path);
			}
			
		} catch(Exception e) {
			dbLogError(step,"Cannot delete target path");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public String getDataGrid(BaseStep nullStep, AgentArg arg, String objectPathCustom) throws Exception {
		
		SparkEngine se = GeneralConnectionProvider.getSparkConnection();
		se.connect();
		
		File dir = Helper.getMetaFilePathLocal( arg.getString("objectPath") );
		
		boolean hasFiles = false;
		if( dir.exists() ) {
			for(File f : dir.listFiles()) {
				// One file over the limit is enough; a folder holding only files of 100 bytes or
				// less falls back to the source.
				if(f.length() > 100 ) {
					hasFiles = true;
				}
			}
		}
		
		if(hasFiles) {
			return se.getDataGridLocalParquet( dir.getAbsolutePath() );
		} else {
			return se.getDataGridLocal(arg, arg.getString("objectPath") );
		}
		
		
	}
	
	@Override
	public List<Column> getColumns(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception {
		
		SparkEngine se = GeneralConnectionProvider.getSparkConnection();
		se.connect();
		
		File dir = Helper.getMetaFilePathLocal( arg.getString("objectPath") );
		
		boolean hasFiles = false;
		if( dir.exists() ) {
			for(File f : dir.listFiles()) {
				if(f.length() > 100 ) {
					hasFiles = true;
				}
			}
		}
		
		if(hasFiles) {
			return se.getColumnsLocalParquet( dir.getAbsolutePath() );
		} else {
			return se. getColumnsLocal(arg, arg.getString("objectPath") );
		}
		
	}
	
	
	@Override
	public List<String> getOnstageColumns(BaseStep step, AgentArg arg, String objectPath) throws Exception{
		
		SparkEngine se = GeneralConnectionProvider.getSparkConnection();
		se.connect();	
		
		String localFolder = arg.getString("objectPath");
		Dataset<Row> df = null;
		Dataset<Row> sdf = null;
		
		String tmpView = "tmp_" + Helper.getGuid().toLowerCase();
		
		List<Column> columns = null;
		
		List<String> output = new ArrayList<String>();

		try {
			
			df = se.getDataFrameLocal(arg,localFolder);
			columns = se.getColumns(df);
			df.createOrReplaceTempView(tmpView);
			
			String sql = getMaxSelectQueryTemplate(columns).replace("$object", tmpView);
			sdf = se.spark.sql(sql);
			
			// The query yields one row with one value per column, in the same order as columns, so
			// index i of the row updates columns.get(i).
			Row row = sdf.collectAsList().get(0);
			
			Object tObject = null;
			//update columns info
			for(int i = 0 ; i< row.size();i++) {
				tObject = row.get(i);
				if (tObject != null) {
					// A value of "12" sets length 12; a null value, as when every value in the
					// column is null, sets length 256.
					columns.get(i).length = Long.parseLong(row.get(i).toString());
				} else {
					columns.get(i).length = 256;
				}
				columns.get(i).sqlType = getSQLType(columns.get(i).dataType);

			}
			
			for(Column c : columns) {
				output.add(c.columnName + "|" + c.sqlType + "|" + c.length + "|0|0|" + getSQLTag(c.dataType 
						)) ;
			}
			
			return output;
			
		} catch(Exception e) {
			throw e;
		} finally {
			if(df!=null) {
				// The view is dropped only if the frame was built, since createOrReplaceTempView
				// can only have run after that.
				se.spark.catalog().dropTempView(tmpView);
			}
		}
		
	}

	@Override
	public boolean pullFiles(BaseStep step, List<MaestroDataObject> remoteFiles, String target_path) {

		try {
			for(MaestroDataObject mdo: remoteFiles) {
				
				if(mdo.LAST_MODIFIED_DATE > step.getCurrentWatermark() && !new File(mdo.PATH).isDirectory() ) {
					
					FileUtils.copyFile(new File(mdo.PATH), new File(target_path + "/"+ mdo.NAME));
					step.updateNextWatermark(mdo.LAST_MODIFIED_DATE);
					
				}
				
			}
			
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
}
