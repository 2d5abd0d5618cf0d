/*
 * Works out which range of one column still has to be copied from a source table to a target and
 * turns that range into SQL filter conditions. initialize must run first: it learns the column's
 * type, reads the source max and target max, and fills watermarkBucket. The bucket holds either
 * the target max alone for a delta load or split points across the source range for a refresh
 * load. getDeltaMarker and getRefreshMarkers then render the bucket as predicates. Numeric columns
 * are written as bare numbers, and date or timestamp columns as formatted text compared against
 * quoted values.
 */
package org.ixveria.engine.metadata;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

/**
 * Watermarks changes meaning as your source of data and target of data change.
 * When both source and target have data, a single watermark starting at the target's max value is used.
 * When target doesn't have data but the source has data you get a set of watermarks(each interval is a watermark).
 */
public class Watermark 
{
	public Watermark(OnstageRecord record_in, String column_name)
	{
		record=record_in;
		columnName=column_name;
	}
	public String columnName;
	
	/*
	 * if source_max is null, skip load
	 * if target_max is null, watermark interval is between source_min and source_max.
	 */
	String min_value=null;
	String max_value=null;
	
	public boolean is_source_empty=false;
	public boolean is_target_empty=false;
	
	/**
	 * Ordered boundary values: a single entry (the target max) for a delta load, split points for
	 * a refresh load.
	 */
	List<String> watermarkBucket=new ArrayList<String>();
	
	/**
	 * Stays VARCHAR until initialize reads the column type. For any type other than the numeric,
	 * DATE and TIMESTAMP codes, no branch builds markers, so both marker methods return empty
	 * results.
	 */
	int sqlType=SQLTypes.VARCHAR;
	
	OnstageRecord record=null;
	
