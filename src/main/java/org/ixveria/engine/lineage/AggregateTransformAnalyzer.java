/*
 * Builds column lineage for an aggregate step from its aggregateOutputColumn entries, linking each
 * output to the input columns its expression names, which are gathered from the edges into the
 * step. Each entry gets one role: group-by takes precedence over aggregate, and anything else is
 * projected. Group-by expressions are collected into the node expression. Returns null when the
 * step detail is missing or no entry yields a derivation.
 */
package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Aggregate (group-by) step analyzer. Promotes the declared
 * {@code aggregateOutputColumn} entries to lineage derivations and marks group-by keys with the {@code GROUP_KEY} role and aggregated
 * outputs with {@code AGGREGATED}. All other output columns are {@code PROJECTED}.
 */
public final class AggregateTransformAnalyzer implements StepTransformAnalyzer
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
		if (stepDetail == null)
		{
			return null;
		}
		
		var in = StepTransformAnalyzer.buildInputColumns(stepID, edges);
		var derivations = new ArrayList<LineageColumnDerivation>();
		var groupCols = new ArrayList<String>();
		var anyGroupBy = false;
		
		for (var aoc : StepTransformAnalyzer.directChildren(stepDetail, "aggregateOutputColumn"))
		{
			var alias = LineageGraphBuilder.text(aoc, "alias");
			var expr = LineageGraphBuilder.text(aoc, "aggregateExpression");
			boolean isGroupBy = LineageGraphBuilder.parseBool(LineageGraphBuilder.text(aoc, "isGroupBy"));
			boolean isAggregate = LineageGraphBuilder.parseBool(LineageGraphBuilder.text(aoc, "isAggregate"));
			if (alias == null || alias.isEmpty())
			{
				// An entry with no alias is named by its expression, so an unaliased SUM(x)
				// outputs the column "SUM(x)".
				alias = expr;
			}
			if (alias == null || alias.isEmpty())
			{
				// An entry with neither alias nor expression yields nothing.
				continue;
			}
			
			var role = isGroupBy ? LineageColumnDerivation.ROLE_GROUP_KEY
					 : isAggregate ? LineageColumnDerivation.ROLE_AGGREGATED : LineageColumnDerivation.ROLE_PROJECTED;
			// A group-by entry with an empty expression still sets the GROUP BY subtype but adds
			// nothing to the node expression.
			if (isGroupBy)
			{
				anyGroupBy = true;
				if (expr != null && !expr.isEmpty())
				{
					groupCols.add(expr);
				}
			}
			
			var ids = StepTransformAnalyzer.matchedColumns(expr, in.columns());
			if (ids.isEmpty())
			{
				// No input column referenced: derived from the default input.
				derivations.add(new LineageColumnDerivation(alias, in.defaultSourceStep, null, role, expr));
			}
			else
			{
				// Each matched input column gives its own derivation, so an expression naming two
				// columns yields two derivations with the same alias.
				for (var col : ids)
				{
					derivations.add(new LineageColumnDerivation(alias, in.sourceStepOf.get(col), in.sourceColumnOf.get(col), role,
						expr));
				}
			}
		}
		if (derivations.isEmpty())
		{
			return null;
		}
		
		var subType = anyGroupBy ? "GROUP BY" : "AGGREGATE";
		// For example, group-by expressions region and year give "GROUP BY region, year".
		var nodeExpr = groupCols.isEmpty() ? "" : "GROUP BY " + String.join(", ", groupCols);
		return new LineageTransform("AGGREGATE", subType, nodeExpr, derivations);
	}
}
