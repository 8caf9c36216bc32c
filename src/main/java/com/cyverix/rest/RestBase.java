/*
 * Base for HTTP clients that hold one connection at a time against a fixed base URL. Subclasses
 * call makeRequest, which closes any earlier connection, opens one for base plus endpoint,
 * optionally writes a UTF-8 payload and returns it with the response received. getResponseAsString
 * then reads that held connection, so it must follow makeRequest.
 */
package com.cyverix.rest;

import com.cyverix.util.Debug;
import com.cyverix.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class RestBase {
	protected enum Method {
		HEAD,
		GET,
		POST,
		PUT,
		DELETE
	}

	private final String _baseUri;
	private HttpURLConnection _connection = null;
	
	// UTF-8 byte order mark, stripped from responses when present.
	final static byte[] _bom = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	
	protected RestBase(String baseUrl) {
		_baseUri = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}
	
	protected HttpURLConnection makeRequest(Method method, String endpoint, String payload, String contentType) throws IOException {
		close();

		// Drops one leading slash so "/items" joined to base "x/" gives "x/items", not "x//items".
		if (endpoint.startsWith("/")) endpoint = endpoint.substring(1, endpoint.length());
		Debug.trace("Method: %1$s; Endpoint: \"%2$s\"; With %3$spayload",
				getMethod(method), _baseUri + endpoint, (payload == null) ? "no " : "");
		URL url = new URL(_baseUri + endpoint);
		_connection = (HttpURLConnection)url.openConnection();
		_connection.setUseCaches(false);
		_connection.setDoInput(true);
		_connection.setRequestMethod(getMethod(method));
		
		if (payload != null) {
			_connection.setRequestProperty("CONTENT-TYPE", contentType);
			_connection.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(_connection.getOutputStream(), "UTF-8");
			wr.write(payload);
			wr.flush();
			wr.close();
		}
		
		// getResponseCode sends the request and waits for the status, so the response is ready on
		// return.
		Debug.trace("HTTP code: %1$d \"%2$s\"", _connection.getResponseCode(), _connection.getResponseMessage());
		
		return _connection;
	}

	public void close() {
		if (_connection != null) {
			_connection.disconnect();
			_connection = null;
		}
	}
	
	protected String getResponseAsString() {
		int code;
		
		String string = "";
		// A declared length of zero returns the empty string without opening a stream; an unknown
		// length (-1) proceeds.
		if (_connection.getContentLength() == 0) return string;

		String type = _connection.getContentType();
		// Only plain text and XML bodies are decoded; any other type returns the empty string.
		if (type.startsWith("text/plain") ||
			type.startsWith("text/xml") ||
			type.startsWith("application/xml")) {
			try {
				code = _connection.getResponseCode();
				// Bodies for codes other than 200 and 202 are read from the error stream.
				InputStream in = (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED)? _connection.getInputStream() : _connection.getErrorStream();
				byte[] buffer = IO.readFully(in);
				int offset = 0;
				
				// Skips a leading UTF-8 BOM so the string doesn't start with U+FEFF.
				if (buffer.length >= 3 && buffer[0] == _bom[0] && buffer[1] == _bom[1] && buffer[2] == _bom[2]) {
					offset = 3;
				}
				string = (new String(buffer, offset, buffer.length - offset, "UTF8"));
			} catch (IOException ex) {
				Debug.printStackTrace(ex);
			}
		}
		
		return string;
	}
	
	protected String getMethod(Method method) {
		switch (method) {
		case HEAD:
			return "HEAD";

		case GET:
			return "GET";

		case POST:
			return "POST";

		case PUT:
			return "PUT";

		case DELETE:
			return "DELETE";

		default:
			// Reached only if a new enum constant is added without its own case.
			throw new Error();
		}
	}
}