	public void initialize(BaseStep step, JdbcConnection source, JdbcConnection target, 
			int parts, String growth) throws Exception
	{	
		sourceConnectionMetaOnly=source;
		targetConnectionMetaOnly=target;
		String target_max="null";
		String source_max="null";
		String source_min="null";
		String sourceMinQuery;
		String sourceMaxQuery;
		String targetMaxQuery;
		// With a static filter nothing is computed: the flags stay false, the bucket stays empty
		// and getDeltaMarker returns an empty string.
		if(!Helper.isNullOrEmptyStr(record.staticFilter))
		{
			record.info("Watermark initialization not required for static filter conditions");
			return;
		}
		// The where 1=0 query returns no rows and is used only for column metadata; the type code
		// is the second '|'-separated field of the first entry.
		String typeQuery="select "+Helper.dQuoteStr(columnName) + " from "+
				Helper.dQuoteStr(record.sourceSchema) + "."+
				Helper.dQuoteStr(record.sourceTable) + " where 1=0";
		String typeStr= source.getOnstageIntegratorColumnNamesFromQuery(
				record.sourceCatalog, typeQuery).get(0);
		sqlType= Integer.parseInt(typeStr.split("\\|")[1]);
		sourceMinQuery="select min("+Helper.dQuoteStr(columnName) + ") from "+
				Helper.dQuoteStr(record.sourceSchema) + "."
		+Helper.dQuoteStr(record.sourceTable);
		sourceMaxQuery="select max("+Helper.dQuoteStr(columnName) + ") from "+
				Helper.dQuoteStr(record.sourceSchema) + "."
		+Helper.dQuoteStr(record.sourceTable);
		targetMaxQuery="select max("+Helper.dQuoteStr(columnName) + ") from "+
				Helper.dQuoteStr(record.targetSchema) + "."
		+Helper.dQuoteStr(record.targetTable);	
		
		if(sqlType==SQLTypes.TINYINT || sqlType==SQLTypes.SMALLINT || sqlType==SQLTypes.INTEGER || 
				sqlType==SQLTypes.BIGINT || sqlType==SQLTypes.FLOAT || sqlType==SQLTypes.REAL
				|| sqlType==SQLTypes.DOUBLE || sqlType==SQLTypes.NUMERIC || sqlType==SQLTypes.DECIMAL ) 
		{
			sourceMinQuery="select min("+Helper.dQuoteStr(columnName) + ") from "+
					Helper.dQuoteStr(record.sourceSchema) + "."
					+Helper.dQuoteStr(record.sourceTable);
			sourceMaxQuery="select max("+Helper.dQuoteStr(columnName) + ") from "+
					Helper.dQuoteStr(record.sourceSchema) + "."
					+Helper.dQuoteStr(record.sourceTable);
			targetMaxQuery="select max("+Helper.dQuoteStr(columnName) + ") from "+
					Helper.dQuoteStr(record.targetSchema) + "."
					+Helper.dQuoteStr(record.targetTable);	
		}
		
		// Date and timestamp extremes are read as text, through convert style 120 on SQL Server
		// sources and to_char elsewhere, so they compare as strings. The target max always uses
		// to_char.
		if(sqlType==SQLTypes.DATE || sqlType==SQLTypes.TIMESTAMP) 
		{
			if(source.jdbcClassName.toLowerCase().trim().contains("sqlserver"))
			{
				sourceMinQuery="select min(convert(datetime, "+Helper.dQuoteStr(columnName) + ", 120)) from "+
						Helper.dQuoteStr(record.sourceSchema) + "."
						+Helper.dQuoteStr(record.sourceTable);
				sourceMaxQuery="select max(convert(datetime, "+Helper.dQuoteStr(columnName) + ", 120)) from "+
						Helper.dQuoteStr(record.sourceSchema) + "."
						+Helper.dQuoteStr(record.sourceTable);
			}
			else
			{
				sourceMinQuery="select min(to_char("+Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS')) from "+
						Helper.dQuoteStr(record.sourceSchema) + "."
						+Helper.dQuoteStr(record.sourceTable);
				sourceMaxQuery="select max(to_char("+Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS')) from "+
						Helper.dQuoteStr(record.sourceSchema) + "."
						+Helper.dQuoteStr(record.sourceTable);
			}
				
			targetMaxQuery="select max(to_char("+Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS')) from "+
					Helper.dQuoteStr(record.targetSchema) + "."
					+Helper.dQuoteStr(record.targetTable);	
		}
		try
		{
			source_max= source.getQueryTuple(record.sourceCatalog, sourceMaxQuery);
		}catch(Exception e){throw e;}
		// Returning here skips the target query, leaving is_target_empty false and the bucket
		// empty, so neither marker method yields a condition.
		if(Helper.isNullOrEmptyStr(source_max))
		{
			is_source_empty=true;
			record.info("Source max value is empty for "
					+ "[" + columnName + "]" + ", this load will be SKIPPED with success status");
			return;
		}
		try
		{
			target_max= target.getQueryTuple(record.targetCatalog, targetMaxQuery);
		}catch(Exception e){
			// no target table yet (first load): an empty target
			target_max=null;
		}
		if(Helper.isNullOrEmptyStr(target_max))
			is_target_empty=true;
		
		// Delta load: the bucket holds only the target max, which getDeltaMarker uses as an
		// exclusive lower bound.
		if(is_target_empty==false && is_source_empty==false)
		{
			min_value=target_max;
			max_value=source_max;
			watermarkBucket.add(min_value);
		}
		// Refresh load: the source range from min to max is split into buckets; a failing min
		// query is ignored here.
		if(is_target_empty==true && is_source_empty==false)
		{	
			try
			{
				source_min= source.getQueryTuple(record.sourceCatalog, sourceMinQuery);
			}catch(Exception e){}
			min_value=source_min;
			max_value=source_max;
			initRefreshBucket(record, parts, growth);
		}
		record.info("Watermark interval for "
				+ "[" + columnName + "] " + "is between "
				+ "[" + min_value + "] and "
				+ "[" + max_value + "]");
	}
	
