/*
 * Carries nineteen text settings, a driver class and eighteen get_* entries, read by column name
 * from a JDBC ResultSet row or a MaestroResultSet row, or passed in directly. The row constructors
 * read only the row the cursor is on, so the caller positions it first. clone copies every field
 * through the nineteen-argument constructor.
 */
package org.ixveria.messaging.metadata;

import java.sql.ResultSet;

public class MaestroJdbcProperty {

	/**
	 * Every field starts as the empty string, so a row constructor that fails partway leaves the
	 * fields after the failure at that value.
	 */
	public String driver_class= "";
	public String get_catalogs= "";
	public String get_schemas= "";
	public String get_tables= "";
	public String get_views= "";
	public String get_pk_columns= "";
	public String get_fk_columns= "";
	public String get_distribute_style= "";
	public String get_distribute_columns= "";
	public String get_organize_columns= "";
	public String get_sort_style= "";
	public String get_index_columns= "";
	public String get_partition_columns= "";
	public String get_identity_columns= "";
	public String get_secure_columns= "";
	public String get_sequence= "";
	public String get_functions= "";
	public String get_aggregates= "";
	public String get_procedures= "";
	
	/**
	 * Reads the ResultSet's current row; an SQL NULL column gives a null field rather than "", and
	 * a missing column raises an SQLException that is printed and swallowed.
	 */
	public MaestroJdbcProperty( ResultSet rs )
	{
		try{
			
			driver_class  = rs.getString("driver_class") ;
			get_catalogs  = rs.getString("get_catalogs") ;
			get_schemas  = rs.getString("get_schemas") ;
			get_tables  = rs.getString("get_tables") ;
			get_views  = rs.getString("get_views") ;
			get_pk_columns  = rs.getString("get_pk_columns") ;
			get_fk_columns  = rs.getString("get_fk_columns") ;
			get_distribute_style  = rs.getString("get_distribute_style") ;
			get_distribute_columns  = rs.getString("get_distribute_columns") ;
			get_organize_columns  = rs.getString("get_organize_columns") ;
			get_sort_style  = rs.getString("get_sort_style") ;
			get_index_columns  = rs.getString("get_index_columns") ;
			get_partition_columns  = rs.getString("get_partition_columns") ;
			get_identity_columns  = rs.getString("get_identity_columns") ;
			get_secure_columns  = rs.getString("get_secure_columns") ;
			get_sequence  = rs.getString("get_sequence") ;
			get_functions  = rs.getString("get_functions") ;
			get_aggregates  = rs.getString("get_aggregates") ;
			get_procedures  = rs.getString("get_procedures") ;
			
		}catch( Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the current row, which must be past the header row or the column names come back as
	 * values. A column absent from the header gives index -1, whose exception is printed and
	 * swallowed; SQL NULLs arrive as the text "NULL" when the set was built from a ResultSet.
	 */
	public MaestroJdbcProperty( MaestroResultSet rs )
	{
		try{
			
			driver_class  = rs.getString("driver_class") ;
			get_catalogs  = rs.getString("get_catalogs") ;
			get_schemas  = rs.getString("get_schemas") ;
			get_tables  = rs.getString("get_tables") ;
			get_views  = rs.getString("get_views") ;
			get_pk_columns  = rs.getString("get_pk_columns") ;
			get_fk_columns  = rs.getString("get_fk_columns") ;
			get_distribute_style  = rs.getString("get_distribute_style") ;
			get_distribute_columns  = rs.getString("get_distribute_columns") ;
			get_organize_columns  = rs.getString("get_organize_columns") ;
			get_sort_style  = rs.getString("get_sort_style") ;
			get_index_columns  = rs.getString("get_index_columns") ;
			get_partition_columns  = rs.getString("get_partition_columns") ;
			get_identity_columns  = rs.getString("get_identity_columns") ;
			get_secure_columns  = rs.getString("get_secure_columns") ;
			get_sequence  = rs.getString("get_sequence") ;
			get_functions  = rs.getString("get_functions") ;
			get_aggregates  = rs.getString("get_aggregates") ;
			get_procedures  = rs.getString("get_procedures") ;
			
		}catch( Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Arguments follow field declaration order, and clone passes them in exactly that order.
	 */
	public MaestroJdbcProperty( String in_driver_class, String in_get_catalogs,String in_get_schemas,String in_get_tables,String in_get_views,String in_get_pk_columns,String in_get_fk_columns,
			String in_get_distribute_style,String in_get_distribute_columns,String in_get_organize_columns,String in_get_sort_style,String in_get_index_columns,String in_get_partition_columns,
			String in_get_identity_columns,String in_get_secure_columns,String in_get_sequence,String in_get_functions,String in_get_aggregates,String in_get_procedures )
	{
		
		driver_class  = in_driver_class ;
		get_catalogs   =in_get_catalogs  ;
		get_schemas   =in_get_schemas  ;
		get_tables   =in_get_tables  ;
		get_views   =in_get_views  ;
		get_pk_columns   =in_get_pk_columns  ;
		get_fk_columns   =in_get_fk_columns  ;
		get_distribute_style   =in_get_distribute_style  ;
		get_distribute_columns   =in_get_distribute_columns  ;
		get_organize_columns   = in_get_organize_columns ;
		get_sort_style   =in_get_sort_style  ;
		get_index_columns   =in_get_index_columns  ;
		get_partition_columns   =in_get_partition_columns  ;
		get_identity_columns   =in_get_identity_columns  ;
		get_secure_columns   =in_get_secure_columns  ;
		get_sequence   =in_get_sequence  ;
		get_functions   =in_get_functions  ;
		get_aggregates   =in_get_aggregates  ;
		get_procedures   =in_get_procedures  ;
		
	}
	
	/**
	 * Builds a new instance through the full constructor rather than super.clone, so no Cloneable
	 * or CloneNotSupportedException handling is involved; the copy shares the same String objects,
	 * which cannot change.
	 */
	@Override
	public MaestroJdbcProperty clone()
	{
		return new MaestroJdbcProperty( driver_class,  get_catalogs, get_schemas, get_tables, get_views, get_pk_columns, get_fk_columns,
				get_distribute_style, get_distribute_columns,  get_organize_columns,  get_sort_style,  get_index_columns,  get_partition_columns,
				get_identity_columns,  get_secure_columns,  get_sequence,  get_functions,  get_aggregates,  get_procedures );
	}
	
}
