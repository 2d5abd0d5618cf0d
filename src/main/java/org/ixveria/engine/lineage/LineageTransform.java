package org.ixveria.engine.lineage;

import java.util.Collections;
import java.util.List;

/**
 * Transform hint attached to a lineage node.
 */
public final class LineageTransform {

    /** Transform kind, e.g. UNION or MINUS. */
    public final String type;
    /** Optional more-specific tag (e.g. UNION ALL). */
    public final String subType;
    /** Optional expression text. */
    public final String expression;
    /** Where each output column came from, for column-level lineage. */
    public final List<LineageColumnDerivation> derivations;

    public LineageTransform(String type, String subType, String expression, List<LineageColumnDerivation> derivations) {
        this.type = type;
        this.subType = subType;
        this.expression = expression;
        // Never null; a null list becomes an empty list, so callers can iterate without checking.
        this.derivations = derivations == null ? Collections.<LineageColumnDerivation>emptyList() : Collections.unmodifiableList(derivations);
    }
}
