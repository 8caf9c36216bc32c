/*
 * Edits a video's details through MetadataPanel and checks that they are stored. Setting the
 * second video on the panel must save the first video's edits and rename its file after the new
 * title. A second model started on the same folders must then read every field and the date back.
 * The other video's file time, set beforehand, must come back unchanged.
 */
package com.cyverix.app;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.qtplayer.PlaybackView;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataPanelTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void detailsAreSavedOnShowingAnotherVideoAndReadBackAfterRestart() throws Exception {
		File data = _tmp.newFolder("data");
		File library = _tmp.newFolder("library");
		File ride = video(new File(library, "clip0001.mp4"));
		File other = video(new File(library, "clip0002.mp4"));
		// GregorianCalendar months count from 0, so 2 is March and 4 is May.
		Date otherDate = new GregorianCalendar(2026, 2, 2, 18, 45, 10).getTime();
		other.setLastModified(otherDate.getTime());
		Date when = new GregorianCalendar(2026, 4, 4, 9, 15, 20).getTime();
		DataModel dm = start(data, library);

		// as PlaybackView shows the selected video's details, and the user edits them
		onEdt(() -> {
			dm.getLibrary();
			MetadataPanel panel = new MetadataPanel(new PlaybackView());
			panel.setItem(dm.getItems().fetchForPath(ride.getPath()).get(0));
			// The fields are filled directly, as typing would fill them.
			panel._title.setText("Sunset Ride");
			panel._date.setDate(when);
			panel._tags.setText("dirt, jumps");
			panel._desc.setText("Evening loop");
			panel._place.setText("Moab Rim");
			panel._city.setText("Moab");
			panel._state.setText("Utah");
			panel._zip.setText("84532");
			panel._country.setText("United States");
			// Showing another video is the step that saves the edits above.
			panel.setItem(dm.getItems().fetchForPath(other.getPath()).get(0));
			return null;
		});

		File renamed = new File(library, "Sunset Ride.mp4");
		assertFalse(ride.exists());
		assertTrue(renamed.exists());
		// A fresh model on the same data folder shows the edits were written out, not only held in
		// memory.
		DataModel fresh = start(data, library);
		onEdt(fresh::getLibrary);
		Item item = onEdt(() -> fresh.getItems().fetchForPath(renamed.getPath()).get(0));
		assertEquals(Arrays.asList("Sunset Ride", "dirt, jumps", "Evening loop", "Moab Rim", "Moab", "Utah", "84532", "United States"),
				List.of(item.getTitle(), item.getTags(), item.getDescription(), item.getLoc(), item.getLocCity(),
						item.getLocState(), item.getLocZip(), item.getLocCountry()));
		// The whole date set in the panel comes back, time of day included.
		assertEquals(when, item.getDateModified());
		// showing the other video's date left its time of day as it was
		assertEquals(otherDate, onEdt(() -> fresh.getItems().fetchForPath(other.getPath()).get(0).getDateModified()));
	}
}
