/*
 * Builds the MINUS/EXCEPT transform hint for one step by choosing a single inbound edge and
 * turning its column linkers into projected derivations. The edge from the step named by the
 * detail's sourceA alias wins; otherwise the first edge that targets this step is used.
 */
package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * MINUS/EXCEPT: output columns project the first input (A), falling back to
 * the first inbound edge when A cannot be resolved.
 */
public final class MinusTransformAnalyzer implements StepTransformAnalyzer {

    @Override
    public LineageTransform analyze(Element stepDetail, int stepID, List<LineageEdge> edges) {
        // A missing detail or an alias that resolves to no edge leaves aStep at -1, so only the
        // first-inbound fallback can apply.
        int aStep = stepDetail == null ? -1 : StepTransformAnalyzer.resolveAlias(LineageGraphBuilder.text(stepDetail, "sourceA"), edges);
        LineageEdge aEdge = null;
        LineageEdge firstInbound = null;
        if (edges != null) {
            for (LineageEdge e : edges) {
                if (e.targetStepID != stepID) continue;
                if (firstInbound == null) firstInbound = e;
                // Example: inbound edges from steps 3 then 5 with sourceA resolving to 5 picks the
                // edge from 5; if it resolves to -1 the edge from 3 is kept.
                if (aStep >= 0 && e.sourceStepID == aStep) { aEdge = e; break; }
            }
        }
        if (aEdge == null) aEdge = firstInbound;
        if (aEdge == null) return null;
        List<LineageColumnDerivation> derivations = new ArrayList<>();
        for (LineageColumnLinker l : aEdge.linkers) {
            if (l.targetColumn == null || l.targetColumn.isEmpty()) continue;
            derivations.add(new LineageColumnDerivation(l.targetColumn, aEdge.sourceStepID, l.sourceColumn, "PROJECTED"));
        }
        // An edge whose linkers all lack a target column yields no hint at all.
        if (derivations.isEmpty()) return null;
        return new LineageTransform("MINUS", "", "EXCEPT", derivations);
    }
}
