/*
 * Each lookup runs one parameterized query against the repository and reads only the first
 * returned row. It then releases the JDBC resources and builds the connection from the row's type
 * name and parameter text. getGeneralConnection filters on connection name; getSparkConnection
 * filters on type and sorts by name, so with several SparkEngine rows the first name in sort order
 * wins.
 */
package org.ixveria.meta.connection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

/**
 * Builds general connections from the repository table t_connection_general. The type column
 * holds the simple class name of the connection (for example ConnectS3 or SparkEngine), matched
 * without regard to case. Every call returns a new instance.
 */
public class GeneralConnectionProvider {

	/**
	 * Ends in a space so callers can append their where clause directly.
	 */
	static final String CONNECTION_QUERY = "select connection_type_name, connection_name, connection_parameters "
			+ "from public.t_connection_general ";

	/**
	 * The connection whose name matches connectionName, ignoring case.
	 */
	public static GeneralConnection getGeneralConnection(String connectionName) throws Exception {
		return loadConnection(CONNECTION_QUERY + "where upper(connection_name)=upper(?)", connectionName,
				"General connection not found: " + connectionName);
	}

	/**
	 * The Spark engine defined by the repository's SparkEngine-type connection.
	 */
	public static SparkEngine getSparkConnection() throws Exception {
		// The cast holds because the filter returns only rows whose type equals SparkEngine
		// ignoring case, and createConnection maps exactly that name to SparkEngine.
		return (SparkEngine) loadConnection(
				CONNECTION_QUERY + "where upper(connection_type_name)=upper(?) order by connection_name",
				SparkEngine.class.getSimpleName(), "No SparkEngine connection defined");
	}

	static GeneralConnection loadConnection(String query, String value, String notFoundMessage) throws Exception {
		String type = null;
		String name = null;
		String parameters = null;

		JdbcConnection jc = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			ps = jc.connect(null, "default").prepareStatement(query);
			ps.setString(1, value);
			rs = ps.executeQuery();
			// No row throws with the caller's message; any further rows are ignored.
			if (!rs.next()) {
				throw new Exception(notFoundMessage);
			}
			type = rs.getString("connection_type_name");
			name = rs.getString("connection_name");
			parameters = rs.getString("connection_parameters");
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc, ps);
		}

		// Null parameter text gives an empty AgentArg, so a connection with no stored parameters
		// still builds.
		AgentArg arg = parameters == null ? new AgentArg() : new AgentArg(parameters);
		return createConnection(arg, type, name);
	}

	static GeneralConnection createConnection(AgentArg arg, String type, String name) throws Exception {
		if (isType(type, AzureBlob.class)) {
			return new AzureBlob(arg, type, name);
		} else if (isType(type, ConnectFS.class)) {
			return new ConnectFS(arg, type, name);
		} else if (isType(type, ConnectForce.class)) {
			return new ConnectForce(arg, type, name);
		} else if (isType(type, ConnectJDBC.class)) {
			return new ConnectJDBC(arg, type, name);
		} else if (isType(type, ConnectMailSmtp.class)) {
			return new ConnectMailSmtp(arg, type, name);
		} else if (isType(type, ConnectMongo.class)) {
			return new ConnectMongo(arg, type, name);
		} else if (isType(type, ConnectS3.class)) {
			return new ConnectS3(arg, type, name);
		} else if (isType(type, ConnectSSH.class)) {
			return new ConnectSSH(arg, type, name);
		} else if (isType(type, ConnectSftp2.class)) {
			return new ConnectSftp2(arg, type, name);
		} else if (isType(type, SparkEngine.class)) {
			return new SparkEngine(arg, type, name);
		}
		throw new Exception("Unknown connection type: " + type + " of connection: " + name);
	}

	static boolean isType(String type, Class<? extends GeneralConnection> connectionClass) {
		// equalsIgnoreCase is false for a null type, so a null type falls through every branch to
		// the unknown-type exception; ConnectS3, connects3 and CONNECTS3 all match ConnectS3.
		return connectionClass.getSimpleName().equalsIgnoreCase(type);
	}
}
