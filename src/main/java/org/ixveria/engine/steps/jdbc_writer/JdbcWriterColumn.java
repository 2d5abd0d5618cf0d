/*
 * Copies one column value from a source ResultSet row into a PreparedStatement parameter, choosing
 * the JDBC getter and setter from the column's SQL type. setMappingColumn can first pair the
 * column with a source column by name and adopt that column's type. setTupleData then reads a
 * position of the row and binds the same position of the statement. When targetType is a character
 * type, setTargetValue takes over numeric, boolean and date/time values and binds them as text
 * instead. The typed value fields are per-instance scratch storage overwritten on each call, so an
 * instance holds state between calls.
 */
package org.ixveria.engine.steps.jdbc_writer;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.ixveria.engine.metadata.SQLTypes;
import org.ixveria.share.Helper;

public class JdbcWriterColumn {
	public String columnName = null; 
	public String mappedFromName = null;
	/**
	 * Starts as VARCHAR, is replaced by the constructor and again by setMappingColumn, selects the
	 * branch in setTupleData, and is the type passed to setNull on the typed path.
	 */
	int sqlType = Types.VARCHAR;
	
	//constructor
	public JdbcWriterColumn(String column_name, int sql_type){
		columnName = column_name;
		sqlType = sql_type;		
	}
	
	/**
	 * Scans source columns 1..getColumnCount() and stops at the first one Helper.match pairs with
	 * columnName, recording that column's name and JDBC type; later matches are ignored. Returns
	 * false, leaving mappedFromName null and sqlType unchanged, when no column matches or the
	 * metadata has zero columns.
	 */
	public boolean setMappingColumn(ResultSetMetaData rsmd) throws Exception{
		for(int i=1;i<=rsmd.getColumnCount();i++){			
			if(Helper.match(columnName, rsmd.getColumnName(i))){
				mappedFromName = rsmd.getColumnName(i);
				sqlType = rsmd.getColumnType(i);
				return true;
			}
		}
		return false;
	}	

	//-------------------------------------------------------------------------------------------------
	boolean boolean_value;
	short short_value;

	int int_value;
	long long_value;
	float float_value;
	double double_value;
	BigDecimal bigdecimal_value;
	String string_value;

	Date date_value;
	Timestamp timestamp_value;
	Time time_value;
	
