/*
 * Runs a PlaybackView inside a packed frame over a library of three generated videos. A click on
 * the mute button and then on the volume bars must mute and then unmute. Deleting the selected
 * second video, with the confirmation answered Yes, must leave the third one shown. Full screen
 * with nothing selected must not open.
 */
package com.cyverix.app.qtplayer;

import static com.cyverix.app.ModelSetup.answer;
import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyverix.app.model.DataModel;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.ListModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaybackViewTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void volumeClickWhileMutedUnmutesDeleteSelectsTheNextVideoFullScreenNeedsOne() throws Exception {
		File library = _tmp.newFolder("library");
		for (String name : new String[] { "a.mp4", "b.mp4", "c.mp4" })
			video(new File(library, name));
		final DataModel dm = start(_tmp.newFolder("data"), library);
		final PlaybackView view = onEdt(() -> {
			// The first library entry is the collection whose three videos the view is given.
			ListModel all = dm.getLibrary().getElementAt(0);
			dm.setSelectedFolder(all);
			PlaybackView v = new PlaybackView();
			JFrame f = new JFrame();
			f.add(v);
			// Packing gives the audio widget a width, which the click at its middle relies on.
			f.pack();
			v.setModel(all);
			return v;
		});

		// the speaker button, then the volume bars
		onEdt(() -> { click(view._audioWidget._muteButton, 5); return null; });
		assertTrue(onEdt(() -> view._frame.getMute()));
		// A click at the middle of the bars sets a volume, and that clears the mute.
		onEdt(() -> { click(view._audioWidget, view._audioWidget.getWidth() / 2); return null; });
		assertFalse(onEdt(() -> view._frame.getMute()));

		// delete the second of three: the third is shown
		final Object third = onEdt(() -> view.getModel().getElementAt(2));
		onEdt(() -> {
			view.getSelectionModel().setSelectionInterval(1, 1);
			// Registered before the delete so that its confirmation is answered Yes.
			answer("Yes", dialog -> {});
			view.commandFileDelete();
			return null;
		});
		// A no-op round trip to the event thread, so events already queued by the delete run
		// before the checks.
		onEdt(() -> null);
		assertEquals(2, (int) onEdt(() -> view.getModel().getSize()));
		assertEquals(third, onEdt(() -> view._frame.getItem()));

		onEdt(() -> {
			view.getSelectionModel().clearSelection();
			view.commandShowFullScreen();
			return null;
		});
		assertNull(view._fullScreen);
	}

	/**
	 * Sends one left click at x, 5 pixels down, with no modifiers, straight to the component so no
	 * real mouse or window focus is needed.
	 */
	static void click(JComponent c, int x) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, 5, 1, false, MouseEvent.BUTTON1));
	}
}
