/*
 * Profiles a table for a generic BaseStep, given the connection, database, table, static filter
 * and row limit directly, and builds one PartitionCondition per result row. The query layout
 * matches CorelliPartitioner: grouping columns first, then min, max and count of the last
 * partition column. Character detection combines the result metadata with the caller's column-type
 * map, and the map wins when it knows the column. The connection stays in jc after construct until
 * destruct releases it.
 */
package org.ixveria.engine.partitioner;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class MaestroPartitioner 
{
	String connectionName = "";
	public String database = "";
	public String tablePath = "";
	public String[] partColumns = null;
	/**
	 * Default row limit, replaced by the constructor argument.
	 */
	public long MAX_ROWS = 100000;
	String staticFilter = "";
	
	public List<PartitionCondition> basePartitionConditions = new ArrayList<PartitionCondition>();
	
	public BaseStep step = null;
	public JdbcConnection jc = null;
	public boolean isCharacterColumn = false;
	public int columnLength = 0;
	
	HashMap<String, Integer> sourceColumnTypes = null;
	
	public MaestroPartitioner(BaseStep base_step, String connection_name, String database_name, String table_path, String part_columns, String static_filter, long max_rows, HashMap<String, Integer> source_column_types)
	{
		this.step = base_step;
		this.connectionName = connection_name;
		this.database = database_name;
		this.tablePath = table_path;
		this.partColumns = part_columns.split("/");
		this.staticFilter = static_filter;
		this.MAX_ROWS = max_rows;
		
		for(int i=0; i<this.partColumns.length; i++)
		{
			this.partColumns[i] = this.partColumns[i].trim();
		}
		
		this.sourceColumnTypes = source_column_types;
	}
	
	/**
	 * construct does not release jc, even when it fails, so callers release it here.
	 */
	public void destruct()
	{
		if(jc!=null)
		{
			Helper.unlock(jc);
		}
    }
	
	public void construct()
	{
		String profileSQL = "";
		
		try
		{
			this.jc = PG.jdbcConnectionManager.getJdbcConnection(this.connectionName);
			this.jc.connect(this.step, this.database);
			if(this.partColumns.length == 1)
			{
				// Simple Column
				profileSQL = "select min(" + this.partColumns[0] + ") as minValue, max(" + this.partColumns[0] + ") as maxValue, count(*) as countValue from " + this.tablePath + " where " + this.partColumns[0] + " is not null" + this.staticFilter;
			
			}
			else
			{
				// Composite Column
				String baseColumns = "";
				for(int i=0; i<this.partColumns.length-1; i++)
				{
					if(baseColumns.length() == 0)
					{
						baseColumns = this.partColumns[i].trim();
					}
					else
					{
						baseColumns += "," + this.partColumns[i].trim();
					}
				}
				
				// The aliases are minValue, maxValue and countValue, but the loop reads them by
				// position, not by name.
				profileSQL = "select " + baseColumns + ", min(" + this.partColumns[this.partColumns.length-1] + ") as minValue, max(" + this.partColumns[this.partColumns.length-1] + ") as maxValue, count(*) as countValue from " + this.tablePath + " where " + this.partColumns[this.partColumns.length-1] + " is not null" + this.staticFilter + " group by " + baseColumns + " order by " + baseColumns;
			}
			
			this.step.dbLogInfo("Running Base SQL: " + profileSQL);
			ResultSet rs = this.jc.getResultSet(profileSQL);
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();

			// Only CHAR counts here; the map lookup below can still mark a VARCHAR column as
			// character.
			if(rsmd.getColumnType(columnCount-1) == Types.CHAR)
			{
				this.isCharacterColumn = true;
			}
			
			// The lookup key is upper-cased, trimmed and stripped of a '::BIGINT' cast, e.g.
			// 'acct_id::bigint' becomes 'ACCT_ID'; a null map throws here and the catch leaves no
			// conditions.
			if(this.sourceColumnTypes.containsKey(this.partColumns[this.partColumns.length-1].toUpperCase().trim().replace("::BIGINT", "")))
			{	
				int sql_type = this.sourceColumnTypes.get(this.partColumns[this.partColumns.length-1].toUpperCase().trim().replace("::BIGINT", ""));
				// When the map knows the column, any type other than CHAR or VARCHAR clears the
				// flag set from metadata.
				if(sql_type == Types.CHAR || sql_type == Types.VARCHAR)
				{
					this.isCharacterColumn = true;
				}
				else
				{
					this.isCharacterColumn = false;
				}
			}

			while(rs.next()) 
			{
				if(columnCount == 3)
				{
					String minValue = rs.getString(columnCount-2);
					// A null min is passed on as the text 'NULL' rather than ending the profile.
					if(rs.wasNull()) {minValue = "NULL";}
					
					Column pCol = new Column(this.partColumns[this.partColumns.length-1], rsmd.getColumnTypeName(columnCount-2));
					pCol.sqlType = rsmd.getColumnType(columnCount-2);
					
					String maxValue = rs.getString(columnCount-1);
					if(rs.wasNull()) {maxValue = "NULL";}
					
					// columnLength is the longest max text across all groups; unlike
					// CorelliPartitioner there is no equal-length check.
					if(this.columnLength < maxValue.length())
					{
						this.columnLength = maxValue.length();
					}
					
					String rowCount = rs.getString(columnCount);
					if(rs.wasNull()) {rowCount = "0";}
					
					PartitionCondition partitionCondition = new PartitionCondition(this, minValue, maxValue, rowCount);
					partitionCondition.columns.add(pCol);
					
					this.basePartitionConditions.add(partitionCondition);
				}
				else if(columnCount>3)
				{
					String minValue = rs.getString(columnCount-2);
					if(rs.wasNull()) {minValue = "NULL";}
					
					String maxValue = rs.getString(columnCount-1);
					if(rs.wasNull()) {maxValue = "NULL";}
					
					if(this.columnLength < maxValue.length())
					{
						this.columnLength = maxValue.length();
					}
					
					String rowCount = rs.getString(columnCount);
					if(rs.wasNull()) {rowCount = "0";}
					
					Column pCol = new Column(this.partColumns[this.partColumns.length-1], rsmd.getColumnTypeName(columnCount-2));
					pCol.sqlType = rsmd.getColumnType(columnCount-2);
					
					PartitionCondition partitionCondition = new PartitionCondition(this, minValue, maxValue, rowCount);
					
					// Result columns 1 through columnCount - 3 are the grouping keys; a SQL null
					// becomes an empty value.
					for(int colIndex = 1; colIndex<=columnCount-3; colIndex++)
					{
						String colName = rsmd.getColumnName(colIndex);
						String colVal = rs.getString(colIndex);
						
						Column col = new Column(colName, rsmd.getColumnTypeName(colIndex));
						if(rs.wasNull()) {colVal = "";}
						col.columnValue = colVal;
						col.sqlType = rsmd.getColumnType(colIndex);
						partitionCondition.columns.add(col);
					}
					// The bucket column is added last, after the grouping keys.
					partitionCondition.columns.add(pCol);
					
					this.basePartitionConditions.add(partitionCondition);
				}
			}

			this.step.dbLogInfo("isCharacterColumn: " + this.isCharacterColumn + ", columnLength: " + this.columnLength);
		} 
		catch (Exception e) 
		{
			// A failed profile leaves basePartitionConditions empty, which the caller reports as a
			// failure.
			e.printStackTrace();
			this.basePartitionConditions.clear();
		}
	}
}
