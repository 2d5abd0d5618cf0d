/*
 * A thread whose run body is empty, so a started instance ends at once.
 */
package org.ixveria.maintenance;

public class ResourceManagementPIG extends Thread {

	@Override
	public void run() {
	}

}
