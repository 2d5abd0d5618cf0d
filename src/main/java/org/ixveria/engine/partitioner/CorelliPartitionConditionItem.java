/*
 * Holds one generated range: its bounds, the row count measured for it and the rendered where
 * clause; clone builds a new item from the same four values.
 */
package org.ixveria.engine.partitioner;

public class CorelliPartitionConditionItem 
{
	public String condition;
	public Long minValue, maxValue, countValue;
	
	public CorelliPartitionConditionItem(Long min_value, Long max_value, Long count_value, String condition_data)
	{
		this.minValue = min_value;
		this.maxValue = max_value;
		this.countValue = count_value;
		this.condition = condition_data;
	}
	
	@Override
	public CorelliPartitionConditionItem clone()
	{
		return new CorelliPartitionConditionItem(this.minValue, this.maxValue, this.countValue, this.condition);
	}
}
