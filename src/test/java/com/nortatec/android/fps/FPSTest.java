/*
 * A plain JUnit test of FPS call retries: a local socket accepts connections and never answers, so
 * each try times out, and the test counts the connections to check the number of tries.
 */
package com.nortatec.android.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class FPSTest {
	@Test
	public void aCallThatTimesOutIsTriedAgainThenReported() throws Exception {
		List<Socket> lstAccepted = new ArrayList<>();
		// Port 0 lets the system pick a free port. Closing the socket at the end of the try block
		// makes accept throw, which ends the acceptor thread.
		try (ServerSocket oSilent = new ServerSocket(0)) {
			Thread oAcceptor = new Thread(() -> {
				try {
					while (true) {
						Socket oSocket = oSilent.accept();
						// The list is shared by the acceptor thread and the test thread.
						synchronized (lstAccepted) {
							lstAccepted.add(oSocket);
						}
					}
				} catch (Exception ex1) {
					// closed
				}
			});
			oAcceptor.start();

			FPS oFPS = new FPS("http://localhost:" + oSilent.getLocalPort() + "/fps/fps.asmx");
			oFPS.setTimeout(300);
			oFPS.setRetryOnTimeoutCount(2);
			FPSUserLogonObj oUserLogonObj = new FPSUserLogonObj();
			oUserLogonObj.setUsername("user1");

			// A nonzero return means the logon failed.
			assertNotEquals(0, oFPS.UserLogon(oUserLogonObj));
			assertTrue(oFPS.LastError(), oFPS.LastError().contains("timed out after 3 tries"));
			synchronized (lstAccepted) {
				// A retry count of 2 means 1 first try plus 2 retries, which gives 3 connections
				// and matches the "3 tries" message.
				assertEquals(3, lstAccepted.size());
			}
		}
	}
}
