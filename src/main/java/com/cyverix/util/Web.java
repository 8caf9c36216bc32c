/*
 * Builds a URI from the given string, then hands it to the desktop's browse or mail action when
 * java.awt.Desktop supports that action, or else starts xdg-open with the URI. A string that is
 * not a valid URI comes back as an IOException.
 */
package com.cyverix.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

// Hands URLs and mail to the desktop: java.awt.Desktop where supported, else xdg-open.
public final class Web {
	private Web() {
	}

	public static void openUrl(String url) throws IOException {
		open(url, Desktop.Action.BROWSE);
	}

	// Opens a new message in the mail client.
	public static void sendMail(String to, String subject, String body) throws IOException {
		open("mailto:" + to + "?subject=" + encode(subject) + "&body=" + encode(body), Desktop.Action.MAIL);
	}

	private static void open(String url, Desktop.Action action) throws IOException {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
			if (action == Desktop.Action.MAIL) {
				Desktop.getDesktop().mail(uri);
			} else {
				Desktop.getDesktop().browse(uri);
			}
		} else {
			new ProcessBuilder("xdg-open", uri.toString()).start();
		}
	}

	private static String encode(String s) {
		// URLEncoder turns spaces into '+', which a mailto URI keeps as a literal plus, so each
		// '+' is replaced by %20; for example "a b" gives "a%20b".
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
