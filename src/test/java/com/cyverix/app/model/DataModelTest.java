package com.cyverix.app.model;

import static com.cyverix.app.ModelSetup.start;
import static org.junit.Assert.assertEquals;

import java.io.File;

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

		int[] seq = {1};
		assertEquals(new File(library, "Ride - 2.mov").getPath(), dm.getSuggestedLibraryPath(src, "Ride", 0, seq));
		assertEquals(2, seq[0]);
		assertEquals(new File(library, "Trip.mov").getPath(), dm.getSuggestedLibraryPath(src, "Trip", 0, new int[] {1}));
		assertEquals(new File(library, "Ride clip 2.mov").getPath(), dm.getSuggestedClipPath(src, "Ride", new int[1]));
	}
}
