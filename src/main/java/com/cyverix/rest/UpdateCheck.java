/*
 * Checks a server version document for a newer desktop client. The constructor picks one of two
 * endpoint sets based on the movie player. run() GETs the platform's document and parses it: the
 * newest <version> element supplies the component, version and url, and every element adds its
 * change lines to a map sorted by version. run() then compares the minimum version against the
 * newest. If newer, it trims the change list to releases strictly after the running build. getUrl,
 * getVersion and getChanges read the state that run() leaves behind, so they are meant to be
 * called after it.
 */
package com.cyverix.rest;

import com.cyverix.app.Main;
import com.cyverix.util.Debug;
import com.cyverix.util.Platform;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

public class UpdateCheck extends RestBase {
	/**
	 * These static fields are overwritten by each constructor, so the most recently built
	 * UpdateCheck decides the endpoints for every instance.
	 */
	private static String VERSION_ENDPOINT = "client/version.xml";
	private static String MAC_VERSION_ENDPOINT = "client/mac.version.xml";
	private static String WIN_VERSION_ENDPOINT = "client/win.version.xml";
	
	public static enum Status {
		ERROR,
		CURRENT,
		NEWER_AVAILABLE
	}

	private String _component = null;
	private String _version = null;
	private String _minVersion = null;
	private String _url = null;
	private SortedMap<Version, List<String>> _changes = null;
	
	public UpdateCheck(String baseUrl, String minVersion) {
		super(baseUrl);
		
		// Detect reroute of version.xml for QTVE builds.
		Main.Player player = Main.getMoviePlayer();
		// For any other player value, the endpoints keep whatever values they already hold.
		if (player == Main.Player.FFMPEG) {
			VERSION_ENDPOINT = "client/version.xml";
			MAC_VERSION_ENDPOINT = "client/mac.version.xml";
			WIN_VERSION_ENDPOINT = "client/win.version.xml";
		} else if (player == Main.Player.QUICKTIME) {
			VERSION_ENDPOINT = "client/qtve.version.xml";
			MAC_VERSION_ENDPOINT = "client/mac.qtve.version.xml";
			WIN_VERSION_ENDPOINT = "client/win.qtve.version.xml";
		}
		
		_minVersion = minVersion;
	}
	
	public Status run() {
		Status status = Status.ERROR;
		
		try {
			HttpURLConnection conn = makeRequest(Method.GET, getEndpoint(), null, null);
			// A non-200 reply returns ERROR before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return Status.ERROR;
			}
		} catch (Throwable t) {
			Debug.printStackTrace(t);
			return Status.ERROR;
		}
		
		String response = getResponseAsString();
		
		if (!parseResponse(response)) {
			return Status.ERROR;			
		}

		Debug.trace("component="+_component+" version="+_version+" url="+_url);
		// Only a document whose newest entry is for the "desktop" component, in any letter case,
		// is accepted; any other component gives ERROR.
		if (_component.compareToIgnoreCase("desktop") == 0) {
			try {
				// Can be null string
				if (isNullOrEmpty(_minVersion)) {
					_minVersion = Main.IMPLEMENTATION_VERSION;
				}
				// Sanity check
				if (isNullOrEmpty(_minVersion)) {
					_minVersion = _version;					
				}
				Version c = Version.parse(_minVersion);
				Version v = Version.parse(_version);
				if (c.compareTo(v) < 0) { // c < v ?
					// Remove _changes older than current version	
					Version current = Version.parse(Main.IMPLEMENTATION_VERSION);
					_changes = _changes.tailMap(current);
					removeVersionFromChanges(current);
					status = Status.NEWER_AVAILABLE;
				} else {
					status = Status.CURRENT;
				}
			} catch (Throwable t) {
				Debug.printStackTrace(t);
				return Status.ERROR;
			}
		} else {
			// Is not this component.
			return Status.ERROR;
		}
		
