/*
 * Checks that a new TopFrame, started over temporary data and library folders, handles a restore
 * state change sent before any frame was ever active, then disposes it.
 */
package com.cyverix.app;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TopFrameTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void frameRestoredBeforeAnyFrameWasActive() throws Exception {
		start(_tmp.newFolder("data"), _tmp.newFolder("library"));
		onEdt(() -> {
			TopFrame frame = new TopFrame();
			frame.pack();
			// Old state ICONIFIED and new state NORMAL make this a restore.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_STATE_CHANGED, Frame.ICONIFIED, Frame.NORMAL));
			frame.dispose();
			return null;
		});
	}
}
