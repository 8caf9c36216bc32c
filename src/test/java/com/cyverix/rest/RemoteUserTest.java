/*
 * Starts VideoSiteServer on a free local port and points the REST base URI setting at its /v1/
 * path. It then drives RemoteUser through one round: availability checks, a first registration, a
 * refused duplicate, and sign-in with the right and the wrong password.
 */
package com.cyverix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import videosite.VideoSiteServer;

public class RemoteUserTest {

	@Test
	public void registersAndAuthenticates() throws Exception {
		// Port 0 lets the system choose a free port; the version argument matters only to the
		// update XML.
		HttpServer server = VideoSiteServer.start(0, "1.0.0.0");
		try {
			UserSettings.putString(Main.REST_BASE_URI_KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/");
			// as Registration.register and SignIn do
			RemoteUser ru = new RemoteUser(Main.getRestBaseUri());
			assertTrue(ru.isUsernameAvailable("alice"));
			// No user is registered yet, so no serial matches and an empty serial reports as free.
			assertTrue(ru.isSerialAvailable(""));
			assertEquals(RemoteUser.RegistrationCode.OK, ru.registerUser("alice", "secret1", "", "CyveRix",
					"alice@example.org", "2024-05-01T00:00:00.000+0200", true));
			assertFalse(ru.isUsernameAvailable("alice"));
			// The server checks the name before email or serial, so this is refused as
			// USERNAME_TAKEN even though the serial is the same.
			assertEquals(RemoteUser.RegistrationCode.USERNAME_TAKEN, ru.registerUser("alice", "secret2", "", "CyveRix",
					"other@example.org", "2024-05-01T00:00:00.000+0200", true));
			// The refused second registration left the first password in place, so only secret1
			// signs in.
			assertTrue(ru.authenticate("alice", "secret1"));
			assertFalse(ru.authenticate("alice", "secret2"));
		} finally {
			server.stop(0);
		}
	}
}
