/*
 * Generates SQL text for a set of database dialects chosen by a DBTypes value: identifier quoting,
 * table paths, ALTER and CREATE TABLE statements, full-table selects, and watermark expressions
 * that turn date or timestamp columns into sortable integers. Every method is static and keeps no
 * state, so calls can be made in any order. quote wraps a name in the character chosen by
 * getSystemTokenEncloser, getTablePath joins quoted names with dots, and the statement builders
 * concatenate around that path. updateColumnDataType is the one method that changes its argument:
 * it clamps a Column's length and rewrites its dataType for the target dialect, producing type
 * text that getAddColumnQuery and getAlterColumnQuery append exactly as given.
 */
package org.ixveria.share;

import java.util.List;

import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.DBTypes;
import org.ixveria.engine.metadata.SQLTypes;

/**
 * Stateless holder for static dialect helpers; nothing here reads or writes instance fields, so
 * the results depend only on the arguments passed in.
 */
public class DialectMeta {

	/**
	 * No fields are initialised; an instance adds nothing over calling the static methods through
	 * the class.
	 */
	public DialectMeta() {
		
	}

	/**
	 * Picks the identifier encloser for a dialect: a back-tick for the five dialects tested below
	 * and a double quote for everything else. A null dialect fails every == test and so also gets
	 * the double quote. quote, and the column list in getCreateTableStatement, both take their
	 * encloser from here.
	 */
	public static String getSystemTokenEncloser(DBTypes dialectName) {
		String tokenEncloser = "\"";
		if (dialectName == DBTypes.SPARKSQL || 
				dialectName == DBTypes.MARIADB || 
				dialectName == DBTypes.CLICKHOUSE || 
				dialectName == DBTypes.DATABRICKS ||
				dialectName == DBTypes.MYSQL ) {
			tokenEncloser = "`"; // Back-tick
		} else if (dialectName == DBTypes.EXASOL) {
			// EXASOL is tested separately but gets the same double quote as any dialect that is
			// not listed.
			tokenEncloser = "\""; // double-quote
		}
		return tokenEncloser;
	}
	
	/**
	 * Builds a dotted, quoted path. SNOWFLAKE, NETEZZA and YELLOWBRICK get catalog.schema.table;
	 * every other dialect gets schema.table and the catalog argument is ignored. Example:
	 * SNOWFLAKE with "db", "sales", "orders" gives "db"."sales"."orders", while MYSQL with the
	 * same values gives `sales`.`orders`. A null part is concatenated as the text null inside the
	 * enclosers.
	 */
	public static String getTablePath(DBTypes dialectName, String catalog, String schema, String table) {
		if(dialectName == DBTypes.SNOWFLAKE || 
			dialectName == DBTypes.NETEZZA || 
			dialectName == DBTypes.YELLOWBRICK) {
			return quote(dialectName, catalog) + "." + quote(dialectName, schema) + "." + quote(dialectName, table);
		} else {
			return quote(dialectName, schema) + "." + quote(dialectName, table);			
		}
	}
	
	/**
	 * Returns ALTER TABLE <path> ADD <quoted column> <dataType>. The dialect changes only the path
	 * shape and the quote character, and dataType is appended as given. Example: POSTGRES, schema
	 * "s", table "t", column "c", type "integer" gives ALTER TABLE "s"."t" ADD "c" integer.
	 */
	public static String getAddColumnQuery(DBTypes dialectName, String catalog, String schema, String table, String columnName, String dataType) {
		String addString;
		if(dialectName == DBTypes.SNOWFLAKE ||
			dialectName == DBTypes.NETEZZA ||
				dialectName == DBTypes.YELLOWBRICK) {
			addString = "ALTER TABLE " + getTablePath(dialectName, catalog, schema, table) + " ADD " + quote(dialectName, columnName) + " " + dataType;
			return addString;
		} else {
			addString = "ALTER TABLE " + getTablePath(dialectName, catalog, schema, table) + " ADD " + quote(dialectName, columnName) + " " + dataType;
			return addString;
		}
	}
	
