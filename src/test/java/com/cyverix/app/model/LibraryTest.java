package com.cyverix.app.model;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void libraryFolderIsScannedIntoDatabase() throws Exception {
		File library = _tmp.newFolder("library");
		File a = video(new File(library, "a.mp4"));
		File b = video(new File(library, "trip/b.mov"));
		new File(library, "notes.txt").createNewFile();
		File locked = _tmp.newFolder("library", "locked");
		locked.setReadable(false, false); // bites when the tests run as a user: root reads every folder
		final DataModel dm = start(_tmp.newFolder("data"), library);

		ItemCollection all = onEdt(() -> dm.getLibrary().getElementAt(0));
		assertEquals("All Videos", all.getName());
		assertEquals(2, all.getSize());
		assertEquals(2, onEdt(() -> dm.getItems().fetchForPath(dm.getRoot())).size());
		assertEquals(1, onEdt(() -> dm.getItems().fetchForPath(a.getPath())).size());
		assertEquals(1, onEdt(() -> dm.getItems().fetchForPath(b.getPath())).size());
	}

	// as Controller.commandNewLabel, commandFileRenameLabel and commandDeleteLabel,
	// FolderView's drop and LibraryView's remove from a list do it
	@Test
	public void listIsCreatedRenamedAndDeletedAndVideoAddedAndRemoved() throws Exception {
		File library = _tmp.newFolder("library");
		video(new File(library, "a.mp4"));
		final DataModel dm = start(_tmp.newFolder("data"), library);
		final Library lib = onEdt(dm::getLibrary);
		final Item item = onEdt(() -> lib.getElementAt(0).getElementAt(0));

		final LabelItemCollection list = onEdt(() -> lib.create("Trips"));
		onEdt(() -> {
			list.add(item);
			lib.rename(list, "Holidays");
			return null;
		});
		assertEquals("Holidays", onEdt(() -> lib.getElementAt(1).getName()));
		assertEquals(list.getLabel(), onEdt(() -> dm._labelDao.fetch("Holidays")));
		assertEquals(Arrays.asList(item), onEdt(() -> dm.getItems().fetchLabelItems(list.getLabel())));
		assertEquals(1, (int) onEdt(list::getSize));

		onEdt(() -> {
			list.remove(item);
			return null;
		});
		assertEquals(Collections.emptyList(), onEdt(() -> dm.getItems().fetchLabelItems(list.getLabel())));
		assertEquals(0, (int) onEdt(list::getSize));

		onEdt(() -> {
			lib.remove(list);
			return null;
		});
		assertEquals(1, (int) onEdt(lib::getSize));
		assertNull(onEdt(() -> dm._labelDao.fetch("Holidays")));
	}
}
