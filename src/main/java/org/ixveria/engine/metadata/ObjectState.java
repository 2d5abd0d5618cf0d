/*
 * Pairs an object name with a run state that starts as RUNNING until setState changes it.
 */
package org.ixveria.engine.metadata;

public class ObjectState {
	public String objectName = "";
	MaestroState state = MaestroState.RUNNING;
	
	public ObjectState(String object_name){
		objectName = object_name;
	}
	
	public void setState(MaestroState mstate){
		state = mstate;
	}
	
	public MaestroState getState(){
		return state;
	}
}
