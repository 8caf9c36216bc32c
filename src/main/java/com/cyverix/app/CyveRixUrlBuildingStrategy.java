/*
 * Builds the Google Analytics urchin image request for one focus point, whose content title
 * becomes the event in both the page title and the page path; every parameter value is URL-encoded
 * as UTF-8.
 */
package com.cyverix.app;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.boxysystems.jgoogleanalytics.URLBuildingStrategy;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;

// The Google Analytics (urchin) tracking URL of a focus point of this application.
public class CyveRixUrlBuildingStrategy implements URLBuildingStrategy {
	private static final String TRACKING_URL = "http://www.google-analytics.com/__utm.gif";
	private static final Random s_random = new Random();

	private final String _appName;
	private final String _appVersion;
	private final String _trackingCode;

	public CyveRixUrlBuildingStrategy(String appName, String appVersion, String trackingCode) {
		_appName = appName;
		_appVersion = appVersion;
		_trackingCode = trackingCode;
	}

	public String buildURL(FocusPoint focusPoint) {
		String event = focusPoint.getContentTitle();
		// With version "2" and app "X", event "e" gives title "X 2 e" and path "/X/2/e"; a null
		// version gives "X e" and "/X/e".
		String app = _appVersion == null ? _appName : _appName + " " + _appVersion;
		String page = _appVersion == null ? "/" + _appName : "/" + _appName + "/" + _appVersion;
		// Each call draws a new visitor number, so no two hits share one.
		int visitor = s_random.nextInt(Integer.MAX_VALUE);
		// Whole seconds since the epoch, used for all four time fields of the __utma cookie.
		long now = System.currentTimeMillis() / 1000;
		return TRACKING_URL
			+ "?utmwv=1"
			+ "&utmn=" + s_random.nextInt(Integer.MAX_VALUE)
			+ "&utmcs=UTF-8"
			+ "&utmul=" + encode(Locale.getDefault().toLanguageTag().toLowerCase(Locale.ROOT))
			+ "&utmje=1"
			+ "&utmdt=" + encode(app + " " + event)
			+ "&utmhn=" + encode(_appName)
			+ "&utmp=" + encode(page + "/" + event)
			+ "&utmac=" + encode(_trackingCode)
			+ "&utmcc=" + encode("__utma=" + visitor + "." + now + "." + now + "." + now + "." + now + ".1;");
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
