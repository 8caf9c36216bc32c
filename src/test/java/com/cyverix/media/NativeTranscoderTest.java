package com.cyverix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeTranscoderTest {
	
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	
	// A 5 s, 320x240, 25 fps video with sound, made by ffmpeg.
	private File makeVideo() throws Exception {
		File video = new File(_tmp.getRoot(), "clip.mp4");
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=5:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=5",
			"-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath());
		return video;
	}
	
	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	public void cutsClipWithoutReencoding() throws Exception {
		File video = makeVideo();
		File cut = new File(_tmp.getRoot(), "cut.mp4");
		
		// transcode() hands its "duration" on as the start time and its "framerate" as the duration.
		new NativeTranscoder().transcode(video.getPath(), "mp4", 1.0, 2.0, null, cut.getPath());
		
		double duration = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", cut.getPath()));
		assertEquals(2.0, duration, 0.25);
		VideoResult result = new VideoResult();
		assertEquals(0, new NativeTranscoder().sniffVideo(cut.getPath(), result));
		assertEquals(320, result.width);
		assertEquals(240, result.height);
	}

	@Test
	public void seeksToFrameAtStartTime() throws Exception {
		File video = makeVideo();
		int[] buffer = new int[160 * 120];
		NativeTranscoder t = new NativeTranscoder();
		try {
			assertEquals(0, t.init(video.getPath(), null, 2.5, 0, buffer, 160, 120, null));
			assertEquals(0, t.oneFrame());
			assertEquals(2.52, t.frameTimestamp(), 0.001);
			assertEquals(0xFF000000, buffer[buffer.length - 1] & 0xFF000000);
			assertEquals(0, t.oneFrame());
			assertEquals(2.56, t.frameTimestamp(), 0.001);
		} finally {
			t.close();
		}
	}

	@Test
	public void missingSourceFails() throws Exception {
		try {
			new NativeTranscoder().transcode(new File(_tmp.getRoot(), "none.mp4").getPath(), "mp4", 1.0, 2.0, null, new File(_tmp.getRoot(), "cut.mp4").getPath());
			fail();
		} catch (TranscodingException e) {
			assertTrue(Integer.parseInt(e.getMessage()) < 0);
		}
	}
}