	/**
	 * Wraps the attribute in the dialect encloser on both sides. Example: MYSQL and id give `id`.
	 * The name is inserted exactly as passed, with no doubling of any encloser character it
	 * already contains.
	 */
	public static String quote(DBTypes dialectName, String attribute) {
		return getSystemTokenEncloser(dialectName) + attribute + getSystemTokenEncloser(dialectName);
	}
	
	/**
	 * Builds a column type change. POSTGRES uses the form alter column <col> type <dataType>.
	 * Every other dialect gets ALTER COLUMN <col> <dataType> with no TYPE keyword, and the dialect
	 * affects only the path and quoting. Example: POSTGRES, "s", "t", "amount", "numeric(10,2)"
	 * gives alter table "s"."t" alter column "amount" type numeric(10,2).
	 */
	public static String getAlterColumnQuery (DBTypes dialectName, String catalog, String schema, String table, String columnName, String dataType) {
		String alterQuery = "";

		if (dialectName == DBTypes.POSTGRES) {
			alterQuery = "alter table " + getTablePath(dialectName, catalog, schema, table) + " alter column " + quote(dialectName, columnName) + " type " + dataType;
			return alterQuery;
		} else if (dialectName == DBTypes.SNOWFLAKE || 
				dialectName == DBTypes.NETEZZA || 
				dialectName == DBTypes.YELLOWBRICK) {
			alterQuery = "ALTER TABLE " + getTablePath(dialectName, catalog, schema, table) +" ALTER COLUMN " + quote(dialectName, columnName) + " " + dataType; 
			return alterQuery;
		} else {
			alterQuery = "ALTER TABLE " + getTablePath(dialectName, catalog, schema, table) + " ALTER COLUMN " + quote(dialectName, columnName) + " " + dataType;
			return alterQuery; 
		}
	}
	
	
	/**
	 * Produces a select of every column. SYNAPSE and SQLSERVER get a TOP clause with a fixed
	 * literal row count, and all other dialects get a plain SELECT *. tablePath is inserted
	 * unchanged, so it is expected to be quoted already, for example by getTablePath.
	 */
	public static String getSelectTableSQL(DBTypes dialectName, String tablePath) {
		if (dialectName == DBTypes.SYNAPSE || dialectName == DBTypes.SQLSERVER) {
			return "SELECT TOP 1000000000000 * FROM " + tablePath;
		}
		return "SELECT * FROM " + tablePath;
	}
	
