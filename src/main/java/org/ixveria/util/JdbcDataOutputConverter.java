/*
 * Runs one SQL query through a named JDBC connection and streams its result set into delimited
 * text: first a header line of column names, then one line per row, with each value converted by
 * its JDBC type. The downloadData overloads write everything to the single targetFile. The
 * downloadDataToFolder overloads roll over to a new .psv file in a folder whenever the current one
 * grows past a byte limit, and they can hand each finished file to a shared parallel gzip group.
 * Every entry point runs the same order: connect, execute, set the fetch size, openWriters, write
 * the header (through writeMetaData or the cached metaDataRecord), call writeRow per row, then
 * closeWriters. The column map, writers, counters and current target file are instance state
 * shared by these methods, so calls on one instance must not overlap.
 */
package org.ixveria.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MaestroStatistics;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.OnstageRecord;
import org.ixveria.engine.metadata.OnstageRecordSpark;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelGzipCompressorNode;
import org.ixveria.engine.parallel.steps.ParallelJdbcProcessorNode;
import org.ixveria.engine.steps.general.core.GeneralOnstage;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class JdbcDataOutputConverter {

	/**
	 * Produces the row and size summaries logged through dbLogInfoFileRows; it is built from the
	 * name of the constructor's file, even after the folder methods replace targetFile.
	 */
	MaestroStatistics statistics = null;

	/**
	 * Patterns for DATE, TIME and TIMESTAMP values in writeRow; SimpleDateFormat is not
	 * thread-safe, which is one more reason calls on an instance must not overlap.
	 */
	DateFormat dateFormat = null;
	public DateFormat timeFormat = null;
	public DateFormat timeStampFormat = null;

	ResultSet rs;
	ResultSetMetaData rsmd = null;

	/**
	 * Both totals accumulate across every download call on the instance and are never reset here;
	 * sizeCount adds a file's byte length only after its writers are closed.
	 */
	public long rowCount = 0;
	public long sizeCount = 0;

	/**
	 * Used by the header, by the row joins in writeRow and by formatString; the second constructor
	 * and setDelimiter replace the delimiter.
	 */
	String delim = "|";
	String newLine = "\n";
	String escapeChar = "\\";

	int c = 0;

	FileWriter fileWriter = null;
	BufferedWriter bufferedWriter = null;
	public File targetFile = null;

	BaseStep step = null;

	String jdbcConnectionName;
	String database;
	String query;

	/**
	 * Substituted for every SQL NULL by writeRow before the value is appended.
	 */
	String NULLVALUE = "";

	public boolean isEncoded = false;
	public boolean isDquoted = false;

	long startMilliSeconds = Helper.getEpochMilliSeconds();
	
	/**
	 * Counts character values that writeRow cut to Helper.MAX_JDBC_STRING_SIZE characters.
	 */
	long overFlowCounter = 0;

	/**
	 * Maps the 1-based result-set column index to its Column; writeMetaData fills it, and writeRow
	 * reads sqlType to pick a conversion and widens length to the longest value seen.
	 */
	public HashMap<Integer, Column> jdbcColumnMap = null;
		
	/**
	 * One output line, reused for every row; writeRow clears it with setLength(0) instead of
	 * allocating a new builder per row.
	 */
	StringBuilder rowValue = new StringBuilder();

	String tupleValue = "";

	boolean rowPrinted = false;
	
	/**
	 * Rows per driver round trip, passed to setFetchSize; the ParallelJdbcProcessorNode overload
	 * may override it from $FETCH_SIZE. PROGRESS_METRICS is the row interval for ticker updates in
	 * the folder methods and can be overridden from $PROGRESS_METRICS.
	 */
	public int FETCH_SIZE = 1000;
	int PROGRESS_METRICS = 500000;

	/**
	 * local_file must be non-null, because its name is used for the statistics even by the folder
	 * methods that later replace targetFile. A job of type JobTypes.SYNAPSE switches on
	 * double-quoting, which makes formatString ignore rawFormat. The null check always creates a
	 * new map here, since the field starts as null.
	 */
	public JdbcDataOutputConverter( BaseStep base_step, 
			             		    File local_file,
			             		    String jdbc_connection_name,
			             		    String catalog,
			             		    String query_in,
			             		    boolean is_encoded) {

		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.timeFormat = new SimpleDateFormat("HH:mm:ss");   
		this.timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.targetFile = local_file;
		this.statistics = new MaestroStatistics( this.targetFile.getName());
		this.step = base_step;
		this.jdbcConnectionName = jdbc_connection_name;
		this.database = catalog;
		this.query = query_in;
		this.isEncoded = is_encoded;
		if ( base_step.job.jobType == JobTypes.SYNAPSE ) {
			this.isDquoted = true;
		}
		if ( this.jdbcColumnMap == null ) {
			this.jdbcColumnMap = new HashMap<Integer, Column>();
		}

	}

	/**
	 * Same setup as the other constructor, then replaces the default "|" delimiter; formatString
	 * and quoteString also delete the delimiter from character values, so changing it changes what
	 * is removed from data as well as how fields are joined.
	 */
	public JdbcDataOutputConverter( BaseStep base_step, 
									File local_file,
									String jdbc_connection_name,
									String catalog,
									String query_in,
									String delimiter,
									boolean is_encoded) {

		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.timeFormat = new SimpleDateFormat("HH:mm:ss");   
		this.timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.targetFile = local_file;
		this.statistics = new MaestroStatistics( this.targetFile.getName());
		this.step = base_step;
		this.jdbcConnectionName = jdbc_connection_name;
		this.database = catalog;
		this.query = query_in;
		this.isEncoded = is_encoded;		
		if ( base_step.job.jobType == JobTypes.SYNAPSE ) {
			this.isDquoted = true;
		}
		if ( this.jdbcColumnMap == null ) {
			this.jdbcColumnMap = new HashMap<Integer, Column>();
		}
		this.delim = delimiter;
	}

	boolean displayedQueryTime = false;
	/**
	 * When true and isDquoted is false, character values are written as the driver returned them,
	 * apart from NULL substitution and truncation, with no escaping of delimiters or line breaks.
	 */
	public boolean rawFormat = false;
	
	/**
	 * Downloads the whole result into targetFile and returns true on success, or false on a halt
	 * or any exception; errors are logged through this.step and never rethrown. The query text
	 * goes through this.step.getVarData, so the constructor's step is used for that, not
	 * requestorStep.
	 */
	public boolean downloadData( BaseStep requestorStep ) {

		JdbcConnection jc = null;

		try {

			jc = PG.jdbcConnectionManager.getJdbcConnection( this.jdbcConnectionName );

			jc.connect( requestorStep, this.database);

			long start_time = Helper.getEpochSeconds();

			requestorStep.info("SQL_Issued: " + this.query );
			
			this.rs = jc.getResultSet( this.database, this.step.getVarData( this.query ));
	
			jc.setFetchSize( requestorStep, this.rs, FETCH_SIZE);

			
			this.openWriters();
			this.writeMetaData();
						
			// The first row is handled on its own so the time to first row can be logged; the halt
			// check runs only in the loop below, from the second row on.
			if (rs.next()) {

				writeRow();
				this.rowCount++;
				
				requestorStep.info("SQL_FirstRowTime: " + ( Helper.getEpochSeconds() - start_time  ) + " second(s)" );
				
			}
			
			while (rs.next()) {

				writeRow();
				rowCount++;

				// Returning here still runs the finally block, which closes the writers; the
				// partly written file stays in place, and the summary and DataFileReady lines are
				// not logged.
				if ( this.step.haltRequested) {
					requestorStep.dbLogError( "Stop detected during data download");
					return false;
				}
				
			}
			
			// The writers are closed before targetFile.length() is read, so buffered text is
			// flushed and counted; the finally block closes them again, which closeWriters
			// tolerates.
			this.closeWriters();
			this.step.dbLogInfoFileRows( statistics.print(rowCount, targetFile.length()), targetFile.length(), rowCount);
			sizeCount += targetFile.length();
			
			requestorStep.info("DataFileReady: " + targetFile.getName() );
			return true;

		} catch (Exception e) {

			e.printStackTrace();
			// Logging is guarded on its own, so a failure while reporting cannot replace the false
			// result.
			try {
				this.step.dbLogError( "Failed: " + e.getMessage());
			} catch (Exception eSub) {
			}

			return false;
		} finally {
			// Runs on success, halt and failure alike; jc is still null here if getJdbcConnection
			// failed.
			this.closeWriters();
			Helper.unlock(jc, rs);
		}
	}

	/**
	 * Same flow as the BaseStep overload, with requestorStep used for info and halt logging. In
	 * addition, the finally block records row and byte metrics keyed as database.schema.table from
	 * requestorStep.tableStep. On a failure path sizeCount has not been increased for this file,
	 * so Size_Bytes reports only earlier totals.
	 */
	public boolean downloadData( GeneralOnstage requestorStep ) {

		JdbcConnection jc = null;

		try {

			jc = PG.jdbcConnectionManager.getJdbcConnection( this.jdbcConnectionName );

			jc.connect( requestorStep, this.database);

			long start_time = Helper.getEpochSeconds();

			requestorStep.info("SQL_Issued: " + this.query );
			
			this.rs = jc.getResultSet( this.database, this.step.getVarData( this.query ));
	
			jc.setFetchSize( requestorStep, this.rs, FETCH_SIZE);

			
			this.openWriters();
			this.writeMetaData();
						
			if (rs.next()) {

				writeRow();
				this.rowCount++;
				
				requestorStep.info("SQL_FirstRowTime: " + ( Helper.getEpochSeconds() - start_time  ) + " second(s)" );
				
			}
			
			while (rs.next()) {

				writeRow();
				rowCount++;

				if ( this.step.haltRequested) {
					requestorStep.dbLogError( "Stop detected during data download");
					return false;
				}
				
			}
			
			this.closeWriters();
			
			this.step.dbLogInfoFileRows( statistics.print(rowCount, targetFile.length()), targetFile.length(), rowCount);
			sizeCount += targetFile.length();
			
			requestorStep.info("DataFileReady: " + targetFile.getName() );
			return true;

		} catch (Exception e) {

			e.printStackTrace();
			try {
				this.step.dbLogError( "Failed: " + e.getMessage());
			} catch (Exception eSub) {
			}

			return false;
		} finally {
			this.closeWriters();
			this.step.addMetrics( requestorStep.tableStep.database + "." + requestorStep.tableStep.schema + "." + requestorStep.tableStep.table, MetricsType.Rows_Downloaded, "" + rowCount, targetFile.getName() );
			this.step.addMetrics( requestorStep.tableStep.database + "." + requestorStep.tableStep.schema + "." + requestorStep.tableStep.table, MetricsType.Size_Bytes, "" + sizeCount, targetFile.getName() );

			Helper.unlock(jc, rs);
		}
	}

	/**
	 * Shared by every folder download on this instance; finished files are added as gzip nodes,
	 * and its exit status decides the result when compressing.
	 */
	ParallelGroupNode parallelCompressor = new ParallelGroupNode(4);	
	
	/**
	 * Writes the result as a series of .psv files in localFolder, each starting with the header.
	 * Returns true when all rows are written and, if isCompress is set, the compressor group ends
	 * COMPLETE. A halt is turned into an exception so it takes the failure path: logged, writers
	 * closed, metrics recorded, false returned. bufferSize is compared with the on-disk length
	 * after each row from the second on; text still held in the BufferedWriter is not counted yet.
	 */
	public boolean downloadDataToFolder(OnstageRecord requestorStep, File localFolder, long bufferSize, boolean isCompress) throws Exception {

		List<String> filesList = new ArrayList<String>();
		JdbcConnection jc = null;
		long localRows = 0;
		
		try {
			
			long start_time = Helper.getEpochSeconds();
			
			jc = PG.jdbcConnectionManager.getJdbcConnection( this.jdbcConnectionName );

			jc.connect( requestorStep, this.database);

			requestorStep.info("SQL_Issued: " + this.query );
			
			this.rs = jc.getResultSet( this.database, this.step.getVarData( this.query ));

			jc.setFetchSize(requestorStep.step, this.rs, FETCH_SIZE);
			
			// mkdir creates only the last path level and its result is ignored; an existing folder
			// is fine, and a missing parent shows up when openWriters fails.
			localFolder.mkdir();
			
			// Names follow <folder>/<folderName>_<counter>.psv; for example, folder /data/orders
			// gives /data/orders/orders_<counter>.psv, with Helper.getGuidCounter supplying the
			// suffix.
			this.targetFile = new File( localFolder.getAbsolutePath() + "/" + localFolder.getName() + "_" + Helper.getGuidCounter() + ".psv" );

			this.openWriters();

			// The header is built from result-set metadata only while metaDataRecord is empty;
			// after that the cached text is written. A reused instance therefore keeps the column
			// map from its earlier result set and relies on the new query having the same columns.
			if ( this.metaDataRecord.length() <= 0) {
				this.writeMetaData();
			} else {
				this.bufferedWriter.write(this.metaDataRecord);
			}
			
			filesList.add( this.targetFile.getAbsolutePath() );
			
			// A missing or non-numeric $PROGRESS_METRICS leaves the current interval in place.
			try {
				PROGRESS_METRICS = Integer.parseInt( requestorStep.step.getVarData("$PROGRESS_METRICS") );
			} catch (Exception e) {	
			}
			
			if (rs.next()) {

				writeRow();
				this.rowCount++;
				
				requestorStep.info("SQL_FirstRowTime: " + ( Helper.getEpochSeconds() - start_time  ) + " second(s)" );
				requestorStep.step.addTicker("File", "1", targetFile.getName());
								
			}
			
			while ( rs.next()) {

				writeRow();
				rowCount++;				

				localRows++;
				
				if ( this.step.haltRequested) {
					this.step.dbLogError( "Stop detected during data download");
					throw new Exception("Halt detected");
				}

				// Roll-over: log the finished file's rows, close it so its full length is counted,
				// queue it for compression only once it is complete, then open the next file with
				// the same header. localRows restarts at zero for the new file.
				if ( this.targetFile.length() > bufferSize ) {

					this.step.dbLogInfoFileRows( this.statistics.printTag( this.targetFile.getName(), localRows, this.targetFile.length() ), this.targetFile.length(), localRows);
					localRows = 0;

					this.closeWriters();

					this.sizeCount += targetFile.length();

					if ( isCompress) {
						ParallelGzipCompressorNode node = new ParallelGzipCompressorNode( this.step, this.targetFile.getName(), new File( this.targetFile.getAbsolutePath() ));
						parallelCompressor.addNodeStart( node );
					}

					this.targetFile = new File( localFolder.getAbsolutePath() + "/" + localFolder.getName() + "_" + Helper.getGuidCounter() + ".psv" );

					this.openWriters();
					
					if ( this.metaDataRecord.length() <= 0) {
						this.writeMetaData();
					} else {
						this.bufferedWriter.write(this.metaDataRecord);
					}
					
					filesList.add( this.targetFile.getAbsolutePath() );
				}
				
				// rowCount includes the first row and earlier calls, so with the default 500000
				// the ticker moves at cumulative rows 500000, 1000000 and so on.
				if ( this.rowCount % PROGRESS_METRICS == 0) {
					requestorStep.step.updateTicker("File", ""+rowCount, targetFile.getName());
				}

			}

			
			// The last file is closed and counted here, because the loop rolls over only when the
			// limit is crossed.
			this.closeWriters();

			this.sizeCount += targetFile.length();

			requestorStep.step.updateTicker("File", ""+rowCount, targetFile.getName());
			
			if ( isCompress) {
				ParallelGzipCompressorNode node = new ParallelGzipCompressorNode( this.step, this.targetFile.getName(), new File( this.targetFile.getAbsolutePath() ));
				parallelCompressor.addNodeStart( node );
			}
			
			requestorStep.info("DataFileReady: " + targetFile.getName() );
			
			// Without compression the result is already true; with it, success also requires the
			// group's exit status to be COMPLETE, so any other status returns false even though
			// every .psv file was written.
			if ( isCompress == false ) {
				return true;				
			} else {
				
				if ( parallelCompressor.getExitStatus() == MaestroState.COMPLETE) {
					requestorStep.info("DataFileCompressed: " + targetFile.getName() );
					return true;				
				} else {
					return false;
				}
				
			}

		} catch (Exception e) {

			e.printStackTrace();
			try {
				this.step.dbLogError( "Failed: " + e.getMessage());
			} catch (Exception eSub) {
			}

			return false;
		} finally {
			this.closeWriters();
			// Metrics are recorded even on failure, keyed as
			// targetCatalog.targetSchema.targetTable and labelled with whichever file was current.
			this.step.addMetrics(requestorStep.targetCatalog + "." + requestorStep.targetSchema + "." + requestorStep.targetTable, MetricsType.Rows_Downloaded, "" + rowCount, targetFile.getName());
			this.step.addMetrics(requestorStep.targetCatalog + "." + requestorStep.targetSchema + "." + requestorStep.targetTable, MetricsType.Size_Bytes, "" + sizeCount, targetFile.getName());
			Helper.unlock(jc, rs);
		}
	}

	/**
	 * Identical to the OnstageRecord overload, except that metrics are keyed by
	 * requestorStep.targetObject.
	 */
	public boolean downloadDataToFolder(OnstageRecordSpark requestorStep, File localFolder, long bufferSize, boolean isCompress) throws Exception {

		List<String> filesList = new ArrayList<String>();
		JdbcConnection jc = null;
		long localRows = 0;
		
		try {
			
			long start_time = Helper.getEpochSeconds();
			
			jc = PG.jdbcConnectionManager.getJdbcConnection( this.jdbcConnectionName );

			jc.connect( requestorStep, this.database);

			requestorStep.info("SQL_Issued: " + this.query );
			
			this.rs = jc.getResultSet( this.database, this.step.getVarData( this.query ));

			jc.setFetchSize(requestorStep.step, this.rs, FETCH_SIZE);
			
			localFolder.mkdir();
			
			this.targetFile = new File( localFolder.getAbsolutePath() + "/" + localFolder.getName() + "_" + Helper.getGuidCounter() + ".psv" );

			this.openWriters();

			if ( this.metaDataRecord.length() <= 0) {
				this.writeMetaData();
			} else {
				this.bufferedWriter.write(this.metaDataRecord);
			}
			
			filesList.add( this.targetFile.getAbsolutePath() );
			
			try {
				PROGRESS_METRICS = Integer.parseInt( requestorStep.step.getVarData("$PROGRESS_METRICS") );
			} catch (Exception e) {	
			}
			
			if (rs.next()) {

				writeRow();
				this.rowCount++;
				
				requestorStep.info("SQL_FirstRowTime: " + ( Helper.getEpochSeconds() - start_time  ) + " second(s)" );
				requestorStep.step.addTicker("File", "1", targetFile.getName());
								
			}
			
			while ( rs.next()) {

				writeRow();
				rowCount++;				

				localRows++;
				
				if ( this.step.haltRequested) {
					this.step.dbLogError( "Stop detected during data download");
					throw new Exception("Halt detected");
				}

				if ( this.targetFile.length() > bufferSize ) {

					this.step.dbLogInfoFileRows( this.statistics.printTag( this.targetFile.getName(), localRows, this.targetFile.length() ), this.targetFile.length(), localRows);
					localRows = 0;

					this.closeWriters();

					this.sizeCount += targetFile.length();

					if ( isCompress) {
						ParallelGzipCompressorNode node = new ParallelGzipCompressorNode( this.step, this.targetFile.getName(), new File( this.targetFile.getAbsolutePath() ));
						parallelCompressor.addNodeStart( node );
					}

					this.targetFile = new File( localFolder.getAbsolutePath() + "/" + localFolder.getName() + "_" + Helper.getGuidCounter() + ".psv" );

					this.openWriters();
					
					if ( this.metaDataRecord.length() <= 0) {
						this.writeMetaData();
					} else {
						this.bufferedWriter.write(this.metaDataRecord);
					}
					
					filesList.add( this.targetFile.getAbsolutePath() );
				}
				
				if ( this.rowCount % PROGRESS_METRICS == 0) {
					requestorStep.step.updateTicker("File", ""+rowCount, targetFile.getName());
				}

			}

			
			this.closeWriters();

			this.sizeCount += targetFile.length();

			requestorStep.step.updateTicker("File", ""+rowCount, targetFile.getName());
			
			if ( isCompress) {
				ParallelGzipCompressorNode node = new ParallelGzipCompressorNode( this.step, this.targetFile.getName(), new File( this.targetFile.getAbsolutePath() ));
				parallelCompressor.addNodeStart( node );
			}
			
			requestorStep.info("DataFileReady: " + targetFile.getName() );
			
			if ( isCompress == false ) {
				return true;				
			} else {
				
				if ( parallelCompressor.getExitStatus() == MaestroState.COMPLETE) {
					requestorStep.info("DataFileCompressed: " + targetFile.getName() );
					return true;				
				} else {
					return false;
				}
				
			}

		} catch (Exception e) {

			e.printStackTrace();
			try {
				this.step.dbLogError( "Failed: " + e.getMessage());
			} catch (Exception eSub) {
			}

			return false;
		} finally {
			this.closeWriters();
			this.step.addMetrics(requestorStep.targetObject, MetricsType.Rows_Downloaded, "" + rowCount, targetFile.getName());
			this.step.addMetrics(requestorStep.targetObject, MetricsType.Size_Bytes, "" + sizeCount, targetFile.getName());
			Helper.unlock(jc, rs);
		}
	}

	/**
	 * Same roll-over flow, driven by a parallel worker node. FETCH_SIZE and PROGRESS_METRICS are
	 * read from the record's step variables, tickers are named by requestorStep.alias, and the
	 * metrics key comes from requestorStep.record. No SQL_Issued line is logged here; the
	 * first-row message reports the fetch size instead.
	 */
	public boolean downloadDataToFolder(ParallelJdbcProcessorNode requestorStep, File localFolder, long bufferSize, boolean isCompress) throws Exception {

		List<String> filesList = new ArrayList<String>();
		JdbcConnection jc = null;
		long localRows = 0;
		
		try {
			
			long start_time = Helper.getEpochSeconds();
			
			jc = PG.jdbcConnectionManager.getJdbcConnection( this.jdbcConnectionName );

			jc.connect( requestorStep, this.database);

			this.rs = jc.getResultSet( this.database, this.step.getVarData( this.query ));

			// Parsing before setFetchSize is what lets $FETCH_SIZE take effect; an invalid value
			// keeps the current one.
			try {
				FETCH_SIZE = Integer.parseInt( requestorStep.record.step.getVarData("$FETCH_SIZE") );
			} catch (Exception e) {	
			}
			
			try {
				PROGRESS_METRICS = Integer.parseInt( requestorStep.record.step.getVarData("$PROGRESS_METRICS") );
			} catch (Exception e) {	
			}
			
			jc.setFetchSize(requestorStep.step, this.rs, FETCH_SIZE);
			
			localFolder.mkdir();
			
			this.targetFile = new File( localFolder.getAbsolutePath() + "/" + localFolder.getName() + "_" + Helper.getGuidCounter() + ".psv" );

			this.openWriters();

			if ( this.metaDataRecord.length() <= 0) {
				this.writeMetaData();
			} else {
				this.bufferedWriter.write(this.metaDataRecord);
			}
			
			filesList.add( this.targetFile.getAbsolutePath() );
			
			
			if (rs.next()) {

				writeRow();
				this.rowCount++;
				
				requestorStep.info("FetchSizeSet: " + FETCH_SIZE  + ", SQL_FirstRowTime: " + ( Helper.getEpochSeconds() - start_time  ) + " second(s)");
				
				requestorStep.record.step.addTicker(requestorStep.alias, "1", targetFile.getName());
								
			}
			
			while ( rs.next()) {

				writeRow();
				rowCount++;				

				localRows++;
				
				if ( this.step.haltRequested) {
					requestorStep.dbLogError( "Stop detected during data download");
					throw new Exception("Halt detected");
				}

				if ( this.targetFile.length() > bufferSize ) {

					this.step.dbLogInfoFileRows( this.statistics.printTag( this.targetFile.getName(), localRows, this.targetFile.length() ), this.targetFile.length(), localRows);
					localRows = 0;

					this.closeWriters();

					this.sizeCount += targetFile.length();

					if ( isCompress) {
						ParallelGzipCompressorNode node = new ParallelGzipCompressorNode( this.step, this.targetFile.getName(), new File( this.targetFile.getAbsolutePath() ));
						parallelCompressor.addNodeStart( node );
					}

					this.targetFile = new File( localFolder.getAbsolutePath() + "/" + localFolder.getName() + "_" + Helper.getGuidCounter() + ".psv" );

					this.openWriters();
					
					if ( this.metaDataRecord.length() <= 0) {
						this.writeMetaData();
					} else {
						this.bufferedWriter.write(this.metaDataRecord);
					}
					
					filesList.add( this.targetFile.getAbsolutePath() );
				}
				
				if ( this.rowCount % PROGRESS_METRICS == 0) {
					requestorStep.record.step.updateTicker(requestorStep.alias, ""+rowCount, targetFile.getName());
				}

			}

			
			this.closeWriters();

			this.sizeCount += targetFile.length();

			requestorStep.record.step.updateTicker(requestorStep.alias, ""+rowCount, targetFile.getName());
			
			if ( isCompress) {
				requestorStep.info("Compressing: " + targetFile.getName() );
				ParallelGzipCompressorNode node = new ParallelGzipCompressorNode( this.step, this.targetFile.getName(), new File( this.targetFile.getAbsolutePath() ));
				parallelCompressor.addNodeStart( node );
			}
			
			requestorStep.info("DataFileReady: " + targetFile.getName() );
			
			if ( isCompress == false ) {
				return true;				
			} else {
				
				if ( parallelCompressor.getExitStatus() == MaestroState.COMPLETE) {
					requestorStep.info("DataFileCompressed: " + targetFile.getName() );
					return true;				
				} else {
					return false;
				}
				
			}

		} catch (Exception e) {

			e.printStackTrace();
			try {
				this.step.dbLogError( "Failed: " + e.getMessage());
			} catch (Exception eSub) {
			}

			return false;
		} finally {
			this.closeWriters();
			this.step.addMetrics(requestorStep.record.targetCatalog + "." + requestorStep.record.targetSchema + "." + requestorStep.record.targetTable, MetricsType.Rows_Downloaded, "" + rowCount, targetFile.getName());
			this.step.addMetrics(requestorStep.record.targetCatalog + "." + requestorStep.record.targetSchema + "." + requestorStep.record.targetTable, MetricsType.Size_Bytes, "" + sizeCount, targetFile.getName());
			Helper.unlock(jc, rs);
		}
	}

	/**
	 * Cached header line, without a line break, reused for every roll-over file and for later
	 * calls on the instance.
	 */
	String metaDataRecord = "";
	
	/**
	 * Reads the result-set metadata, stores each column's JDBC type, display size and scale in
	 * jdbcColumnMap, and writes the names joined by delim with no trailing line break, since each
	 * row starts with its own line break. Display size is capped at Helper.MAX_JDBC_STRING_SIZE.
	 * Any failure, including a write error, is rethrown as one generic exception without the
	 * original cause.
	 */
	void writeMetaData() throws Exception {

		String cName = "";
		
		try {
			
			rsmd = rs.getMetaData();
			
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				cName = rsmd.getColumnName(i);
								
				int cType = rsmd.getColumnType(i);
				int cLength = rsmd.getColumnDisplaySize(i);
				int cScale = rsmd.getScale(i);
				
				Column c = new Column( cName, "NULL");
				
				c.sqlType = cType;
				c.length = cLength;
				if ( c.length > Helper.MAX_JDBC_STRING_SIZE ) {
					c.length = Helper.MAX_JDBC_STRING_SIZE;
				}
				
				c.scale = cScale;
				
				this.jdbcColumnMap.put(i, c);
				
				// Index 1 starts the line without a delimiter, so a three-column result gives a
				// header such as id|name|price.
				if (i == 1) {
					bufferedWriter.write(cName);
					metaDataRecord = cName;
				} else {
					metaDataRecord += delim + cName;
					bufferedWriter.write(delim + cName);
				}
			}

		} catch (Exception e) {
			throw new Exception("Cannot initialize metadata..");
		}
	}
	
	long tupleLength = 0;
	
	/**
	 * Builds one line from the current row in column order, converting each value by the sqlType
	 * captured in writeMetaData, and writes it preceded by a line break. Types not listed below,
	 * such as BINARY or ARRAY, become an empty field.
	 */
	void writeRow() throws Exception {

		try {

			rowValue.setLength(0);
			
			for (c = 1; c < this.jdbcColumnMap.size() + 1 ; c++) {


				// BIT and BOOLEAN become "1" when Helper.isTrue accepts the driver's string and
				// "0" otherwise.
				if (this.jdbcColumnMap.get(c).sqlType == Types.BIT) {
					
					tupleValue  = rs.getString(c);
					
					if ( rs.wasNull() ) {
						tupleValue = NULLVALUE;
					} else {
						
						if (Helper.isTrue( tupleValue )) {
							tupleValue = "1";
						} else {
							tupleValue = "0";
						}
					}
				} else if (this.jdbcColumnMap.get(c).sqlType == Types.BOOLEAN) {
					
					tupleValue  = rs.getString(c);
					
					if ( rs.wasNull() ) {
						tupleValue = NULLVALUE;
					} else {
						
						if (Helper.isTrue( tupleValue )) {
							tupleValue = "1";
						} else {
							tupleValue = "0";
						}
					}
				} else if (( this.jdbcColumnMap.get(c).sqlType == Types.TINYINT) ||  
						   ( this.jdbcColumnMap.get(c).sqlType == Types.SMALLINT) ||		
						   ( this.jdbcColumnMap.get(c).sqlType == Types.INTEGER) ||
						   ( this.jdbcColumnMap.get(c).sqlType == Types.BIGINT) ||
						   ( this.jdbcColumnMap.get(c).sqlType == Types.DECIMAL) ||
						   ( this.jdbcColumnMap.get(c).sqlType == Types.REAL) ||
						   ( this.jdbcColumnMap.get(c).sqlType == Types.FLOAT) ||
						   ( this.jdbcColumnMap.get(c).sqlType == Types.DOUBLE) ||
						   ( this.jdbcColumnMap.get(c).sqlType == Types.NUMERIC)) {
					
					// Numeric types keep the driver's own string form, with no delimiter or
					// line-break handling.
					tupleValue  = rs.getString(c);
					
					if ( rs.wasNull() ) {
						tupleValue = NULLVALUE;
					}
					
				} else if ((this.jdbcColumnMap.get(c).sqlType == Types.CHAR) ||
						( this.jdbcColumnMap.get(c).sqlType == Types.VARCHAR) ||
						( this.jdbcColumnMap.get(c).sqlType == Types.LONGVARCHAR) ||
						( this.jdbcColumnMap.get(c).sqlType == Types.REF) ||
						( this.jdbcColumnMap.get(c).sqlType == Types.ROWID) ||
						( this.jdbcColumnMap.get(c).sqlType == Types.NCHAR) ||
						( this.jdbcColumnMap.get(c).sqlType == Types.NVARCHAR) ||
						( this.jdbcColumnMap.get(c).sqlType == Types.LONGNVARCHAR) ||
						( this.jdbcColumnMap.get(c).sqlType == Types.SQLXML)) {
					
					tupleValue = rs.getString(c);

					if (rs.wasNull()) {
						tupleValue = NULLVALUE;
					} else {
						
						// Truncation counts Java characters, so a cut value can still exceed
						// MAX_JDBC_STRING_SIZE in UTF-8 bytes and widen the column length below.
						if ( tupleValue.length() > Helper.MAX_JDBC_STRING_SIZE ) {
							tupleValue = tupleValue.substring(0, Helper.MAX_JDBC_STRING_SIZE );
							overFlowCounter++;
						}
					}

					// NULL values are passed through encoding/formatting as well
					if ( isEncoded) {
						tupleValue = Crypt.encodeStr(tupleValue);
					} else {
						tupleValue = formatString(tupleValue);
					}
				} else if (this.jdbcColumnMap.get(c).sqlType == Types.DATE) {
					
					// getString is called first only so wasNull can be checked; the value is then
					// read again as a Date and formatted as yyyy-MM-dd.
					tupleValue = rs.getString(c);
					
					if ( rs.wasNull() ) {
						tupleValue = NULLVALUE;
					} else {
						tupleValue = dateFormat.format(rs.getDate(c));
					}
					
				} else if (this.jdbcColumnMap.get(c).sqlType == Types.TIMESTAMP) {

					tupleValue = rs.getString(c);
					
					if ( rs.wasNull() ) {
						tupleValue = NULLVALUE;
					} else {
						// The yyyy-MM-dd HH:mm:ss pattern drops any fractional seconds.
						tupleValue = this.timeStampFormat.format(rs.getTimestamp(c));
					}

				} else if (this.jdbcColumnMap.get(c).sqlType == Types.TIME) {
					
					tupleValue = rs.getString(c);
					
					if ( rs.wasNull() ) {
						tupleValue = NULLVALUE;
					} else {
						tupleValue = timeFormat.format(rs.getTime(c));
					}
						
				} else {
					tupleValue = "";
				}

				
				// Column length grows to the largest UTF-8 byte length of any written value,
				// including text added by formatting such as <nl>, so it can end above the cap
				// applied in writeMetaData.
				tupleLength = tupleValue.getBytes(StandardCharsets.UTF_8).length;
				
				Column mapC = this.jdbcColumnMap.get(c);
				if (tupleLength > mapC.length) {
					mapC.length  = tupleLength;
				}
				
				if (c == 1) {
					rowValue.append(tupleValue);
				} else {
					rowValue.append(this.delim + tupleValue);
				}

				
			}

            // The leading line break separates this row from the header or the previous row, so
            // the file never ends with a line break.
            this.bufferedWriter.write( "\n" +  rowValue.toString() );
			
			
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Each close is guarded on its own, so a null or already closed writer is ignored; it runs
	 * before every read of targetFile.length(). Closing the BufferedWriter also closes the
	 * FileWriter beneath it.
	 */
	void closeWriters() {

		try {
			bufferedWriter.close();
		} catch (Exception e) {
		}

		try {
			fileWriter.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Creates a fresh writer pair over targetFile, truncating any existing file of that name. The
	 * caller sets targetFile first and closes the previous pair, since the old references are
	 * overwritten.
	 */
	boolean openWriters() throws Exception {

		try {

			fileWriter = new FileWriter(targetFile);
			bufferedWriter = new BufferedWriter(fileWriter);

			return true;

		} catch (Exception e) {
			throw e;
		}
	}
 
	/**
	 * Keeps only ASCII, removes control characters other than carriage return, line feed and tab,
	 * then removes every \p{C} character, which in Java also removes those three, and finally
	 * trims.
	 */
	private String getPrintable(String text){
        text = text.replaceAll("[^\\x00-\\x7F]", ""); // remove non-ASCII characters
        text = text.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", ""); // remove control characters
        text = text.replaceAll("\\p{C}", ""); // remove invisible characters
        return text.trim();
    }
	
	/**
	 * Escaping for character values, in which the double-quote path wins over rawFormat.
	 * Otherwise, carriage return, the escape text and line breaks become <cr>, <esc> and <nl>, the
	 * delimiter is deleted, double quotes become <dq>, and getPrintable strips the rest; for
	 * example, say "Hi"|x plus a newline becomes say <dq>Hi<dq>x<nl>.
	 */
	public String formatString(String data) {

		if ( this.isDquoted) {
			return quoteString( data );
		}

		if ( this.rawFormat ) {
			return data;
		}
		
		return getPrintable( data.replace("\r", "<cr>").replace(this.escapeChar, "<esc>").replace(this.newLine, "<nl>").trim().replace(delim, "").trim().replace("\"", "<dq>").trim() );

		
	}
	
	/**
	 * Null or empty input returns an empty string with no quotes. Otherwise the same replacements
	 * run, except that the escape text becomes <es>, and then Helper.dQuoteStr wraps the result.
	 * getPrintable is not applied, so non-ASCII text is kept.
	 */
	String quoteString(String data) {

		if ( data == null ) {
			return "";
		} else if ( data.length() == 0) {
			return "";
		} else {
			return Helper.dQuoteStr( data.replace("\r", "<cr>").replace(this.escapeChar, "<es>").replace(this.newLine, "<nl>").replace(delim, "").trim().replace("\"", "<dq>").trim() );			
		}
	}

	/**
	 * @return the delim
	 */
	public String getDelimiter() {
		return delim;
	}

	/**
	 * @param delim_in the delim to set
	 */
	public void setDelimiter(String delim_in) {
		// Takes effect for rows and headers written afterwards; a header already cached in
		// metaDataRecord keeps the old delimiter.
		this.delim = delim_in;
	}

	
}
