/*
 * Sends the application's events to Google Analytics without holding up the caller: one library
 * tracker, built with the app name, implementation version and tracking code, logs through
 * TrackerLoggingAdapter and builds each hit's URL with CyveRixUrlBuildingStrategy.
 */
package com.cyverix.app;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.boxysystems.jgoogleanalytics.JGoogleAnalyticsTracker;

// Tracks the application's events (launch, dialogs) in the background; the log goes to
// TrackerLoggingAdapter.
public class CyveRixGoogleAnalyticsTracker {
	private static final String APP_NAME = "Easy_ Edit";
	private static final String TRACKING_CODE = "UA-000000-0";

	private final JGoogleAnalyticsTracker _tracker;

	public CyveRixGoogleAnalyticsTracker() {
		_tracker = new JGoogleAnalyticsTracker(APP_NAME, Main.IMPLEMENTATION_VERSION, TRACKING_CODE);
		_tracker.setLoggingAdapter(new TrackerLoggingAdapter());
		// Given the same three values as the tracker, so each hit's URL names this application and
		// version.
		_tracker.setUrlBuildingStrategy(new CyveRixUrlBuildingStrategy(APP_NAME, Main.IMPLEMENTATION_VERSION, TRACKING_CODE));
	}

	public void trackEvent(String event) {
		_tracker.trackAsynchronously(new FocusPoint(event));
	}
}
