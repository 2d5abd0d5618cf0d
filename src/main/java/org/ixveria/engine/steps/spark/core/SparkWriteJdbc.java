/*
 * Appends a source's rows to a table over JDBC through Spark. initializeDerivative reads batch and
 * verbose sizes, the named connection, catalog, schema, table, a truncate flag and an optional
 * quote character. Execution selects the source columns into a data frame registered as a Spark
 * view, takes the connection by name, switches catalog when it can and optionally truncates the
 * target. It then writes the frame in append mode with the connection's URL, driver and
 * credentials. The finally block restores auto-commit and unlocks the connection after success or
 * failure.
 */
package org.ixveria.engine.steps.spark.core;

import java.util.Properties;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class SparkWriteJdbc extends BaseStep {
	JdbcConnection jdbcConnectionTarget = null;
			
	public int batchSize = 100;
	public int verboseCount = 100;
	public String connection = "";
	public String catalog = "";
	public String schema = "";
	public String table = "";
	public boolean isTruncate = false;
	String quoteChar = "\"";
	
	public SparkWriteJdbc(String step_type,int step_id,String step_name,Element step_element,Job job_input) {
		super(step_type,step_id,step_name,step_element,job_input);
	}
	
	@Override
	public boolean initializeDerivative() {
		// parseInt throws on a missing or non-numeric batchSize or verboseCount, and nothing here
		// catches it.
		batchSize = Integer.parseInt(getValue("batchSize",stepDetailElement));
		verboseCount = Integer.parseInt(getValue("verboseCount",stepDetailElement));
		connection = getValue("connection",stepDetailElement);
		catalog = getValue("catalog",stepDetailElement);
		schema = getValue("schema",stepDetailElement);
		table = getValue("table",stepDetailElement);
		isTruncate = Helper.isTrue(getValue("isTruncate",stepDetailElement));
		
		try {
			// If reading quoteChar throws, the double-quote default is restored.
			quoteChar = getValue("quoteChar",stepDetailElement);
		}
		catch(Exception x) {
			quoteChar = "\"";
		}
		
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			if(isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			Dataset<Row> df = job.getSparkEngine().runSQL(this,getSelectQuery(),"run select sql");	
    		
			outputMeta.df = df;
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this,df);
			outputMeta.objectType = MetaTypes.SPARK_VIEW;
			
			 jdbcConnectionTarget = PG.jdbcConnectionManager.getJdbcConnection(connection);
			try {
				// A failed catalog switch is ignored, and the step goes on against the
				// connection's current database.
				jdbcConnectionTarget.switchDB(catalog);
			}
			catch(Exception x) {}
			
			// For example, schema dbo and table orders with quote character " give "dbo"."orders".
			String targetTablePath = quote(schema) + "." + quote(table);
			if(isTruncate) {
				// The truncate runs through the managed connection before the Spark write, and
				// append mode then adds rows to the emptied table.
				jdbcConnectionTarget.execute("truncate table " + targetTablePath);
			}
			
				String URL = jdbcConnectionTarget.jdbcConnectionString;
				String TABLE = targetTablePath;
				Properties PROPS = new Properties();
				PROPS.put("driver", jdbcConnectionTarget.jdbcClassName);
				PROPS.put("user", jdbcConnectionTarget.userName);
				PROPS.put("password", jdbcConnectionTarget.password);
				
				// Spark opens its own connections from URL and PROPS for this write rather than
				// using the managed connection object.
				df.write().mode(SaveMode.Append).jdbc(URL, TABLE, PROPS);

			return MaestroState.COMPLETE;
		}
		catch(Exception e) {
			e.printStackTrace();
			dbLogError(e);
		}
		finally{
			// The auto-commit reset has its own try, so its failure cannot replace the step's
			// result; the unlock runs only when a connection was obtained.
			try { jdbcConnectionTarget.getConnectionObject(this).setAutoCommit(true); } catch(Exception x2) {};
			if(jdbcConnectionTarget!=null)
				Helper.unlock(jdbcConnectionTarget);
		}
		
		return MaestroState.FAILED;
	}
	
	@Override
	public boolean runCleanup() {
			return true;
	}
	
	String quote(String input) {
		return quoteChar + input + quoteChar;
	}
	
	/**
	 * Selects every source column with its alias expression from the source's table or view.
	 */
	String getSelectQuery() {
	    return  "SELECT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.tableOrViewName;
	}
}
