/*
 * Holds one shared, lazily created list of EngineState objects; initialize creates it only once.
 */
package org.ixveria.engine.core.control;

import java.util.ArrayList;
import java.util.List;

public class EngineStateManager {
	public static List<EngineState> engineStateList = null;
	
	public void initialize() {
		if(engineStateList == null) engineStateList = new ArrayList<EngineState>(); 
	}
}// End EngineStateManager
