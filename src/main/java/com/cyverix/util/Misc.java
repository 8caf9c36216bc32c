package com.cyverix.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class Misc {
	private Misc() {
	}

	// Runs r once on the event dispatch thread after the delay.
	public static void invokeLater(int delayMillis, final Runnable r) {
		Timer timer = new Timer(delayMillis, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				r.run();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	// Shortens s to at most maxChars, with "..." at the end or, if middle, in the middle.
	public static String ellipsize(String s, int maxChars, boolean middle) {
		if (s == null || s.length() <= maxChars) {
			return s;
		}
		if (maxChars <= 3) {
			return s.substring(0, maxChars);
		}
		int keep = maxChars - 3;
		if (!middle) {
			return s.substring(0, keep) + "...";
		}
		int head = (keep + 1) / 2;
		int tail = keep - head;
		return s.substring(0, head) + "..." + s.substring(s.length() - tail);
	}

	public static JScrollPane createVerticalScrollPane(Component view) {
		return createScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public static JScrollPane createHorizontalScrollPane(Component view) {
		return createScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	private static JScrollPane createScrollPane(Component view, int vertical, int horizontal) {
		JScrollPane pane = new JScrollPane(view, vertical, horizontal);
		pane.setBorder(BorderFactory.createEmptyBorder());
		pane.getViewport().setBackground(view.getBackground());
		return pane;
	}

	// A read-only, transparent HTML label. Its http, https and mailto links open on the desktop.
	public static JEditorPane createReadOnlyLabel(String html) {
		JEditorPane pane = new JEditorPane("text/html", html);
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.setBorder(BorderFactory.createEmptyBorder());
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				URL url = e.getURL();
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && url != null
						&& url.getProtocol().matches("https?|mailto")) {
					try {
						Web.openUrl(url.toString());
					} catch (IOException ex) {
						Debug.printStackTrace(ex);
					}
				}
			}
		});
		return pane;
	}

	// A document-modal dialog that disposes on close and centres itself on its owner (or the screen) when shown.
	public static JDialog createDocumentModalDialog(Frame owner, String title) {
		JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL) {
			// HTML labels wrap only once laid out: measure them again at their laid-out widths.
			@Override
			public void pack() {
				super.pack();
				invalidateAll(getContentPane());
				super.pack();
			}

			@Override
			public void setVisible(boolean visible) {
				if (visible) {
					setLocationRelativeTo(getOwner());
				}
				super.setVisible(visible);
			}
		};
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		return dialog;
	}

	private static void invalidateAll(Container container) {
		container.invalidate();
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				invalidateAll((Container) child);
			}
		}
	}
}