	/**
	 * Turns a watermark expression into one that yields an integer when it names a known date or
	 * timestamp column. If no column matches, the expression comes back untouched, quotes
	 * included. A date column becomes an eight-digit year-month-day number and a timestamp column
	 * becomes a fourteen-digit year-to-second number, both built with 24-hour hours, so numeric
	 * order follows time order. A matched column that is neither date nor timestamp also returns
	 * the original expression, because it only changes if it contains the literal $COLUMN
	 * placeholder.
	 */
	public static String getWatermarkExpressionOnly(DBTypes dialectName, List<Column> columns, String expression) {
		String wmExpression = expression;
		
		// Removes every double quote and back-tick before the lookup, so "created", `created` and
		// created all search for the same name. The original quoted text is still kept in
		// wmExpression for the fallback return.
		Column wmColumn = Helper.getColumn(columns, wmExpression.replace("\"", "").replace("`", ""));
		// The code treats a null result from the lookup as no matching column.
		if(wmColumn == null) {
			return wmExpression;
		} else {
			// Date is tested before timestamp, so a column that reported both would get the
			// eight-digit date form.
			if (wmColumn.isDate()) {
				// SYNAPSE and SQLSERVER format the value with a .NET-style pattern, POSTGRES uses
				// a :: cast, ORACLE and EXADATA cast to NUMERIC, SPARKSQL and DATABRICKS cast to
				// Long, and the remaining branches cast to BIGINT.
				if (dialectName == DBTypes.SYNAPSE) {
					wmExpression = "cast (format($COLUMN,'yyyyMMdd') as bigint)";
				}else if (dialectName == DBTypes.SQLSERVER) {
					wmExpression = "cast (format($COLUMN,'yyyyMMdd') as bigint)";
				}else if (dialectName == DBTypes.POSTGRES) {
					wmExpression = "to_char($COLUMN, 'YYYYMMDD')::bigint";
				} else if (dialectName == DBTypes.ORACLE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS NUMERIC) ";
				} else if (dialectName == DBTypes.EXADATA) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS NUMERIC) ";
				} else if (dialectName == DBTypes.NETEZZA) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.GREENPLUM) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.REDSHIFT) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.SNOWFLAKE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.YELLOWBRICK) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				}else if (dialectName == DBTypes.SPARKSQL) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS Long) ";
				} else if (dialectName == DBTypes.CLICKHOUSE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.EXASOL) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.DATABRICKS) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS Long) ";
				} else {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				}
			} else if (wmColumn.isTimestamp()) {
				// Same dialect split as the date branch, but with an hour-minute-second suffix.
				// Example: POSTGRES and a timestamp column updated_at give to_char(updated_at,
				// 'YYYYMMDDHH24MISS')::bigint.
				if (dialectName == DBTypes.SYNAPSE) {
					wmExpression = "cast (format($COLUMN,'yyyyMMddHHmmss') as bigint)";
				}else if (dialectName == DBTypes.SQLSERVER) {
					wmExpression = "cast (format($COLUMN,'yyyyMMddHHmmss') as bigint)";
				}else if (dialectName == DBTypes.POSTGRES) {
					wmExpression = "to_char($COLUMN, 'YYYYMMDDHH24MISS')::bigint";
				} else if (dialectName == DBTypes.ORACLE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS NUMERIC) ";
				} else if (dialectName == DBTypes.EXADATA) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS NUMERIC) ";
				} else if (dialectName == DBTypes.NETEZZA) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.GREENPLUM) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.REDSHIFT) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.SNOWFLAKE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.YELLOWBRICK) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				}else if (dialectName == DBTypes.SPARKSQL) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS Long) ";
				} else if (dialectName == DBTypes.CLICKHOUSE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.EXASOL) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.DATABRICKS) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS Long) ";
				} else {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				}
			}
			
			// Replaces every $COLUMN with the raw column name from the matched Column, not a
			// quoted one. Example: POSTGRES, a date column created and expression "created" give
			// to_char(created, 'YYYYMMDD')::bigint.
			wmExpression = wmExpression.replace("$COLUMN", wmColumn.columnName);
			
			return wmExpression;
		}		
	}
	
	/**
	 * Wraps the same watermark conversion as getWatermarkExpressionOnly in a max query over
	 * tablePath. The template is chosen before the column lookup, so an unmatched expression still
	 * uses the dialect-specific template. Example: SNOWFLAKE, timestamp column updated_at and path
	 * "DB"."S"."T" give SELECT max(cast(to_char(updated_at, 'YYYYMMDDHH24MISS') AS BIGINT) ) FROM
	 * "DB"."S"."T", including the trailing space that comes from the cast template.
	 */
	public static String getSelectColumnSQL_Max(DBTypes dialectName, List<Column> columns, String tablePath, String expression) {
		String wmExpression = expression;
	
		// Quote characters are stripped only for the lookup; wmExpression keeps its quotes for the
		// unmatched case.
		Column wmColumn = Helper.getColumn(columns, wmExpression.replace("\"", "").replace("`", ""));
		
		String selectMaxQuery = "SELECT max($EXPRESSION) FROM " + tablePath;
		
		// SYNAPSE and SQLSERVER get a template with a TOP clause; every other dialect keeps the
		// plain template.
		if (dialectName == DBTypes.SYNAPSE) {
			selectMaxQuery = "SELECT TOP 10 max($EXPRESSION) FROM " + tablePath;
		} else if(dialectName == DBTypes.SQLSERVER) {
			selectMaxQuery = "SELECT TOP 10 max($EXPRESSION) FROM " + tablePath;
		}
		
		// With no matching column, the caller's text goes in as written, so a computed expression
		// or a quoted name is aggregated unchanged.
		if(wmColumn == null) {
			return selectMaxQuery.replace("$EXPRESSION", wmExpression);
		} else {
			// Date and timestamp conversions here copy the per-dialect strings in
			// getWatermarkExpressionOnly, so a change to one method's format must be repeated in
			// the other for the two results to stay consistent.
			if(wmColumn.isDate()) {
				if (dialectName == DBTypes.SYNAPSE) {
					wmExpression = "cast (format($COLUMN,'yyyyMMdd') as bigint)";
				} else if(dialectName == DBTypes.SQLSERVER) {
					wmExpression = "cast (format($COLUMN,'yyyyMMdd') as bigint)";
				} else if (dialectName == DBTypes.POSTGRES) {
					wmExpression = "to_char($COLUMN, 'YYYYMMDD')::bigint";
				} else if (dialectName == DBTypes.ORACLE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS NUMERIC) ";
				} else if (dialectName == DBTypes.EXADATA) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS NUMERIC) ";
				} else if (dialectName == DBTypes.NETEZZA) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.GREENPLUM) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.REDSHIFT) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.SNOWFLAKE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.YELLOWBRICK) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				}else if (dialectName == DBTypes.SPARKSQL) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS Long) ";
				} else if (dialectName == DBTypes.CLICKHOUSE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.EXASOL) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				} else if (dialectName == DBTypes.DATABRICKS) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS Long) ";
				} else {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDD') AS BIGINT) ";
				}
			} else if (wmColumn.isTimestamp()) {
				if (dialectName == DBTypes.SYNAPSE) {
					wmExpression = "cast (format($COLUMN,'yyyyMMddHHmmss') as bigint)";
				}else if(dialectName == DBTypes.SQLSERVER) {
					wmExpression = "cast (format($COLUMN,'yyyyMMddHHmmss') as bigint)";
				} else if (dialectName == DBTypes.POSTGRES) {
					wmExpression = "to_char($COLUMN, 'YYYYMMDDHH24MISS')::bigint";
				} else if (dialectName == DBTypes.ORACLE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS NUMERIC) ";
				} else if (dialectName == DBTypes.EXADATA) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS NUMERIC) ";
				} else if (dialectName == DBTypes.NETEZZA) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.GREENPLUM) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.REDSHIFT) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.SNOWFLAKE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.YELLOWBRICK) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.SPARKSQL) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS Long) ";
				} else if (dialectName == DBTypes.CLICKHOUSE) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				} else if (dialectName == DBTypes.EXASOL) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				}else if (dialectName == DBTypes.DATABRICKS) {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS Long) ";
				} else {
					wmExpression = "cast(to_char($COLUMN, 'YYYYMMDDHH24MISS') AS BIGINT) ";
				}
			}
			
			// As in the expression-only method, the column name goes in unquoted. A matched column
			// that is neither date nor timestamp keeps the caller's expression.
			wmExpression = wmExpression.replace("$COLUMN", wmColumn.columnName);
			
			// The converted expression fills the $EXPRESSION slot of the template chosen above.
			return selectMaxQuery.replace("$EXPRESSION", wmExpression);
		}
	}
	
	/**
	 * Path overload that reads catalogName, schemaName and tableOrViewName from the metadata
	 * object; the dialect rules in the four-argument version still decide whether the catalog
	 * appears.
	 */
	public static String getTablePath(DBTypes dialectName, BaseMeta columnMeta) {
		return getTablePath(dialectName, columnMeta.catalogName, columnMeta.schemaName, columnMeta.tableOrViewName);
	}

	/**
	 * Path overload that keeps the metadata's catalog and schema but substitutes another table
	 * name, so a different table in the same schema can be addressed with the same dialect rules.
	 */
	public static String getTablePath(DBTypes dialectName, BaseMeta columnMeta, String table_name) {
		return getTablePath(dialectName, columnMeta.catalogName, columnMeta.schemaName, table_name);
	}
	
	/**
	 * Builds a CREATE TABLE statement from the metadata's column definitions, which are enclosed
	 * with this dialect's encloser. SYNAPSE gets a WITH clause holding a clustered columnstore
	 * index, an optional ORDER and a distribution, and every other dialect gets just CREATE TABLE
	 * <path>(<columns>). The path comes from the metadata's own catalog, schema and table names.
	 */
	public static String getCreateTableStatement(DBTypes dialectName, BaseMeta columnMeta) {
		String column_definitions = columnMeta.getColumnsWithDataTypesCSV_QUOTED(getSystemTokenEncloser(dialectName));
		
		String table_path = getTablePath(dialectName, columnMeta);

		if (dialectName == DBTypes.SYNAPSE) {
			// $TARGET, $COLUMN_DEFINITIONS and $CLUSTER_LINE are placeholders filled in one
			// chained replace at the end.
			String TABLE_DDL = "CREATE TABLE $TARGET($COLUMN_DEFINITIONS) WITH ($CLUSTER_LINE)";
			String CLUSTER_LINE = "CLUSTERED COLUMNSTORE INDEX";
			
			// The sort order comes from the metadata's organize columns and is already quoted by
			// that call.
			String SORT_COLUMNS = columnMeta.getOrganizeColumnsCSV_QUOTED();
			
			// When no organize columns are given but the metadata has the Helper.XID_WATERMARK
			// column, that column becomes the single sort key, quoted through the metadata's own
			// quote method.
			if(Helper.isNullOrEmptyStr(SORT_COLUMNS) && columnMeta.columnExists(Helper.XID_WATERMARK)) {
				SORT_COLUMNS = columnMeta.quote(Helper.XID_WATERMARK);
			}
			
			// ORDER is appended only when a sort list exists; otherwise the index line stays as
			// the bare columnstore clause.
			if(!Helper.isNullOrEmptyStr(SORT_COLUMNS)) {
				CLUSTER_LINE += " ORDER ("+ SORT_COLUMNS + ")";
			}

			String DISTRIBUTE_LINE = "";			
			// Only the first distribute column is used for HASH, and it is inserted as the list
			// returns it, with no quoting here. An empty list gives ROUND_ROBIN.
			if (columnMeta.getDistributeColumnsList().size() > 0) {
				DISTRIBUTE_LINE = "DISTRIBUTION = HASH(" + columnMeta.getDistributeColumnsList().get(0) + ")";
			} else {
				DISTRIBUTE_LINE = "DISTRIBUTION = ROUND_ROBIN";
			}
			
			// The index and distribution parts are joined with a comma inside WITH(...). Example:
			// sort list "id" and first distribute column id give CREATE TABLE <path>(<columns>)
			// WITH (CLUSTERED COLUMNSTORE INDEX ORDER ("id"), DISTRIBUTION = HASH(id)).
			TABLE_DDL = TABLE_DDL
				.replace("$TARGET", table_path)
				.replace("$COLUMN_DEFINITIONS", column_definitions)
				.replace("$CLUSTER_LINE", CLUSTER_LINE + ", " + DISTRIBUTE_LINE);
			return TABLE_DDL;
		} 
		
		return "CREATE TABLE " + table_path + "("+column_definitions+")";
	}

	/**
	 * Rewrites the column in place: it first clamps length, then sets dataType from sqlType for
	 * the dialect, and it always returns true. The clamps run before the mapping, so any length
	 * written into a type such as VARCHAR(n) or NUMERIC(p,s) is already clamped. Dialects with no
	 * branch below, such as POSTGRES, ORACLE or MYSQL, keep their existing dataType but still have
	 * their length changed.
	 */
	public static boolean updateColumnDataType(Column column, DBTypes dialectName) {
		// NUMERIC and DECIMAL precision is capped at 38 for every dialect. Example: a NUMERIC of
		// length 50 and scale 2 continues as length 38.
		if ((column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) && column.length > 38) {
			column.length = 38;
		}
		
		// A negative length, whatever the type, is replaced with 16 so that later type text never
		// carries a negative size.
		if(column.length < 0) {
			column.length = 16;
		}
		
		// Every type is then capped at Helper.MAX_COLUMN_PIPE_SIZE, so this limit can lower
		// numeric precision as well as text widths.
		if(column.length > Helper.MAX_COLUMN_PIPE_SIZE) {
			column.length = Helper.MAX_COLUMN_PIPE_SIZE; // maximum allowable length
		}
		
		// SPARKSQL maps to Spark-style type names with no sizes. Booleans and bits become Integer,
		// and all character-like types become String.
		if (dialectName == DBTypes.SPARKSQL) {

			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "Integer";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "Integer";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "Integer";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "Integer";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "Long";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "Float";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "Double";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				// Numeric narrowing: a negative scale gives a floating type. Scale 0 with
				// precision up to 9 fits a 32-bit integer, because 999,999,999 is below
				// 2,147,483,647, and precision 10 to 18 fits a 64-bit integer, because 18 nines
				// are below 9.2e18. Anything else, including a positive scale or a precision over
				// 18, gives Double here. Example: NUMERIC(12,0) gives Long and NUMERIC(10,2) gives
				// Double.
				if (column.scale < 0) {
					column.dataType = "Double";
				} else if (column.scale == 0 && column.length <= 9) {
					column.dataType = "Integer";
				} else if (column.scale == 0 && column.length > 9 && column.length <= 18) {
					column.dataType = "Long";
				} else {
					if (column.length > 38)
						column.length = 38;
					column.dataType = "Double";
				}
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "Double";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "String";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "String";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "String";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "String";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "String";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "String";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "String";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "String";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "String";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "Date";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "Timestamp";
			} else if (column.sqlType == SQLTypes.TIME) {
				// TIME and any sqlType not listed become String.
				column.dataType = "String";
			} else {
				column.dataType = "String";
			}

		} else if (dialectName == DBTypes.NETEZZA) {

			// NETEZZA applies the same numeric narrowing but keeps exact NUMERIC(p,s) for the wide
			// or scaled case. Example: NUMERIC(20,4) stays NUMERIC(20,4) and NUMERIC(8,0) becomes
			// INTEGER. Character types keep their clamped length, and an unlisted type falls back
			// to VARCHAR(8).
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "BOOLEAN";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "BOOLEAN";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "SMALLINT";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "INTEGER";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "BIGINT";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "REAL";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "DOUBLE PRECISION";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				if (column.scale < 0) {
					column.dataType = "DOUBLE PRECISION";
				} else if (column.scale == 0 && column.length <= 9) {
					column.dataType = "INTEGER";
				} else if (column.scale == 0 && column.length > 9 && column.length <= 18) {
					column.dataType = "BIGINT";
				} else {
					if (column.length > 38)
						column.length = 38;
					column.dataType = "NUMERIC(" + column.length + "," + column.scale + ")";
				}
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "NUMERIC(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "CHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "ROWID(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "NCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "NVARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "NVARCHAR("+ column.length + ")";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "NVARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "DATE";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "TIMESTAMP";
			} else if (column.sqlType == SQLTypes.TIME) {
				column.dataType = "TIME";
			} else {
				column.dataType = "VARCHAR(8)";
			}

		} else if (dialectName == DBTypes.CLICKHOUSE) {

			// CLICKHOUSE uses unbounded VARCHAR for text, booleans, bits and TIME, maps every
			// NUMERIC or DECIMAL to DECIMAL(p,s) without integer narrowing, and writes Date in
			// mixed case.
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "SMALLINT";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "INT";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "BIGINT";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "FLOAT";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "DOUBLE";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				// Example: DECIMAL with length 50 and scale 2 was already capped to 38 above, so
				// it becomes DECIMAL(38,2).
				column.dataType = "DECIMAL(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "DECIMAL(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "Date";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "TIMESTAMP";
			} else if (column.sqlType == SQLTypes.TIME) {
				column.dataType = "VARCHAR";
			} else {
				column.dataType = "VARCHAR";
			}
		} else if (dialectName == DBTypes.EXASOL) {

			// EXASOL widens REAL to DOUBLE and gives every character-like type a bounded VARCHAR
			// of the clamped length. TIME becomes VARCHAR(64) and unlisted types become
			// VARCHAR(256).
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "BOOLEAN";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "BOOLEAN";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "SMALLINT";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "INTEGER";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "BIGINT";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "DOUBLE";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "DOUBLE";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "DECIMAL(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "DECIMAL(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "DATE";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "TIMESTAMP";
			} else if (column.sqlType == SQLTypes.TIME) {
				column.dataType = "VARCHAR(64)";
			} else {
				column.dataType = "VARCHAR(256)";
			}

		} else if (dialectName == DBTypes.SYNAPSE) {

			// SYNAPSE stores bits and booleans as varchar(5) and timestamps as datetime. NCHAR and
			// NVARCHAR keep their national types, while LONGNVARCHAR and SQLXML become plain
			// varchar of the clamped length.
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "varchar(5)";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "varchar(5)";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "smallint";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "int";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "bigint";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "real";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "float";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				// Numeric values keep their precision and scale as they are; there is no integer
				// narrowing in this dialect.
				column.dataType = "numeric(" + column.length + "," + column.scale + ")";
			}  else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "numeric(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "nchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "nvarchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "date";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "datetime";
			} else if (column.sqlType == SQLTypes.TIME) {
				column.dataType = "varchar(16)";
			} else {
				column.dataType = "varchar(256)";
			}

		} else if (dialectName == DBTypes.REDSHIFT) {

			// REDSHIFT uses the shared narrowing rule with lower-case names. Example:
			// DECIMAL(15,0) becomes bigint. NCHAR maps to char and NVARCHAR to varchar, each with
			// the clamped length.
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "boolean";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "boolean";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "smallint";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "integer";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "bigint";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "real";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "double precision";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				if (column.scale < 0) {
					column.dataType = "double precision";
				} else if (column.scale == 0 && column.length <= 9) {
					column.dataType = "integer";
				} else if (column.scale == 0 && column.length > 9 && column.length <= 18) {
					column.dataType = "bigint";
				} else {
					if (column.length > 38)
						column.length = 38;
					column.dataType = "numeric(" + column.length + "," + column.scale + ")";
				}
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				if (column.length > 38)
					column.length = 38;
				column.dataType = "numeric(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "char(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "char(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "date";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "timestamp";
			} else if (column.sqlType == SQLTypes.TIME) {
				column.dataType = "varchar(16)";
			} else {
				column.dataType = "varchar(8)";
			}

		} else if (dialectName == DBTypes.GREENPLUM) {

			// GREENPLUM spells text types as CHARACTER(n) and CHARACTER VARYING(n), uses the same
			// numeric narrowing as NETEZZA, and falls back to CHARACTER VARYING(8) for TIME-less
			// unknown types.
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "BOOLEAN";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "BOOLEAN";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "SMALLINT";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "INTEGER";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "BIGINT";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "REAL";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "DOUBLE PRECISION";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				if (column.scale < 0) {
					column.dataType = "DOUBLE PRECISION";
				} else if (column.scale == 0 && column.length <= 9) {
					column.dataType = "INTEGER";
				} else if (column.scale == 0 && column.length > 9 && column.length <= 18) {
					column.dataType = "BIGINT";
				} else {
					if (column.length > 38)
						column.length = 38;
					column.dataType = "NUMERIC(" + column.length + "," + column.scale + ")";
				}
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "NUMERIC(" + column.length + "," + column.scale + ")";
				if (column.length > 38)
					column.length = 38;
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "CHARACTER(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "CHARACTER VARYING(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "CHARACTER VARYING(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "CHARACTER VARYING(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "CHARACTER VARYING(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "CHARACTER VARYING(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "CHARACTER VARYING(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "CHARACTER VARYING(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "CHARACTER VARYING(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "DATE";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "TIMESTAMP";
			} else if (column.sqlType == SQLTypes.TIME) {
				// TIME is held as sixteen-character text rather than a native time type.
				column.dataType = "CHARACTER VARYING(16)";
			} else {
				column.dataType = "CHARACTER VARYING(8)";
			}

		} else if (dialectName == DBTypes.SNOWFLAKE) {

			// SNOWFLAKE uses the shared narrowing rule with upper-case names and maps every
			// character-like type, including national ones, to VARCHAR of the clamped length.
			// Example: NUMERIC(9,0) becomes INTEGER and NUMERIC(9,1) becomes NUMERIC(9,1).
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "BOOLEAN";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "BOOLEAN";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "SMALLINT";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "INTEGER";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "BIGINT";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "REAL";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "DOUBLE";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				if (column.scale < 0) {
					column.dataType = "DOUBLE";
				} else if (column.scale == 0 && column.length <= 9) {
					column.dataType = "INTEGER";
				} else if (column.scale == 0 && column.length > 9 && column.length <= 18) {
					column.dataType = "BIGINT";
				} else {
					if (column.length > 38)
						column.length = 38;
					column.dataType = "NUMERIC(" + column.length + "," + column.scale + ")";
				}
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				if (column.length > 38)
					column.length = 38;
				column.dataType = "NUMBER(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "CHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "VARCHAR(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "DATE";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "TIMESTAMP";
			} else if (column.sqlType == SQLTypes.TIME) {
				column.dataType = "VARCHAR(16)";
			} else {
				column.dataType = "VARCHAR(8)";
			}

		} else if (dialectName == DBTypes.YELLOWBRICK) {

			// YELLOWBRICK mirrors the REDSHIFT numeric rule, maps NCHAR to varchar rather than
			// char, and falls back to varchar(8).
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "boolean";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "boolean";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "smallint";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "integer";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "bigint";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "real";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "double precision";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				if (column.scale < 0) {
					column.dataType = "double precision";
				} else if (column.scale == 0 && column.length <= 9) {
					column.dataType = "integer";
				} else if (column.scale == 0 && column.length > 9 && column.length <= 18) {
					column.dataType = "bigint";
				} else {
					if (column.length > 38)
						column.length = 38;
					column.dataType = "numeric(" + column.length + "," + column.scale + ")";
				}
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "numeric(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "char(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "date";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "timestamp";
			} else if (column.sqlType == SQLTypes.TIME) {
				column.dataType = "varchar(16)";
			} else {
				column.dataType = "varchar(8)";
			}

		}else if (dialectName == DBTypes.FIREBOLT) {

			// FIREBOLT keeps no sizes: every NUMERIC or DECIMAL becomes DOUBLE regardless of
			// scale, TINYINT and SMALLINT widen to INTEGER, and bits, booleans, TIME and all text
			// become unbounded VARCHAR.
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "INTEGER";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "INTEGER";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "BIGINT";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "FLOAT";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "DOUBLE";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "DOUBLE";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "DOUBLE";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "VARCHAR";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "DATE";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "TIMESTAMP";
			} else if (column.sqlType == SQLTypes.TIME) {
				column.dataType = "VARCHAR";
			} else {
				column.dataType = "VARCHAR";
			}

		} else if (dialectName == DBTypes.SQLSERVER) {

			// SQLSERVER uses the same mapping as SYNAPSE: varchar(5) for bits and booleans,
			// datetime for timestamps, and numeric(p,s) with no narrowing.
			if (column.sqlType == SQLTypes.BIT) {
				column.dataType = "varchar(5)";
			} else if (column.sqlType == SQLTypes.BOOLEAN) {
				column.dataType = "varchar(5)";
			} else if (column.sqlType == SQLTypes.TINYINT || column.sqlType == SQLTypes.SMALLINT) {
				column.dataType = "smallint";
			} else if (column.sqlType == SQLTypes.INTEGER) {
				column.dataType = "int";
			} else if (column.sqlType == SQLTypes.BIGINT) {
				column.dataType = "bigint";
			} else if (column.sqlType == SQLTypes.REAL) {
				column.dataType = "real";
			} else if (column.sqlType == SQLTypes.FLOAT || column.sqlType == SQLTypes.DOUBLE) {
				column.dataType = "float";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "numeric(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.NUMERIC || column.sqlType == SQLTypes.DECIMAL) {
				column.dataType = "numeric(" + column.length + "," + column.scale + ")";
			} else if (column.sqlType == SQLTypes.CHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.VARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.REF) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.ROWID) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NCHAR) {
				column.dataType = "nchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.NVARCHAR) {
				column.dataType = "nvarchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.LONGNVARCHAR) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.SQLXML) {
				column.dataType = "varchar(" + column.length + ")";
			} else if (column.sqlType == SQLTypes.DATE) {
				column.dataType = "date";
			} else if (column.sqlType == SQLTypes.TIMESTAMP) {
				column.dataType = "datetime";
			} else if (column.sqlType == SQLTypes.TIME) {
				column.dataType = "varchar(16)";
			} else {
				column.dataType = "varchar(256)";
			}

		}

		// The result is true on every path, so callers cannot use it to tell whether a dialect
		// branch ran; the changes are visible only on the Column itself.
		return true;
	}
	
}
