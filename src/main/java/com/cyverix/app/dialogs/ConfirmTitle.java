/*
 * Prompts for the title of a new clip, prefilled with the current one, and returns the edited
 * text, or null if the user cancels. confirmTitle builds the dialog with the current title already
 * in the text field and shows it. The finish listener closes the dialog with true, so the field's
 * text is read back only after a confirmed close.
 */
package com.cyverix.app.dialogs;

import com.cyverix.util.Misc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ConfirmTitle extends DialogBase
{
	private final JTextField _label = new JTextField(24);
	
	public static String confirmTitle(String current)
	{
		ConfirmTitle dialog = new ConfirmTitle(current);
		if (dialog.show("Clip Title"))
		{
			// The text is returned without any check, so an empty field gives back empty text
			// rather than null; null signals only cancellation.
			return dialog._label.getText();
		}
		else
		{
			return null;
		}
	}

    // <editor-fold defaultstate="collapsed" desc="DialogBase">

    @Override
	protected List<JButton> getButtons()
	{
		List<JButton> buttons = new ArrayList<JButton>();
		buttons.add(buttonFinish(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ConfirmTitle.this.close(true);				
			}
		}));
		buttons.add(buttonCancel());
		return buttons;
	}

	@Override
	protected JPanel getContent()
	{
        JPanel panel = new JPanel(new MigLayout("fill, ins 2, wrap 2", "[][grow]"));

        // The prompt is written as HTML so the label wraps within the 400 to 600 pixel width
        // constraint below, and the dialog's font CSS is inserted through the %1$s placeholder.
        JComponent explainLabel = Misc.createReadOnlyLabel(String.format("<html><body style='padding: 6 6 6 6; %1$s'>Would you like to change the title of your new clip? </body></html>", getFontCssString())) ;

        explainLabel.setFocusable(false);
        panel.add(explainLabel, "span 2 1,growx,width 400:400:600");
        panel.add(new JLabel("Clip title:"), "alignx trailing");
        panel.add(_label, "growx");
        return panel;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">

    private ConfirmTitle(String initialLabel)	{ _label.setText(initialLabel); }

    // </editor-fold>
}
