/*
 * Holds one column's name, numeric type code and size figures, prints them as a pipe-separated
 * line, and converts them to a Column.
 */
package org.ixveria.messaging.metadata;

import org.ixveria.engine.metadata.Column;

public class IntegratorColumn {

	String columnName;
	int columnType;
	int columnDisplaySize;
	int columnPrecision;
	int columnScale ;

	public IntegratorColumn(String column_name, int column_type, int column_display_size, int column_precision,
			int column_scale) {
		columnName = column_name;
		columnType = column_type;
		columnDisplaySize = column_display_size;
		columnPrecision = column_precision;
		columnScale = column_scale;
	}

	public String dump() {

		return columnName + "|" + columnType + "|" + columnDisplaySize + "|" + columnPrecision + "|" + columnScale;
	}

	public String getColumnName() {
		return columnName;
	}
	
	public Column getColumn()
	{
		Column c = new Column( this.columnName , "UNKNOWN" );
	    
	    // Length is the larger of display size and precision: display 10 and precision 12 give 12,
	    // display 20 and precision 12 give 20. The type name stays "UNKNOWN" while the numeric
	    // code goes to sqlType.
	    if( columnDisplaySize > columnPrecision )
	        c.length = columnDisplaySize;
	    else
	        c.length = columnPrecision;
	    
	    c.scale = columnScale;
	    c.sqlType = columnType;
	    
	    return c;
	}

}