	//General Functions
	public int targetType = SQLTypes.VARCHAR; //by default.
	/**
	 * Reads and binds the same index in both the result set and the statement, so the source
	 * column order must match the parameter order. Each branch calls wasNull right after its
	 * getter because wasNull reports only the most recent read; setTargetValue does not touch rs,
	 * so the second wasNull call still refers to the same value. Example: a BIGINT 42 with
	 * targetType VARCHAR is bound with setString(index, "42"); with targetType INTEGER it falls
	 * through to setLong(index, 42).
	 */
	public void setTupleData(ResultSet rs, PreparedStatement ps, int index) throws Exception{
		try{			
			//BIT
			if(this.sqlType == SQLTypes.BIT){
				boolean_value = rs.getBoolean(index);
				if(setTargetValue(boolean_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setBoolean(index, boolean_value);
				return;
			}		
			else if(this.sqlType == SQLTypes.BOOLEAN){
				boolean_value = rs.getBoolean(index);
				if(setTargetValue(boolean_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setBoolean(index, boolean_value);
				return;
			}
			else if(this.sqlType == SQLTypes.TINYINT){
				short_value = rs.getShort(index);
				if(setTargetValue(short_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setShort(index, short_value);
				return;			
			}
			else if(this.sqlType == SQLTypes.SMALLINT){
				short_value = rs.getShort(index);
				if(setTargetValue(short_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setShort(index, short_value);
				return;
			}
			else if(this.sqlType == SQLTypes.INTEGER){
				int_value = rs.getInt(index);
				if(setTargetValue(int_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setInt(index, int_value);
				return;				
			}
			else if(this.sqlType == SQLTypes.BIGINT){
				long_value = rs.getLong(index);
				if(setTargetValue(long_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setLong(index, long_value);
				return;				
			}
			else if(this.sqlType == SQLTypes.REAL){
				// Reads into a local rather than float_value; FLOAT is read and bound as a
				// double below.
				float value = rs.getFloat(index);
				if(setTargetValue(value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setFloat(index, value);
				return;				
			}
			else if(this.sqlType == SQLTypes.FLOAT){
				double_value = rs.getDouble(index);
				if(setTargetValue(double_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setDouble(index, double_value);
				return;				
			}
			else if(this.sqlType == SQLTypes.DOUBLE){
				double_value = rs.getDouble(index);
				if(setTargetValue(double_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setDouble(index, double_value);
				return;				
			}
			else if(this.sqlType == SQLTypes.NUMERIC){
				bigdecimal_value = rs.getBigDecimal(index);
				if(setTargetValue(bigdecimal_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setBigDecimal(index, bigdecimal_value);
				return;				
			}
			else if(this.sqlType == SQLTypes.DECIMAL){
				bigdecimal_value = rs.getBigDecimal(index);
				if(setTargetValue(bigdecimal_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setBigDecimal(index, bigdecimal_value);
				return;				
			}
			else if(this.sqlType == SQLTypes.CHAR ||
					this.sqlType == SQLTypes.VARCHAR ||
					this.sqlType == SQLTypes.LONGVARCHAR ||
					this.sqlType == SQLTypes.NCHAR ||
					this.sqlType == SQLTypes.NVARCHAR ||
					this.sqlType == SQLTypes.LONGNVARCHAR){

				//for 'char','varchar' data
				string_value = rs.getString(index);
				// Character-like branches skip setTargetValue and bind the string directly, with
				// NULL typed by the source sqlType rather than targetType.
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setString(index, string_value);
				return;		
			}
			else if(this.sqlType == SQLTypes.REF){
				string_value = rs.getString(index);
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setString(index, string_value);
				return;		
			}
			else if(this.sqlType == SQLTypes.ROWID){
				String value = rs.getString(index);
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setString(index, value);
				return;		
			}
			else if(this.sqlType == SQLTypes.SQLXML){
				string_value = rs.getString(index);
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setString(index, string_value);
				return;		
			}
			else if(this.sqlType == SQLTypes.DATE){//DATE
				date_value = rs.getDate(index);
				if(setTargetValue(date_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setDate(index, date_value);
				return;		
			}
			else if(this.sqlType == SQLTypes.TIMESTAMP){//TIMESTAMP
				timestamp_value = rs.getTimestamp(index);
				if(setTargetValue(timestamp_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setTimestamp(index, timestamp_value);
				return;		
			}
			else if(this.sqlType == SQLTypes.TIME){//TIME
				time_value = rs.getTime(index);
				if(setTargetValue(time_value, rs.wasNull(), index, ps)) return;
				
				if(rs.wasNull()){
					ps.setNull(index, this.sqlType);
					return;
				}
				ps.setTime(index, time_value);
				return;		
			}

			// Reached when sqlType matches no branch; the message names the column so the
			// unsupported mapping can be traced.
			throw new Exception("Cannot set data type for " + this.columnName);
		}
		catch(Exception e){
			// Logs the column and its value read as text before rethrowing the original exception;
			// a failure while reading that value for the log is discarded so it cannot replace the
			// original error.
			try{
				System.err.println("Error: Column Name: " + columnName);			
				System.err.println("Error: Column Value: " + rs.getString(index));			
			}
			catch(Exception e1){
			}
			throw e;
		}
	}
	
	/**
	 * Returns true only when targetType is one of the six character types, after binding the value
	 * as text or as SQL NULL typed with targetType; the caller then skips its own typed binding.
	 * Any other targetType returns false without touching ps.
	 */
	boolean setTargetValue(Object targetValue, boolean isNullValue, int targetIndex, PreparedStatement ps) throws Exception{
		if(this.targetType == SQLTypes.CHAR ||
				this.targetType == SQLTypes.VARCHAR ||
				this.targetType == SQLTypes.LONGVARCHAR ||
				this.targetType == SQLTypes.NCHAR ||
				this.targetType == SQLTypes.NVARCHAR ||
				this.targetType == SQLTypes.LONGNVARCHAR){
			if(isNullValue){
				ps.setNull(targetIndex, this.targetType);
			}
			else{
				ps.setString(targetIndex, getObjectValue(targetValue));
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Maps a null reference to an empty string; primitive values arrive boxed and so are never
	 * null here.
	 */
	String getObjectValue(Object obj){
		if(obj == null) return "";
		return obj.toString();
	}
}
