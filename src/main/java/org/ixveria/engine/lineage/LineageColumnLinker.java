package org.ixveria.engine.lineage;

/**
 * One mapping line between an upstream column and a downstream column.
 */
public final class LineageColumnLinker
{
	// VARIABLES ========================================================================================================================
	
	/** The source column name to map. */
	public final String sourceColumn;
	
	/** The target column name. */
	public final String targetColumn;
	
	// METHODS ==========================================================================================================================
	
	/**
	 * Constructor.
	 *
	 * @param sourceColumn
	 *        the source column name.
	 * @param targetColumn
	 *        the target column name.
	 */
	public LineageColumnLinker(
		String sourceColumn,
		String targetColumn)
	{
		// Both names are stored unchanged; no null or empty check is made here.
		this.sourceColumn = sourceColumn;
		this.targetColumn = targetColumn;
	}
}
