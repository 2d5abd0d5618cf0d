/*
 * Holds the name of a JDBC connection from the "connection.name" argument and opens nothing
 * itself: connect and disconnect always report success. Listing child objects and writing a Spark
 * dataset through this connection always throw.
 */
package org.ixveria.meta.connection;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.steps.spark.core.SparkDataFrame;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.JdbcConnection;

public class ConnectJDBC extends GeneralConnection 
{
	JdbcConnection jc=null;
	public String jdbcConnectionName="";
	
	public ConnectJDBC(AgentArg connection_arg, String connection_type, String connection_name) 
	{
		super(connection_arg, connection_type, connection_name);
		// Read once at construction, so later changes to configArg do not update the name.
		jdbcConnectionName=configArg.getString("connection.name");
	}

	@Override
	public boolean connectChild() throws Exception 
	{
        return true;
	}

	@Override
	public boolean disconnectChild() 
	{
		return true;
	}

	@Override
	public List<MaestroDataObject> getChildrenDerivative(String path) throws Exception 
	{
		throw new Exception("Method not implemented");
	}


	@Override
	public String data2Connection(SparkDataFrame step, Dataset<Row> df, SparkEngine se) throws Exception
	{ 
		throw new Exception("data2Connection not implemented");
	}



}
