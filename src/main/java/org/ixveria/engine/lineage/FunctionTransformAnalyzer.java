package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Function step analyzer. The three-argument signature is kept for the {@link StepTransformAnalyzer} contract, but lineage is built
 * by {@link #analyze(Element, Element, int, List)}.
 */
public final class FunctionTransformAnalyzer implements StepTransformAnalyzer
{
	// VARIABLES ========================================================================================================================
	
	// METHODS ==========================================================================================================================
	
	/**
	 * {@link StepTransformAnalyzer} signature stub: Function step lineage is extracted from the step element, so this always returns
	 * {@code null}.
	 *
	 * @return Always {@code null}.
	 */
	@Override
	public LineageTransform analyze(
		Element stepDetail,
		int stepID,
		List<LineageEdge> edges)
	{
		// Callers must use the four-argument overload; this one never produces a node.
		return null;
	}
	
	/**
	 * Derives output columns from the function step's {@code transitColumns}, falling back to {@code outputColumns}. Expression columns
	 * whose identifiers match no input field derive from the default input; the output node carries no expression.
	 */
	@Override
	public LineageTransform analyze(
		Element step,
		Element stepDetail,
		int stepID,
		List<LineageEdge> edges)
	{
		// Columns are read from the step element, so only a missing step aborts; stepDetail is not
		// used.
		if (step == null)
		{
			return null;
		}
		
		var in = StepTransformAnalyzer.buildInputColumns(stepID, edges);
		var cols = LineageGraphBuilder.childElement(step, "transitColumns");
		var colEls = StepTransformAnalyzer.directChildren(cols, "column");
		// Output columns are used only when transitColumns is missing or has no column children.
		if (colEls.isEmpty())
		{
			colEls = StepTransformAnalyzer.directChildren(LineageGraphBuilder.childElement(step, "outputColumns"), "column");
		}
		
		var derivations = new ArrayList<LineageColumnDerivation>();
		for (var c : colEls)
		{
			var name = LineageGraphBuilder.text(c, "columnName");
			var expr = LineageGraphBuilder.text(c, "columnExpression");
			boolean isExpr = LineageGraphBuilder.parseBool(LineageGraphBuilder.text(c, "isExpression"));
			if (name == null || name.isEmpty())
			{
				continue;
			}
			
			// An expression identical to the column name is treated as a plain pass-through, not a
			// computation.
			if (isExpr && expr != null && !expr.isEmpty() && !expr.equals(name))
			{
				var ids = StepTransformAnalyzer.matchedColumns(expr, in.columns());
				// An expression referencing no known input is tied to the default input with no
				// source column.
				if (ids.isEmpty())
				{
					derivations.add(
						new LineageColumnDerivation(name, in.defaultSourceStep, null, LineageColumnDerivation.ROLE_COMPUTED, expr));
					continue;
				}
				for (var col : ids)
				{
					derivations.add(new LineageColumnDerivation(name, in.sourceStepOf.get(col), in.sourceColumnOf.get(col),
						LineageColumnDerivation.ROLE_COMPUTED, expr));
				}
			}
			else
			{
				// A pass-through name not found among the inputs is still attributed to the
				// default input under its own name.
				var s = in.sourceStepOf.get(name);
				if (s != null)
				{
					derivations.add(
						new LineageColumnDerivation(name, s, in.sourceColumnOf.get(name), LineageColumnDerivation.ROLE_PROJECTED));
				}
				else
				{
					derivations.add(new LineageColumnDerivation(name, in.defaultSourceStep, name, LineageColumnDerivation.ROLE_PROJECTED));
				}
			}
		}
		if (derivations.isEmpty())
		{
			return null;
		}
		return new LineageTransform("FUNCTION", "", "", derivations);
	}
}