	/**
	 * Numeric split example: min 0, max 100 and 4 parts give interval 25 and bucket 0, 25, 50, 75;
	 * the max is appended later by getRefreshMarkers. If parts is not below the span, it drops to
	 * span minus one, so min 0, max 3 and parts 10 give parts 2, interval 1 and bucket 0, 1. Equal
	 * ends such as 5 and 5 give 4 and 5, so one range still covers the value.
	 */
	void initRefreshBucket(OnstageRecord record, int parts_input, String growth)
	{
		if(sqlType==SQLTypes.TINYINT || sqlType==SQLTypes.SMALLINT 
			|| sqlType==SQLTypes.INTEGER || sqlType==SQLTypes.BIGINT
			|| sqlType==SQLTypes.FLOAT || sqlType==SQLTypes.REAL
			|| sqlType==SQLTypes.DOUBLE || sqlType==SQLTypes.NUMERIC
			|| sqlType==SQLTypes.DECIMAL) 
		{
			int parts=parts_input;
			double start=Double.parseDouble(min_value);
			double end=Double.parseDouble(max_value);
			double diff=end-start;
			if(start==end)
			{
				watermarkBucket.add(""+((long)start-1));
				watermarkBucket.add(""+(long)(start));
				return;
			}
			if(parts>=diff)
				parts=(int)diff-1;
			long interval=(long)(diff/parts);
			long marker=0;
			watermarkBucket.add(""+(long)Math.floor(start));
			for(int i=1;i<parts;i++)
			{
				marker=(long)(start + (i*interval));
				watermarkBucket.add(""+marker);
			}
		}
		if(sqlType==SQLTypes.DATE|| sqlType==SQLTypes.TIMESTAMP) 
		{
			// splits the timestamp range into daily series rows grouped into $PARTS chunks
			String tsQuery="with series as("
	                   + "select * from generate_series('$START'::timestamp, '$STOP', '1 day') as serval"
	                   + "), series_row as("
	                   + "select row_number() over (order by serval)::bigint as id,"
	                   + "count(1) over() as max_rows,"
	                   + "greatest(count(1) over ()/$PARTS, 1) as chunk_id,"
	                   + "serval from series"
	                   + "), series_row_range as("
	                   + "select id,serval as marker from series_row where mod(id, chunk_id) = 0 or id = 1 order by 1"
	                   + ") select * from series_row_range order by 1";
			// The values are inlined into a PostgreSQL generate_series query that yields one row
			// per day from start to stop. It keeps row 1 and every chunk_id-th row, where chunk_id
			// is the row count divided by parts, with a minimum of 1. For 10 days and 3 parts,
			// chunk_id is 3, so rows 1, 3, 6 and 9 become markers.
			String query=tsQuery.replace("$INDEX", growth).replace("$PARTS", ""+parts_input)
				.replace("$START", min_value).replace("$STOP", max_value);
			// Equal ends get a 1970-01-01 lower marker so the single value still falls in a range;
			// the query still runs, and the dedupe step drops the repeat.
			if(min_value.equals(max_value))
			{
				watermarkBucket.add("1970-01-01 00:00:00.000");
				watermarkBucket.add(min_value);
			}
			JdbcConnection abc=null;
			ResultSet rs=null;
			try
			{
			    // A query failure is reported through the record's step and keeps whatever markers
			    // were added so far; the connection and result set are released in finally either
			    // way.
			    abc=PG.jdbcConnectionManager.getJdbcConnection("ABC");
				rs=abc.getResultSet(query);
				while(rs.next())
				{
					watermarkBucket.add(rs.getString(2));
				}
			}catch(Exception e){record.step.error(e.getMessage());}
			finally{Helper.unlock(abc, rs);}
		}
		
		dedupeRefreshBucket();
	}

	/**
	 * Removes repeated values while keeping the first occurrence of each in its original order, as
	 * needed for the equal-ends date case.
	 */
	void dedupeRefreshBucket()
	{
		List<String> copyBucket=new ArrayList<String>();
		for(String str: watermarkBucket)
		{
			if(Helper.valueExists(copyBucket, str)==false)
				copyBucket.add(str);
		}
		watermarkBucket.clear();
		for(String str: copyBucket)
		{
			watermarkBucket.add(str);
		}
		copyBucket.clear();
	}
	
