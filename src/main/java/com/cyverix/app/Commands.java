package com.cyverix.app;

import com.cyverix.util.Platform;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

// The menus and command buttons, built from the "menu." resources (Strings). Every menu item and
// button of a command shares one action, which posts the command and which Events enables or
// disables from the command state map.
public final class Commands {
	private static final Map<String, CommandAction> s_actions = new HashMap<String, CommandAction>();

	private Commands() {
	}

	public static JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		for (String menu : Strings.getString("menubar").split("\\s+")) {
			bar.add(createMenu("menu." + menu));
		}
		return bar;
	}

	public static JToolBar createToolBar(int iconSize) {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.add(newButton("File.Import", toolIcon("btnImportDefault", iconSize), toolIcon("btnImportHighlite", iconSize)));
		tb.add(newButton("File.Share", toolIcon("btnShareD", iconSize), toolIcon("btnShareH", iconSize)));
		tb.add(newButton("File.Email", toolIcon("btnEmailD", iconSize), toolIcon("btnEmailH", iconSize)));
		tb.add(newButton("File.Delete", toolIcon("btnDeleteDefault", iconSize), toolIcon("btnDeleteHighlite", iconSize)));
		return tb;
	}

	// An image button for the command of menu.<key>.command.
	public static AbstractButton newButton(String key, Icon icon, Icon highlightIcon) {
		JButton button = new JButton(getAction(Strings.getString("menu." + key + ".command")));
		button.setIcon(icon);
		button.setRolloverIcon(highlightIcon);
		button.setPressedIcon(highlightIcon);
		button.setToolTipText(Strings.getString("menu." + key + ".tooltip"));
		button.setBorder(null);
		button.setContentAreaFilled(false);
		button.setFocusable(false);
		button.setOpaque(false);
		return button;
	}

	// The locale changed: the menus and toolbars made from now on read the new texts; the actions
	// (and the buttons bound to them) stay.
	public static void reset() {
		ResourceBundle.clearCache();
	}

	// Enabled are the commands the map says TRUE for, and no others.
	static void setCommandState(Map<String, Boolean> map) {
		synchronized (s_actions) {
			for (Map.Entry<String, CommandAction> e : s_actions.entrySet()) {
				e.getValue().setEnabled(Boolean.TRUE.equals(map.get(e.getKey())));
			}
		}
	}

	private static JMenu createMenu(String key) {
		JMenu menu = new JMenu(Strings.getString(key + ".label"));
		String mnemonic = Strings.findString(key + ".mnemonic");
		if (mnemonic != null && !Platform.isMac()) {
			menu.setMnemonic(mnemonic.charAt(0));
		}
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				Events.updateCommandState();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		// a separator goes in only when a shown item follows it
		boolean separator = false;
		for (String item : Strings.getString(key + ".items").split("\\s+")) {
			String itemKey = key + "." + item;
			if ("-".equals(item)) {
				separator = menu.getItemCount() > 0;
			} else if (!(Platform.isMac() && "hide".equals(Strings.findString(itemKey + ".mac")))) {
				if (separator) {
					menu.addSeparator();
					separator = false;
				}
				menu.add(Strings.findString(itemKey + ".items") != null ? createMenu(itemKey) : createMenuItem(itemKey));
			}
		}
		return menu;
	}

	private static JMenuItem createMenuItem(String key) {
		JMenuItem item = new JMenuItem(getAction(Strings.getString(key + ".command")));
		item.setText(Strings.getString(key + ".label"));
		String accelerator = Strings.findString(key + ".accelerator");
		if (accelerator != null) {
			item.setAccelerator(KeyStroke.getKeyStroke(accelerator.replace("shortcut", Platform.isMac() ? "meta" : "ctrl")));
		}
		return item;
	}

	private static CommandAction getAction(String command) {
		synchronized (s_actions) {
			CommandAction action = s_actions.get(command);
			if (action == null) {
				action = new CommandAction(command);
				s_actions.put(command, action);
			}
			return action;
		}
	}

	private static Icon toolIcon(String name, int size) {
		Image image = Icons.getImage(name);
		int w = Math.max(1, image.getWidth(null) * size / image.getHeight(null));
		return new ImageIcon(Icons.asScaledImage(image, w, size));
	}

	private static final class CommandAction extends AbstractAction {
		private final String _command;

		CommandAction(String command) {
			_command = command;
		}

		public void actionPerformed(ActionEvent e) {
			Events.postEvent(_command);
		}
	}
}
