/*
 * Validates email syntax with one precompiled pattern; a null address gives false.
 */
package com.cyverix.util;

import java.util.regex.Pattern;

public final class EmailAddressValidator {
	private static final Pattern _pattern =
		Pattern.compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

	private EmailAddressValidator() {
	}

	// A syntactic check: local@domain.tld, no spaces.
	public static boolean isValid(String address) {
		return address != null && _pattern.matcher(address).matches();
	}
}
