package org.ixveria.engine.lineage;

import java.util.Collections;
import java.util.List;

/**
 * A single inter-step dependency. {@code sourceStepID} is the producing step and {@code targetStepID} is the consuming step.
 */
public final class LineageEdge
{
	// VARIABLES ========================================================================================================================
	
	/** The {@code arrowID}. */
	public final int arrowID;
	
	/** The upstream producing step ID. */
	public final int sourceStepID;
	
	/** The downstream consuming step ID. */
	public final int targetStepID;
	
	/** The per-column linkers; never {@code null}. */
	public final List<LineageColumnLinker> linkers;
	
	// METHODS ==========================================================================================================================
	
	/**
	 * Constructor.
	 *
	 * @param arrowID
	 *        the arrow ID.
	 * @param sourceStepID
	 *        the upstream step ID.
	 * @param targetStepID
	 *        the downstream step ID.
	 * @param linkers
	 *        the per-column linkers.
	 */
	public LineageEdge(
		int arrowID,
		int sourceStepID,
		int targetStepID,
		List<LineageColumnLinker> linkers)
	{
		this.arrowID = arrowID;
		this.sourceStepID = sourceStepID;
		this.targetStepID = targetStepID;
		// A null list becomes an empty list, and a given list is wrapped read-only, so linkers can
		// be iterated without a null check and cannot be modified through this edge.
		this.linkers = linkers == null ? Collections.emptyList() : Collections.unmodifiableList(linkers);
	}
}
