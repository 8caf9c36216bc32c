/*
 * Creates a five-second 320x240 test clip with the ffmpeg command and a text file named like a
 * video, then asks Media for the details of both. Media answers through a MediaListener registered
 * for the test, and a latch waits for one answer per file. The checks are that the clip gets a
 * duration near 5 seconds and a full-size, opaque thumbnail, and that the text file gets an error
 * string instead.
 */
package com.cyverix.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaTest {
	
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the clip and the broken
	 * file never outlive the test.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void deliversDetailsAndErrors() throws Exception {
		File video = new File(_tmp.getRoot(), "clip.mov");
		// Needs ffmpeg on the PATH. Five seconds at 25 fps is 125 frames of 320x240, and inheritIO
		// puts ffmpeg's errors in the test output.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=5:size=320x240:rate=25",
			"-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
		// A nonzero exit means the clip was not made, so the test stops here before Media is
		// involved.
		assertEquals(0, p.waitFor());
		File broken = _tmp.newFile("broken.mov");
		Files.write(broken.toPath(), "not a video".getBytes());
		
		// Keyed by path. A details answer is stored as Object[]{duration, thumbnail} and an error
		// as a String, which lets the last assertion tell them apart by class.
		final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();
		// Two counts, one per fetchVideoDetails call; either callback counts down.
		final CountDownLatch done = new CountDownLatch(2);
		MediaListener listener = new MediaListener() {
			public void videoDetails(String path, double duration, BufferedImage thumbnail) {
				answers.put(path, new Object[] {duration, thumbnail});
				done.countDown();
			}
			public void videoError(String path, String error) {
				answers.put(path, error);
				done.countDown();
			}
		};
		Media.addListener(listener);
		try {
			Media.fetchVideoDetails(video.getPath());
			Media.fetchVideoDetails(broken.getPath());
			// The await result is ignored, so a timeout surfaces later as a missing entry in
			// answers.
			done.await(30, TimeUnit.SECONDS);
		} finally {
			// Media's listeners are added through static calls, so this removal keeps the listener
			// from outliving the test.
			Media.removeListener(listener);
		}
		
		Object[] details = (Object[]) answers.get(video.getPath());
		assertNotNull(details);
		assertEquals(5.0, (Double) details[0], 0.1);
		BufferedImage thumbnail = (BufferedImage) details[1];
		assertEquals(320, thumbnail.getWidth());
		assertEquals(240, thumbnail.getHeight());
		// The unsigned shift by 24 keeps the alpha byte of getRGB's ARGB value; 0xFF is opaque at
		// the centre pixel of 320x240.
		assertEquals(0xFF, thumbnail.getRGB(160, 120) >>> 24);
		assertEquals(String.class, answers.get(broken.getPath()).getClass());
	}
}
