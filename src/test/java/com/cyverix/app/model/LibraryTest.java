package com.cyverix.app.model;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import SQLite.Database;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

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
		// An unreadable folder must not stop the scan from finding the two videos.
		File locked = _tmp.newFolder("library", "locked");
		locked.setReadable(false, false); // bites when the tests run as a user: root reads every folder
		final DataModel dm = start(_tmp.newFolder("data"), library);

		ItemCollection all = onEdt(() -> dm.getLibrary().getElementAt(0));
		assertEquals("All Videos", all.getName());
		// notes.txt is not counted, and trip/b.mov in a subfolder is.
		assertEquals(2, all.getSize());
		// Looking up the root path returns every item below it.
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
		// Renaming changes the stored label, not only the name shown in the list.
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
		// Only All Videos is left.
		assertEquals(1, (int) onEdt(lib::getSize));
		assertNull(onEdt(() -> dm._labelDao.fetch("Holidays")));
	}

	// as the Library constructor reads the old program's database
	@Test
	public void legacyDatabaseIsReadWithItsDates() throws Exception {
		File library = _tmp.newFolder("library");
		File a = new File(_tmp.newFolder("library", "trip"), "a.mp4");
		File b = new File(a.getParentFile(), "b.mp4");
		a.createNewFile();
		b.createNewFile();
		// The old database is kept outside the library folder.
		File old = new File(_tmp.getRoot(), "metadata.db");
		Database db = new Database();
		db.open(old.getPath(), 0);
		db.exec("CREATE TABLE items (item_id INTEGER PRIMARY KEY, platform_id INTEGER, folder TEXT, name TEXT, title TEXT,"
				+ " loc TEXT, loc_city TEXT, loc_state TEXT, loc_zip TEXT, loc_country TEXT, description TEXT, tags TEXT,"
				+ " date_modified TEXT);", null);
		db.exec("INSERT INTO items (folder, name, title, date_modified) VALUES"
				+ " ('trip', 'a.mp4', 'Ride', '03/15/2008 3:30:00 PM'), ('trip', 'b.mp4', 'Walk', NULL);", null);
		db.close();

		// Keys are absolute paths in lower case, built from the library path and the row's folder
		// and name.
		HashMap<String, Legacy.Item> items = new Legacy(old.getPath(), library.getPath()).fetch();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2008-03-15 15:30"),
				items.get(a.getAbsolutePath().toLowerCase()).dateModified);
		assertEquals("Walk", items.get(b.getAbsolutePath().toLowerCase()).title);
		assertNull(items.get(b.getAbsolutePath().toLowerCase()).dateModified);
		// a database that cannot be opened yields nothing
		assertNull(new Legacy(library.getPath(), library.getPath()).fetch());
	}
}
