/*
 * Streams the rows of one SQL query from a JDBC source into a chain of delimited text files,
 * replacing quote and separator characters in text values, and hands each finished file to the
 * owning JdbcSource step for loading. execute calls download, which opens the first file, runs the
 * query, reads column metadata into jdbcColumnMap and the header string, then writes rows one at a
 * time through writeRow. Whenever the characters written to the current file pass
 * step.LOAD_SIZE_BYTES, startLoadThread closes and submits that file and openWriters starts the
 * next one. Counters, writers and the result set are instance fields shared by these methods, so
 * one instance serves one download at a time.
 */
package org.ixveria.engine.parallel.steps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.steps.pipeline.core.JdbcSource;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelJdbcSourceSanitizedQuick extends ParallelNode {
	String sql = "";
	JdbcSource step = null;
	
	public ParallelJdbcSourceSanitizedQuick(JdbcSource base_step, String alias_name, String source_sql) {
		super(base_step, alias_name);
		step = base_step;
		sql = source_sql;
	}

	/**
	 * Maps the boolean outcome of download to COMPLETE or FAILED; an exception escaping it also
	 * ends as FAILED.
	 */
	public MaestroState execute() {
		JdbcConnection jc = null;		
		try {
			if (download())
				return MaestroState.COMPLETE;
			else
				return MaestroState.FAILED;	
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			Helper.unlock(jc);
		}
		return MaestroState.FAILED;
		
	}
	
	ResultSet rs;
	ResultSetMetaData rsmd = null;
	long rowNumberTotal = 0;
	long rowNumberCurrent = 0;
	/**
	 * Both byte counters add the length of each value string only, so delimiters, line breaks and
	 * postPartAppend are not counted, and they count characters rather than encoded bytes.
	 */
	long byteSizeTotal = 0;
	long byteSizeCurrent = 0;
	String newLine = "\n";
	String NULLVALUE = "";
	public File loadFile = null;
	FileWriter fileWriter  = null;
	BufferedWriter bufferedWriter  = null;
	
	long processStart = 0;
	long downloadStart = 0;
	boolean download() {
		JdbcConnection jc = null;
		try {
			openWriters();
			jc = PG.jdbcConnectionManager.getJdbcConnection(step.sourceConnection);
			jc.connect(step, step.sourceCatalog);
			processStart = Helper.getEpochSeconds();
			rs = jc.getResultSet(step.sourceCatalog, step.getVarData(sql));
			try {
				// The fetch size is only a hint that some drivers reject; a failure here is
				// ignored so the query still streams.
				rs.setFetchSize(step.fetchSize);
			}catch(Exception e) {}
			
			initMetaData();
			// The header line is written without a line break, which is why writeRow begins every
			// row with one when isHeader is set.
			if (step.isHeader) {
				bufferedWriter.write(columnsList.toLowerCase());
			}
			
			// The first row is written outside the loop so its arrival time can be logged; it is
			// never checked for a halt or a roll-over.
			if (rs.next()) {
				writeRow();
				step.addTicker(step.sourceSchema + "." + step.sourceTable, "1", alias);
			}
			
			info("Download_Started/SQL_FirstRowTime: " + (Helper.getEpochSeconds() - processStart) + " second(s)");
			downloadStart = Helper.getEpochSeconds();
			while (rs.next()) {			
				writeRow();
				if (step.haltRequested) {
					dbLogError("Stop detected during data download");
					return false;
				}
				// The roll-over check runs after the row is written, so a file ends just past the
				// limit: with LOAD_SIZE_BYTES 1000 and a row taking byteSizeCurrent from 990 to
				// 1010, that file is submitted and the next row goes to a fresh file.
				if  (byteSizeCurrent > step.LOAD_SIZE_BYTES) {
					if (!startLoadThread()) {
						step.hasParallelLoadIssues = true;
						throw new Exception("Issues found on target step");
					}
					rowNumberCurrent = 0;
					byteSizeCurrent = 0;
					openWriters();
				}
				
				// Progress is pushed every rowsPerLog rows, counted across all files rather than
				// per file.
				if (rowNumberTotal % step.rowsPerLog == 0) {
					step.updateTicker(step.sourceSchema + "." + step.sourceTable, "" + rowNumberTotal, alias);
				}
			}						
			info("File_Download_Finished, Total Rows: " 
				+ rowNumberTotal 
				+ ", FirstRowTime : " + (downloadStart - processStart) + "s"
				+ ", StreamTime: " + (Helper.getEpochSeconds() - downloadStart) + "s"
				+ ", TotalTime: " + (Helper.getEpochSeconds() - processStart) + "s"
				+ ", Size: " + FileUtils.byteCountToDisplaySize(byteSizeTotal));	
						
			step.recordCounterOnstage += rowNumberTotal;
			step.updateTicker(step.sourceSchema + "." + step.sourceTable, "" + rowNumberTotal, alias);
			
			// The last file is submitted only when it holds rows; an empty file opened after a
			// roll-over is left unsubmitted.
			if (rowNumberCurrent > 0) {
				if (!startLoadThread()) {
					step.hasParallelLoadIssues = true;
					throw new Exception("Issues found on target step");
				}
				rowNumberCurrent = 0;
				byteSizeCurrent = 0;
			}
			
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			try {
				dbLogError("Failed: " + sql);
			}
			catch(Exception e1) {}
			return false;
		}
		finally {
			// Runs on success, failure and halt alike, releasing the connection and result set and
			// closing whatever file is still open.
			Helper.unlock(jc, rs);
			closeWriters();
		}
	}
	
	String metaDataRecord = "";
	int columnCount = 0;
	int sqlType = Types.VARCHAR;
	String columnsList = "";
	/**
	 * Keyed by the 1-based JDBC column index, the same index the ResultSet getters in writeRow
	 * use.
	 */
	public HashMap<Integer, org.ixveria.engine.metadata.Column> jdbcColumnMap = new HashMap<Integer, org.ixveria.engine.metadata.Column>();
	/**
	 * Reads name, type, display size and scale for each column; display size is capped at
	 * Helper.MAX_JDBC_STRING_SIZE here but writeRow may raise it later. Any failure is rethrown
	 * with a generic message.
	 */
	void initMetaData() throws Exception {
		try {
			rsmd =  rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			String cName = ""; 
			for (int i = 1; i <= columnCount; i++) {
				cName = rsmd.getColumnName(i);
				int cType = rsmd.getColumnType(i);
				int cLength = rsmd.getColumnDisplaySize(i);
				int cScale = rsmd.getScale(i);
				
				Column c = new Column(cName, "NULL");
				c.sqlType = cType;
				c.length = cLength;
				if (c.length > Helper.MAX_JDBC_STRING_SIZE)
					c.length = Helper.MAX_JDBC_STRING_SIZE;
				c.scale = cScale;
				jdbcColumnMap.put(i,  c);

				if (columnsList.length() == 0)
					columnsList = Helper.getProperHiveTableName(cName);
				else
					columnsList = columnsList + step.sourceDelimiter + Helper.getProperHiveTableName(cName);
			}
			// With keepTxid the header gains one more name, Helper.ELTM_TXID, after the query's
			// columns.
			if (step.keepTxid)
				columnsList = columnsList + step.sourceDelimiter + Helper.ELTM_TXID;
		}
		catch (Exception e) {
			throw new Exception("Cannot initialize metadata..");
		}
	}
	
	
	/**
	 * Scratch fields reused by writeRow for every value instead of locals.
	 */
	int c = 0;
	String tupleValue = "NULL";
	Column currentColumn = null;
	
	void writeRow() throws Exception {
		try {
			// Without a header, the first row of each file gets no leading break, so such files do
			// not start with an empty line.
			if (step.isHeader) {
				bufferedWriter.write("\n");
			}
			else
				if (rowNumberCurrent > 0) 
					bufferedWriter.write("\n");
			c = 1;
			while (c < columnCount + 1) {
				currentColumn = jdbcColumnMap.get(c);
				if (currentColumn.isVarchar()) {
					tupleValue = sanitizeQuick(getObjectValue(rs.getString(c)));
					// Tracks the longest value seen: a column reported with display size 10 that
					// returns a 25-character string ends with length 25, even past the initial
					// cap.
					if (currentColumn.length <tupleValue.length())
						currentColumn.length = tupleValue.length();
					}
				
				else if (currentColumn.isBitBoolean()) {
					// getBoolean returns false for SQL NULL, so a null bit column is written as 0,
					// not as an empty field.
					if (rs.getBoolean(c))
						tupleValue = "1";
					else
						tupleValue  = "0";
				}
				else if (currentColumn.isTimestamp()) {
					// Timestamp text follows java.sql.Timestamp toString, for example 2020-01-31
					// 13:05:00.0; null becomes an empty field.
					tupleValue  = getObjectValue(rs.getTimestamp(c)); 
				}
				else if (currentColumn.isDate()) {
					tupleValue  = getObjectValue(rs.getDate(c)); 
				}
				else {
					tupleValue = getObjectValue(rs.getString(c));
					if (currentColumn.length <tupleValue.length())
						currentColumn.length = tupleValue.length();
				}
				if (c == 1) 
					bufferedWriter.write(tupleValue);
				else
					bufferedWriter.write(step.sourceDelimiter + tupleValue);
				
				byteSizeTotal += tupleValue.length();
				byteSizeCurrent += tupleValue.length();
				c++;
			}
			// postPartAppend is written after the last value of every row.
			bufferedWriter.write(step.postPartAppend);
			rowNumberTotal++;
			rowNumberCurrent++;
		}
		catch (Exception e) {
			throw e;
		}
	}

	 
		

	
	/**
	 * SQL NULL becomes an empty field, indistinguishable from an empty string.
	 */
	String getObjectValue(Object obj) {
		if (obj == null) 
			return "";
		else
			return obj.toString();
	}
	
	/**
	 * Carriage return, backslash, line feed, pipe, comma, single quote, double quote and slash
	 * each become an underscore, so a,b|c turns into a_b_c.
	 */
	private String REGEX = "[\r\\\\\n|,'\"/]";
    String sanitizeQuick(final String str) {
        return str.replaceAll(REGEX, "_");
    }	
	/**
	 * Takes the next file from the step and creates or truncates it; the previous writers must
	 * already be closed, since these fields are simply overwritten.
	 */
	public boolean openWriters() throws Exception {
		try {
			loadFile = step.getNextFile();
			loadFile.createNewFile();
			fileWriter  = new FileWriter(loadFile);
			bufferedWriter  = new BufferedWriter(fileWriter);
			return true;
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	void closeWriters() {
		try {
			bufferedWriter.close();
		}
		catch(Exception e) {}
		try {
			fileWriter.close();
		}
		catch(Exception e) {}
		
		bufferedWriter = null;
		fileWriter = null;
	}
	
	boolean startLoadThread() throws Exception {
		// Closing first flushes the buffer, so the length check below sees everything written.
		closeWriters();
		// A missing or empty file returns false without calling the step.
		if ((loadFile == null) || (!loadFile.exists()) || (loadFile.length() == 0)) 
			return false;
		else
			return step.startLoadThread(loadFile.getAbsolutePath());
	}
	}
