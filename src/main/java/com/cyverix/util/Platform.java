package com.cyverix.util;

import java.util.Locale;

// Facts about the operating system, Java and processor.
public final class Platform {
	private Platform() {
	}

	public static boolean isMac() {
		return osName().startsWith("mac");
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	// major.minor of the OS version ("10.5.8" -> 10.5). Mac OS X 10.10 to 10.15
	// count as 10.9, so that they still compare above 10.5.
	public static float getOsVersion() {
		String version = System.getProperty("os.version", "");
		if (isMac() && version.matches("10\\.[1-9][0-9].*")) {
			return 10.9f;
		}
		return majorMinor(version);
	}

	// 1.6 for Java 6, 17 for Java 17.
	public static float getJavaVersion() {
		return majorMinor(System.getProperty("java.specification.version", ""));
	}

	// "ppc", "x86", "x86_64", "aarch64", or else os.arch as it is.
	public static String getProcessor() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		if (arch.startsWith("ppc") || arch.startsWith("powerpc")) {
			return "ppc";
		} else if (arch.equals("amd64") || arch.equals("x86_64")) {
			return "x86_64";
		} else if (arch.equals("x86") || arch.matches("i[3-6]86")) {
			return "x86";
		} else if (arch.equals("aarch64") || arch.equals("arm64")) {
			return "aarch64";
		}
		return arch.intern();
	}

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}

	private static float majorMinor(String version) {
		String[] parts = version.split("[^0-9]+");
		try {
			return Float.parseFloat(parts[0] + "." + (parts.length > 1 ? parts[1] : "0"));
		} catch (NumberFormatException ex) {
			return 0f;
		}
	}
}
