/*
 * Declares metadata lookups against a remote table and two helpers for building row-limited
 * preview SQL. Each lookup takes a DBTypes value plus the remote database, schema and table
 * expression, so one implementation can answer for several database types.
 */
package org.ixveria.engine.interfaces;

import java.util.List;

import org.ixveria.engine.metadata.DBTypes;

public interface JdbcDialectInterface
{
	/**
	 * Every method declares throws Exception, so callers must catch or propagate a generic checked
	 * exception.
	 */
	public List<String> dGetPrimaryKeyColumns(DBTypes dbType, String inRemoteDbName, String inRemoteSchemaName,String remote_table_expr)throws Exception;
	public List<String> dGetForeignKeyColumns(DBTypes dbType, String inRemoteDbName,String inRemoteSchemaName, String tableExpr)throws Exception;
	public List<String> dGetDistributeColumns(DBTypes dbType, String inRemoteDbName,String inRemoteSchemaName, String remote_table_expr)throws Exception; 
	public List<String> dGetIndexColumns(DBTypes dbType, String inRemoteDbName, String inRemoteSchemaName, String remote_table_expr)throws Exception;
	public List<String> dGetSortColumns(DBTypes dbType, String inRemoteDbName, String inRemoteSchemaName, String remote_table_expr)throws Exception;
	public List<String> dGetPseudoColumns(DBTypes dbType, String inRemoteDbName, String inRemoteSchemaName, String remote_table_expr)throws Exception;
	/**
	 * The return type is a list of strings like the column lookups, not a number.
	 */
	public List<String> dGetUniqueRowCount(DBTypes dbType, String inRemoteDbName, String inRemoteSchemaName, String remote_table_expr)throws Exception;
	public String dGetPreviewQuery(DBTypes dbType, String inRemoteDbName, String inRemoteSchemaName, String remote_table_expr,int inTopCount)throws Exception;
	/**
	 * Takes only the database type and a count, so the condition it builds cannot depend on any
	 * particular table.
	 */
	public String dGetLimitWhereCondition(DBTypes dbType, int inTopCount)throws Exception;
}
