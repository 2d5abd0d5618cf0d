package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Filter step analyzer. Filtering is a pure projection: rows are kept whose predicate passes, but no input field is transformed, so
 * every input field flows through unchanged.
 */
public final class FilterTransformAnalyzer implements StepTransformAnalyzer
{
	// VARIABLES ========================================================================================================================
	
	// METHODS ==========================================================================================================================
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public LineageTransform analyze(
		Element stepDetail,
		int stepID,
		List<LineageEdge> edges)
	{
		// A missing step detail is treated as an empty condition, not as a reason to skip the
		// step.
		var cond = stepDetail == null ? "" : LineageGraphBuilder.text(stepDetail, "filterCondition");
		
		var in = StepTransformAnalyzer.buildInputColumns(stepID, edges);
		var derivations = new ArrayList<LineageColumnDerivation>();
		for (var e : in.sourceStepOf.entrySet())
		{
			var outCol = e.getKey();
			derivations.add(
				new LineageColumnDerivation(outCol, e.getValue(), in.sourceColumnOf.get(outCol), LineageColumnDerivation.ROLE_PROJECTED));
		}
		// The node is kept if either fields flow through or a condition exists, so a filter with a
		// condition but no known inputs still appears.
		if (derivations.isEmpty() && (cond == null || cond.isEmpty()))
		{
			return null;
		}
		return new LineageTransform("FILTER", "", cond, derivations);
	}
}