	/**
	 * Only a refresh load produces output. max_value is appended to the bucket at most once, so
	 * repeated calls return the same list. For bucket 0, 25, 50, 75, 100 this gives "col between 0
	 * and 25", then "col > 25 and col <= 50", and so on. Only the first range includes its lower
	 * end, so each value falls in exactly one range.
	 */
	public List<String> getRefreshMarkers()
	{
		List<String> output=new ArrayList<String>();
		if(is_target_empty==true && is_source_empty==false)
		{
			if(sqlType==SQLTypes.TINYINT || sqlType==SQLTypes.SMALLINT 
					|| sqlType==SQLTypes.INTEGER || sqlType==SQLTypes.BIGINT
					|| sqlType==SQLTypes.FLOAT || sqlType==SQLTypes.REAL
					|| sqlType==SQLTypes.DOUBLE || sqlType==SQLTypes.NUMERIC
					|| sqlType==SQLTypes.DECIMAL) 
			{
				if(Helper.valueExists(watermarkBucket,max_value)==false)
					watermarkBucket.add(max_value);
				for(int i=0;i<watermarkBucket.size()-1;i++)
				{
					if(i==0)
						output.add(Helper.dQuoteStr(columnName) 
								+ " between " + watermarkBucket.get(i) + " and " + watermarkBucket.get(i+1) );
					else
						output.add(Helper.dQuoteStr(columnName) + " > " + watermarkBucket.get(i) + " and "
								+ Helper.dQuoteStr(columnName) + " <= " + watermarkBucket.get(i+1) );
				}
			}
			// The same ranges for dates, with bucket values quoted and the column wrapped in the
			// text conversion the source min and max queries used.
			if(sqlType==SQLTypes.DATE || sqlType==SQLTypes.TIMESTAMP) 
			{
				
				if(Helper.valueExists(watermarkBucket,max_value)==false)
					watermarkBucket.add(max_value);
				for(int i=0;i<watermarkBucket.size()-1;i++)
				{
					if(i==0)
					{
						if(sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver"))
							output.add(
								"convert(datetime, "+Helper.dQuoteStr(columnName) + ", 120) "
								       +"between '" 
								       + watermarkBucket.get(i) 
								       + "' and '" 
								       + watermarkBucket.get(i+1) +"'");	
						else
							output.add(
									"to_char("+Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS') "
									       +"between '" 
									       + watermarkBucket.get(i) 
									       + "' and '" 
									       + watermarkBucket.get(i+1) +"'");
					}
					else
					{
						if(sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver"))
							output.add(
								"convert(datetime, "+Helper.dQuoteStr(columnName) + ", 120) "
								       +"> '" 
								       +watermarkBucket.get(i) 
								       +"' and convert(datetime, "+Helper.dQuoteStr(columnName)
								       + ", 120)" + 
								       " <= '" + watermarkBucket.get(i+1) + "'");
						else
							output.add(
									"to_char("+Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS') "
										       +"> '" 
										       +watermarkBucket.get(i) 
										       +"' and to_char("+Helper.dQuoteStr(columnName)
										       + ", 'YYYY-MM-DD HH24:MI:SS')" + 
										       " <= '" + watermarkBucket.get(i+1) + "'");
							
					}
				}
			}
		}
		
		return(output);
	}
	
	/**
	 * Delta condition: the column is greater than the target max, so a target max of 120 gives
	 * "col" > 120. Date columns compare their text form against the quoted value. Returns an empty
	 * string for a refresh load, an empty source, or any other column type.
	 */
	public String getDeltaMarker()
	{
		if(is_target_empty==false && is_source_empty==false && watermarkBucket.size()>0)
		{
			if(sqlType==SQLTypes.TINYINT || sqlType==SQLTypes.SMALLINT 
					|| sqlType==SQLTypes.INTEGER || sqlType==SQLTypes.BIGINT
					|| sqlType==SQLTypes.FLOAT || sqlType==SQLTypes.REAL
					|| sqlType==SQLTypes.DOUBLE || sqlType==SQLTypes.NUMERIC
					|| sqlType==SQLTypes.DECIMAL) 
			{
				return(Helper.dQuoteStr(columnName) + " > " + watermarkBucket.get(0) );
			}
			if(sqlType==SQLTypes.DATE|| sqlType==SQLTypes.TIMESTAMP) 
			{
				if(this.sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver"))
					return("convert(datetime, "+Helper.dQuoteStr(columnName) 
							+ ", 120) > '" + watermarkBucket.get(0) + "'");
				else
					return("to_char("+Helper.dQuoteStr(columnName) 
								+", 'YYYY-MM-DD HH24:MI:SS')" + " > '" + watermarkBucket.get(0) + "'");
			}
		}
		return("");
	}
	
	/**
	 * Set by initialize; the marker methods read the source driver class name to choose SQL Server
	 * syntax, so they need initialize to have run.
	 */
	JdbcConnection sourceConnectionMetaOnly;
	JdbcConnection targetConnectionMetaOnly;
}
