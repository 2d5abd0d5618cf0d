/*
 * Turns a job XML element into a LineageGraph in two passes. Arrows become edges first, each with
 * the column linkers that are its direct children. Steps then become nodes, and each step's
 * transform analyzer gets the complete edge list, so arrows must be parsed before steps. Field
 * lookups read only direct child elements through childElement and text, which give null or ""
 * when a tag is absent.
 */
package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a Job XML (the {@code <job>} root element) into a {@link LineageGraph}.
 *
 * Environment-agnostic: only the given {@link Element} is consulted.
 * Steps and arrows with unparseable ids are skipped.
 */
public final class LineageGraphBuilder {

    private LineageGraphBuilder() {
    }

    /**
     * A null root still yields a graph carrying the given name, type and run number, but with no
     * nodes or edges. The stepArrow and step tags are matched at any depth below the root.
     */
    public static LineageGraph from(Element jobRoot, String jobName, String jobType, long batchRunNumber) {
        List<LineageNode> nodes = new ArrayList<LineageNode>();
        List<LineageEdge> edges = new ArrayList<LineageEdge>();
        if (jobRoot != null) {
            // Pass 1: edges (linkers). Parsed first so step analyzers can consult the edge list.
            NodeList arrowNodes = jobRoot.getElementsByTagName("stepArrow");
            for (int i = 0; i < arrowNodes.getLength(); i++) {
                Node n = arrowNodes.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                LineageEdge edge = parseArrow((Element) n);
                if (edge != null) edges.add(edge);
            }

            // Pass 2: steps, each analyzed with the complete edge list.
            NodeList stepNodes = jobRoot.getElementsByTagName("step");
            for (int i = 0; i < stepNodes.getLength(); i++) {
                Node n = stepNodes.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                LineageNode node = parseStep((Element) n, edges);
                if (node != null) nodes.add(node);
            }
        }
        return new LineageGraph(jobName, jobType, batchRunNumber, nodes, edges);
    }

    static LineageNode parseStep(Element step, List<LineageEdge> edges) {
        int stepID;
        try {
            // text returns "" for a missing stepID, and Integer.parseInt("") throws
            // NumberFormatException, so a step without a numeric id is dropped.
            stepID = Integer.parseInt(text(step, "stepID"));
        } catch (NumberFormatException e) {
            return null;
        }
        String stepName = text(step, "stepName");
        String stepType = text(step, "stepType");

        Element detail = childElement(step, "stepDetail");
        String catalog = detail == null ? "" : text(detail, "database");
        String schema  = detail == null ? "" : text(detail, "schema");
        String table   = detail == null ? "" : text(detail, "table");
        // Without a stepDetail child, catalog, schema and table stay "" and the step is never a
        // sink. Otherwise isSink follows the isCreate flag.
        boolean isSink = detail != null && parseBool(text(detail, "isCreate"));

        List<LineageColumn> outputColumns = new ArrayList<LineageColumn>();
        Element out = childElement(step, "outputColumns");
        if (out != null) {
            NodeList cols = out.getElementsByTagName("column");
            for (int i = 0; i < cols.getLength(); i++) {
                Node n = cols.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                // getElementsByTagName matches descendants at any depth, so this parent check
                // keeps only the column elements sitting directly under outputColumns.
                if (n.getParentNode() != out) continue;
                Element col = (Element) n;
                String name  = text(col, "columnName");
                String dt    = text(col, "dataType");
                String expr  = text(col, "columnExpression");
                // Drop expr that just echoes the column name (no real transform).
                if (expr != null && expr.equals(name)) expr = null;
                boolean isKey = parseBool(text(col, "isKey"));
                outputColumns.add(new LineageColumn(name, dt, expr, isKey));
            }
        }

        // Run the type-specific transform analyzer if one is registered for this stepType;
        // it receives the full edge list from Pass 1.
        LineageTransform transform = null;
        StepTransformAnalyzer analyzer = StepTransformAnalyzer.forStepType(stepType);
        if (analyzer != null) {
            try {
                // The analyzer receives the raw step element, the detail element (which may be
                // null), the parsed id and the edges from pass 1.
                transform = analyzer.analyze(step, detail, stepID, edges);
            } catch (RuntimeException e) {
                transform = null;       // never let one bad shape crash the whole graph build
            }
        }

        return new LineageNode(stepID, stepName, stepType, catalog, schema, table, isSink,
                outputColumns, transform);
    }

    static LineageEdge parseArrow(Element arrow) {
        int arrowID;
        int sourceStepID;
        int targetStepID;
        try {
            // An arrow's own id is read from its stepID child. If any of the three ids fails to
            // parse, the whole arrow is discarded; a missing targetStep, for example, gives "" and
            // throws.
            arrowID      = Integer.parseInt(text(arrow, "stepID"));
            sourceStepID = Integer.parseInt(text(arrow, "sourceStep"));
            targetStepID = Integer.parseInt(text(arrow, "targetStep"));
        } catch (NumberFormatException e) {
            return null;
        }
        List<LineageColumnLinker> linkers = new ArrayList<LineageColumnLinker>();
        NodeList linkerNodes = arrow.getElementsByTagName("linker");
        for (int i = 0; i < linkerNodes.getLength(); i++) {
            Node n = linkerNodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            if (n.getParentNode() != arrow) continue;
            Element link = (Element) n;
            String src = text(link, "source");
            String tgt = text(link, "target");
            // Each stored linker has a non-empty source and target column, so a linker missing
            // either name is skipped.
            if (src == null || src.isEmpty() || tgt == null || tgt.isEmpty()) continue;
            linkers.add(new LineageColumnLinker(src, tgt));
        }
        return new LineageEdge(arrowID, sourceStepID, targetStepID, linkers);
    }

    /** Returns the trimmed text content of the first direct child named {@code tagName}, or "" if missing. */
    static String text(Element parent, String tagName) {
        Element child = childElement(parent, tagName);
        if (child == null) return "";
        String t = child.getTextContent();
        return t == null ? "" : t.trim();
    }

    /**
     * Returns the first direct child element whose name matches exactly, ignoring deeper
     * descendants. A null parent returns null, which is how a missing stepDetail propagates
     * safely.
     */
    static Element childElement(Element parent, String tagName) {
        if (parent == null) return null;
        NodeList kids = parent.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    static boolean parseBool(String s) {
        if (s == null) return false;
        s = s.trim();
        // Accepts "true" in any letter case, or "1". Anything else, including "" from a missing
        // tag or "yes", counts as false.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("True") || s.equals("1");
    }
}
