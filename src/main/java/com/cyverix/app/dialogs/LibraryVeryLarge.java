/*
 * Shows a warning about a very large library and returns whether the user chose to continue. Each
 * static entry point builds the dialog for one button layout, then shows it through runDialog.
 * runDialog also saves the warning preference from the "don't show again" checkbox. That checkbox
 * is only created in getContent, so the dialog must build its content before runDialog reads it.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.UserSettings;
import com.cyverix.util.Misc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class LibraryVeryLarge extends DialogBase {

	public static boolean showContinueUseDefault(String title, String message) {
		LibraryVeryLarge dialog = new LibraryVeryLarge(Kind.CONTINUEUSEDEFAULT, message);
		return runDialog(dialog, title);
	}

	public static boolean showContinueCancel(String title, String message) {
		LibraryVeryLarge dialog = new LibraryVeryLarge(Kind.CONTINUECANCEL, message);
		return runDialog(dialog, title);
	}

	private static boolean runDialog(LibraryVeryLarge dialog, String title) {
		boolean result = dialog.show(title);
		// Saved whichever button was pressed; a ticked box stores false, turning the large-library
		// warning off.
		UserSettings.putBoolean("cyverix.warn-large-library", !dialog._noWarn.isSelected());
		return result;
	}

	@Override
	protected List<JButton> getButtons() {
		List<JButton> buttons = new ArrayList<JButton>();
		JButton yesButton;
		JButton noButton;
	

	
		// Closing with true is the result that show passes back as "continue".
		ActionListener okListener = new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		LibraryVeryLarge.this.close(true);
        	}
        };		

		switch (_kind) {
		case CONTINUECANCEL:
			yesButton = createButton("Continue", okListener);
			noButton = buttonCancel();
			break;
		case CONTINUEUSEDEFAULT:
		// Any kind other than CONTINUECANCEL gets the Continue / Use Default Library pair.
		default:
			yesButton = createButton("Continue", okListener);
			noButton = createButton("Use Default Library", new ActionListener() {
	        	@Override
	        	public void actionPerformed(ActionEvent e) {
	        		// A false result tells the caller to fall back to the default library.
	        		LibraryVeryLarge.this.close(false);
	        	}
	        });			
			break;
		}
		buttons.add(yesButton);
		buttons.add(noButton);

		return buttons;
	}

	@Override
	protected JPanel getContent() {
		// The single column is 400 pixels minimum and preferred, growing to 600; the two rows are
		// each at least 20 pixels high with a 10-pixel gap.
		JPanel panel = new JPanel(new MigLayout("fill, ins 2, wrap 1", "[400:400:600]", "[20:]10[20:]"));

		// The message is placed inside HTML, so markup in it is rendered rather than shown as
		// text.
		JComponent label = Misc.createReadOnlyLabel("<html><body style='padding: 12 6 6 6; " +
				getFontCssString() + "'>" + _message +
			"</body></html>");
		label.setFocusable(false);
        panel.add(label, "cell 0 0, growx");
     
        _noWarn = new JCheckBox("Don't show this warning again");
        panel.add(_noWarn, "cell 0 1");
		return panel;
	}

	private enum Kind {
		CONTINUECANCEL,
		CONTINUEUSEDEFAULT
	}

	private LibraryVeryLarge(Kind kind, String message) {
		_kind = kind;
		_message = message;
	}

	private String _message;
	private Kind _kind;
	private JCheckBox _noWarn;
}
