package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Join step analyzer. Derives the per-output-column path of a join from the declared {@code joinExpression} and the
 * {@code joinOutputColumn} entries, linking each output column to the source step it comes from. Only the join-key references are
 * classed as {@code JOIN_KEY}; every other included column is {@code PROJECTED}. Columns present in no join output are absent from
 * the mapping.
 */
public final class JoinTransformAnalyzer implements StepTransformAnalyzer
{
	// VARIABLES ========================================================================================================================
	
	/** Matches {@code $N.column} references inside the join expression. */
	private static final Pattern REF = Pattern.compile("\\$(\\d+)\\.`?(\\w+)`?");
	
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
		// The join condition and output columns both live under the step detail, so nothing can be
		// derived without it.
		if (stepDetail == null)
		{
			return null;
		}
		
		var cond = LineageGraphBuilder.childElement(stepDetail, "joinCondition");
		var subType = cond == null ? "" : LineageGraphBuilder.text(cond, "joinType");
		var expression = cond == null ? "" : LineageGraphBuilder.text(cond, "joinExpression");
		
		// Columns referenced by the join expression are the join keys.
		var keyRefs = new HashSet<String>();
		// Keys are stored as "$N|column", e.g. "$1.`id` = $2.user_id" yields "$1|id" and
		// "$2|user_id", matching the key built for each output column below.
		if (expression != null)
		{
			var m = REF.matcher(expression);
			while (m.find())
			{
				keyRefs.add("$" + m.group(1) + "|" + m.group(2));
			}
		}
		
		var derivations = new ArrayList<LineageColumnDerivation>();
		for (var jc : directChildren(stepDetail, "joinOutputColumn"))
		{
			var src = LineageGraphBuilder.text(jc, "columnName");
			var alias = LineageGraphBuilder.text(jc, "alias");
			if (src == null || src.isEmpty())
			{
				continue;
			}
			
			// joinOutputColumn carries "$N.col" or a bare "col" (if the name has no table prefix).
			String aliasRef, sourceCol;
			// Only the first dot splits prefix from column, so "$1.a.b" gives prefix "$1" and
			// column "a.b".
			var dot = src.indexOf('.');
			if (dot < 0)
			{
				// An unprefixed column has an empty prefix, which can never match a key entry
				// since every entry starts with "$".
				aliasRef = "";
				sourceCol = stripTicks(src);
			}
			else
			{
				aliasRef = src.substring(0, dot).trim();
				sourceCol = stripTicks(src.substring(dot + 1));
			}
			if (alias == null || alias.isEmpty())
			{
				alias = sourceCol;
			}
			
			// Each output column is tied to the step its prefix resolves to among the incoming
			// edges.
			var sourceStepID = StepTransformAnalyzer.resolveAlias(aliasRef, edges);
			var role =
				keyRefs.contains(aliasRef + "|" + sourceCol) ? LineageColumnDerivation.ROLE_JOIN_KEY : LineageColumnDerivation.ROLE_PROJECTED;
			derivations.add(new LineageColumnDerivation(alias, sourceStepID, sourceCol, role));
		}
		
		// A join with a condition but no output columns is still emitted so the join itself shows
		// up.
		if (derivations.isEmpty() && (expression == null || expression.isEmpty()))
		{
			return null;
		}
		return new LineageTransform("JOIN", subType, expression, derivations);
	}

	/** Strips identifier backticks from a column reference ({@code `eventTime` -> eventTime}). */
	private static String stripTicks(String s)
	{
		// Backticks anywhere in the text are removed, not only at the ends.
		return s == null ? null : s.replace("`", "").trim();
	}
	
	/**
	 * Returns the direct child elements of the given tag name.
	 */
	private static List<Element> directChildren(
		Element parent,
		String tagName)
	{
		var out = new ArrayList<Element>();
		// A missing parent gives an empty list so callers can iterate without a null check.
		if (parent == null)
		{
			return out;
		}
		var kids = parent.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++)
		{
			Node n = kids.item(i);
			// Only immediate children count; same-named elements nested deeper are ignored.
			if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName()))
			{
				out.add((Element)n);
			}
		}
		return out;
	}
}
