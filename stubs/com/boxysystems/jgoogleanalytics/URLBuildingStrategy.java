// Stands in for the JGoogleAnalytics client library (com.boxysystems.jgoogleanalytics): URLBuildingStrategy.
package com.boxysystems.jgoogleanalytics;

public interface URLBuildingStrategy {
	String buildURL(FocusPoint focusPoint);
}
