/*
 * Reads a step's connection, database, copy-command text, encoding flag and profile elements from
 * its detail XML, and turns each profile element into a Schema2S3Profile that shares the
 * step-level database. Two helpers split the copy-command text at the marker lines "--[SELECT SQL
 * BEGIN]" and "--[SELECT SQL END]". One returns the select query between the markers. The other
 * returns the text around them with a $SELECT_STATEMENT placeholder in its place.
 * executeUnloadQuery runs a statement on the configured database and turns the columns of the
 * first result row into step metrics.
 */
package org.ixveria.engine.steps.schema2s3;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.Schema2S3Profile;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
public class SnowSchema2S3 extends BaseStep
{
	
	
	private String connection;
	private String database;
	private String copyCommand;
    /**
     * Filled by initializeDerivative with one profile per profile element, in document order.
     */
    private List<Schema2S3Profile> profiles= new ArrayList<Schema2S3Profile>();

    public boolean isEncoded=false;
    
    GeneralConnection gc=null;
	
	public SnowSchema2S3(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative()
	{
		connection = getValue("connection", this.stepDetailElement);
		database= getValue("database",this.stepDetailElement);
		copyCommand= getValue("copyCommand", this.stepDetailElement);
        isEncoded = Helper.isTrue(getValue("isEncoded", this.stepDetailElement));
        // getElementsByTagName searches all descendants, so profile elements nested at any depth
        // are collected.
        NodeList profileNodes	= this.stepDetailElement.getElementsByTagName("profile");
        for (int i = 0; i < profileNodes.getLength(); i++) 
        {
            Node node = profileNodes.item(i);
            // The database argument is the step-level value, so the database field has to be read
            // before this loop.
            profiles.add(new Schema2S3Profile(this, getValue("profileName", node),database,getValue("objectPath", node),getValue("watermark",node)));
        }

		return true;
	}
	
	public String selectQueryTemplatePart="";
	public String copyCommandNext="";
	
	@Override
	public MaestroState executeDerivative()
	{
		
		return MaestroState.FAILED;
	}
	

    

    

    @Override
    public boolean runCleanup() 
    {
        return true;
    }

    @Override
    public void runSpyChild(File f) 
    {

    }
    
    /**
     * Returns the lines strictly between the two marker lines, joined with "\n". For the text
     * "COPY INTO x FROM (", "--[SELECT SQL BEGIN]", "select a", "from t", "--[SELECT SQL END]",
     * ")", the markers sit at indexes 1 and 4, the loop runs over 2..3 and the result is "select
     * a\nfrom t". If neither marker is found, start becomes 0 and stop becomes -2, so the loop
     * never runs and "" is returned.
     */
    String getSelectQueryTemplatePart() {
		int start_index		= getLineNumberByPattern(copyCommand, "--[SELECT SQL BEGIN]");	
		start_index++;
		int stop_index 		= getLineNumberByPattern(copyCommand, "--[SELECT SQL END]");
		stop_index--;
		String [] split = copyCommand.split("\n");
		String query="";
		for (int i=start_index; i <= stop_index;i++) {
			// The first line is taken without a separator, so the result has no leading newline.
			if (query.length()==0) {
				query=split[i];
			}
			else {
                            query=query+"\n"+split[i];
			}
		}
		return query;
	}
    
    /**
     * Keeps the lines before the BEGIN marker and after the END marker, leaving out both marker
     * lines, and puts $SELECT_STATEMENT between them. With the example text used for the template
     * part, pre is "COPY INTO x FROM (" and post is ")", giving "COPY INTO x FROM
     * (\n$SELECT_STATEMENT\n)".
     */
    String getSelectQueryNonTemplatePart() {
		int start_index		= getLineNumberByPattern(copyCommand, "--[SELECT SQL BEGIN]");		
		start_index--;  // needed for pre
		int stop_index 		= getLineNumberByPattern(copyCommand, "--[SELECT SQL END]");
		stop_index++;  // needed for post
		
		// Get the pre statement
		String [] split = copyCommand.split("\n");
		String pre="";
		String post="";
		for (int i=0; i <= start_index;i++) {
			if (pre.length()==0) {
				pre=split[i];
			}
			else {
                            pre=pre+"\n"+split[i];
			}
		}
	
		// Get the post
		for (int i=stop_index; i < split.length;i++) {
			if (post.length()==0) {
				post=split[i];
			}
			else {
                            post=post+"\n"+split[i];
			}
		}
		
		return pre+"\n$SELECT_STATEMENT\n"+post;
	}
    /**
     * Returns the 0-based index of the first line containing PATTERN, or -1. String.contains
     * matches literally, so the brackets in the markers need no escaping.
     */
    int getLineNumberByPattern(String str, String PATTERN) 
	{
		int retval=-1;
		
		String [] split = str.split("\n");
		for (int i=0; i < split.length;i++) 
		{
			if (split[i].contains(PATTERN)) 
			{
				return i;
			}
		}
		return retval;
	}
    
   /**
    * Connects to the step's database, resolves variables in the query with getVarData and executes
    * it. The result is the sum of the rows_unloaded values in the first result row. If anything
    * throws, the error is logged and -1 is returned, and the statement and result set are disposed
    * in either case.
    */
   long executeUnloadQuery(JdbcConnection jc, String query, String profileName, String dataObject) throws Exception 
	{
		PreparedStatement ps 	=null;
		ResultSet rs 			=null;
		long rows				=0;
		try
		{
			jc.connect(this, database);

			ps = jc.getPreparedStatement(database, getVarData(query));
			
			// Per JDBC, execute returns true only when the first result is a ResultSet; otherwise
			// an update count or no result follows.
			boolean isResultAvailable=ps.execute(); 
			Long rowCount=0L;
			if (!isResultAvailable) 
			{
				// getUpdateCount gives -1 when there is no result at all. Both -1 and 0 are logged
				// as 0 rows.
				rows=ps.getUpdateCount();
				if (rows > 0) 
				{
					dbLogInfoSQL(rows,query);
				}
				else
				{
					dbLogInfoSQL(0L,query);
				}
			}
			else
			{
				rs=ps.getResultSet();
				ResultSetMetaData rsmd = rs.getMetaData();
				// Only the first row is read. Each matching column is recorded under dataObject
				// and profileName.
				if (rs.next())
				{
					for (int i=1; i <= rsmd.getColumnCount(); i++) 
					{
						if (Helper.match(rsmd.getColumnName(i), "rows_unloaded")) 
						{
							addMetrics(dataObject, MetricsType.Rows_Copied,""+rs.getLong(i),profileName); 
							rowCount+=rs.getLong(i);
						}
						else if (Helper.match(rsmd.getColumnName(i), "input_bytes")) 
						{
							addMetrics(dataObject, MetricsType.Size_Bytes,rs.getString(i),profileName);
						}
						else if (Helper.match(rsmd.getColumnName(i), "output_bytes")) 
						{
							addMetrics(dataObject, MetricsType.Size_Bytes,rs.getString(i),profileName); 
						}
					}
				}
				dbLogInfoSQL(rowCount,query);
			}
			return rowCount;
		}
		catch (Exception e)
		{
			dbLogError(e);
			e.printStackTrace();
		}
		finally
		{
			Helper.dispose(ps);
			Helper.dispose(rs);
		}
		// Reached only after the catch block has logged an exception.
		return -1;
	}
}
