package com.cyverix.util;

import java.io.IOException;
import java.io.InputStream;

public final class IO {
	private IO() {
	}

	// Reads the stream to its end; a null stream gives an empty array.
	public static byte[] readFully(InputStream in) throws IOException {
		if (in == null) {
			return new byte[0];
		}
		return in.readAllBytes();
	}
}
