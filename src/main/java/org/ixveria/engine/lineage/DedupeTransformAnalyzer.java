/*
 * Emits one projected derivation for each input column reaching the step, since deduplication
 * passes columns through unchanged. The node expression records the key columns and the sort
 * expression. A missing step detail still yields derivations, just with no keys or sort. Returns
 * null when no input columns arrive.
 */
package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * De-duplication step analyzer. Deduplication is a projection (rows kept whole), so every input field flows through unchanged.
 */
public final class DedupeTransformAnalyzer implements StepTransformAnalyzer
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
		var keys = stepDetail == null ? "" : LineageGraphBuilder.text(stepDetail, "keyColumns");
		var sort = stepDetail == null ? "" : LineageGraphBuilder.text(stepDetail, "sortExpression");
		
		var in = StepTransformAnalyzer.buildInputColumns(stepID, edges);
		var derivations = new ArrayList<LineageColumnDerivation>();
		for (var e : in.sourceStepOf.entrySet())
		{
			var outCol = e.getKey();
			derivations.add(
				new LineageColumnDerivation(outCol, e.getValue(), in.sourceColumnOf.get(outCol), LineageColumnDerivation.ROLE_PROJECTED));
		}
		if (derivations.isEmpty())
		{
			return null;
		}
		
		var nodeExpr = new StringBuilder();
		// Both values are checked for null as well as empty, so a missing element is simply left
		// out.
		if (keys != null && !keys.isEmpty())
		{
			nodeExpr.append("DEDUPE KEYS ").append(keys);
		}
		if (sort != null && !sort.isEmpty())
		{
			// The separator depends on what came first: keys plus sort give "DEDUPE KEYS id ORDER
			// BY ts", and sort alone gives "ORDER BY ts".
			nodeExpr.append(nodeExpr.length() > 0 ? " ORDER BY " : "ORDER BY ").append(sort);
		}
		return new LineageTransform("DEDUPE", "", nodeExpr.toString(), derivations);
	}
}
