/*
 * Splits the numeric range of the last partition column into sub-ranges that each hold at most the
 * partitioner's row limit, by halving the range and counting rows with SQL. The caller fills
 * columns and then calls initBaseCondition, which builds where-clause templates with $MINVALUE and
 * $MAXVALUE placeholders. getDetailConditions fills the template for each range and recurses.
 * calculateDetailConditions runs the split and widens the last piece so it reaches the full
 * maxValue.
 */
package org.ixveria.engine.partitioner;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ixveria.engine.metadata.Column;
import org.ixveria.share.Helper;

public class PartitionCondition {
	
	 public String condition = null;
	public Long minValue = 0L;
	 public Long maxValue = 0L;
	 public Long rowCount = 0L;
	 public List<Column> columns = new ArrayList<>();
	 MaestroPartitioner partitioner = null;
	  
	 String baseConditionFilter = "";
	String conditionTemplate = "";
	String conditionTemplateLastEqual = "";
	
	 public PartitionCondition(MaestroPartitioner partitioner_obj, String min_value, String max_value, String row_count)
	{
		// The three values arrive as strings; text that is not a whole number makes Long.parseLong
		// throw NumberFormatException.
		minValue = Long.parseLong(Helper.replaceLeadingZeros(min_value));			
		maxValue = Long.parseLong(Helper.replaceLeadingZeros(max_value));
		rowCount = Long.parseLong(Helper.replaceLeadingZeros(row_count));
		partitioner = partitioner_obj;
	}
	public void initBaseCondition() {
		// Every column but the last becomes an equality filter joined with "and"; the last column
		// is the range column. For example, a with value 5 (number) and b with no value give "a =
		// 5 and b is null".
		if(columns.size() >= 2 ){
			for(int i=0;i<columns.size()-1;i++){
				if(baseConditionFilter.length() == 0)
					baseConditionFilter = columns.get(i).columnName+getNullMatch( columns.get(i) )   ;
				else
					baseConditionFilter +=" and "+ columns.get(i).columnName+getNullMatch( columns.get(i)  );
			}
		}
		
		if(baseConditionFilter.length() > 0){

			// With a base filter, staticFilter follows the equality filters; without one, it is
			// appended after the range test.
			conditionTemplate = "where " + baseConditionFilter + partitioner.staticFilter + " and "+ columns.get(columns.size()-1).columnName   +" between $MINVALUE and $MAXVALUE";
			conditionTemplateLastEqual = "where " + baseConditionFilter + partitioner.staticFilter + " and "+ columns.get(columns.size()-1).columnName   +" = $MAXVALUE";

		}else if(!Helper.isNullOrEmptyStr(partitioner.staticFilter)){
			conditionTemplate = "where " +  columns.get(columns.size()-1).columnName   +" between $MINVALUE and $MAXVALUE"  + partitioner.staticFilter ;
			conditionTemplateLastEqual = "where " +   columns.get(columns.size()-1).columnName   +" = $MAXVALUE"  + partitioner.staticFilter ;
		}
		else{
			conditionTemplate = "where " +  columns.get(columns.size()-1).columnName   +" between $MINVALUE and $MAXVALUE" + partitioner.staticFilter ;
			conditionTemplateLastEqual = "where " +   columns.get(columns.size()-1).columnName   +" = $MAXVALUE" + partitioner.staticFilter ;
		}	
		
		
	}
	
	 public List<PartitionConditionItem>  calculateDetailConditions() throws Exception
	{			
		
		List<PartitionConditionItem> output = getDetailConditions(minValue, maxValue, rowCount) ;
		
		
		// Leaf items end at max_value-1, so the final leaf is rewritten to run up to maxValue. For
		// min 0 and max 10 with one leaf, 0..9 becomes "between 0 and 10" with maxValue 10.
		PartitionConditionItem item = output.get(output.size()-1);
		String filterB = conditionTemplate.replace("$MINVALUE", getPaddedValue(item.minValue)).replace("$MAXVALUE", getPaddedValue(maxValue))  ;
		 item.condition  =filterB;				
		 item.maxValue =   maxValue     ; 		
		
		return output;
	}	
	 
	
	 /**
	  * An empty value matches null. Numbers go in unquoted. Text is single-quoted, with inner
	  * quotes doubled.
	  */
	 String getNullMatch(Column col){
		
		 if(Helper.isNullOrEmptyStr(col.columnValue))
			 return " is null";
		 if(col.isNumberType())
				return " = "+col.columnValue;
		 else
			return " = '"+col.columnValue.replace("'", "''")+"'";
	 }
	
	 List<PartitionConditionItem>  getDetailConditions(Long min_value, Long max_value, Long row_count) throws Exception
	{
		List<PartitionConditionItem>   output = new ArrayList<PartitionConditionItem>();
				
		// Recursion stops when the rows fit or the range is two values or fewer wide. A leaf
		// covers min..max-1, so neighbours such as 0..4 and 5..9 do not share a value.
		if(row_count <= partitioner.MAX_ROWS || min_value + 1 >= max_value)
		{			
			output.add(new PartitionConditionItem(min_value, max_value-1, row_count,    conditionTemplate.replace("$MINVALUE", getPaddedValue(min_value)).replace("$MAXVALUE", getPaddedValue(max_value-1)) ));
		}
		else
		{
			
			// For min 0 and max 10, halfValue is 5. The count queries use "between 0 and 5" and
			// "between 5 and 10", so both include 5.
			Long halfValue = (min_value+max_value)/2;
			Long rowCountLeft = 0L;
			Long rowCountRight = 0L;
			String filterA =  conditionTemplate.replace("$MINVALUE", getPaddedValue(min_value)).replace("$MAXVALUE", getPaddedValue(halfValue))  ;
			String filterB = conditionTemplate.replace("$MINVALUE", getPaddedValue(halfValue)).replace("$MAXVALUE", getPaddedValue(max_value))  ;
			
			
			
			// Each split runs two count(*) queries through partitioner.jc before recursing into
			// each half.
			rowCountLeft = partitioner.jc.getQueryValueLong(partitioner.database   ,    "select count(*) from " +  partitioner.tablePath + " " + filterA);
			rowCountRight = partitioner.jc.getQueryValueLong(partitioner.database   ,    "select count(*) from " + partitioner.tablePath + " " + filterB);	
				
			List<PartitionConditionItem> temp = getDetailConditions(min_value, halfValue, rowCountLeft);			
			for(PartitionConditionItem item : temp)
				output.add(item.clone());
			
			List<PartitionConditionItem> temp1 = getDetailConditions(halfValue, max_value, rowCountRight);
			for(PartitionConditionItem item : temp1)
				output.add(item.clone());
		}		
		return output;
	}	 
	
	 /**
	  * Character columns get zero-padded to columnLength and quoted; 42 with length 5 gives
	  * '00042'.
	  */
	 String getPaddedValue(Long value)
	{
		String strValue = value+"";
		if(!partitioner.isCharacterColumn)
			return   strValue ;
		return "'"+StringUtils.leftPad(strValue,  partitioner.columnLength,  "0") +"'";
	}
}
