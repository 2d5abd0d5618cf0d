package org.ixveria.engine.lineage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure-Java in-memory representation of a job's lineage: its steps as nodes and its arrows as
 * edges.
 *
 * jobType is used to derive the OpenLineage namespace for the job's datasets.
 * batchRunNumber is the run number of this batch and feeds the run id.
 */
public final class LineageGraph {

    public final String         jobName;
    public final String         jobType;
    public final long           batchRunNumber;
    public final List<LineageNode> nodes;
    public final List<LineageEdge> edges;

    public LineageGraph(String jobName,
                        String jobType,
                        long batchRunNumber,
                        List<LineageNode> nodes,
                        List<LineageEdge> edges) {
        this.jobName        = jobName;
        this.jobType        = jobType;
        this.batchRunNumber = batchRunNumber;
        // Null lists become empty, and both are read-only views, so lookups never need null
        // checks.
        this.nodes          = (nodes == null) ? Collections.<LineageNode>emptyList()
                                              : Collections.unmodifiableList(nodes);
        this.edges          = (edges == null) ? Collections.<LineageEdge>emptyList()
                                              : Collections.unmodifiableList(edges);
    }

    /** Linear-scan lookup. */
    public LineageNode nodeForStepID(int stepID) {
        for (LineageNode n : nodes) {
            if (n.stepID == stepID) return n;
        }
        return null;
    }

    /**
     * A new list on every call; callers may modify it without affecting the graph.
     */
    public List<LineageEdge> incomingEdges(int stepID) {
        List<LineageEdge> out = new ArrayList<LineageEdge>();
        for (LineageEdge e : edges) {
            if (e.targetStepID == stepID) out.add(e);
        }
        return out;
    }

    public List<LineageEdge> outgoingEdges(int stepID) {
        List<LineageEdge> out = new ArrayList<LineageEdge>();
        for (LineageEdge e : edges) {
            if (e.sourceStepID == stepID) out.add(e);
        }
        return out;
    }
}
