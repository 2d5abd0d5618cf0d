/*
 * Tracks a list of ParallelNode workers and starts them one at a time under a cap on how many are
 * running. Starts come from addNodeStart, from repeated startNext calls and from getExitStatus,
 * which keeps starting nodes until every node reports done and then returns FAILED if any node
 * reports no success, else COMPLETE.
 */
package org.ixveria.engine.parallel.steps;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.metadata.MaestroState;

public class ParallelGroupNode {
	public List<ParallelNode> nodes = new ArrayList<ParallelNode>();	
	
	int MAX_THREADS = 4;
	
	public ParallelGroupNode(int max_threads ) { 
		MAX_THREADS = max_threads;
	}
	
	public void setMaxThreads(int max_threads) {
		MAX_THREADS = max_threads;
	}	
	
	public synchronized boolean addNodeStart(ParallelNode node) {
		nodes.add(node);
		return this.startNext(true);
	}  
	
	public synchronized void addNode(ParallelNode node) {
		nodes.add(node);
	}  
	
	/**
	 * Polls without sleeping and offers one touched and one untouched start per pass; an empty
	 * list returns COMPLETE at once.
	 */
	public MaestroState getExitStatus() {
		while(!this.allDone()) {
			this.startNext(true);
			this.startNext(false);
		}
		System.gc();
		return this.allDoneSuccess();
	}
	
	//Helpers
	int getActiveCount(){
		ParallelNode node;
		int v=0;
		for(int i=0;i<nodes.size();i++){
			node = nodes.get(i);
			if(node.getMaestroState() == MaestroState.RUNNING) {
				v++;
			}
		}
		return v;
	}
	
	boolean allDone(){
		ParallelNode node;
		for(int i=0;i<nodes.size();i++){
			node = nodes.get(i);
			if(!node.isDone()){
				return false;
			}
		}
		return true;
	}
	
	MaestroState allDoneSuccess(){
		ParallelNode node;
		for(int i=0;i<nodes.size();i++){
			node = nodes.get(i);
			if(!node.isSuccess()){
				return MaestroState.FAILED;//If any returns false
			}
		}
		return MaestroState.COMPLETE;
	}
	
	@SuppressWarnings("deprecation")
	synchronized boolean startNext(boolean isTouched) {
		ParallelNode node;
		// The check allows a start while at most MAX_THREADS nodes are running, so with a cap of 4
		// and 4 running, one more still starts.
		if(getActiveCount()<=MAX_THREADS){ 
			for(int i=0;i<nodes.size();i++){
				node = nodes.get(i);
				if(node.canStart() && isTouched==node.isTouched ) {
					// The node is marked RUNNING before start() so later counts include it; at
					// most one node starts per call.
					node.state = MaestroState.RUNNING;
					node.start(); 
					return true;
				}    
			}
		}
		return false;
	}
	
	public void haltNodes() {
		ParallelNode node;
		for(int i=0;i<nodes.size();i++){
			node = nodes.get(i);
			try {
				// Exceptions are swallowed so the remaining nodes still get interrupted.
				if(node.state == MaestroState.RUNNING) {
					node.interrupt();
				}       
			} catch(Exception ex) {}
		}
	}
	  
	public List<ParallelNode> getNodes() {
		return this.nodes;
	}
 
}
