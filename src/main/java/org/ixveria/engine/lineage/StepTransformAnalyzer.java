package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Per-step-type transform analyzer. Given a step's configuration element and
 * the edges of the graph, an analyzer builds the transform hint for the step
 * node. Dispatch is by {@code stepType}; the static helpers are shared by the
 * analyzers.
 */
public interface StepTransformAnalyzer {

    /**
     * Analyze one step. May return {@code null} when there is nothing to report.
     * {@code edges} may contain edges of other steps; only those targeting
     * {@code stepID} are considered.
     */
    LineageTransform analyze(Element stepDetail, int stepID, List<LineageEdge> edges);

    /** Variant that also receives the step element; by default it is ignored. */
    default LineageTransform analyze(Element step, Element stepDetail, int stepID, List<LineageEdge> edges) {
        // Implementations that need the step element override this; the rest see only stepDetail.
        return analyze(stepDetail, stepID, edges);
    }

    // ---------------------------------------------------------------
    // Registry (keyed by stepType)
    // ---------------------------------------------------------------

    /** Resolve the analyzer for a step type, or {@code null} when none is registered. */
    static StepTransformAnalyzer forStepType(String stepType) {
        // Order matters if Helper.match is not exact equality: FUNCTION2 and AGGREGATE2 are tested
        // before FUNCTION so they map to the aggregate analyzer.
        if (stepType == null) return null;
        if (Helper.match(stepType, "JOIN")) return new JoinTransformAnalyzer();
        if (Helper.match(stepType, "FUNCTION2") || Helper.match(stepType, "AGGREGATE2"))
            return new AggregateTransformAnalyzer();
        if (Helper.match(stepType, "FILTER")) return new FilterTransformAnalyzer();
        if (Helper.match(stepType, "DEDUPE")) return new DedupeTransformAnalyzer();
        if (Helper.match(stepType, "FUNCTION")) return new FunctionTransformAnalyzer();
        if (Helper.match(stepType, "MINUS")) return new MinusTransformAnalyzer();
        if (Helper.match(stepType, "UNION")) return new UnionTransformAnalyzer();
        // A new analyzer instance is made per call; none keeps state between steps.
        return null;
    }

    // ---------------------------------------------------------------
    // InputColumns resolver
    // ---------------------------------------------------------------

    /**
     * Resolved input-column map for one step: which inbound source step carries
     * each input column, plus the default source step.
     */
    final class InputColumns {
        final int defaultSourceStep;                // -1 when unknown
        /**
         * Keys mix target-side and source-side names, so one linker can add two keys for the same
         * source step.
         */
        final Map<String, Integer> sourceStepOf;    // column (both-side names) -> source step id
        final Map<String, String> sourceColumnOf;   // column -> the linker's SOURCE-side column name

        InputColumns(int defaultSourceStep, Map<String, Integer> sourceStepOf, Map<String, String> sourceColumnOf) {
            this.defaultSourceStep = defaultSourceStep;
            this.sourceStepOf = sourceStepOf;
            this.sourceColumnOf = sourceColumnOf;
        }

        /**
         * Iterates in insertion order, because both maps are LinkedHashMaps.
         */
        Set<String> columns() { return sourceStepOf.keySet(); }
    }

    /**
     * Collect each inbound edge's column linkers into column → source-step (and
     * column → source-column) maps. The first inbound edge sets the default source
     * step. Target-side names always map; source-side names are added only when
     * not already present.
     */
    static InputColumns buildInputColumns(int stepID, List<LineageEdge> edges) {
        int defaultSrc = -1;
        Map<String, Integer> stepOf = new LinkedHashMap<>();
        Map<String, String> srcColOf = new LinkedHashMap<>();
        if (edges != null) {
            for (LineageEdge e : edges) {
                if (e.targetStepID != stepID) continue;
                // Only the first inbound edge in list order sets the default; later edges never
                // change it.
                if (defaultSrc < 0) defaultSrc = e.sourceStepID;
                for (LineageColumnLinker l : e.linkers) {
                    if (l.targetColumn != null && !l.targetColumn.isEmpty()) {
                        // Target-side names overwrite, so with two inbound edges sharing a target
                        // column the later edge wins.
                        stepOf.put(l.targetColumn, e.sourceStepID);
                        srcColOf.put(l.targetColumn, l.sourceColumn);
                    }
                    // Source-side names never overwrite, so a target-side name, or an earlier
                    // source-side one, keeps priority.
                    if (l.sourceColumn != null && !l.sourceColumn.isEmpty() && !stepOf.containsKey(l.sourceColumn)) {
                        stepOf.put(l.sourceColumn, e.sourceStepID);
                        srcColOf.put(l.sourceColumn, l.sourceColumn);
                    }
                }
            }
        }
        return new InputColumns(defaultSrc, stepOf, srcColOf);
    }

    // ---------------------------------------------------------------
    // Functional resolvers (pure, no state)
    // ---------------------------------------------------------------

    /**
     * Resolve an alias (e.g. {@code "8"} or {@code "$8"}) to the source step ID
     * of the edge whose {@code arrowID} matches the leading number.
     *
     * @return the resolved source step ID, or {@code -1} when the alias is null,
     *         has no leading number or does not match any edge.
     */
    static int resolveAlias(String alias, List<LineageEdge> edges) {
        if (alias == null) return -1;
        String t = alias.trim();
        if (t.startsWith("$")) t = t.substring(1);
        // The pattern also accepts an optional leading "$" on the trimmed input; "$8" and "8 "
        // both give arrow 8, and "x8" gives -1.
        Matcher m = Pattern.compile("^\\$?(\\d+)").matcher(alias.trim());
        if (m.find()) {
            // Digit strings beyond int range make parseInt throw NumberFormatException.
            int arrowID = Integer.parseInt(m.group(1));
            if (edges != null) {
                for (LineageEdge e : edges) {
                    // The first edge with that arrow ID wins; the edge's target is not checked.
                    if (e.arrowID == arrowID) return e.sourceStepID;
                }
            }
        }
        return -1;
    }

    /**
     * Simple tokenizer: the subset of {@code knownCols} that appear as identifier
     * tokens in {@code expr}. Backtick, bracket and double-quote quoting is
     * stripped first. Matching is by exact token. Not a SQL parser.
     */
    static Set<String> matchedColumns(String expr, Set<String> knownCols) {
        Set<String> out = new LinkedHashSet<>();
        if (expr == null || expr.isEmpty() || knownCols == null || knownCols.isEmpty()) return out;
        // Quote characters become spaces, so "[order id]" gives the tokens "order" and "id", not
        // one name.
        String cleaned = expr.replace("`", " ").replace("[", " ").replace("]", " ").replace("\"", " ");
        // Dotted names split at the dot, so "t.col" matches a known column "col"; numbers and
        // leading digits never match.
        Matcher m = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*").matcher(cleaned);
        while (m.find()) {
            String tok = m.group();
            // Exact, case-sensitive lookup; "Col" does not match a known "col".
            if (knownCols.contains(tok)) out.add(tok);
        }
        return out;
    }

    /** Direct (non-deep) child elements of {@code parent} whose tag equals {@code tagName}. */
    static List<Element> directChildren(Element parent, String tagName) {
        List<Element> out = new ArrayList<>();
        if (parent == null) return out;
        NodeList kids = parent.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            // The tag is compared with getNodeName, which for namespaced elements includes any
            // prefix.
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
