package com.cyverix.app;

import org.junit.Test;

public class TrackerLoggingAdapterTest {

	// as the tracker library logs a status line
	@Test
	public void messageWithoutValue() {
		// The test passes if logging this line doesn't throw.
		new TrackerLoggingAdapter().logMessage("JGoogleAnalytics: Tracking stopped");
	}
}
