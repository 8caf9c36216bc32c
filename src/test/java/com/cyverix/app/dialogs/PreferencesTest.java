/*
 * Drives the preference dialogs as a user would. answer registers what to do with the next dialog
 * and which button to press, then the command that opens the dialog runs on the event thread. Each
 * test reads UserSettings back to check what Save or OK stored. Settings are not reset between
 * tests, so each test works from whatever is already stored.
 */
package com.cyverix.app.dialogs;

import static com.cyverix.app.ModelSetup.answer;
import static com.cyverix.app.ModelSetup.components;
import static com.cyverix.app.ModelSetup.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyverix.app.Controller;
import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Test;

public class PreferencesTest {

	// Tools > Options: each box toggled from what is stored, then Save
	@Test
	public void optionsStoreTheirBoxes() throws Exception {
		// The defaults passed here match those in the asserts below, so an unset key reads the
		// same before and after.
		boolean updates = UserSettings.getBoolean(Main.AUTOUPDATES_KEY, false);
		boolean quality = UserSettings.getBoolean(Main.VIDEOQUALITY_KEY, true);
		boolean warn = UserSettings.getBoolean(Main.WARN_LARGE_LIBRARY_KEY, true);
		// Every check box is flipped, so the test holds for whichever state was stored.
		answer("Save", dialog -> components(dialog, JCheckBox.class).forEach(box -> box.setSelected(!box.isSelected())));
		onEdt(() -> {
			Controller.commandToolsPreferences();
			return null;
		});
		assertEquals(!updates, UserSettings.getBoolean(Main.AUTOUPDATES_KEY, false));
		assertEquals(!quality, UserSettings.getBoolean(Main.VIDEOQUALITY_KEY, true));
		assertEquals(!warn, UserSettings.getBoolean(Main.WARN_LARGE_LIBRARY_KEY, true));
	}

	@Test
	public void debugOptionsSetAndRemoveCustomUris() throws Exception {
		// One URI for each of the first three text fields, in the order the dialog lists them,
		// saved together with the first box selected.
		String[] uris = { "http://127.0.0.1:8123/", "http://127.0.0.1:8123/v1/", "http://127.0.0.1:8123/v2" };
		answer("Save", dialog -> {
			components(dialog, JCheckBox.class).get(0).setSelected(true);
			List<JTextField> fields = components(dialog, JTextField.class);
			for (int i = 0; i < uris.length; i++)
				fields.get(i).setText(uris[i]);
		});
		onEdt(DebugPreferences::show);
		assertEquals(uris[0], Main.getDrupalBaseUri());
		assertEquals(uris[1], Main.getRestBaseUri());
		assertEquals(uris[2], Main.getRestBaseUri2());

		// Clearing the first box and saving removes all three keys, whatever the fields still
		// hold.
		answer("Save", dialog -> components(dialog, JCheckBox.class).get(0).setSelected(false));
		onEdt(DebugPreferences::show);
		assertNull(UserSettings.getString(Main.DRUPAL_BASE_URI_KEY, null));
		assertNull(UserSettings.getString(Main.REST_BASE_URI_KEY, null));
		assertNull(UserSettings.getString(Main.REST_BASE_URI_KEY2, null));
	}

	// the reminder shown for the first time, its box left as it opens, then OK: it keeps reminding
	@Test
	public void emptyTrashReminderFirstConfirmedKeepsShowing() throws Exception {
		// Removing the key makes this the reminder's first showing.
		UserSettings.putString(EmptyTrash.SHOW_EMPTY_TRASH_WARNING_KEY, null);
		answer("OK", dialog -> {});
		onEdt(EmptyTrash::show);
		assertTrue(UserSettings.getBoolean(EmptyTrash.SHOW_EMPTY_TRASH_WARNING_KEY, true));
	}
}
