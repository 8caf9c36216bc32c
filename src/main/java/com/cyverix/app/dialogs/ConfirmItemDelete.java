/*
 * Asks whether the selected videos should be removed only from the current list or permanently
 * deleted, and returns that choice as a Type. show builds the dialog. The constructor preselects
 * the list-only option and puts both radio buttons in one group so that only one can be selected.
 * The OK listener records the selection in _deleteType before closing. show reads that field only
 * when the dialog reports confirmation and returns null otherwise.
 */
package com.cyverix.app.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ConfirmItemDelete extends DialogBase 
{
    public enum Type { FILE, LABEL }

	private final JRadioButton _deleteFile = new JRadioButton("Permanently delete the selected video(s)");
	private final JRadioButton _deleteFromList = new JRadioButton("Delete the selected video(s) from this list");
	private final ButtonGroup _buttonGroup;
	
	/**
	 * Stays null until OK is pressed, and a cancelled dialog never reads it.
	 */
	private Type _deleteType;
	
	public static Type show()
	{
		ConfirmItemDelete dialog = new ConfirmItemDelete();
		
		if (dialog.show("Confirm Item Delete"))
		{
			return dialog._deleteType;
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
		buttons.add(buttonOk(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// With two grouped buttons, anything other than the permanent option means removal
				// from the list, which maps to LABEL.
				if (_deleteFile.isSelected())
					_deleteType = Type.FILE;
				else
					_deleteType = Type.LABEL;
				ConfirmItemDelete.this.close(true);
			}
		}));
		buttons.add(buttonCancel());
		return buttons;
	}

	@Override
	protected JPanel getContent()
	{
		JPanel panel = new JPanel(new MigLayout("", "[]", "[]rel[]"));
		panel.add(_deleteFromList, "cell 0 0");
		panel.add(_deleteFile, "cell 0 1");
		return panel;
	}

	// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">

    private ConfirmItemDelete()
	{
		_deleteFromList.setSelected(true);
		
		_buttonGroup = new ButtonGroup();
		_buttonGroup.add(_deleteFromList);
		_buttonGroup.add(_deleteFile);
	}
    // </editor-fold>
}
