/*
 * Runs the upload queue against local HTTP sites. One video site serves the whole class, with a
 * user registered on it, and the model is started once over a temporary library holding one
 * generated video. Shares are queued and polled until they leave the in-progress states, and a
 * re-share must keep the platform id without raising the site's put count. A wrong password must
 * leave an unauthorized Apiv2Exception on the work item. A second, Hessian-backed site checks that
 * chunk offsets past 2^31 reach the store.
 */
package com.cyverix.app;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caucho.hessian.server.HessianSkeleton;
import com.cyverix.apiv2.Apiv2Exception;
import com.cyverix.apiv2.CyverixEngine;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.UploadWorkItem;
import com.cyverix.app.model.WorkItem;
import com.cyverix.rest.RemoteUser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import videosite.VideoSiteServer;

public class UploadQueueTest {

	@ClassRule
	public static TemporaryFolder _tmp = new TemporaryFolder();

	static {
		// the site answers at once (no Nagle wait between its reply's header and body)
		System.setProperty("sun.net.httpserver.nodelay", "true");
	}

	/**
	 * Started once in setUp and stopped in tearDown; every test talks to this server unless it
	 * points the v2 URI elsewhere.
	 */
	static HttpServer _server;
	static File _video;
	/**
	 * The library entry for _video; the tests change its platform id and share it, so their
	 * effects carry over between them.
	 */
	static Item _item;

	@BeforeClass
	public static void setUp() throws Exception {
		_server = VideoSiteServer.start(0, "1.0.0.0");
		// Both REST base URIs point at this server, the v1 one ending in a slash and the v2 one
		// without.
		String base = "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
		UserSettings.putString(Main.REST_BASE_URI_KEY, base + "v1/");
		UserSettings.putString(Main.REST_BASE_URI_KEY2, base + "v2");
		// The account the share test signs in with must exist on the site before any upload is
		// attempted.
		new RemoteUser(Main.getRestBaseUri()).registerUser("sharer", "secret1", "", "CyveRix",
				"sharer@example.org", "2024-05-01T00:00:00.000+0200", true);

		// a library video of three chunks
		File library = _tmp.newFolder("library");
		_video = video(new File(library, "video.mp4"), "testsrc2=duration=5:size=640x480:rate=25", "-qp", "0");
		// The video is written before the model starts, and the fetch below expects to find it
		// under its path.
		start(new File(_tmp.getRoot(), "data"), library);
		// onEdt returns the lambda's result, here the first item whose path matches the video.
		_item = onEdt(() -> {
			DataModel.get().getLibrary();
			DataModel.get().getStatus(); // the queues start, re-queueing persisted uploads
			return DataModel.get().getItems().fetchForPath(_video.getPath()).get(0);
		});
	}

	@AfterClass
	public static void tearDown() {
		_server.stop(0);
	}

	@Test
	public void sharesThenResharesWithoutUploadingAgain() throws Exception {
		// Credentials are stored by each test, since another test stores a wrong password in the
		// same settings.
		UserSettings.putEncryptedString("cyverix.username", "sharer");
		UserSettings.putEncryptedString("cyverix.password", "secret1");
		// the video has no location, so the site answers an undefined source
		assertEquals(WorkItem.Status.BAD_LOCATION_DONE, share());
		// The first share gives the item a platform id, and the site must hold the video's exact
		// bytes under it.
		int nid = _item.getPlatformId();
		assertArrayEquals(Files.readAllBytes(_video.toPath()), VideoSiteServer.stored(nid));

		// The put count taken before the re-share shows that the second share sends nothing again.
		int puts = VideoSiteServer.puts();
		assertEquals(WorkItem.Status.BAD_LOCATION_DONE, share());
		assertEquals(nid, _item.getPlatformId());
		assertEquals(puts, VideoSiteServer.puts());
	}

	@Test
	public void reportsUnauthorizedWithWrongPassword() throws Exception {
		UserSettings.putEncryptedString("cyverix.username", "sharer");
		UserSettings.putEncryptedString("cyverix.password", "wrong12");
		// Built on the event thread but processed here, synchronously, so error is set once
		// process returns.
		UploadWorkItem uwi = onEdt(() -> new UploadWorkItem(_item));
		// as the queue's processor runs it (finish_on_dispatch then offers the sign-in dialog)
		DataModel.get().getStatus().getUploadQueue().process(uwi);
		assertEquals("unauthorized", ((Apiv2Exception) uwi.error)._reason);
	}

