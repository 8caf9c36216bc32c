/*
 * Drives LibraryView on a real data model in temporary folders, answering its dialogs as a user
 * would through ModelSetup.answer. One test deletes a video from a user list, which must leave
 * both the file and its row, and then from All Videos, which must remove both. The other test
 * emails a video while no user name is stored, and it passes if that runs without an exception.
 */
package com.cyverix.app;

import static com.cyverix.app.ModelSetup.answer;
import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.LabelItemCollection;

import java.io.File;
import java.util.Collections;

import javax.swing.ListModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryViewTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void deleteFromListKeepsVideoAndDeleteFromLibraryRemovesFileAndRow() throws Exception {
		File library = _tmp.newFolder("library");
		File file = video(new File(library, "a.mp4"));
		final DataModel dm = start(_tmp.newFolder("data"), library);
		final LibraryView view = onEdt(LibraryView::new);
		// Element 0 of the library is All Videos, and its element 0 is the only video.
		final Item item = onEdt(() -> dm.getLibrary().getElementAt(0).getElementAt(0));
		final LabelItemCollection list = onEdt(() -> {
			LabelItemCollection l = dm.getLibrary().create("Trips");
			l.add(item);
			return l;
		});

		// the list selected: Confirm Item Delete, "from this list" is the default
		delete(view, list, "OK");
		assertEquals(Collections.emptyList(), onEdt(() -> dm.getItems().fetchLabelItems(list.getLabel())));
		assertEquals(0, (int) onEdt(list::getSize));
		assertTrue(file.exists());
		assertEquals(1, onEdt(() -> dm.getItems().fetchForPath(file.getPath())).size());

		// All Videos selected: deleted for good
		delete(view, onEdt(() -> dm.getLibrary().getElementAt(0)), "Yes");
		assertFalse(file.exists());
		assertEquals(0, onEdt(() -> dm.getItems().fetchForPath(file.getPath())).size());
	}

	@Test
	public void emailWhileSignedOut() throws Exception {
		File library = _tmp.newFolder("library");
		video(new File(library, "a.mp4"));
		final DataModel dm = start(_tmp.newFolder("data"), library);
		final LibraryView view = onEdt(LibraryView::new);
		onEdt(() -> {
			// A null user name is what signed out means here.
			UserSettings.putString(Main.USERNAME_KEY, null);
			ListModel all = dm.getLibrary().getElementAt(0);
			((Item) all.getElementAt(0)).setPlatformId(12);
			view.setModel(all);
			answer("OK", dialog -> {});
			view.commandFileEmail();
			return null;
		});
	}

	// as a click on the folder and on the video, then on Delete and the dialog's button
	void delete(LibraryView view, ListModel folder, String button) throws Exception {
		onEdt(() -> {
			// Selects the folder in the model and in the view alike, as the user's click would.
			DataModel.get().setSelectedFolder(folder);
			view.setModel(folder);
			// answer must be armed before the command runs: its thread finds the dialog the
			// command shows and clicks the button with that text through invokeLater.
			answer(button, dialog -> {});
			view.commandFileDelete();
			return null;
		});
	}
}
