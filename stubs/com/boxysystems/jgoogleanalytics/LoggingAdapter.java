// Stands in for the JGoogleAnalytics client library (com.boxysystems.jgoogleanalytics): LoggingAdapter.
package com.boxysystems.jgoogleanalytics;

public interface LoggingAdapter {
	void logError(String errorMessage);

	void logMessage(String message);
}
