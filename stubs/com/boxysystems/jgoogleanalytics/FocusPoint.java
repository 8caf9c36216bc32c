// Stands in for the JGoogleAnalytics client library (com.boxysystems.jgoogleanalytics): FocusPoint.
package com.boxysystems.jgoogleanalytics;

public class FocusPoint {
	private final String _name;

	public FocusPoint(String name) {
		_name = name;
	}

	public String getContentTitle() {
		return _name;
	}
}
