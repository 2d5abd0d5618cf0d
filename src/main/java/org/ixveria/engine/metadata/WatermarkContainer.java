/*
 * Holds one watermark per column name in a '/'-separated list, so "id/updated" gives two, and
 * combines their filter conditions for one record. After initialize, a single empty target
 * switches the whole load to refresh mode. In that mode only the first watermark is kept and its
 * range conditions are returned; otherwise the delta conditions of all watermarks are joined with
 * or into one condition.
 */
package org.ixveria.engine.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

public class WatermarkContainer 
{
	public WatermarkContainer(String watermarks_str, OnstageRecord record_in)
	{
		record=record_in;
		for(String str:watermarks_str.split("/"))
		{
			Watermark wm=new Watermark(record, str);
			watermarks.add(wm);
		}
	}
	String minValue="";
	String maxValue="";
	public boolean is_refresh=false;
	
	
	public List<Watermark> watermarks=new ArrayList<Watermark>();
	
	OnstageRecord record=null;
	
	public void initialize(BaseStep step, JdbcConnection source, 
			JdbcConnection target, 
			int parts, String growth) throws Exception
	{
		step.dbLogInfo("Calculating watermarks for source type: "+ source.jdbcClassName
				+" --> target type: "
				+ target.jdbcClassName);
		{
			for(Watermark wm:watermarks)
			{
				wm.initialize(step, source, target, parts, growth);
				if(wm.is_target_empty)
					is_refresh=true;
			}
			// a refresh load only uses the first watermark
			if(is_refresh && watermarks.size()>=2)
			{
				Watermark wm=watermarks.get(0);
				watermarks.clear();
				watermarks.add(wm);
			}
			   return;
		}
	}
	
	
	public List<String> getAllConditions()
	{
		List<String> conditions=new ArrayList<String>();
		// A static filter on the record replaces every watermark condition.
		if(!Helper.isNullOrEmptyStr(record.staticFilter))
		{
			conditions.add(record.staticFilter);
			return(conditions);
		}
		if(is_refresh)
		{
			return(watermarks.get(0).getRefreshMarkers());
		}
		String str="";
		// Watermarks that return an empty delta marker are skipped, so the joined string is empty
		// only if none of them yields a condition.
		for(Watermark wm:watermarks)
		{
			if(wm.getDeltaMarker().length()>0)
			{
				if(str.length()>0)
					str+=" or " + wm.getDeltaMarker();
				else
					str=wm.getDeltaMarker();
			}
		}
		if(Helper.valueExists(conditions, str)==false)
			conditions.add(str);
		return(conditions);
	}
	
	void printWatermarks(OnstageRecord record)
	{
		for(String s:getAllConditions())
		{
			record.info("Watermark: " + s);
		}	
	}
	
	/**
	 * True when Helper.match holds for each watermark's min and max, and also when the list is
	 * empty.
	 */
	public boolean isWatermarkSame()
	{
		boolean result=true; 
		for(Watermark wm:watermarks)
		{
			if(Helper.match(wm.min_value, wm.max_value)==false)
				return(false);
		}
		return(result);
	}
}
