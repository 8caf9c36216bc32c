package com.cyverix.util;

public final class Time {
	private Time() {
	}

	// A monotonic clock in microseconds.
	public static long microseconds() {
		return System.nanoTime() / 1000;
	}
}
