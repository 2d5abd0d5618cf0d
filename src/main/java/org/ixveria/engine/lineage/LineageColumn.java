package org.ixveria.engine.lineage;

// =================================================================================================================================
// LINEAGE COLUMN
// =================================================================================================================================
/**
 * A column on either side of the canvas: a source field, a generated schema column, or a transit/output column of a transform step.
 */
public final class LineageColumn
{
	// VARIABLES ========================================================================================================================
	
	/** Column name. */
	public final String name;
	
	/** Data type name, or {@code null} if unknown. */
	public final String dataType;
	
	/** Expression carried by this column. */
	public final String expression;
	
	/** True when this column is a key field. */
	public final boolean isKey;
	
	// METHODS ==========================================================================================================================
	
	/**
	 * Constructor.
	 *
	 * @param name
	 *        the column name.
	 * @param dataType
	 *        the data type name, or {@code null}.
	 * @param expression
	 *        the expression for this column.
	 * @param isKey
	 *        true when this column is a key.
	 */
	public LineageColumn(
		String name,
		String dataType,
		String expression,
		boolean isKey)
	{
		// Fields are final and only assigned here, so a column is fixed once constructed.
		this.name = name;
		this.dataType = dataType;
		this.expression = expression;
		this.isKey = isKey;
	}
}
