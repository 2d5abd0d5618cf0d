/*
 * Maps one source column to one target column and copies that column's value from the current
 * result set row into a prepared statement parameter. The setter is chosen from sqlType. index is
 * the parameter position and defaults to 1; sqlType defaults to VARCHAR.
 */
package org.ixveria.engine.metadata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.ixveria.share.Helper;

public class TransformerLinker 
{
	public String sourceColumn="";
	public String targetColumn="";
	
	public TransformerLinker() {
	}
	
	public int index=1;
	
	public boolean isString=false;
	
	public TransformerLinker(String source_col, String target_col) 
	{
		this.sourceColumn = source_col;
		this.targetColumn = target_col;
	}

	public boolean isDirectMapping()
	{
		return matchDirect(sourceColumn, targetColumn);
	}
	
	public boolean isTargetMatch(String targetColumnName)
	{
		return matchDirect(targetColumn, targetColumnName);
	}
	
	/**
	 * Exact, case-sensitive comparison, unlike the case-insensitive isSourceColumnMatch and
	 * isTargetColumnMatch.
	 */
	boolean matchDirect(String source, String target)
	{
		if(source.compareTo(target)==0)
			return true;
		return false;
	}

	/**
	 * A null or empty source yields an empty-string literal aliased to the target; for example,
	 * quoteChar " and target id give '' as "id". Otherwise the result is just the quoted target
	 * name.
	 */
	public String getExpression(String quoteChar) 
	{
		if(this.sourceColumn==null)
			return("'' as "+quoteChar + this.targetColumn + quoteChar);
		if(this.sourceColumn.isEmpty())
			return("'' as "+quoteChar + this.targetColumn + quoteChar);
		return(quoteChar + this.targetColumn + quoteChar);
	}

	boolean isSourceColumnMatch(String column) 
	{
		return(sourceColumn.compareToIgnoreCase(column)==0);
	}

	boolean isTargetColumnMatch(String column) 
	{
		return(targetColumn.compareToIgnoreCase(column)==0);
	}
	
	String tuple="";
	public int sqlType=SQLTypes.VARCHAR;
	
	/**
	 * A SQL NULL becomes setNull with sqlType. Strings longer than Helper.MAX_COLUMN_PIPE_SIZE are
	 * cut to that length, which only affects the string path because date, timestamp and time
	 * values are read again from the result set.
	 */
	public void setObject(ResultSet rs, PreparedStatement ps) throws SQLException 
	{
		tuple=rs.getString(sourceColumn);
		if(rs.wasNull())
		{
			ps.setNull(index, this.sqlType);
			return;
		}
		if(tuple.length()>Helper.MAX_COLUMN_PIPE_SIZE)
			tuple=tuple.substring(0,Helper.MAX_COLUMN_PIPE_SIZE);
		if(this.sqlType==SQLTypes.DATE)
		{
			ps.setDate(index, rs.getDate(sourceColumn));
			return;
		}
		if(this.sqlType==SQLTypes.TIMESTAMP)
		{
			ps.setTimestamp(index, rs.getTimestamp(sourceColumn));
			return;
		}
		if(this.sqlType==SQLTypes.TIME)
		{
			ps.setTime(index, rs.getTime(sourceColumn));
			return;
		}
		
		if(this.sqlType==SQLTypes.BIT 			|| this.sqlType==SQLTypes.BOOLEAN		
				|| this.sqlType==SQLTypes.TINYINT || this.sqlType==SQLTypes.SMALLINT 
				|| this.sqlType==SQLTypes.DOUBLE 	|| this.sqlType==SQLTypes.DECIMAL
				|| this.sqlType==SQLTypes.INTEGER || this.sqlType==SQLTypes.BIGINT 
				|| this.sqlType==SQLTypes.REAL 	|| this.sqlType==SQLTypes.FLOAT
				|| this.sqlType==SQLTypes.NUMERIC 
				|| this.sqlType==SQLTypes.CHAR || this.sqlType==SQLTypes.VARCHAR 
				|| this.sqlType==SQLTypes.LONGVARCHAR|| this.sqlType==SQLTypes.REF || this.sqlType==SQLTypes.ROWID
				|| this.sqlType==SQLTypes.NCHAR || this.sqlType==SQLTypes.NVARCHAR || this.sqlType==SQLTypes.LONGNVARCHAR
				|| this.sqlType==SQLTypes.SQLXML || this.sqlType==SQLTypes.TIME)
		{
			ps.setString(index, tuple);
			return;
		}
		// Any type not listed above is written as NULL rather than converted.
		ps.setNull(index, this.sqlType);
	}
}
