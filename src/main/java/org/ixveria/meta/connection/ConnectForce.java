/*
 * Connects to Salesforce through the SOAP partner API, then lists its objects, reads their field
 * descriptions, previews rows and extracts full tables to delimited files. connectChild builds the
 * connection once and stores it with its config, and every other method uses that stored
 * connection, so connect must succeed before any of them is called. getOnstageColumns encodes each
 * field as a pipe-separated string, and getColumns parses those strings into Column objects for
 * getDataGrid and processCorelliExtract. The extract pages through query results with queryMore,
 * writes one line per record, and hands the finished file to the step's load thread.
 */
package org.ixveria.meta.connection;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.steps.pipeline.core.DataSource;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;

public class ConnectForce extends GeneralConnection
{
	/**
	 * Both fields are null until connectChild succeeds and are reset to null by disconnectChild;
	 * connectChild treats a non-null pair as an open connection.
	 */
	PartnerConnection partnerConnection=null;
	ConnectorConfig partnerConfig=null;

    public ConnectForce(AgentArg connection_arg, String connection_type, String connection_name)
    {
        super(connection_arg, connection_type, connection_name);
    }

    @Override
    public boolean connectChild() throws Exception
    {
        try
        {
            // Reconnecting is a no-op while both objects exist, so repeated connect calls reuse
            // one session.
            if ((partnerConnection !=null) && (partnerConfig!=null))
            {
                return true;
            }

            partnerConfig = new ConnectorConfig();

                // Each setting is copied only when the argument is not left at its default, so
                // unset keys keep ConnectorConfig's own defaults.
                if (!configArg.isDefault("user.name"))
                    partnerConfig.setUsername(configArg.getArgValue("user.name"));
                if (!configArg.isDefault("user.password"))
                    partnerConfig.setPassword(configArg.getArgValue("user.password"));
                if (!configArg.isDefault("auth.endpoint"))
                    partnerConfig.setAuthEndpoint(configArg.getArgValue("auth.endpoint"));
                if (!configArg.isDefault("service.endpoint"))
                    partnerConfig.setServiceEndpoint(configArg.getArgValue("service.endpoint"));
                if (!configArg.isDefault("service.trace"))
                    partnerConfig.setTraceMessage(configArg.isTrue("service.trace"));

                partnerConnection = Connector.newConnection(partnerConfig);

                if (partnerConnection==null)
                    throw new Exception("Connection error");

                return true;
        }
        catch (Exception e)
        {
            // On any failure, disconnect() runs before the exception is rethrown, so a later
            // connect starts again from a fresh config.
            disconnect();
            throw e;
        }
    }

