/*
 * Reads one SQL query from a JDBC source and writes each row as a delimited line, using each
 * column object's toString with no character replacement or type handling, into a series of files
 * handed to the owning JdbcSource step as they fill. execute runs download, which opens the first
 * file, reads header names in initMetaData and loops through writeRow; once the characters written
 * to the current file exceed step.LOAD_SIZE_BYTES, startLoadThread closes and submits it and
 * openWriters opens the next. The result set, writers and row and size counters are instance
 * fields shared across these calls.
 */
package org.ixveria.engine.parallel.steps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.steps.pipeline.core.JdbcSource;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

//Streams a JDBC result set into delimited load files, writing values as they come without sanitizing

public class ParallelJdbcSourceUnSanitized extends ParallelNode {
	String sql = "";
	JdbcSource step = null;
	
	public ParallelJdbcSourceUnSanitized(JdbcSource base_step, String alias_name, String source_sql) {
		super(base_step, alias_name);
		step = base_step;
		sql = source_sql;
	}

	/**
	 * Converts the result of download to a state; exceptions also end as FAILED.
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
				// Ignored if the driver refuses the fetch size hint.
				rs.setFetchSize(step.fetchSize);
			}catch(Exception e) {}
			
			initMetaData();
			if (step.isHeader) {
				bufferedWriter.write(columnsList.toLowerCase());
			}
			
			// The first row is read before the timing log and outside the loop, so it skips the
			// halt and size checks.
			if (rs.next()) 
				writeRow();
			
			info("Download_Started/SQL_FirstRowTime: " + (Helper.getEpochSeconds() - processStart) + " second(s)");
			downloadStart = Helper.getEpochSeconds();
			while (rs.next()) {			
				writeRow();
				if (step.haltRequested) {
					dbLogError("Stop detected during data download");
					return false;
				}
				// Checked after each row: with a limit of 500 and a row taking the count from 480
				// to 530, the current file is submitted and the per-file counters restart at zero
				// for the next one.
				if  (byteSizeCurrent > step.LOAD_SIZE_BYTES) {
					if (!startLoadThread()) {
						step.hasParallelLoadIssues = true;
						throw new Exception("Issues found on target step");
					}
					rowNumberCurrent = 0;
					byteSizeCurrent = 0;
					openWriters();				
				}
				// Logs progress every rowsPerLog rows, counted across files; the step's ticker is
				// not updated here.
				if (rowNumberTotal % step.rowsPerLog == 0) {
					info("Row Count Ticker: " + rowNumberTotal + ", Bytes: " + byteSizeTotal);
				}
			}						
			info("File_Download_Finished, Total Rows: " 
				+ rowNumberTotal 
				+ ", FirstRowTime : " + (downloadStart - processStart) + "s"
				+ ", StreamTime: " + (Helper.getEpochSeconds() - downloadStart) + "s"
				+ ", TotalTime: " + (Helper.getEpochSeconds() - processStart) + "s"
				+ ", Size: " + FileUtils.byteCountToDisplaySize(byteSizeTotal));	
						
			step.recordCounterOnstage += rowNumberTotal;
			// An empty trailing file left after a roll-over is not submitted.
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
			Helper.unlock(jc, rs);
			closeWriters();
		}
	}
	
	String metaDataRecord = "";
	int columnCount = 0;
	String columnsList = "";
	/**
	 * Only collects header names joined by sourceDelimiter; types are not read because values are
	 * written as they come.
	 */
	void initMetaData() throws Exception {
		try {
			rsmd =  rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			String cName = ""; 
			for (int i = 1; i <= columnCount; i++) {
				cName = rsmd.getColumnName(i);
				if (columnsList.length() == 0)
					columnsList = Helper.getProperHiveTableName(cName);
				else
					columnsList = columnsList + step.sourceDelimiter + Helper.getProperHiveTableName(cName);
			}
			if (step.keepTxid)
				columnsList = columnsList + step.sourceDelimiter + Helper.ELTM_TXID;
		}
		catch (Exception e) {
			throw new Exception("Cannot initialize metadata..");
		}
	}
	
	
	int c = 0;
	String tupleValue = "NULL";
	
	void writeRow() throws Exception {
		try {
			// A header has no trailing break, so each row then starts with one; without a header
			// only rows after the first in a file do.
			if (step.isHeader) {
				bufferedWriter.write("\n");
			}
			else
				if (rowNumberCurrent > 0) 
					bufferedWriter.write("\n");
			c = 1;
			while (c < columnCount + 1) {
				// Values keep the driver's toString form, so delimiters or line breaks inside text
				// pass through unchanged; null becomes an empty field.
				tupleValue = getObjectValue(rs.getObject(c));
				if (c == 1) 
					bufferedWriter.write(tupleValue);
				else
					bufferedWriter.write(step.sourceDelimiter + tupleValue);
				
				// Counts characters of values only, not delimiters, line breaks or postPartAppend.
				byteSizeTotal += tupleValue.length();
				byteSizeCurrent += tupleValue.length();
				c++;
			}
			bufferedWriter.write(step.postPartAppend);
			rowNumberTotal++;
			rowNumberCurrent++;
		}
		catch (Exception e) {
			throw e;
		}
	}

	 
		

	
	String getObjectValue(Object obj) {
		if (obj == null) 
			return "";
		else
			return obj.toString();
	}
	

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
	
	/**
	 * Close failures are swallowed so they do not replace the download result; both writers end up
	 * null.
	 */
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
		// Closed before the size check so buffered output is on disk.
		closeWriters();
		if ((loadFile == null) || (!loadFile.exists()) || (loadFile.length() == 0)) 
			return false;
		else
			return step.startLoadThread(loadFile.getAbsolutePath());
	}
	}
