/*
 * Checks that a command queued before the socket loop starts is written once the loop connects to
 * a plain loopback server that never replies.
 */
package com.valvobex.communication;

import com.valvobex.HeadlessGdx;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.mockito.Mockito.mock;

/** The socket loop, against a plain local server that sends nothing. */
class DarkfireCommunicationRunnableTest {

	@Test
	void aCommandQueuedWhileConnectingIsSentOnceConnected() throws Exception {
		HeadlessGdx.installImmediateApp();
		// The runnable reads its host from this property; the test server listens on the port the
		// client dials.
		System.setProperty("darkfire.server.host", "127.0.0.1");
		try (ServerSocket server = new ServerSocket(12057, 1, InetAddress.getLoopbackAddress())) {
			DarkfireCommunicationRunnable runnable = new DarkfireCommunicationRunnable(mock(DarkfireCommunicationServiceImpl.class));
			runnable.enqueueCommandToSend(CommandToServerBuilder.createCommandWithoutData(CommandToServerId.MOVE_STOP));
			new Thread(runnable).start();
			try (Socket connection = server.accept()) {
				// A read timeout, so readFully fails instead of hanging if nothing arrives.
				connection.setSoTimeout(3000);
				byte[] frame = new byte[4];
				new DataInputStream(connection.getInputStream()).readFully(frame);
				// The MOVE_STOP frame: id 56, length 0.
				assertArrayEquals(new byte[] {0, 56, 0, 0}, frame);
			} finally {
				// Runs even if the assertion fails, so the loop is always stopped.
				runnable.shutdown();
			}
		}
	}
}
