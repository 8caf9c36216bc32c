// Stands in for the video-sharing site, on this machine only: its web pages and update XML (at /),
// the REST v1 user service (/v1/), the Hessian v2 upload API (/v2) and the chunk store that the
// uploads PUT to (/store/). State is kept in memory.
// Start: java -cp <classes and jars> videosite.VideoSiteServer PORT [NEWEST-VERSION, default 1.0.0.0]
package videosite;

import com.caucho.hessian.server.HessianSkeleton;
import com.cyverix.apiv2.Apiv2Exception;
import com.cyverix.apiv2.CyverixEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class VideoSiteServer implements CyverixEngine {
	private static final Pattern VERSION_XML = Pattern.compile("client/(win\\.|mac\\.)?(qtve\\.)?version\\.xml");
	private static final Pattern USER_PAGE = Pattern.compile("users/([^/]+)");
	private static final Pattern NODE_PAGE = Pattern.compile("node/(\\d+)(/edit)?");
	private static final Pattern STORE = Pattern.compile("/store/(\\d+)/(\\d+)");
	private static final String[] LOCATION = { "locName", "locCity", "locState", "locPostalCode", "locCountry" };

	static class User {
		String name, password, email, serial, model, purchasedDate;
	}

	static class Video {
		final int nid;
		final User owner;
		Map<String, Object> meta;
		final TreeMap<Long, Chunk> chunks = new TreeMap<Long, Chunk>(); // by offset

		Video(int nid, User owner) {
			this.nid = nid;
			this.owner = owner;
		}
	}

	static class Chunk {
		final byte[] md5; // the MD5 the upload URL was asked for
		byte[] data;
		boolean done;

		Chunk(byte[] md5) {
			this.md5 = md5;
		}
	}

	private static final Map<String, User> _users = new HashMap<String, User>(); // by lower-case name
	private static final Map<Integer, Video> _videos = new HashMap<Integer, Video>();
	private static int _lastNid;
	private static int _puts;
	private static String _base; // e.g. http://127.0.0.1:8080/
	private static String _newest;

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.0.0.0");
		System.out.println("Video site stand-in running. Debug Options > Enable custom URIs:");
		System.out.println("  " + _base);
		System.out.println("  " + _base + "v1/");
		System.out.println("  " + _base + "v2");
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free one); the update XML offers newestVersion. */
	public static HttpServer start(int port, String newestVersion) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final HessianSkeleton skeleton = new HessianSkeleton(new VideoSiteServer(), CyverixEngine.class);
		synchronized (VideoSiteServer.class) {
			_base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			_newest = newestVersion;
		}
		server.createContext("/", ex -> page(ex));
		server.createContext("/v1/", ex -> rest(ex));
		server.createContext("/v2", ex -> hessian(ex, skeleton));
		server.createContext("/store/", ex -> store(ex));
		server.start();
		return server;
	}

	/** The bytes of the node's completed chunks, in order (read by the tests). */
	public static synchronized byte[] stored(int nid) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Chunk c : _videos.get(nid).chunks.values()) {
			if (c.done) out.writeBytes(c.data);
		}
		return out.toByteArray();
	}

	/** How many chunk PUTs have been stored (read by the tests). */
	public static synchronized int puts() {
		return _puts;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Pages

	private static synchronized void page(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Matcher m;
		if (path.isEmpty()) {
			html(ex, 200, "Video site", "<p>Share your videos.</p><p>The newest Easy Edit is " + esc(_newest) + ".</p>"
					+ "<p><a href=\"/support/\">Support</a> | <a href=\"/privacy/\">Privacy</a></p>");
		} else if (path.equals("support/")) {
			html(ex, 200, "Support", "<p>Questions about your account or your videos? Write to support.</p>");
		} else if (path.equals("privacy/")) {
			html(ex, 200, "Privacy", "<p>Your videos are shown to the people you share them with.</p>");
		} else if (VERSION_XML.matcher(path).matches()) {
			reply(ex, 200, "text/xml", "<versions>\n"
					+ "<version component=\"desktop\" num=\"" + esc(_newest) + "\" url=\"" + _base + "\">\n"
					+ "<change>Easy Edit " + esc(_newest) + "</change>\n"
					+ "</version>\n</versions>\n");
		} else if (path.equals("cpane.php")) {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			User u = _users.get(String.valueOf(q.get("uid")).toLowerCase());
			html(ex, 200, "Account", (u == null ? "<p>Not signed in.</p>"
					: "<p>Signed in as <a href=\"/users/" + esc(u.name) + "\">" + esc(u.name) + "</a>.</p>")
					+ "<p>Easy Edit " + esc(q.get("ver")) + "</p>");
		} else if ((m = USER_PAGE.matcher(path)).matches() && _users.containsKey(m.group(1).toLowerCase())) {
			User u = _users.get(m.group(1).toLowerCase());
			StringBuilder b = new StringBuilder("<p>Camera: " + esc(u.model) + " " + esc(u.serial) + "</p><ul>");
			for (Video v : _videos.values()) {
				if (v.owner == u) b.append("<li><a href=\"/node/" + v.nid + "\">" + esc(v.meta.get("title")) + "</a></li>");
			}
			html(ex, 200, esc(u.name), b.append("</ul>").toString());
		} else if ((m = NODE_PAGE.matcher(path)).matches() && _videos.containsKey(Integer.valueOf(m.group(1)))) {
			Video v = _videos.get(Integer.valueOf(m.group(1)));
			long stored = 0;
			for (Chunk c : v.chunks.values()) {
				if (c.done) stored += c.data.length;
			}
			String where = "";
			for (String key : LOCATION) {
				if (!esc(v.meta.get(key)).isEmpty()) where += (where.isEmpty() ? "" : ", ") + esc(v.meta.get(key));
			}
			html(ex, 200, esc(v.meta.get("title")), m.group(2) != null ? "<p>Edit the location: " + where + "</p>"
					: "<p>By <a href=\"/users/" + esc(v.owner.name) + "\">" + esc(v.owner.name) + "</a>. Location: " + where + "</p>"
					+ "<p>" + stored + " of " + v.meta.get("filesize") + " bytes stored.</p>");
		} else {
			html(ex, 404, "Not found", "<p>There is no page " + esc(path) + ".</p>");
		}
	}

	private static void html(HttpExchange ex, int code, String title, String body) throws IOException {
		reply(ex, code, "text/html; charset=UTF-8",
				"<html><head><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>\n");
	}

	private static String esc(Object o) {
		return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, bytes.length);
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// REST v1: users/NAME, users/NAME/LIST, registered-units/SERIAL

	private static synchronized void rest(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().substring("/v1/".length()).split("/", -1);
		String method = ex.getRequestMethod();
		if (p[0].equals("registered-units") && p.length == 2 && method.equals("HEAD")) {
			boolean taken = false;
			for (User u : _users.values()) {
				taken |= p[1].equals(u.serial);
			}
			reply(ex, taken ? 200 : 404, "text/plain", taken ? "taken" : "free");
		} else if (p[0].equals("users") && p.length == 2 && method.equals("HEAD")) {
			boolean taken = _users.containsKey(p[1].toLowerCase());
			reply(ex, taken ? 200 : 404, "text/plain", taken ? "taken" : "free");
		} else if (p[0].equals("users") && p.length == 2 && method.equals("POST")) {
			User u = _users.get(p[1].toLowerCase());
			boolean ok = u != null && u.password.equals(fields(ex.getRequestBody()).get("password"));
			reply(ex, ok ? 200 : 403, "text/plain", ok ? "OK" : "Forbidden");
		} else if (p[0].equals("users") && p.length == 3 && method.equals("PUT")) {
			register(ex, p[1], fields(ex.getRequestBody()));
		} else {
			reply(ex, 404, "text/plain", "Not found");
		}
	}

	/** Registers a new user (the request carries an email), or updates the camera of the user. */
	private static void register(HttpExchange ex, String name, Map<String, String> f) throws IOException {
		User u = _users.get(name.toLowerCase());
		String email = f.get("email");
		String serial = f.get("productSerialNumber");
		String conflict = null;
		if (u != null && email != null) {
			conflict = "username";
		} else if (u == null ? email == null : !u.password.equals(f.get("password"))) {
			conflict = "authentication_failure";
		}
		for (User other : _users.values()) {
			if (conflict == null && other != u && email != null && email.equalsIgnoreCase(other.email)) conflict = "email";
			if (conflict == null && other != u && serial != null && serial.equals(other.serial)) conflict = "productSerialNumber";
		}
		if (conflict != null) {
			reply(ex, 409, "text/plain", conflict);
			return;
		}
		if (u == null) {
			u = new User();
			u.name = name;
			u.password = f.get("password");
			u.email = email;
			_users.put(name.toLowerCase(), u);
		}
		if (serial != null) u.serial = serial;
		u.model = f.get("model");
		u.purchasedDate = f.get("purchasedDate");
		reply(ex, 200, "text/plain", "OK");
	}

	/** The child elements of the XML body's root, by name. */
	private static Map<String, String> fields(InputStream in) throws IOException {
		Map<String, String> f = new HashMap<String, String>();
		try {
			for (Node n = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) f.put(n.getNodeName(), n.getTextContent());
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		return f;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Hessian v2 and the chunk store

	private static synchronized void hessian(HttpExchange ex, HessianSkeleton skeleton) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			skeleton.invoke(ex.getRequestBody(), out);
		} catch (Exception e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", "x-application/hessian");
		ex.sendResponseHeaders(200, out.size());
		out.writeTo(ex.getResponseBody());
		ex.close();
	}

	/** PUT /store/NID/OFFSET: a chunk whose upload URL was given out, checked against its Content-MD5. */
	private static synchronized void store(HttpExchange ex) throws IOException {
		Matcher m = STORE.matcher(ex.getRequestURI().getPath());
		Video v = m.matches() ? _videos.get(Integer.valueOf(m.group(1))) : null;
		Chunk c = v != null ? v.chunks.get(Long.valueOf(m.group(2))) : null;
		if (c == null || !ex.getRequestMethod().equals("PUT")) {
			reply(ex, 403, "text/plain", "AccessDenied");
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] md5 = md5(body);
		if (!Arrays.equals(md5, Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("Content-MD5")))
				|| !Arrays.equals(md5, c.md5)) {
			reply(ex, 400, "text/plain", "BadDigest");
			return;
		}
		c.data = body;
		_puts++;
		reply(ex, 200, "text/plain", "OK");
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new Error(e);
		}
	}

	// Called by the skeleton inside hessian(), so under the class lock.

	public Map<String, Object> createNode(String user, String pswd, Map<String, Object> metadata) {
		User u = user(user, pswd);
		if (u == null) return error("unauthorized");
		Video v = new Video(++_lastNid, u);
		_videos.put(v.nid, v);
		return describe(v, metadata);
	}

	public Map<String, Object> updateNode(String user, String pswd, int nid, Map<String, Object> metadata) {
		User u = user(user, pswd);
		Video v = _videos.get(nid);
		if (u == null || v == null || v.owner != u) return error(u == null ? "unauthorized" : "no such video");
		return describe(v, metadata);
	}

	public Map<String, Object> getChunkUploadUrl(String user, String pswd, int nid, long offset, byte[] md5) {
		User u = user(user, pswd);
		Video v = _videos.get(nid);
		if (u == null || v == null || v.owner != u) return error(u == null ? "unauthorized" : "no such video");
		Map<String, Object> reply = new HashMap<String, Object>();
		Chunk c = v.chunks.get(offset);
		if (c != null && c.done && Arrays.equals(c.md5, md5)) return reply; // already stored
		v.chunks.put(offset, new Chunk(md5));
		reply.put("uri", _base + "store/" + nid + "/" + offset);
		reply.put("contentType", "application/octet-stream");
		reply.put("timestamp", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
		reply.put("authorization", "VideoSite " + u.name);
		return reply;
	}

	public Map<String, Object> completeChunkUpload(String user, String pswd, int nid, long offset, byte[] md5) {
		User u = user(user, pswd);
		Video v = _videos.get(nid);
		if (u == null || v == null || v.owner != u) return error(u == null ? "unauthorized" : "no such video");
		Chunk c = v.chunks.get(offset);
		if (c == null || c.data == null || !Arrays.equals(c.md5, md5)) return error("chunk not stored");
		c.done = true;
		return new HashMap<String, Object>();
	}

	private static User user(String name, String pswd) {
		User u = name == null ? null : _users.get(name.toLowerCase());
		return u != null && u.password.equals(pswd) ? u : null;
	}

	/** Keeps the metadata and answers {nid, source}; the source is undefined when the video has no location. */
	private static Map<String, Object> describe(Video v, Map<String, Object> metadata) {
		v.meta = metadata;
		v.chunks.tailMap(((Number) metadata.get("filesize")).longValue()).clear();
		boolean located = false;
		for (String key : LOCATION) {
			located |= !esc(metadata.get(key)).isEmpty();
		}
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("nid", v.nid);
		reply.put("source", located ? Integer.valueOf(1) : GEO_SOURCE_UNDEFINED);
		return reply;
	}

	private static Map<String, Object> error(String reason) {
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put(".error", new Apiv2Exception(reason));
		return reply;
	}
}