	@Test
	public void uploadsChunksPastTwoGigabytes() throws Exception {
		// a sparse video of just over 2 GB, with data only in its last chunk
		File big = new File(_tmp.getRoot(), "big.mp4");
		// 2^31 is 2147483648, one past Integer.MAX_VALUE, so this offset does not fit in an int.
		long last = 1L << 31;
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// Seeking past the end and writing four bytes gives a file of 2^31 + 4 bytes, none of
			// it written before the tail.
			f.seek(last);
			f.write("tail".getBytes());
		}
		// a site that has every chunk but the last
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
		HessianSkeleton api = new HessianSkeleton(new CyverixEngine() {
			public Map<String, Object> createNode(String user, String pswd, Map<String, Object> metadata) {
				return new HashMap<String, Object>(Map.of("nid", 7, "source", 1));
			}
			public Map<String, Object> updateNode(String user, String pswd, int nid, Map<String, Object> metadata) {
				return createNode(user, pswd, metadata);
			}
			// An empty map for every offset below last is the site's way of saying that chunk
			// needs no upload; only the last chunk gets a store URI.
			public Map<String, Object> getChunkUploadUrl(String user, String pswd, int nid, long offset, byte[] md5) {
				return offset < last ? new HashMap<String, Object>() : new HashMap<String, Object>(Map.of("uri", base + "store",
						"contentType", "application/octet-stream", "timestamp", "now", "authorization", "site"));
			}
			public Map<String, Object> completeChunkUpload(String user, String pswd, int nid, long offset, byte[] md5) {
				return new HashMap<String, Object>();
			}
		}, CyverixEngine.class);
		// Hessian calls arrive as request bodies at /v2. The skeleton decodes each one, calls the
		// engine above and writes the reply into a buffer, so its length is known before the
		// headers go out.
		site.createContext("/v2", ex -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				api.invoke(ex.getRequestBody(), out);
			} catch (Exception e) {
				throw new IOException(e);
			}
			ex.sendResponseHeaders(200, out.size());
			out.writeTo(ex.getResponseBody());
			ex.close();
		});
		// Collects every byte sent to the store, so only the tail chunk should end up here.
		site.createContext("/store", ex -> {
			stored.writeBytes(ex.getRequestBody().readAllBytes());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		site.start();
		// The current v2 URI is kept and put back in finally, because the other tests rely on the
		// class-wide site.
		String v2 = UserSettings.getString(Main.REST_BASE_URI_KEY2, null);
		try {
			UserSettings.putString(Main.REST_BASE_URI_KEY2, base + "v2");
			// A new Item based on _item but with big's path, so _item itself still points at the
			// library video.
			UploadWorkItem uwi = onEdt(() -> new UploadWorkItem(new Item(_item, big.getPath())));
			DataModel.get().getStatus().getUploadQueue().process(uwi);
			assertNull(uwi.error);
			// Only the four tail bytes may reach the store, since the engine offers no upload URI
			// for any earlier chunk.
			assertEquals("tail", stored.toString());
		} finally {
			UserSettings.putString(Main.REST_BASE_URI_KEY2, v2);
			site.stop(0);
		}
	}

	/** Queues the item as Controller.commandFileShare does (a re-share once confirmed) and waits for the end. */
	private static WorkItem.Status share() throws Exception {
		final UploadWorkItem uwi = onEdt(() -> {
			// An id of -1 is set to 0 before queueing, while an id already assigned is kept, which
			// makes the second call a re-share.
			if (_item.getPlatformId() == -1) {
				_item.setPlatformId(0);
			}
			UploadWorkItem wk = new UploadWorkItem(_item);
			DataModel.get().getStatus().getUploadQueue().add(wk);
			return wk;
		});
		WorkItem.Status status = null;
		// Polls up to 300 times at 100 ms, about 30 s. It returns the last status seen, which may
		// still be an in-progress one on timeout.
		for (int i = 0; i < 300; i++) {
			status = onEdt(() -> uwi.getStatus());
			if (status != WorkItem.Status.QUEUED && status != WorkItem.Status.PROGRESS
					&& status != WorkItem.Status.BAD_LOCATION_IN_PROGRESS)
				break;
			Thread.sleep(100);
		}
		return status;
	}
}
