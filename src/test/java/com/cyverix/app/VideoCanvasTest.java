/*
 * Plays a generated clip in a VideoCanvas and checks it through the canvas's media time and a
 * listener that counts starts and stops. Playing must advance the time and pausing must freeze it.
 * Seeking while paused must show another frame without resuming. All canvas calls go through
 * onEdt, while the listener's fields are read from the test thread.
 */
package com.cyverix.app;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoCanvasTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	int _started, _stopped;
	/**
	 * volatile because the test thread polls it while the listener sets it; -1 means no time
	 * change has been reported yet.
	 */
	volatile double _timeChanged = -1;

	@Test
	public void playsSeeksAndPauses() throws Exception {
		File video = video(new File(_tmp.getRoot(), "test.mp4"), "testsrc=duration=5:size=320x240:rate=25");

		final VideoCanvas canvas = onEdt(() -> {
			VideoCanvas c = new VideoCanvas();
			c.setSize(320, 240);
			c.addListener(new VideoCanvas.Listener() {
				public void playbackStarted() { _started++; }
				public void playbackStopped() { _stopped++; }
				public void mediaTimeChanged(double time) { _timeChanged = time; }
			});
			c.open(video.getPath());
			c.play();
			return c;
		});
		Thread.sleep(1500);
		float playing = onEdt(() -> canvas.getMediaTime());
		// After sleeping 1.5 s the time must lie between 0.5 and 2 s, which leaves room for
		// startup delay.
		assertTrue("media time advances: " + playing, playing > 0.5f && playing < 2f);
		assertEquals(1, _started);

		float paused = onEdt(() -> { canvas.pause(); return canvas.getMediaTime(); });
		assertEquals(1, _stopped);
		Thread.sleep(500);
		// A delta of zero: the paused time must not move at all over half a second.
		assertEquals(paused, (float) onEdt(() -> canvas.getMediaTime()), 0f);

		// Painted before the seek, so the later comparison shows whether the frame on screen
		// changed.
		BufferedImage before = snapshot(canvas);
		onEdt(() -> { canvas.setMediaTime(3.0); return null; });
		// Waits up to 50 × 100 ms = 5 s for the listener to report a time after the seek.
		for (int i = 0; i < 50 && _timeChanged < 0; i++)
			Thread.sleep(100);
		assertEquals(3.0, _timeChanged, 0.05);
		assertEquals(3.0, onEdt(() -> canvas.getMediaTime()), 0.05);
		assertFalse(onEdt(() -> canvas.isPlaying()));
		assertFalse("the frame at 3 s is shown", same(before, snapshot(canvas)));
	}

	BufferedImage snapshot(VideoCanvas canvas) throws Exception {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			canvas.paint(image.getGraphics());
			return image;
		});
	}

	/**
	 * Compares pixel by pixel over a's size and stops at the first difference; both snapshots are
	 * 320 by 240 here.
	 */
	static boolean same(BufferedImage a, BufferedImage b) {
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}
}
