/*
 * Asks for a video list name in either create or rename mode. Each static entry point builds a
 * dialog in its mode and shows it under its own title. It returns the text field's contents only
 * when show reports true, and null otherwise. The mode flag set in the constructor picks the
 * confirm button in getButtons.
 */
package com.cyverix.app.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AcceptLabel extends DialogBase
	{
	/**
	 * True for rename mode, false for create mode. It is only set by the constructor.
	 */
	private boolean							_isEditing;
	private final JTextField	_label	= new JTextField(24);

	public static String show()
		{
		AcceptLabel al = new AcceptLabel(false);
		if (al.show("Create a List of Videos"))
			{
			// The text comes back exactly as typed. Empty names are not rejected here.
			return al._label.getText();
			}
		return null;
		}

	public static String showEdit()
		{
		AcceptLabel al = new AcceptLabel(true);
		if (al.show("Rename Video List"))
			{
			return al._label.getText();
			}
		return null;
		}

	protected List<JButton> getButtons()
		{
		List<JButton> result = new ArrayList<JButton>();
		if (!_isEditing)
			{
			result.add(buttonCreate(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					close(true);
					}
				}));
			}
		else
			{
			result.add(buttonRename(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					close(true);
					}
				}));
			}
		// Cancel always follows the confirm button, in both modes.
		result.add(buttonCancel());

		return result;
		}

	protected JPanel getContent()
		{
		// Two columns: a trailing-aligned caption, then a field that grows. The top inset is 10
		// and the other sides are 2.
		JPanel result = new JPanel(new MigLayout("fill, ins 10 2 2 2, wrap 2", "[][grow]"));
		result.add(new JLabel("List name:"), "alignx trailing");
		result.add(_label, "growx");

		return result;
		}

	private AcceptLabel(boolean isEditing)
		{
		_isEditing = isEditing;
		}
	}
