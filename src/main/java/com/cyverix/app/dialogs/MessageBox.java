/*
 * Shows a message in a DialogBase dialog whose buttons depend on a Kind, and each static helper
 * builds a box and returns the boolean that DialogBase.show(title) gives back. Only the first,
 * affirmative button gets a listener here, which closes the dialog with true; the second button
 * comes from DialogBase unchanged.
 */
package com.cyverix.app.dialogs;

import com.cyverix.util.Misc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class MessageBox extends DialogBase {

	public static void showInfo(String title, String message) {
		// The show result is discarded for a box with a single OK button.
		new MessageBox(Kind.OK, message).show(title);
	}

	public static boolean showYesNo(String title, String message) {
		return new MessageBox(Kind.YESNO, message).show(title);
	}

	public static boolean showOkCancel(String title, String message) {
		return new MessageBox(Kind.OKCANCEL, message).show(title);
	}

	public static boolean showConfirmItemDelete() {
		return showYesNo("Confirm Delete", "Are you sure you want to permanently " +
				"delete the selected video(s)?");
	}

	public static boolean showContinueCancel(String title, String message) {
		return new MessageBox(Kind.CONTINUECANCEL, message).show(title);
	}

	public static boolean showUpdateCancel(String title, String message) {
		return new MessageBox(Kind.UPDATECANCEL, message).show(title);
	}

	@Override
	protected List<JButton> getButtons() {
		List<JButton> buttons = new ArrayList<JButton>();

		ActionListener closeListener = new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		MessageBox.this.close(true);
        	}
        };

		// Every Kind adds its affirmative button first, and every Kind but OK adds a No or Cancel
		// button second.
		switch (_kind) {
		case OK:
			buttons.add(buttonOk(closeListener));
			break;
		case YESNO:
			buttons.add(buttonYes(closeListener));
			buttons.add(buttonNo());
			break;
		case OKCANCEL:
			buttons.add(buttonOk(closeListener));
			buttons.add(buttonCancel());
			break;
		case CONTINUECANCEL:
			buttons.add(buttonContinue(closeListener));
			buttons.add(buttonCancel());
			break;
		case UPDATECANCEL:
			buttons.add(buttonUpdate(closeListener));
			buttons.add(buttonCancel());
			break;
		}
		return buttons;
	}

	@Override
	protected JPanel getContent() {
			JPanel panel = new JPanel(new MigLayout("fill, ins 2, wrap 1", "[]", "[]"));
			// The message goes into the HTML body as given, so it may carry markup such as line
			// breaks.
			JComponent label = Misc.createReadOnlyLabel("<html><body style='padding: 12 6 6 6; " +
					getFontCssString() + "'>" + _message +
				"</body></html>");
			label.setFocusable(false);
	        // Minimum and preferred width 400, maximum 600.
	        panel.add(label, "growx, width 400:400:600");
			return panel;
	}

	/**
	 * Private, so boxes are built only through the static helpers.
	 */
	private MessageBox(Kind kind, String message) {
		_kind = kind;
		_message = message;
	}

	private enum Kind {
		OK,
		YESNO,
		OKCANCEL,
		CONTINUECANCEL,
		UPDATECANCEL
	}

	private final Kind _kind;
	private final String _message;
}
