/*
 * Holds one sub-range: its bounds, the row count behind it, and its finished where-clause. clone
 * builds a new item that holds the same four field values.
 */
package org.ixveria.engine.partitioner;

public class PartitionConditionItem
{
	 public String condition;
	 public Long minValue;
	 public Long maxValue;
	 public Long countValue;
	
	 public PartitionConditionItem(Long min_value, Long max_value, Long count_value, String  condition_data){
		 minValue = min_value;
		 maxValue = max_value;
		 countValue = count_value;
		 condition =condition_data;
	}
	
	@Override
	public  PartitionConditionItem clone(){
					
		return new PartitionConditionItem(minValue,  maxValue, countValue, condition);
	}
}
