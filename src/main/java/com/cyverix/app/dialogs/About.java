package com.cyverix.app.dialogs;

import com.cyverix.app.Main;
import com.cyverix.util.Misc;
import com.cyverix.util.Platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public final class About extends DialogBase
	{
	public static boolean show()
		{
		// Returns whatever the inherited show call reports. The OK button's listener closes with
		// true.
		return new About().show("About " + Main.APPLICATION);
		}

	protected List<JButton> getButtons()
		{
		List<JButton> result = new ArrayList<JButton>();
		result.add(buttonOk(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				close(true);
				}
			}));

		return result;
		}

	protected JPanel getContent()
		{
		JPanel result = new JPanel(new MigLayout("fill, wrap 1", "[]"));
		result.add(infoPane(), "align center");

		return result;
		}

	/**
	 * Builds the body as one HTML string, then wraps it in the read-only label helper.
	 */
	private static JComponent infoPane()
		{
		// Mac is tested before Windows. Any other platform gets the generic label.
		String os = Platform.isMac() ? "Mac OS X" : Platform.isWindows() ? "Win" : "*nix";
		StringBuilder sb = new StringBuilder();
		// The font CSS from getFontCssString goes inside the body's single-quoted inline style.
		// The closing quote appended after it must stay in this order.
		sb.append("<html><body style='padding: 20 20 20 20; ");
		sb.append(getFontCssString());
		sb.append("'>");
		sb.append("<b>").append(Main.APPLICATION).append("</b> for ").append(os).append("<br>");
		sb.append("version : ").append(Main.IMPLEMENTATION_VERSION).append("<br>");
		sb.append("platform : ").append(Platform.getOsVersion()).append("<br>");
		sb.append("java: ").append(" ").append(Platform.getJavaVersion()).append("<br>");
		sb.append("cpu: ").append(Platform.getProcessor()).append("<br>");
		sb.append("<hr>");
		sb.append("Copyright &copy; 2009 Example Media. All rights reserved.");
		sb.append("<br><br>");
		sb.append("<font size=-2>");
		sb.append(Main.APPLICATION).append(" is using code from the following projects:<br>");
		sb.append("FAAC <a href=\"http://www.audiocoding.com/faac.html\">http://www.audiocoding.com/faac.html</a><br>");
		sb.append("FAAD2 <a href=\"http://www.audiocoding.com/faad2.html\">http://www.audiocoding.com/faad2.html</a><br>");
		sb.append("FFmpeg <a href=\"http://ffmpeg.mplayerhq.hu/\">http://ffmpeg.mplayerhq.hu/</a><br>");
		sb.append("Fobs4JMF <a href=\"http://fobs.sourceforge.net/\">http://fobs.sourceforge.net/</a><br>");
		sb.append("JCalendar <a href=\"http://www.toedter.com/en/jcalendar/index.html\">http://www.toedter.com/en/jcalendar/index.html</a><br>");
		sb.append("SQLite <a href=\"http://www.sqlite.org/\">http://www.sqlite.org/</a><br>");
		sb.append("SQLite Java Wrapper <a href=\"http://www.ch-werner.de/javasqlite/\">http://www.ch-werner.de/javasqlite/</a><br>");
		sb.append("MiG Layout <a href=\"http://www.miglayout.com/\">http://www.miglayout.com/</a><br>");
		sb.append("x264 <a href=\"http://www.videolan.org/developers/x264.html\">http://www.videolan.org/developers/x264.html</a><br>");
		sb.append("</font>");

		sb.append("</body></html>");

		JComponent result = Misc.createReadOnlyLabel(sb.toString());
		// Keeps the label out of keyboard focus traversal.
		result.setFocusable(false);
		return result;
		}

	/**
	 * Private, so the dialog is only created through show().
	 */
	private About()
		{
		}

	}
