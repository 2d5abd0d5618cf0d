/*
 * Builds the UNION transform hint by projecting every linker of every edge into this step, so one
 * output column gets one derivation per input that feeds it. For example, column id fed from steps
 * 2 and 4 yields two derivations.
 */
package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * UNION / UNION ALL: every output column draws from every inbound input step.
 */
public final class UnionTransformAnalyzer implements StepTransformAnalyzer {

    @Override
    public LineageTransform analyze(Element stepDetail, int stepID, List<LineageEdge> edges) {
        // A missing detail counts as plain UNION; the flag only changes the subType tag.
        boolean isAll = stepDetail != null && LineageGraphBuilder.parseBool(LineageGraphBuilder.text(stepDetail, "isUnionAll"));
        List<LineageColumnDerivation> derivations = new ArrayList<>();
        if (edges != null) {
            for (LineageEdge e : edges) {
                if (e.targetStepID != stepID) continue;
                for (LineageColumnLinker l : e.linkers) {
                    // Linkers without a target column name are skipped because a derivation is
                    // keyed by its output column.
                    if (l.targetColumn == null || l.targetColumn.isEmpty()) continue;
                    derivations.add(new LineageColumnDerivation(l.targetColumn, e.sourceStepID, l.sourceColumn, "PROJECTED"));
                }
            }
        }
        // No inbound edge, or none with a named target column, yields null.
        if (derivations.isEmpty()) return null;
        return new LineageTransform("UNION", isAll ? "UNION ALL" : "UNION", "", derivations);
    }
}
