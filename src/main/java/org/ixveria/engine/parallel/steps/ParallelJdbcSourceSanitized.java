/*
 * Streams a JDBC query into delimited text files, starting a new file whenever the current one
 * passes step.LOAD_SIZE_BYTES, and hands each finished file to the owning JdbcSource step to load.
 * execute runs download, which opens the first file, runs the query and builds jdbcColumnMap in
 * initMetaData. It then calls writeRow for each row, handing off and reopening files between rows.
 * Binary and custom-listed columns are encoded through Crypt and flagged; after streaming, their
 * names join step.decodeList and the last partial file is handed off. Counters, the cursor and the
 * writers are instance fields, so one instance serves one download.
 */
package org.ixveria.engine.parallel.steps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.SQLTypes;
import org.ixveria.engine.steps.pipeline.core.JdbcSource;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelJdbcSourceSanitized extends ParallelNode {

	// IN
	String sql = "";
	JdbcSource step = null;
	ResultSet rs;
	ResultSetMetaData rsmd = null;

	// Counter
	long rowNumberTotal = 0;
	/**
	 * Counts the rows in the open file; it is reset on each hand-off, and writeRow uses it to skip
	 * the leading newline.
	 */
	long rowNumberCurrent = 0;
	/**
	 * Sums value string lengths only, not delimiters, newlines or postPartAppend.
	 */
	long byteSizeTotal = 0;
	long byteSizeCurrent = 0;

	// Helper data
	String newLine = "\n";
	String NULLVALUE = "";

	// Buffer
	public File loadFile = null;
	FileWriter fileWriter = null;
	BufferedWriter bufferedWriter = null;

	// Timing
	long processStart = 0;
	long downloadStart = 0;

	// Metadata
	public HashMap<Integer, Column> jdbcColumnMap = new HashMap<Integer, Column>();

	public ParallelJdbcSourceSanitized(JdbcSource base_step, String alias_name, String source_sql) {
		super(base_step, alias_name);
		step = base_step;
		sql = source_sql;
	}

	public MaestroState execute() {
		JdbcConnection jc = null;
		try {
			if (download()) {
				return MaestroState.COMPLETE;
			} else {
				return MaestroState.FAILED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.unlock(jc);
		}
		return MaestroState.FAILED;
	}

	boolean download() {
		JdbcConnection jc = null;
		try {
			openWriters();
			jc = PG.jdbcConnectionManager.getJdbcConnection(step.sourceConnection);
			jc.connect(step, step.sourceCatalog);

			processStart = Helper.getEpochSeconds();

			// Get ResultSet
			rs = jc.getResultSet(step.sourceCatalog, step.getVarData(sql));

			try {
				rs.setFetchSize(step.fetchSize);
			} catch (Exception e) {
			}

			initMetaData();

			// The header has no trailing newline; when isHeader is set, writeRow writes one before
			// every row.
			if (step.isHeader) {
				bufferedWriter.write(this.columnsList.toLowerCase());
			}

			if (rs.next()) {
				writeRow();
				step.addTicker(step.sourceSchema + "." + step.sourceTable, "1", this.alias);
			}
			info("Download_Started/SQL_FirstRowTime: " + (Helper.getEpochSeconds() - processStart) + " second(s)");

			downloadStart = Helper.getEpochSeconds();

			while (rs.next()) {
				writeRow();
				if (step.haltRequested) {
					dbLogError("Stop detected during data download");
					return false;
				}
				// This is tested after the row is written, so a file can exceed the limit by one
				// row: with a limit of 1000, a file at 990 that gets a 50-character row reaches
				// 1040 and is then handed off.
				if (byteSizeCurrent > step.LOAD_SIZE_BYTES) {
					// A false result, from an empty or missing file or from the step, aborts the
					// download through the catch block.
					if (!startLoadThread()) {
						step.hasParallelLoadIssues = true;
						throw new Exception("Issues found on target step");
					}
					rowNumberCurrent = 0;
					byteSizeCurrent = 0;
					openWriters();
				}
				// Fires on the running total, so once every rowsPerLog rows; a rowsPerLog of 0
				// throws ArithmeticException, which lands in the catch block.
				if ((rowNumberTotal % step.rowsPerLog) == 0) {
					step.updateTicker(step.sourceSchema + "." + step.sourceTable, "" + rowNumberTotal, this.alias);
				}
				
				
			}

			
			
			for(int i: jdbcColumnMap.keySet()) {
				Column c = jdbcColumnMap.get(i);
				if(c.isBase64Encoded) {
					if( !Helper.valueExists(step.decodeList, c.columnName )) {
						step.decodeList.add(c.columnName);
					}
				}
			}
			
			
			// On success we confirm total rows
			info("File_Download_Finished, Total Rows: " + rowNumberTotal + ", FirstRowTime : "
					+ (downloadStart - processStart) + "s, StreamTime: "
					+ (Helper.getEpochSeconds() - downloadStart) + "s, TotalTime: "
					+ (Helper.getEpochSeconds() - processStart) + "s, Size: "
					+ FileUtils.byteCountToDisplaySize(byteSizeTotal));

			step.updateTicker(step.sourceSchema + "." + step.sourceTable, "" + rowNumberTotal, this.alias);

			step.recordCounterOnstage += rowNumberTotal;

			// Load last
			if (rowNumberCurrent > 0) {
				if (!startLoadThread()) {
					step.hasParallelLoadIssues = true;
					throw new Exception("Issues found on target step");
				}
				rowNumberCurrent = 0;
				byteSizeCurrent = 0;
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				this.dbLogError("Failed: " + sql);
			} catch (Exception ex) {
			}
		} finally {
			Helper.unlock(jc, rs);
			closeWriters();
		}
		return false;
	}

	String metaDataRecord = "";
	int columnCount = 0;
	int sqlType = Types.VARCHAR;
	String columnsList = "";

	/**
	 * Fills jdbcColumnMap keyed by the 1-based column index and builds the delimited header names;
	 * any failure surfaces as one generic exception.
	 */
	void initMetaData() throws Exception {
		try {
			rsmd = rs.getMetaData();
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

				// Display size is capped at Helper.MAX_JDBC_STRING_SIZE, but writeRow raises
				// length again to fit the widest value it writes.
				if (c.length > Helper.MAX_JDBC_STRING_SIZE) {
					c.length = Helper.MAX_JDBC_STRING_SIZE;
				}

				c.scale = cScale;
				jdbcColumnMap.put(i, c);

				if (columnsList.length() == 0) {
					columnsList = Helper.getProperHiveTableName(cName);
				} else {
					columnsList += step.sourceDelimiter + Helper.getProperHiveTableName(cName);
				}
			}
			if (step.keepTxid) {
				columnsList += step.sourceDelimiter + Helper.ELTM_TXID;
			}
		} catch (Exception e) {
			throw new Exception("Cannot initialize metadata..");
		}
	}

	int c = 0;
	String tupleValue = "NULL";
	Column currentColumn = null;

	/**
	 * The separator goes before a row, not after, so files end without a newline; without a
	 * header, the first row of each file gets none.
	 */
	void writeRow() throws Exception {
		try {
			if (step.isHeader) {
				bufferedWriter.write(this.newLine);
			} else {
				if (rowNumberCurrent > 0) {
					bufferedWriter.write(this.newLine);
				}
			}

			c = 1;
			while (c < (columnCount + 1)) {
				currentColumn = jdbcColumnMap.get(c);
				// Binary-typed columns and those named in step.encodeCustomColumns take the
				// encoded branch; the rest are written as text.
				if ( !currentColumn.isBinaryEncodingType() && !Helper.listContains(step.encodeCustomColumns, currentColumn.columnName )) {
					if (currentColumn.isVarchar()) {
						// Only varchar values are sanitized; the other text branch below writes
						// getString output as is.
						tupleValue = sanitize(getObjectValue(rs.getString(c)));
						if ((currentColumn.length) < tupleValue.length()) {
							currentColumn.length = tupleValue.length();
						}
					} else if (currentColumn.isBitBoolean()) {
						// JDBC getBoolean returns false for SQL NULL, so a NULL bit is written as
						// 0.
						if (rs.getBoolean(c)) {
							tupleValue = "1";
						} else {
							tupleValue = "0";
						}
					} else if (currentColumn.isTimestamp()) {
						tupleValue = getObjectValue(rs.getTimestamp(c));
					} else if( currentColumn.isDate() ) {
						tupleValue = getObjectValue(rs.getDate(c));
					} else { 
						tupleValue = getObjectValue(rs.getString(c));
						if ((currentColumn.length) < tupleValue.length()) {
							currentColumn.length = tupleValue.length();
						}  
					}
				} else {
					currentColumn.isBase64Encoded = true;// collected into decodeList after the download
					if (currentColumn.sqlType == SQLTypes.CLOB ) {
						Clob data = rs.getClob(c);
						if(data!=null) {
							// The whole CLOB is read into memory starting at position 1, since
							// JDBC LOB positions are 1-based; its length is cast to int.
							tupleValue = Crypt.encodeStr( data.getSubString(1, (int) data.length()));
							if ((currentColumn.length) < tupleValue.length()) {
								currentColumn.length = tupleValue.length();
							}
						} else {
							tupleValue = "";
						}
					} else if (currentColumn.sqlType == SQLTypes.NCLOB) {
						NClob data = rs.getNClob(c);
						if(data!=null) {
							tupleValue = Crypt.encodeStr( data.getSubString(1, (int) data.length()));
							if ((currentColumn.length) < tupleValue.length()) {
								currentColumn.length = tupleValue.length();
							}
						} else {
							tupleValue = "";
						}
					} else if (currentColumn.sqlType == SQLTypes.BLOB) {
						Blob data = rs.getBlob(c); 
						if(data!=null) {
							tupleValue = Crypt.encodeBytesToString( data.getBytes(1, (int) data.length()) );
							if ((currentColumn.length) < tupleValue.length()) {
								currentColumn.length = tupleValue.length();
							}
						} else {
							tupleValue = "";
						}
					} else if (currentColumn.sqlType == SQLTypes.VARBINARY || currentColumn.sqlType == SQLTypes.LONGVARBINARY ) {
						byte[] data = rs.getBytes(c);
						if(data!=null) {
							tupleValue = Crypt.encodeBytesToString( data );
							if ((currentColumn.length) < tupleValue.length()) {
								currentColumn.length = tupleValue.length();
							}
						} else {
							tupleValue = "";
						}
					} else if (currentColumn.sqlType == SQLTypes.SQLXML) {
						String data = rs.getString(c);
						if(data!=null) {
							tupleValue = Crypt.encodeStr( data.toString() );
							if ((currentColumn.length) < tupleValue.length()) {
								currentColumn.length = tupleValue.length();
							}
						} else {
							tupleValue = "";
						}
					} else {
						tupleValue = Crypt.encodeStr( getObjectValue(rs.getString(c)) );
						if ((currentColumn.length) < tupleValue.length()) {
							currentColumn.length = tupleValue.length();
						}
					}
				}

				// A delimiter precedes every value after the first, so a row of n values holds n-1
				// delimiters.
				if (c == 1) {
					bufferedWriter.write(tupleValue);
				} else {
					bufferedWriter.write(step.sourceDelimiter + tupleValue);
				}

				byteSizeTotal += tupleValue.length();
				byteSizeCurrent += tupleValue.length();
				c++;
			}
			bufferedWriter.write( step.postPartAppend );
			rowNumberTotal += 1;
			rowNumberCurrent += 1;
		} catch (Exception e) {
			throw e;
		}
	}

	String getObjectValue(Object obj) {
		if (obj == null)
			return NULLVALUE;
		else {
			return obj.toString(); 
		}
	}  

	/**
	 * After Helper.getPrintableString, strips carriage returns, backslashes, newlines, every
	 * occurrence of the delimiter and both quote kinds, then trims, so a value cannot add fields
	 * or lines; for example, with "|" the text " a|b's " becomes "abs".
	 */
	String sanitize(String str) {
		return Helper.getPrintableString(str).replace("\r", "").replace("\\", "").replace(newLine, "")
				.replace(step.sourceDelimiter, "").replace("\"", "").replace("'", "").replace("'", "").trim();
	}

	// BUFFER
	public boolean openWriters() throws Exception {
		// Each call takes a fresh file from step.getNextFile and replaces the writer fields; the
		// previous writers must already be closed, as startLoadThread does.
		try {
			loadFile = step.getNextFile();
			loadFile.createNewFile();

			fileWriter = new FileWriter(loadFile);
			bufferedWriter = new BufferedWriter(fileWriter);

			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Closing the BufferedWriter flushes pending text to loadFile; errors are ignored and the
	 * fields are nulled, so a repeated call only hits caught exceptions.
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
		bufferedWriter = null;
		fileWriter = null;
	}

	/**
	 * The writers are closed first so the file is complete on disk before its path goes to the
	 * step; a missing or empty file returns false.
	 */
	boolean startLoadThread() throws Exception {
		closeWriters();
		if (loadFile != null && loadFile.exists() && loadFile.length() > 0) {
			return step.startLoadThread(loadFile.getAbsolutePath());
		}
		return false;
	}
}
