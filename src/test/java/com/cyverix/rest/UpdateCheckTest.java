package com.cyverix.rest;

import static org.junit.Assert.assertEquals;

import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import videosite.VideoSiteServer;

public class UpdateCheckTest {

	@Test
	public void reportsCurrentNewerOrError() throws Exception {
		assertEquals("CURRENT", checkForUpdates("1.0.0.0"));
		assertEquals("NEWER_AVAILABLE", checkForUpdates("1.2.0.0"));
		// A part that is not a number gives ERROR, not a comparison.
		assertEquals("ERROR", checkForUpdates("1.2.0.beta"));
	}

	/**
	 * Runs Controller.commandHelpUpdates' check against a site offering newest. The program's
	 * classes are loaded as from the jar, whose manifest gives the package Implementation-Version
	 * 1.0.0.0 (loaded from the class folder it is null, and UpdateCheck cannot report a newer one).
	 */
	private static String checkForUpdates(String newest) throws Exception {
		HttpServer server = VideoSiteServer.start(0, newest);
		try {
			UserSettings.putString(Main.DRUPAL_BASE_URI_KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			// The test's own class path, so the same classes are loaded again by the loader below.
			String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
			URL[] urls = new URL[path.length];
			for (int i = 0; i < path.length; i++) {
				urls[i] = new File(path[i]).toURI().toURL();
			}
			// With the platform loader as parent, the program's classes are loaded by this loader
			// and not by the test's, so they see the package defined here.
			ClassLoader jar = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()) {
				{
					// The package must be defined before Main is loaded, or its version would be
					// null.
					definePackage("com.cyverix.app", null, null, null, null, "1.0.0.0", null, null);
				}
			};
			Class<?> main = jar.loadClass("com.cyverix.app.Main");
			// Reflection is needed because these classes differ from the ones the test itself was
			// compiled against.
			Object check = jar.loadClass("com.cyverix.rest.UpdateCheck").getConstructor(String.class, String.class)
					.newInstance(main.getMethod("getUpdateUri").invoke(null), main.getField("IMPLEMENTATION_VERSION").get(null));
			return check.getClass().getMethod("run").invoke(check).toString();
		} finally {
			server.stop(0);
		}
	}
}
