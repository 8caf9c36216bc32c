/*
 * Checks that a clip queued on the model's clip queue becomes a new library video. The helper
 * starts the model on temporary folders and queues the span from 1 to 3 seconds of a library video
 * under the name cut. It then polls the first queue entry on the event thread until that entry is
 * DONE or ERROR. A real video should yield a two-second cut.mp4 that the model lists, while a text
 * file should end in ERROR with no file and no row.
 */
package com.cyverix.app;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.WorkItem;
import com.cyverix.app.qtplayer.ClipQueue;
import com.cyverix.media.NativeTranscoder;
import com.cyverix.media.VideoResult;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClipQueueTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	DataModel _dm;

	@Test
	public void clipBecomesLibraryVideoOfCutLength() throws Exception {
		File library = _tmp.newFolder("library");
		// Five seconds long, so the 1 to 3 s span lies inside it.
		File video = video(new File(library, "source.mp4"), "testsrc=duration=5:size=320x240:rate=25");

		assertEquals(WorkItem.Status.DONE, clip(library, video));
		String clip = new File(library, "cut.mp4").getPath();
		List<Item> items = onEdt(() -> _dm.getItems().fetchForPath(clip));
		assertEquals(1, items.size());
		VideoResult v = new VideoResult();
		new NativeTranscoder().sniffVideo(clip, v);
		// 3.0 - 1.0 gives 2 s; the 0.25 s tolerance allows about six frames at 25 fps.
		assertEquals(2.0, v.duration, 0.25);
	}

	@Test
	public void clipOfFileThatIsNotVideoEndsInError() throws Exception {
		File library = _tmp.newFolder("library");
		File notVideo = new File(library, "notes.mp4");
		Files.writeString(notVideo.toPath(), "not a video");

		assertEquals(WorkItem.Status.ERROR, clip(library, notVideo));
		File clip = new File(library, "cut.mp4");
		assertFalse(clip.exists());
		assertEquals(0, onEdt(() -> _dm.getItems().fetchForPath(clip.getPath())).size());
	}

	// as PlaybackView.commandEditFinish queues a clip of [1, 3] s
	WorkItem.Status clip(File library, File video) throws Exception {
		_dm = start(new File(_tmp.getRoot(), "data"), library);
		final ClipQueue queue = onEdt(() -> {
			_dm.getLibrary();
			Item item = _dm.getItems().fetchForPath(video.getPath()).get(0);
			_dm.getStatus().getClipQueue().add(item, "cut", "", 1.0, 3.0, false);
			return _dm.getStatus().getClipQueue();
		});
		WorkItem.Status status = null;
		// At most 300 polls of 100 ms, about 30 s; after that the last status seen is returned as
		// it is.
		for (int i = 0; i < 300; i++) {
			status = onEdt(() -> queue.getElementAt(0).getStatus());
			if (status == WorkItem.Status.DONE || status == WorkItem.Status.ERROR)
				break;
			Thread.sleep(100);
		}
		return status;
	}
}