		return status;
	}
	
	public String getUrl() {
		return _url;
	}

	public String getVersion() {
		return _version;
	}

	/**
	 * Removes a specific version from the changes list.
	 * 
	 * @param version the version to remove
	 */
	public void removeVersionFromChanges(Version version) {
		// Leaves the map untouched when it is empty or lacks the version.
		if (_changes.size() < 1) return;
		if (!_changes.containsKey(version)) return;
		
		SortedMap<Version, List<String>> map = new TreeMap<Version, List<String>>();
		for (Map.Entry<Version, List<String>> entry : _changes.entrySet()) {
			// Entries are matched with compareTo, the same test TreeMap uses for its keys, so
			// versions that compare equal are dropped together.
			if (entry.getKey().compareTo(version) != 0) {
				map.put(entry.getKey(), entry.getValue());
			}
		}
		_changes = map;
	}

	public List<String> getChanges() {
		// Returns null rather than an empty list when there are no changes; otherwise the lines
		// come in ascending version order.
		if (_changes.size() < 1) return null;
		
		ArrayList<String> list = new ArrayList<String>();
		for (Map.Entry<Version, List<String>> entry : _changes.entrySet()) {
			list.addAll(entry.getValue());
		}
		return list;
	}
	
	private String getEndpoint() {
		// Windows is checked before Mac; any other platform uses the generic endpoint.
		if (Platform.isWindows()) {
			return WIN_VERSION_ENDPOINT;
		} else if (Platform.isMac()) {
			return MAC_VERSION_ENDPOINT;
		}
		
		return VERSION_ENDPOINT;
	}

	private boolean parseResponse(String response) {
		try {
			// Starts a fresh map on each parse, so changes from an earlier run are not kept.
			_changes = new TreeMap<Version, List<String>>();
			Version newest = Version.parse("0.0.0.0");
			XMLElement xml = new XMLElement();
	    	xml.parseString(response);
	    	Enumeration<?> versionenum = xml.enumerateChildren();
	    	while (versionenum.hasMoreElements()) {
	    		XMLElement element = (XMLElement)versionenum.nextElement();
	    		Version v = Version.parse(element.getStringAttribute("num"));
	    		// Only a strictly greater version replaces the current pick, so among equal
	    		// versions the first element wins.
	    		if (newest.compareTo(v) < 0) {
	    			newest = v;
	    			_component = (String)element.getAttribute("component", null);
	    			_version = (String)element.getAttribute("num", null);
	    			_url = (String)element.getAttribute("url", null);
	    		}
	    		
	    		// Each child of a version element contributes its text content as one change line.
	    		List<String> list = new ArrayList<String>();
	    		Enumeration<?> changesenum = element.enumerateChildren();
	    		while (changesenum.hasMoreElements()) {
		    		XMLElement change = (XMLElement)changesenum.nextElement();
	    			list.add(change.getContent());
	    		}
	    		// A repeated version, or one that compares equal, replaces the lines stored
	    		// earlier for that key.
	    		_changes.put(v, list);
	    	}
		} catch (XMLParseException ex) {
			Debug.printStackTrace(ex);
		} catch (ParseException ex) {
			Debug.printStackTrace(ex);
		}
		
		if (isNullOrEmpty(_component) || isNullOrEmpty(_version) || isNullOrEmpty(_url)) {
			// Didn't get a version.xml we recognize
			Debug.trace("Failed to parse version.xml. Server returned: \"%1$s\"", response);
			return false;
		}
		
		return true;
	}
	
	private static boolean isNullOrEmpty(String str) {
		return (str == null || "".equals(str));
	}
	
	private static class Version implements Comparable<Version> {
		private final int[] _parts;
		
		static Version parse(String version) throws ParseException {
			String[] chunks = (version == null) ? new String[0] : version.split("\\.");
			// At least four parts are required and more are allowed: "1.2.3" and null both raise
			// ParseException.
			if (chunks.length < 4) throw new ParseException("Four part version string is expected", 0);
			int[] parts = new int[chunks.length];
			for (int i = 0; i < chunks.length; i++) {
				try {
					parts[i] = Integer.parseInt(chunks[i]);
				} catch (NumberFormatException ex) {
					// The error offset is the index of the bad part, not a character position.
					throw new ParseException("Numeric version parts are expected", i);
				}
			}
			return new Version(parts);
		}

		public int compareTo(Version other) {
			int size = Math.min(_parts.length, other._parts.length);
			for (int i = 0; i < size; i++) {
				int result = _parts[i] - other._parts[i];
				if (result != 0) return result;
			}
			return 0;
		}
		
		private Version(int[] parts) {
			_parts = parts;
		}
	}
}
