package com.cyverix.util;

import java.util.IllegalFormatException;

// Debug output: traces only after init(true); stack traces always go to stderr.
public final class Debug {
	private static volatile boolean _enabled = false;

	private Debug() {
	}

	public static void init(boolean debug) {
		_enabled = debug;
	}

	// Prints the message as is (it is not a format string).
	public static void trace(String message) {
		if (_enabled) {
			print(message);
		}
	}

	public static void trace(String format, Object... args) {
		if (_enabled) {
			String message = format;
			try {
				if (format != null) {
					message = String.format(format, args);
				}
			} catch (IllegalFormatException ex) {
				// print the format as it is
			}
			print(message);
		}
	}

	public static void printStackTrace(Throwable t) {
		t.printStackTrace();
	}

	public static void printStackTrace(String message, Throwable t) {
		System.err.println(message);
		t.printStackTrace();
	}

	// Prefixes the message with the Class.method that called trace.
	private static void print(String message) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		String caller = "";
		if (stack.length > 2) {
			String name = stack[2].getClassName();
			caller = name.substring(name.lastIndexOf('.') + 1) + "." + stack[2].getMethodName() + ": ";
		}
		System.err.println(caller + message);
	}

	public static class ExceptionHandler {
		// Reports an unexpected exception to stderr and returns; the caller decides what happens next.
		public static void report(Throwable t) {
			Throwable root = t;
			while (root.getCause() != null && root.getCause() != root) {
				root = root.getCause();
			}
			System.err.println("Unexpected error: " + root);
			t.printStackTrace();
		}
	}
}
