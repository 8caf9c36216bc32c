// Stands in for the JGoogleAnalytics client library (com.boxysystems.jgoogleanalytics): the tracker.
// It sends nothing: tracking builds the URL and logs the focus point on a background daemon thread.
package com.boxysystems.jgoogleanalytics;

public class JGoogleAnalyticsTracker {
	private LoggingAdapter _loggingAdapter;
	private URLBuildingStrategy _urlBuildingStrategy;

	public JGoogleAnalyticsTracker(String appName, String appVersion, String trackingCode) {
		// nothing is sent, so the application and tracking code are not kept
	}

	public void setLoggingAdapter(LoggingAdapter loggingAdapter) {
		_loggingAdapter = loggingAdapter;
	}

	public void setUrlBuildingStrategy(URLBuildingStrategy urlBuildingStrategy) {
		_urlBuildingStrategy = urlBuildingStrategy;
	}

	public void trackAsynchronously(final FocusPoint focusPoint) {
		Thread t = new Thread("JGoogleAnalytics") {
			public void run() {
				if (_urlBuildingStrategy != null) {
					_urlBuildingStrategy.buildURL(focusPoint);
				}
				if (_loggingAdapter != null) {
					_loggingAdapter.logMessage("JGoogleAnalytics: Tracking Asynchronously focusPoint="
							+ focusPoint.getContentTitle());
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
