// Stands in for MiG Base64 (com.miginfocom.base64.Base64), handing on to java.util.Base64.
package com.miginfocom.base64;

public class Base64 {

	public static String encodeToString(byte[] arr, boolean lineSep) {
		if (lineSep) {
			return java.util.Base64.getMimeEncoder().encodeToString(arr);
		}
		return java.util.Base64.getEncoder().encodeToString(arr);
	}
}
