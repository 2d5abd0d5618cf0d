/*
 * Declares a worker lifecycle: initialize, run, poll completion, read the final state, clean up
 * and terminate.
 */
package org.ixveria.engine.interfaces;

import org.ixveria.engine.metadata.MaestroState;

public interface MaestroThreadInterface
{
	public boolean initialize();
	public void run();
	public boolean isDone();
	public MaestroState getFinalStatus();
	public boolean runCleanup();
	public boolean terminate();
}
