package org.ixveria.engine.lineage;

import java.util.Collections;
import java.util.List;

/**
 * A node in the job lineage graph: one step or one table, carrying that
 * node's output columns and an optional transform hint.
 */
public final class LineageNode {

    /** ID of the step this node represents. */
    public final int stepID;
    /** Step name. */
    public final String stepName;
    /** Step type (e.g. {@code TABLE}, {@code SCRIPT}). */
    public final String stepType;
    /** Catalog, schema and table together form the node's qualified name (see {@link #qualifiedName()}). */
    public final String catalog;
    /**
     * Empty catalog or schema are dropped from the qualified name, so nodes that differ only by an
     * empty versus null prefix share one identity.
     */
    public final String schema;
    public final String table;

    /**
     * True for nodes that receive data (a target or an export-to-table step) rather than supply
     * it.
     */
    public final boolean isSink;                    // target / export-to-table

    /**
     * Never null: a null list becomes an empty list, and any other list is wrapped read-only.
     */
    public final List<LineageColumn> outputColumns;
    /** Transform hint; may be null. */
    public final LineageTransform transform;

    public LineageNode(int stepID, String stepName, String stepType, String catalog, String schema, String table,
                       boolean isSink, List<LineageColumn> outputColumns) {
        this(stepID, stepName, stepType, catalog, schema, table, isSink, outputColumns, null);
    }
    public LineageNode(int stepID, String stepName, String stepType, String catalog, String schema, String table,
                       boolean isSink, List<LineageColumn> outputColumns, LineageTransform transform) {
        this.stepID = stepID;
        this.stepName = stepName;
        this.stepType = stepType;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.isSink = isSink;
        // The wrapper is a view, so later changes to the caller's list still show through this
        // field.
        this.outputColumns = outputColumns == null ? Collections.emptyList() : Collections.unmodifiableList(outputColumns);
        this.transform = transform;
    }

    /** "catalog.schema.table" identity; empty catalog or schema parts are left out. */
    public String qualifiedName() {
        // Example: catalog "c", schema "", table "t" gives "c.t"; a null table leaves a trailing
        // dot, as in "c.s.".
        StringBuilder sb = new StringBuilder();
        if (catalog != null && !catalog.isEmpty()) sb.append(catalog).append('.');
        if (schema != null && !schema.isEmpty()) sb.append(schema).append('.');
        if (table != null) sb.append(table);
        return sb.toString();
    }

}
