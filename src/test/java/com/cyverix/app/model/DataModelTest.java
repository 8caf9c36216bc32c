package com.cyverix.app.model;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ListModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataModelTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void suggestedLibraryAndClipNamesCountUp() throws Exception {
		File library = _tmp.newFolder("library");
		new File(library, "Ride.mov").createNewFile();
		new File(library, "Ride clip.mov").createNewFile();
		DataModel dm = start(_tmp.newFolder("data"), library);
		Item src = new Item(new File(_tmp.getRoot(), "clip0001.mov"));

		// seq is in and out: Ride.mov is taken, so the suggestion becomes "Ride - 2" and seq is
		// left at 2.
		int[] seq = {1};
		assertEquals(new File(library, "Ride - 2.mov").getPath(), dm.getSuggestedLibraryPath(src, "Ride", 0, seq));
		assertEquals(2, seq[0]);
		// A free name gets no number.
		assertEquals(new File(library, "Trip.mov").getPath(), dm.getSuggestedLibraryPath(src, "Trip", 0, new int[] {1}));
		// Clip names take a space and a number, not " - ": Ride clip.mov exists, so the next is
		// "Ride clip 2".
		assertEquals(new File(library, "Ride clip 2.mov").getPath(), dm.getSuggestedClipPath(src, "Ride", new int[1]));
	}

	// as FolderView's lists select a folder, and a cleared selection
	@Test
	public void selectedFolderChangesReachListeners() throws Exception {
		final DataModel dm = start(_tmp.newFolder("data"), _tmp.newFolder("library"));
		final ItemCollection all = onEdt(() -> dm.getLibrary().getElementAt(0));
		final List<ListModel> seen = new ArrayList<ListModel>();
		onEdt(() -> {
			dm.addSelectedFolderListener((was, now) -> seen.add(now));
			dm.setSelectedFolder(all);
			dm.setSelectedFolder(null);
			return null;
		});
		// Clearing the selection is reported too, as null.
		assertEquals(Arrays.asList(all, null), seen);
	}
}
