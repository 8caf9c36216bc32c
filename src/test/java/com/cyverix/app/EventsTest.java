/*
 * Checks that Events.postEvent reaches the listener method named by the command on the event
 * dispatch thread, picks the overload by argument, and drops commands that no listener has. It
 * also checks that a button made by Commands follows the Boolean the listener puts in the
 * command-state map.
 */
package com.cyverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;

import org.junit.Test;

public class EventsTest {
	/**
	 * Each command method records its argument and whether it ran on the event thread.
	 */
	static final List<String> s_calls = new ArrayList<String>();

	// A listener as the program has them: command methods (one static) and a command state.
	public static class Listener {
		Boolean _share;

		public void commandTestPlay() {
			s_calls.add("play " + EventQueue.isDispatchThread());
		}

		public static void commandTestPlay(String path) {
			s_calls.add("play " + path + " " + EventQueue.isDispatchThread());
		}

		public void updateCommandState(Map<String, Boolean> map) {
			map.put("commandFileShare", _share);
		}
	}

	@Test
	public void postedCommandReachesItsMethodAndStateDrivesButtons() throws Exception {
		final Listener listener = new Listener();
		final AbstractButton[] share = new AbstractButton[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				share[0] = Commands.newButton("File.Share", null, null);
				Events.addListener(listener);
			}
		});
		listener._share = Boolean.TRUE;
		Events.postEvent("commandTestPlay");
		Events.postEvent("commandTestPlay", "a.mp4");
		Events.postEvent("commandNobodyHas");
		// An empty invokeAndWait returns only once the events queued before it have run.
		flush();
		assertEquals("[play true, play a.mp4 true]", s_calls.toString());
		assertTrue(share[0].isEnabled());

		// strict: no TRUE in the map, the command is disabled (by the regular poll)
		listener._share = null;
		// Gives the regular poll time to read the new null state.
		Thread.sleep(500);
		flush();
		assertFalse(share[0].isEnabled());
		Events.removeListener(listener);
	}

	private static void flush() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}
}
