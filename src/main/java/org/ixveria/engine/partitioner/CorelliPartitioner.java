/*
 * Profiles a JdbcSource table to seed one CorelliPartitionCondition per group. The constructor
 * splits partitionColumns on '/', treating the last name as the bucket column and the rest as
 * grouping keys. construct opens a connection, runs a single min, max and count query, builds the
 * conditions, records whether the bucket column is character-typed and how long its values are,
 * and may switch off padZero. The connection stays in jc for the conditions' count queries until
 * destruct releases it.
 */
package org.ixveria.engine.partitioner;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.steps.pipeline.core.JdbcSource;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class CorelliPartitioner 
{
	public String[] partColumns = null;
	public List<CorelliPartitionCondition> basePartitionConditions = new ArrayList<CorelliPartitionCondition>();
	public JdbcSource step = null;
	public JdbcConnection jc = null;
	public boolean isCharacterColumn = false;
	/**
	 * minColumnLength starts very large so the first profiled value's length replaces it.
	 */
	public int columnLength = 0, minColumnLength = 99999999, maxColumnLength = 0;
	
	boolean dummy_boolean = true;
	
	public CorelliPartitioner(JdbcSource base_step)
	{
		this.step = base_step;
		// e.g. 'region / id' yields 'region' and 'id' after trimming, with id as the bucket
		// column.
		this.partColumns = this.step.partitionColumns.split("/");
		
		for(int i=0; i<this.partColumns.length; i++)
		{
			this.partColumns[i] = this.partColumns[i].trim();
		}
	}
	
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
			this.jc = PG.jdbcConnectionManager.getJdbcConnection(this.step.sourceConnectionRef);
			this.jc.connect(this.step, this.step.sourceCatalogRef);
			if(this.partColumns.length == 1)
			{
				// Simple Column
				profileSQL = "select min(" + this.partColumns[0] + ") as minValueX, max(" + this.partColumns[0] + ") as maxValueX, count(*) as countValueX from " + this.step.getProfileTablePath() + " where " + this.partColumns[0] + " is not null" + this.step.staticFilter;
			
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
				
				// For a/b/c this selects a, b, then min, max and count of c, grouped and ordered
				// by a, b; the loop below relies on count being last, max second to last and min
				// third to last.
				profileSQL = "select " + baseColumns + ", min(" + this.partColumns[this.partColumns.length-1] + ") as minValueX, max(" + this.partColumns[this.partColumns.length-1] + ") as maxValueX, count(*) as countValueX from " + this.step.getProfileTablePath() + " where " + this.partColumns[this.partColumns.length-1] + " is not null" + this.step.staticFilter + " group by " + baseColumns + " order by " + baseColumns;
			}
			
			this.step.dbLogInfo("Running Base SQL: " + profileSQL);
			ResultSet rs = this.jc.getResultSet(profileSQL);
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();

			// JDBC columns are 1-based, so columnCount - 1 is the max column; its type decides
			// quoting in the generated filters.
			if(Helper.isStringType(rsmd.getColumnType(columnCount - 1)))
			{
				this.isCharacterColumn = true;
			}
			else 
			{
				this.isCharacterColumn = false;
			}
			
			// Seeds for the lowest min and highest max across all groups, passed to
			// assertRowsPerPartition.
			Long leastValue = 999999999999999999L, highestValue = 0L;
			
			while(rs.next()) 
			{
				// Three columns means a single partition column with no grouping keys.
				if(columnCount == 3)
				{
					String minValue = rs.getString(columnCount-2);
					// No min means no non-null rows (an empty table), so there is nothing to partition.
					if(rs.wasNull()) {return;}
					
					Column pCol = new Column(this.partColumns[this.partColumns.length-1], rsmd.getColumnTypeName(columnCount-2));
					pCol.sqlType = rsmd.getColumnType(columnCount-2);
					
					String maxValue = rs.getString(columnCount-1);
					if(rs.wasNull()) {maxValue = "NULL";}
					
					// The shortest min text and the longest max text are tracked so the padding
					// check below can compare them.
					if(minValue.length() < this.minColumnLength)
					{
						this.minColumnLength = minValue.length();
					}
					
					if(maxValue.length() > this.maxColumnLength)
					{
						this.maxColumnLength = maxValue.length();
					}
					
					if(this.columnLength < maxValue.length())
					{
						this.columnLength = maxValue.length();
					}
					
					String rowCount = rs.getString(columnCount);
					if(rs.wasNull()) {rowCount = "0";}
					
					// The constructor parses the texts as numbers; a failure there lands in the
					// catch below.
					CorelliPartitionCondition partitionCondition = new CorelliPartitionCondition(this, minValue, maxValue, rowCount);
					partitionCondition.columns.add(pCol);
					this.basePartitionConditions.add(partitionCondition);
					
					if(partitionCondition.minValue < leastValue)
					{
						leastValue = partitionCondition.minValue;
					}
					
					if(partitionCondition.maxValue > highestValue)
					{
						highestValue = partitionCondition.maxValue;
					}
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
					
					if(minValue.length() < this.minColumnLength)
					{
						this.minColumnLength = minValue.length();
					}
					
					if(maxValue.length() > this.maxColumnLength)
					{
						this.maxColumnLength = maxValue.length();
					}
					
					String rowCount = rs.getString(columnCount);
					if(rs.wasNull()) {rowCount = "0";}
					
					Column pCol = new Column(this.partColumns[this.partColumns.length-1], rsmd.getColumnTypeName(columnCount-2));
					pCol.sqlType = rsmd.getColumnType(columnCount-2);
					
					CorelliPartitionCondition partitionCondition = new CorelliPartitionCondition(this, minValue, maxValue, rowCount);
					
					// Grouping columns go in first and the bucket column last, the order
					// initBaseCondition expects.
					for(int colIndex = 1; colIndex<=columnCount-3; colIndex++)
					{
						String colName = rsmd.getColumnName(colIndex);
						String colVal = rs.getString(colIndex);
						
						Column col = new Column(colName, rsmd.getColumnTypeName(colIndex));
						// A SQL null is kept as an empty value, which getNullMatch turns into 'is
						// null'.
						if(rs.wasNull()) {colVal = "";}
						col.columnValue = colVal;
						col.sqlType = rsmd.getColumnType(colIndex);
						partitionCondition.columns.add(col);
					}
					partitionCondition.columns.add(pCol);
					
					this.basePartitionConditions.add(partitionCondition);
					
					if(partitionCondition.minValue < leastValue)
					{
						leastValue = partitionCondition.minValue;
					}
					
					if(partitionCondition.maxValue > highestValue)
					{
						highestValue = partitionCondition.maxValue;
					}
				}
			}
			
			// Padding stays on only when the shortest min and the longest max have the same
			// length: '00001' against '99999' keeps columnLength 5, while '1' against '99999' sets
			// padZero to False.
			if(this.minColumnLength != this.maxColumnLength)
			{
				this.step.padZero = "False";
			}
			else
			{
				this.columnLength = this.maxColumnLength;
			}
			
			this.step.dbLogInfo("isBucketColumnCharacterType: " + this.isCharacterColumn + ", columnLength: " + this.columnLength + ", enablePadding: " + this.step.padZero);
			this.step.assertRowsPerPartition(leastValue, highestValue);
		} 
		catch (Exception e) 
		{
			// A failed profile releases the connection and fails the caller rather than leaving it a
			// partial or empty condition list.
			e.printStackTrace();
			destruct();
			throw new RuntimeException(e);
		}
	}
}
