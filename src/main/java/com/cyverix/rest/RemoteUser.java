/*
 * Client for the user and product-registration REST endpoints, built on RestBase's makeRequest and
 * getResponseAsString. The availability checks send HEAD requests. A 200 means the name or serial
 * already exists and a 404 means it is free; any other status or an IOException is thrown as an
 * Error. authenticate posts an XML User document and succeeds only on 200. registerUser PUTs a
 * User document made from the non-empty fields and turns the reply into a RegistrationCode without
 * throwing. Usernames and serials go into the request path through encode.
 */
package com.cyverix.rest;

import com.cyverix.util.Debug;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import nanoxml.XMLElement;

public class RemoteUser extends RestBase {
	private static final String USERS_ENDPOINT = "users/";
	private static final String SERIALNO_ENDPOINT = "registered-units/";
	
	/**
	 * OK comes from a 200 reply and the TAKEN and INVALID codes from the body of a 409.
	 * NETWORK_FAILURE means the host could not be resolved, and ERROR covers every other failure
	 * in registerUser.
	 */
	public enum RegistrationCode {
		ERROR,
		OK,
		USERNAME_TAKEN,
		SERIAL_TAKEN,
		EMAIL_TAKEN,
		AUTHENTICATION_FAILURE,
		SERIAL_INVALID,
		LOCATION_INVALID,
		NETWORK_FAILURE
	}

	public RemoteUser(String baseUri) {
		super(baseUri);
	}

	public boolean isSerialAvailable(String serial) {
		int status = 0;
		boolean available = false;
		try {
			HttpURLConnection conn = makeRequest(Method.HEAD, SERIALNO_ENDPOINT + encode(serial), null, null);
			status = conn.getResponseCode();
			// HEAD works as an existence check here: 200 means the serial is already registered,
			// 404 means it is available.
			switch (status) {
			case HttpURLConnection.HTTP_OK:
				available = false;
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				available = true;
				break;
			default:
				// Error is unchecked, so callers are not forced to handle it; any status other
				// than 200 or 404 ends up here.
				throw new Error("Illegal status code return from server: " + status);
			}
		} catch (IOException ex) {
			Debug.printStackTrace(ex);
			// Every IOException, including an unresolved host, becomes an Error carrying a message
			// meant for the user.
			throw new Error("Please check your network status and try again", ex);
		}

		return available;
	}

	public boolean isUsernameAvailable(String username) {
		int status = 0;
		boolean available = false;
		try {
			HttpURLConnection conn = makeRequest(Method.HEAD, USERS_ENDPOINT + encode(username), null, null);
			status = conn.getResponseCode();
			switch (status) {
			case HttpURLConnection.HTTP_OK:
				available = false;
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				available = true;
				break;
			default:
				throw new Error("Illegal status code return from server: " + status);
			}
		} catch (IOException ex) {
			Debug.printStackTrace(ex);
			throw new Error("Please check your network status and try again", ex);
		}

		return available;
	}

	public boolean authenticate(String username, String password) {
		boolean authenticated = false;
		XMLElement registration = new XMLElement();
		
		registration.setName("User");

		XMLElement nuser = new XMLElement();
		nuser.setName("username");
		nuser.setContent(username);
		registration.addChild(nuser);

		XMLElement npass = new XMLElement();
		npass.setName("password");
		npass.setContent(password);
		registration.addChild(npass);
		
		try {
			// The username goes both into the path and into the body. Any status other than 200
			// returns false; only an IOException throws.
			HttpURLConnection conn = makeRequest(Method.POST, USERS_ENDPOINT + encode(username), registration.toString(), "text/xml");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				authenticated = true;
			}
		} catch (IOException ex) {
			Debug.printStackTrace(ex);
			throw new Error("Please check your network status and try again", ex);
		}

		return authenticated;
	}

	public RegistrationCode registerUser(String username, String password,
			String serialno, String model, String email, String purchaseDate, boolean list) {
		RegistrationCode code;
		
		// Null or empty arguments are left out of the document entirely. HashMap iteration means
		// the order of child elements is not fixed.
		Map<String, String> map = new HashMap<String, String>();

		if (!isNullOrEmpty(username)) {
			map.put("username", username);
		}
		if (!isNullOrEmpty(password)) {
			map.put("password", password);
		}
		if (!isNullOrEmpty(serialno)) {
			map.put("productSerialNumber", serialno);
		}
		if (!isNullOrEmpty(model)) {
			map.put("model", model);
		}
		if (!isNullOrEmpty(email)) {
			map.put("email", email);
		}
		if (!isNullOrEmpty(purchaseDate)) {
			map.put("purchasedDate", purchaseDate);
		}
		
		XMLElement registration = new XMLElement(); 
		
		registration.setName("User");

		for (Map.Entry<String, String> entry : map.entrySet()) {
			XMLElement element = new XMLElement();
			element.setName(entry.getKey());
			element.setContent(entry.getValue());
			registration.addChild(element);
		}
		
		try {
			// The list flag is added as a final path segment, so username "a b" with list true
			// requests users/a%20b/true.
			HttpURLConnection conn = makeRequest(Method.PUT, USERS_ENDPOINT + encode(username) + "/" + list, registration.toString(), "text/xml");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				code = RegistrationCode.OK;
			} else if (conn.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
				// A 409 body names the conflicting field or reason. It is matched
				// case-insensitively; an unknown value falls into the Error below.
				String conflict = getResponseAsString();
				if (conflict.equalsIgnoreCase("username")) {
					code = RegistrationCode.USERNAME_TAKEN;
				} else if (conflict.equalsIgnoreCase("productSerialNumber")) {
					code = RegistrationCode.SERIAL_TAKEN;
				} else if (conflict.equalsIgnoreCase("email")) {
					code = RegistrationCode.EMAIL_TAKEN;
				} else if (conflict.equalsIgnoreCase("authentication_failure")) {
					code = RegistrationCode.AUTHENTICATION_FAILURE;
				} else if (conflict.equalsIgnoreCase("serial_invalid")) {
					code = RegistrationCode.SERIAL_INVALID;
				} else if (conflict.equalsIgnoreCase("location")) {
					code = RegistrationCode.LOCATION_INVALID;
				} else {
					// This Error and the two below are caught by the Throwable handler, so
					// registerUser reports them as ERROR rather than throwing.
					throw new Error("Illegal conflict property returned from server");
				}
			} else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new Error("Server returned HTTP_BAD_REQUEST");
			} else {
				throw new Error("Illegal status code returned from server: " + conn.getResponseCode());
			}
		} catch (UnknownHostException ex) {
			Debug.printStackTrace(ex);
			code = RegistrationCode.NETWORK_FAILURE;
		} catch (Throwable t) {
			Debug.printStackTrace(t);
			code = RegistrationCode.ERROR;
		}

		return code; 
	}
	
	private static boolean isNullOrEmpty(String str) {
		return (str == null || "".equals(str));
	}

	// Percent-encodes a value for one segment of the request path.
	private static String encode(String value) {
		// URLEncoder does form encoding, which turns spaces into '+', so '+' is swapped for %20 to
		// suit a path segment: "a b" becomes "a+b" and then "a%20b". A literal '+' is already
		// encoded as %2B and is unaffected.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
