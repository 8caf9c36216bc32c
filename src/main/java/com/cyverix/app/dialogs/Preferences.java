/*
 * Shows an options dialog of three check boxes, each bound to a boolean in UserSettings. The boxes
 * read their stored values when the dialog is built, and Save writes all three back and closes
 * with true, while Cancel comes from DialogBase unchanged. The title ends in "Preferences" on Mac
 * and "Options" elsewhere.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;
import com.cyverix.util.Platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public final class Preferences extends DialogBase {
	public static boolean show() {
		String title = Main.APPLICATION;
		if (Platform.isMac()) {
			title += " Preferences";
		} else {
			title += " Options";
		}
		return new Preferences().show(title);
	}

	@Override
	protected List<JButton> getButtons() {
		List<JButton> buttons = new ArrayList<JButton>();
		buttons.add(buttonSave(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		// These keys must match the ones read in the field initialisers below, or saved
        		// values will not show the next time the dialog opens.
        		UserSettings.putBoolean("cyverix.autoupdates", _chkUpdates.isSelected());
        		UserSettings.putBoolean("cyverix.videoquality", _chkQuality.isSelected());
        		UserSettings.putBoolean("cyverix.warn-large-library", _warnLargeLib.isSelected());
        		Preferences.this.close(true);
        	}
        }));

		buttons.add(buttonCancel());
		return buttons;
	}

	@Override
	protected JPanel getContent() {
		// Three columns: a right-aligned label, then each check box spanning the remaining two.
		JPanel panel = new JPanel(new MigLayout("fill, wrap 3", "[align right][grow][align left]",
				"[]rel[]rel[]"));

		panel.add(new JLabel("Auto Updates:"));
		panel.add(_chkUpdates, "span 2 1");

		panel.add(new JLabel("Video Quality:"));
		panel.add(_chkQuality, "span 2 1");

		panel.add(new JLabel("Large Library:"));
		panel.add(_warnLargeLib, "span 2 1");

		return panel;
	}

	private Preferences() {
	}

	/**
	 * Each box starts from the value UserSettings returns when the dialog is built, so reopening
	 * the dialog shows what Save last wrote.
	 */
	private final JCheckBox _chkUpdates = new JCheckBox("Automatically check for updates to " + Main.APPLICATION,
			UserSettings.getBoolean("cyverix.autoupdates", false));

	private final JCheckBox _chkQuality = new JCheckBox("Use high quality video " +
			"rendering engine (uses more CPU)",
			UserSettings.getBoolean("cyverix.videoquality", true));

	private final JCheckBox _warnLargeLib = new JCheckBox("Warn me if I select a " +
			"library location with lots of files (can slow application startup)",
			UserSettings.getBoolean("cyverix.warn-large-library", true));
}
