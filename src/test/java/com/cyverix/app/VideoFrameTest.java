/*
 * Checks that a VideoFrame keeps the size it is given while its item has no width yet. Once the
 * thumbnail sizes the item, a later setSize keeps the 400-pixel width and takes the height from
 * the video's shape.
 */
package com.cyverix.app;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;

import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;

import java.awt.Dimension;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoFrameTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void sizeKeepsTheWidthAndTheVideoShape() throws Exception {
		File library = _tmp.newFolder("library");
		video(new File(library, "a.mp4"));
		final DataModel dm = start(_tmp.newFolder("data"), library);
		final Item item = onEdt(() -> dm.getLibrary().getElementAt(0).getElementAt(0));
		final VideoFrame frame = onEdt(() -> {
			VideoFrame f = new VideoFrame();
			f.setSize(new Dimension(400, 500));
			f.setItem(item);
			return f;
		});
		assertEquals(new Dimension(400, 500), onEdt(frame::getSize));
		// the thumbnail gives the item its size
		for (int i = 0; i < 50 && onEdt(item::getWidth) == 0; i++)
			Thread.sleep(100);
		// With the item sized, a width of 400 at the video's ratio gives a height of 300, so the
		// requested 500 is replaced.
		onEdt(() -> { frame.setSize(new Dimension(400, 500)); return null; });
		assertEquals(new Dimension(400, 300), onEdt(frame::getSize));
	}
}