    @Override
    public boolean disconnectChild()
    {
        try
        {
            // Only drops the references; no logout call is made here.
            partnerConnection = null;
            partnerConfig=null;
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

	@Override
	public List <MaestroDataObject>getChildrenDerivative(String path) throws Exception
	{
		List <MaestroDataObject> output = new ArrayList <MaestroDataObject> ();
		boolean isSearch=false;

		// A trimmed path of one character or less, such as "" or "/", lists every object, while
		// anything longer turns on name filtering.
		if (path.trim().length()>1)
			isSearch=true;

		try 
		{
			DescribeGlobalResult describeGlobalResult = partnerConnection.describeGlobal();
			DescribeGlobalSObjectResult[] sobjectResults = describeGlobalResult.getSobjects();

			if(sobjectResults.length > 0)
			{
				for (int i = 0; i < sobjectResults.length; i++)
				{
					 String NAME=sobjectResults[i].getName();
					 String DISPLAY_NAME=sobjectResults[i].getName();
					 String TYPE="Table";
					 String PATH=sobjectResults[i].getName();
					 String PARENT_PATH="None";
					 Long SIZE=0L;
					 Long LAST_MODIFIED_DATE=0L;

					 MaestroDataObject mdo= new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE, LAST_MODIFIED_DATE);
					 
					 if (isSearch)
					 {
						 // The match is a case-insensitive substring test with slashes removed,
						 // e.g. path "/acc" becomes "acc" and matches "Account" and
						 // "AccountHistory".
						 if (NAME.toLowerCase().contains(path.toLowerCase().replace("/", "")))
							 output.add(mdo);
					 }
					 else
					 output.add(mdo);
					
					 // The check runs after the add, so the list can hold one entry more than
					 // MAX_METADATA_RESULT when it returns.
					 if (output.size()>Helper.MAX_METADATA_RESULT)
					 {
						 dbLogError(null,"Max resultset reached ("+Helper.MAX_METADATA_RESULT+")");
						 return output;
					 }
				}
			}
        } 
		catch (ConnectionException ce) 
		{
			ce.printStackTrace();
        }
		return output;
	}

	@Override
	public String getDataGrid(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception
	{
		StringBuilder output=new StringBuilder();
		List<Column> columns=getColumns(objectPathCustom);
		
		// The header always uses commas, whatever delimiter the source step uses.
		String firstLine=flattenColumnNames(columns,"",",");
		output.append(firstLine);
		
		// The preview is capped at 100 rows by the SOQL limit, and only the first batch of results
		// is read.
		String query="select "+flattenColumnNames(columns,"",",")+" from "+objectPathCustom+" limit 100";
		dbLogInfo(step, "Running: "+query);
		
		QueryResult queryResults = partnerConnection.query(query);
		SObject[] sObjects= queryResults.getRecords();
		
		for (SObject s : sObjects)
        {
        	output.append("\n");
            for (int j = 0; j < columns.size(); j++)
            {
                String colName=columns.get(j).columnName;
                Object tuple = s.getField(colName);
                String value = "";

                // A null field becomes an empty string before encoding, so every row keeps one
                // value per column.
                if (tuple != null)
                    value = tuple.toString();

                if (j > 0)
                    output.append(",");

                output.append(Crypt.encodeStr(value));
            }
        }
		return output.toString();
	}

	@Override
	public List<String> getOnstageColumns(BaseStep step, AgentArg arg, String objectPath) throws Exception
    {
		List<String> returnValue = null;

	    DescribeSObjectResult describeSObjectResult = partnerConnection.describeSObject(objectPath);
	    Field[] fields = describeSObjectResult.getFields();

	    // The byte and record lengths only feed lengthMax, which is twice the larger of the two,
	    // e.g. 40 and 255 give 510.
	    int byteLength=10;
	    int recLength=10;
        int lengthMax=10;


	    if(fields.length > 0)
	    {
	        returnValue = new ArrayList<String>();

	        for (int i = 0; i < fields.length; i++)
	        {
	        	String tags="none";
	        	// A field gets the "pk" tag only when Helper.match accepts its name against "id";
	        	// all others are tagged "none".
	        	if (Helper.match(fields[i].getName().toString(),"id"))
				{
	        		tags="pk";
				}

	        	byteLength=fields[i].getByteLength();
	        	recLength=fields[i].getLength();

	        	if (byteLength>recLength)
	                lengthMax=byteLength*2;
                else
                    lengthMax=recLength*2;

	        	
	        	// Each entry has the form name|sqlType|byteLength|precision|scale|tags_sqlTag, and
	        	// getColumns depends on this order.
	        	returnValue.add(fields[i].getName().toString()+"|"+getSQLType(fields[i].getType().toString())+"|"+fields[i].getByteLength()+"|"+fields[i].getPrecision()+"|"+fields[i].getScale()+"|"+tags+"_"+getSQLTag(fields[i].getType().toString()));
	        }
	    }
	    else
	    {
	        // An object that describes with no fields is treated as an error rather than an empty
	        // column list.
	        throw new Exception("Error retrieving column names");
	    }
	    return returnValue;
    }


	@Override
	public List<Column> getColumns(String objectPath) throws Exception
	{
		List <Column> output=new ArrayList <Column> ();
		for(String line:getOnstageColumns(null, configArg, objectPath))
		{
			String[] split=line.split("\\|");
			Column c=new Column(split[0],split[1]);
			// The second pipe field must be an integer string, or parseInt throws
			// NumberFormatException and the whole column read fails.
			c.sqlType=Integer.parseInt(split[1]);
			output.add(c);
		}
		return output;
	}

	@Override
	public boolean processCorelliExtract(DataSource step, boolean is_header, String filterExpression, long bytesMax, HashMap<String,Column> colSizeMap) throws Exception
	{
        FileWriter fileWriter=null;
        BufferedWriter bufferedWriter=null;
        File loadFile=null;

        try
		{
            // Both patterns come from the step and are applied to every timestamp and date column
            // of this extract.
            DateTimeFormatter timestampFormat = DateTimeFormat.forPattern(step.timestampFormatStr);
            DateTimeFormatter dateFormat = DateTimeFormat.forPattern (step.dateFormatStr);

			// Each call writes a new file taken from the step, and that same file is later passed
			// to the load thread.
			loadFile = step.getNextFile();
            fileWriter=new FileWriter(loadFile);
            bufferedWriter = new BufferedWriter(fileWriter);

			List<Column> columns=getColumns(step.sourceTable);
            String firstLine=flattenColumnNames(columns,"",step.sourceDelimiter);
            boolean isHeaderDone=false;

            // The header line has no trailing newline; the first row writes it, so the file never
            // ends with a blank line.
            // The sink's load-id column (eltm_txid) closes the header and every row where DATASOURCE asks for it, as in JDBCSOURCE's extracts
            if (is_header)
                fileWriter.write(firstLine + (step.keepTxid ? step.sourceDelimiter + Helper.ELTM_TXID : ""));

            // The query appends DATASOURCE's delta filter when there is one (a ClickHouse sink sets it)
            String query="select "+flattenColumnNames(columns,"",",")+" from "+step.sourceTable+(filterExpression==null?"":" "+filterExpression);
            // A literal " WHERE 1=1" placeholder is removed from the query, e.g. a
            // filterExpression of exactly "WHERE 1=1" leaves no clause.
            query=query.replace(" WHERE 1=1","");
            query=query.replace(" where 1=1","");

            dbLogInfo(step, "Running: "+query);
            
            QueryResult queryResults = partnerConnection.query(query);
            SObject[] sObjects= queryResults.getRecords();

            long rowCount=0;
            boolean done=false;
            long length=256;

            // Each pass writes one batch of records, and queryMore is called with the batch's
            // locator until isDone reports the last batch.
            while (!done)
            {
                for (SObject s : sObjects)
                {
                    // A newline goes before every record except the first one when no header was
                    // written, so rows are separated without a leading blank line.
                    if (is_header && !isHeaderDone)
                    {
                        isHeaderDone=true;
                        fileWriter.write("\n");
                    }
                    else if (rowCount>0)
                        fileWriter.write("\n");
                    
                    for (int j = 0; j < columns.size(); j++)
                    {
                    	// Every column starts from a 256-character limit, so a limit set for one
                    	// column never carries over to the next.
                    	length=256;
                        String colName=columns.get(j).columnName;
                        Object tuple = s.getField(colName);
                        String value = "";

                        if (tuple != null)
                        {
                            if (colSizeMap.get(colName).isTimestamp())
                            {
                                // Timestamp and date values are read as instants in UTC and
                                // printed with the step's patterns, so no length limit applies to
                                // them.
                                DateTime dateTimeUtc = new DateTime(tuple, DateTimeZone.UTC);
                                value=timestampFormat.print(dateTimeUtc);
                            }
                            else if (colSizeMap.get(colName).isDate())
                            {
                                DateTime dateTimeUtc = new DateTime(tuple, DateTimeZone.UTC);
                                value=dateFormat.print(dateTimeUtc);
                            }
                            else
                            {
                                if (colSizeMap.containsKey(colName))
                                {
                                    length=colSizeMap.get(colName).length;
                                }
                                // Limits below 10 are raised to 10, so a column of length 4 still
                                // keeps values up to 10 characters.
                                if (length<=10)
                                    length=10;

                                value = tuple.toString();
                                if (value.length()>length)
                                {
                                    // Values over the limit keep their first length-1 characters,
                                    // e.g. a limit of 20 cuts a 25-character value to 19.
                                    value=value.substring(0,(int) length-1);
                                }
                            }
                        }
                        if (j > 0)
                            fileWriter.write(step.sourceDelimiter);
                        
                        fileWriter.write(Helper.sanitize(value));
                    }
                    // postPartAppend ends every record, so it is written even for records whose
                    // columns are all empty.
                    fileWriter.write(step.postPartAppend);
                    rowCount++;
                }
                if (queryResults.isDone())
                {
                    done = true;
                } 
                else
                {
                    queryResults = partnerConnection.queryMore(queryResults.getQueryLocator());
        			sObjects= queryResults.getRecords();
                }
            }
            bufferedWriter.close();
            fileWriter.close();
            
            // The extract's result is whatever startLoadThread returns for the finished file.
            return step.startLoadThread(loadFile.getAbsolutePath());
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Both writers are closed again here and close errors are ignored, so failures before
			// they were opened are not hidden by a NullPointerException.
			try
			{
				bufferedWriter.close();
			}
			catch (Exception e) {	}
			
			try
			{
				fileWriter.close();
			}
			catch (Exception e) {	}
		}
	}
}
