package com.cyverix.app;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;

import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.WorkItem;
import com.cyverix.app.qtplayer.ClipQueue;
import com.cyverix.media.NativeTranscoder;
import com.cyverix.media.VideoResult;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClipQueueTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void clipBecomesLibraryVideoOfCutLength() throws Exception {
		File library = _tmp.newFolder("library");
		File video = video(new File(library, "source.mp4"), "testsrc=duration=5:size=320x240:rate=25");
		final DataModel dm = start(new File(_tmp.getRoot(), "data"), library);

		// as PlaybackView.commandEditFinish queues a clip of [1, 3] s
		final ClipQueue queue = onEdt(() -> {
			dm.getLibrary();
			Item item = dm.getItems().fetchForPath(video.getPath()).get(0);
			dm.getStatus().getClipQueue().add(item, "cut", "", 1.0, 3.0, false);
			return dm.getStatus().getClipQueue();
		});
		WorkItem.Status status = null;
		for (int i = 0; i < 300; i++) {
			status = onEdt(() -> queue.getElementAt(0).getStatus());
			if (status == WorkItem.Status.DONE || status == WorkItem.Status.ERROR)
				break;
			Thread.sleep(100);
		}
		assertEquals(WorkItem.Status.DONE, status);

		String clip = new File(library, "cut.mp4").getPath();
		List<Item> items = onEdt(() -> dm.getItems().fetchForPath(clip));
		assertEquals(1, items.size());
		VideoResult v = new VideoResult();
		new NativeTranscoder().sniffVideo(clip, v);
		assertEquals(2.0, v.duration, 0.25);
	}
}
