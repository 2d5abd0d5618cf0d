/*
 * Holds one group from CorelliPartitioner's profile query, made of the fixed values of the leading
 * columns plus the min, max and row count of the last column, and splits that range into
 * row-bounded where clauses. initBaseCondition must run after columns is filled, because it builds
 * the templates with $MINVALUE and $MAXVALUE placeholders. calculateDetailConditions then bisects
 * the range recursively, counting each half through the partitioner's open connection, until every
 * piece holds at most rowsPerPartition rows or cannot be split.
 */
package org.ixveria.engine.partitioner;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ixveria.engine.metadata.Column;
import org.ixveria.share.Helper;

public class CorelliPartitionCondition 
{
	public String condition = null;
	public Long minValue = 0L, maxValue = 0L, rowCount = 0L;
	
	public List<Column> columns = new ArrayList<Column>();
	
	CorelliPartitioner partitioner = null;
	
	String baseConditionFilter = "", conditionTemplate = "", conditionTemplateLastEqual = "";
	
	public CorelliPartitionCondition(CorelliPartitioner partitioner_obj, String min_value, String max_value, String row_count)
	{
		// The bounds must be integral text; Long.parseLong throws on anything else, which fails
		// the profile.
		this.minValue = Long.parseLong(Helper.replaceLeadingZeros(min_value));
		this.maxValue = Long.parseLong(Helper.replaceLeadingZeros(max_value));
		this.rowCount = Long.parseLong(Helper.replaceLeadingZeros(row_count));
		this.partitioner = partitioner_obj;
	}
	
	public void initBaseCondition()
	{
		// Every column but the last becomes an equality filter; the last one is the ranged bucket
		// column.
		if(columns.size() >= 2)
		{
			for(int i=0; i<columns.size() - 1; i++)
			{
				if(this.baseConditionFilter.length() == 0)
				{
					this.baseConditionFilter = columns.get(i).columnName + getNullMatch(columns.get(i));
				}
				else
				{
					this.baseConditionFilter += " and " + columns.get(i).columnName + getNullMatch(columns.get(i));
				}
			}
		}
		
		if(this.baseConditionFilter.length() > 0)
		{
			// staticFilter is spliced in with no separator, so the SQL is valid only if it is
			// empty or begins with its own connective.
			this.conditionTemplate = "where " + this.baseConditionFilter + this.partitioner.step.staticFilter + " and " + this.columns.get(this.columns.size() - 1).columnName + " between $MINVALUE and $MAXVALUE";
			this.conditionTemplateLastEqual = "where " + this.baseConditionFilter + this.partitioner.step.staticFilter + " and " + this.columns.get(this.columns.size() - 1).columnName + " = $MAXVALUE";
		}
		else
		{
			if(!Helper.isNullOrEmptyStr(this.partitioner.step.staticFilter))
			{
				this.conditionTemplate = "where " + this.columns.get(this.columns.size() - 1).columnName + " between $MINVALUE and $MAXVALUE" + this.partitioner.step.staticFilter;
				this.conditionTemplateLastEqual = "where " + this.columns.get(this.columns.size() - 1).columnName + " = $MAXVALUE" + this.partitioner.step.staticFilter;
			}
			else
			{
				this.conditionTemplate = "where " + this.columns.get(this.columns.size() - 1).columnName + " between $MINVALUE and $MAXVALUE" + this.partitioner.step.staticFilter;
				this.conditionTemplateLastEqual = "where " + this.columns.get(this.columns.size() - 1).columnName + " = $MAXVALUE" + this.partitioner.step.staticFilter;
			}
		}
	}
	
	public List<CorelliPartitionConditionItem> calculateDetailConditions() throws Exception
	{
		List<CorelliPartitionConditionItem> output = getDetailConditions(this.minValue, this.maxValue, this.rowCount);
		
		// Leaves end at max minus one, so the final piece is re-rendered up to the inclusive
		// maximum; e.g. a group 0..10 that needs no split becomes 'between 0 and 10' rather than 0
		// and 9.
		CorelliPartitionConditionItem item = output.get(output.size() - 1);
		String filterB = this.conditionTemplate.replace("$MINVALUE", getPaddedValue(item.minValue)).replace("$MAXVALUE", getPaddedValue(this.maxValue));
		
		item.condition = filterB;
		item.maxValue = this.maxValue;
		
		return output;
	}
	
	String getNullMatch(Column col)
	{
		// An empty value, which is how CorelliPartitioner records a SQL null, matches with 'is
		// null'.
		if(Helper.isNullOrEmptyStr(col.columnValue))
		{
			return " is null";
		}
		else
		{
			if(col.isNumberType())
			{
				return " = " + col.columnValue;
			}
			else
			{
				return " = '" + col.columnValue.replace("'", "''") + "'";
			}
		}
	}
	
	List<CorelliPartitionConditionItem> getDetailConditions(Long min_value, Long max_value, Long row_count) throws Exception
	{
		List<CorelliPartitionConditionItem> output = new ArrayList<CorelliPartitionConditionItem>();
		
		// Split only while the group is over the limit and some value lies strictly between min
		// and max; with min 0 and max 1 no midpoint exists.
		if(row_count > this.partitioner.step.rowsPerPartition && min_value + 1 < max_value)
		{
			Long halfValue = (min_value + max_value)/2;
			Long rowCountLeft = 0L, rowCountRight = 0L;
			
			String filterA = this.conditionTemplate.replace("$MINVALUE", getPaddedValue(min_value)).replace("$MAXVALUE", getPaddedValue(halfValue));
			String filterB = this.conditionTemplate.replace("$MINVALUE", getPaddedValue(halfValue)).replace("$MAXVALUE", getPaddedValue(max_value));
			
			// Both counts use an inclusive between, so rows equal to halfValue are counted in each
			// half.
			rowCountLeft = this.partitioner.jc.getQueryValueLong(this.partitioner.step.sourceCatalogRef, "select count(*) from " + this.partitioner.step.getProfileTablePath() + " " + filterA);
			rowCountRight = this.partitioner.jc.getQueryValueLong(this.partitioner.step.sourceCatalogRef, "select count(*) from " + this.partitioner.step.getProfileTablePath() + " " + filterB);
			
			for(CorelliPartitionConditionItem item : getDetailConditions(min_value, halfValue, rowCountLeft))
			{
				output.add(item.clone());
			}
			
			for(CorelliPartitionConditionItem item : getDetailConditions(halfValue, max_value, rowCountRight))
			{
				output.add(item.clone());
			}
		}
		else
		{
			// A leaf covers min through max minus one, so neighbours such as 0..49 and 50..99
			// never overlap.
			output.add(new CorelliPartitionConditionItem(min_value, max_value - 1, row_count, this.conditionTemplate.replace("$MINVALUE", getPaddedValue(min_value)).replace("$MAXVALUE", getPaddedValue(max_value - 1))));
		}
		
		return output;
	}
	
	String getPaddedValue(Long value)
	{
		String strValue = "" + value;
		
		// Padding applies only to character bucket columns: 42 with columnLength 5 becomes
		// '00042', without padZero it is '42', and a numeric column gets a bare 42.
		if(Helper.isTrue(this.partitioner.step.padZero) && this.partitioner.isCharacterColumn)
		{	
			return "'" + StringUtils.leftPad(strValue, this.partitioner.columnLength, "0") + "'";
		}
		else if(this.partitioner.isCharacterColumn)
		{
			return "'" + strValue + "'";
		}
		else
		{
			return "" + value;
		}
	}
}
