package com.cyverix.app;

import com.cyverix.util.Debug;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// Text resources: the application's own (not localized) and the user interface's (localized).
public final class Strings {
	private static final String APPLICATION = "com.cyverix.app.resources.Application";
	private static final String STRINGS = "com.cyverix.app.resources.Strings";

	private Strings() {
	}

	// Runs inside Main's static initializer: touches neither Main nor AWT.
	public static String getApplicationString(String key) {
		return ResourceBundle.getBundle(APPLICATION, Locale.ROOT).getString(key);
	}

	// The text for the default locale; a missing key yields the key itself.
	public static String getString(String key) {
		String value = findString(key);
		if (value == null) {
			Debug.trace("missing string resource \"%1$s\"", key);
			return key;
		}
		return value;
	}

	// The text for the default locale, or null when there is none (optional keys).
	static String findString(String key) {
		try {
			return ResourceBundle.getBundle(STRINGS, Locale.getDefault()).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
