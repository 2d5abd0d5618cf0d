/*
 * Streams one source query's result into pipe-delimited local files and starts a new file whenever
 * the current one passes LOAD_SIZE_BYTES characters. Each finished file goes to the owning
 * NZOnstage step's startLoadThread together with the load SQL template. download opens a file,
 * runs the query after variable substitution and writes rows through writeRow. It returns false on
 * an error or when a halt is requested mid-download. The writers, rowValue and the length counters
 * are fields shared by download, writeRow and the file helpers.
 */
package org.ixveria.engine.parallel.steps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.steps.netezza.core.NZOnstage;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelOnstageNZ extends ParallelNode{
	String sql = "";
	NZOnstage step = null;
	
	ResultSet rs;
	ResultSetMetaData rsmd = null;
	
	long rowCount = 0;
	long dataLength = 0;
	long dataLengthCurrent = 0;
	String delim = "|";
	String newLine = "\n";
	String escapeChar = "\\";
	String NULLVALUE = "";
	boolean isEncoded = false;
	boolean isDquoted = false;
	
	String sourceCondition = "";
	
	String loadSQLTemplate = "";
	
	File loadFile = null;
	FileWriter fileWriter = null;
	BufferedWriter bufferedWriter = null;
		
	/**
	 * Default of 1073741824, which is 2^30; the constructor always replaces it with
	 * load_size_bytes.
	 */
	long LOAD_SIZE_BYTES = 1073741824;
	
	public ParallelOnstageNZ(NZOnstage base_step, String alias_name, String source_sql, String souce_condition, String load_query_template, long load_size_bytes) {
		super(base_step, alias_name);
		
		this.step = base_step;
		this.sql = source_sql;
		isEncoded = false;
		
		this.sourceCondition = souce_condition;
		this.loadSQLTemplate = load_query_template;
		
		this.LOAD_SIZE_BYTES = load_size_bytes;
	}

	public MaestroState execute() {
		JdbcConnection jc = null;
		try{
			if(download()){	
				return MaestroState.COMPLETE;
			}
			else
				return MaestroState.FAILED;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			Helper.unlock(jc);
		}
		
		return MaestroState.FAILED;
	}
	
	boolean download(){
		JdbcConnection jc = null;
		
		try{
			openWriters();
			
			jc = PG.jdbcConnectionManager.getJdbcConnection(step.sourceConnection);
			jc.connect(step, step.sourceCatalog);
			
			long start_time = Helper.getEpochSeconds();
			
			info("SQL Issued for part: " + sourceCondition);
			rs = jc.getResultSet(step.sourceCatalog, step.getVarData(sql));

			try{
				rs.setFetchSize(1000);
			}
			catch(Exception e){}


			initMetaData();
						
			// The first row is read outside the loop only to log the time to the first row; the
			// size limit and halt flag are not checked for it.
			if (rs.next()) {
				writeRow();
				
				// Lengths count String characters, not encoded bytes, and the newline written
				// before each later row is not counted.
				dataLength += rowValue.length();
				dataLengthCurrent += rowValue.length();
				rowCount++;
				
				info("SQL_FirstRowTime: " + (Helper.getEpochSeconds()-start_time) + " second(s) for part: " + sourceCondition);
			}
			
			info("Download_Started for part: " + sourceCondition);
			
			while (rs.next()) {	
				writeRow();
				
				dataLength += rowValue.length();
				dataLengthCurrent += rowValue.length();
				rowCount++;
				
				if(step.haltRequested){
					dbLogError("Stop detected during data download");
					return false;
				}
				
				// hand the current file off for loading once it exceeds the size limit
				if(dataLengthCurrent > LOAD_SIZE_BYTES){
					// Example: with a limit of 100 and rows of 60 characters, the file is handed
					// off after the second row brings the count to 120.
					startLoadThread();
					
					// Resetting to zero before the new file opens makes writeRow start that file
					// without a leading newline.
					dataLengthCurrent = 0;
					openWriters();
				}
				
				// tickerInterval must be non-zero, otherwise the modulo throws ArithmeticException
				// and the download fails.
				if(rowCount%step.tickerInterval == 0)
					info("Row Count Ticker: " + rowCount + ", Bytes: " + dataLength);
			}
			
			info("Download_Finished for part: " + sourceCondition + " with rows: " + rowCount);
			
			// Hands off the last partial file; when the query returned no rows, dataLengthCurrent
			// is zero and nothing is handed off.
			if(dataLengthCurrent > 0){
				startLoadThread();
				dataLengthCurrent = 0;
			}
			
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			
			try{
				dbLogError("Failed: " +  e.getMessage());
			}
			catch(Exception e1){}

			return false;
		}
		finally{
			Helper.unlock(jc, rs);
			closeWriters();
		}
	}
	
	String metaDataRecord = "";
	int columnCount = 0;
	void initMetaData() throws Exception{
		try{
			rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
		}
		catch(Exception e){
			throw new Exception("Cannot initialize metadata..");
		}
	}
	
	String rowValue = "";
	String tupleValue = "";
	long tupleLength = 0;
	int c = 0;
	int overFlowCounter = 0;
	
	/**
	 * Joins the columns with delim; an escapeChar, delimiter or newline inside a value is
	 * preceded by escapeChar.
	 */
	void writeRow() throws Exception{
		try{
			rowValue = "";
			c=1;
			while (c < (columnCount + 1)) {
				tupleValue = rs.getString(c);
				
				// The escape character is doubled first so that the escapes inserted afterwards
				// are not doubled again; for example a\b|c becomes a\\b\|c.
				if(rs.wasNull()) tupleValue = NULLVALUE;
				else tupleValue = tupleValue.replace(escapeChar, escapeChar + escapeChar).replace(delim, escapeChar + delim).replace(newLine, escapeChar + newLine);
				
				tupleLength = tupleValue.length();

				if (c == 1)
					rowValue = tupleValue;

				else{
					rowValue += delim + tupleValue;
				}
				
				c++;
			}
			
			if(dataLengthCurrent == 0)
				bufferedWriter.write(rowValue);
			
			else
				bufferedWriter.write(newLine + rowValue);
		}
		catch(Exception e){
			throw e;
		}
	}
	
	public boolean openWriters() throws Exception{
		try{
			// A new path is built on every call, so each split part writes to its own file as long
			// as getGuidName yields a new name.
			String filePath = PG.MAESTRO_TMP_DIR + Helper.getSystemPathSeparator() + step.getGuidName() + ".psv";
			
			loadFile = new File(filePath);
			loadFile.createNewFile();
			
			fileWriter = new FileWriter(loadFile);
			bufferedWriter = new BufferedWriter(fileWriter);
		}
		catch(Exception e){
			throw e;
		}
		
		return true;
	}
	
	void closeWriters(){
		try{bufferedWriter.close();}
		catch(Exception e){}
		try{fileWriter.close();}
		catch(Exception e){}
		
		bufferedWriter = null;
		fileWriter = null;
	}
	
	/**
	 * Closes the writers first so buffered rows are flushed to disk before the step loads the
	 * file; missing or empty files are not handed off.
	 */
	void startLoadThread() throws Exception{
		closeWriters();
		
		if(loadFile != null && loadFile.exists() && loadFile.length() > 0){
			step.startLoadThread(loadFile, loadSQLTemplate);
		}
	}
}
