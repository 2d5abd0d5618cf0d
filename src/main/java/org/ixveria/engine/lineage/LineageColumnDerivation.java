package org.ixveria.engine.lineage;

/**
 * The origin of a single output column of a transform: which input column it derives from and the role it plays.
 * {@link #sourceStepID} is the step the column comes from. Source-less derivations use the default input.
 */
public final class LineageColumnDerivation
{
	// VARIABLES ========================================================================================================================
	
	/** Role: copied through from an input. */
	public static final String ROLE_PROJECTED = "PROJECTED";
	
	/** Role: a join key column. */
	public static final String ROLE_JOIN_KEY = "JOIN_KEY";
	
	/** Role: a group-by key column. */
	public static final String ROLE_GROUP_KEY = "GROUP_KEY";
	
	/** Role: an aggregated measure. */
	public static final String ROLE_AGGREGATED = "AGGREGATED";
	
	/** Role: a computed expression (function step). */
	public static final String ROLE_COMPUTED = "COMPUTED";
	
	/** Name of the output (transit/sink) column this derivation produces. */
	public final String outputColumn;
	
	/** Step ID this column comes from. */
	public final int sourceStepID;
	
	/** Name of the column on the source step the value is taken from. */
	public final String sourceColumn;
	
	/** One of the {@code ROLE_*} constants. */
	public final String role;
	
	/** The defining expression, or {@code null}. */
	public final String expression;
	
	// METHODS ==========================================================================================================================
	
	/**
	 * Constructor for derivations without a defining expression.
	 *
	 * @param outputColumn
	 *        the output column this derivation produces.
	 * @param sourceStepID
	 *        the step ID the source column comes from.
	 * @param sourceColumn
	 *        the source column name, or {@code null} when source-less.
	 * @param role
	 *        one of the {@code ROLE_*} constants.
	 */
	public LineageColumnDerivation(
		String outputColumn,
		int sourceStepID,
		String sourceColumn,
		String role)
	{
		// Delegates with a null expression, so projections and join columns carry no defining
		// expression.
		this(outputColumn, sourceStepID, sourceColumn, role, null);
	}
	
	/**
	 * Constructor.
	 *
	 * @param outputColumn
	 *        the output column this derivation produces.
	 * @param sourceStepID
	 *        the step ID the source column comes from.
	 * @param sourceColumn
	 *        the source column name, or {@code null} when source-less.
	 * @param role
	 *        one of the {@code ROLE_*} constants.
	 * @param expression
	 *        the defining expression, or {@code null}.
	 */
	public LineageColumnDerivation(
		String outputColumn,
		int sourceStepID,
		String sourceColumn,
		String role,
		String expression)
	{
		// Role is stored as given; the constructor does not check it against the ROLE_* constants.
		this.outputColumn = outputColumn;
		this.sourceStepID = sourceStepID;
		this.sourceColumn = sourceColumn;
		this.role = role;
		this.expression = expression;
	}
}
