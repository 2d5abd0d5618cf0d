/*
 * Entry point for the notification consumer: JVM properties are set first, then control passes to
 * MessagingConsumer.startProcess.
 */
package org.ixveria.notification.consumer;

import org.ixveria.share.Helper;

public class LauncherMessagingConsumer {

	public static void main(String[] args) {
		Helper.SET_JVM_PROPERTIES();
		MessagingConsumer client = new MessagingConsumer();
		client.startProcess();

	}

}
