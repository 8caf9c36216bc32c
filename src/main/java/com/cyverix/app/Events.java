package com.cyverix.app;

import com.cyverix.util.Debug;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

// Delivers commands to the registered listeners by name: postEvent("commandX") later calls the
// public method commandX() (commandX(param) with a parameter) of every listener that has one, static
// methods included, on the event thread. It also polls the listeners' updateCommandState(Map) and
// enables the commands of the menus and buttons from that map (Commands).
public final class Events {
	private static final int POLL_MILLIS = 200;

	private static final List<Object> s_listeners = new ArrayList<Object>();
	private static Timer s_timer;

	private Events() {
	}

	public static void addListener(Object listener) {
		synchronized (s_listeners) {
			for (Object l : s_listeners) {
				if (l == listener) {
					return;
				}
			}
			s_listeners.add(listener);
			if (s_timer == null) {
				s_timer = new Timer(POLL_MILLIS, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						updateCommandState();
					}
				});
				s_timer.start();
			}
		}
	}

	public static void removeListener(Object listener) {
		synchronized (s_listeners) {
			for (int i = 0; i < s_listeners.size(); i++) {
				if (s_listeners.get(i) == listener) {
					s_listeners.remove(i);
					return;
				}
			}
		}
	}

	public static void postEvent(String command) {
		post(command, new Object[0]);
	}

	public static void postEvent(String command, Object param) {
		post(command, new Object[] { param });
	}

	// Asks every listener for the state of its commands and applies the map to the commands.
	static void updateCommandState() {
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		for (Object listener : listeners()) {
			Method m = findMethod(listener, "updateCommandState", Map.class);
			if (m != null) {
				try {
					m.invoke(listener, map);
				} catch (InvocationTargetException e) {
					Debug.printStackTrace(e.getCause());
				} catch (Exception e) {
					Debug.printStackTrace(e);
				}
			}
		}
		Commands.setCommandState(map);
	}

	private static void post(final String command, final Object[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				dispatch(command, args);
				updateCommandState();
			}
		});
	}

	private static void dispatch(String command, Object[] args) {
		boolean handled = false;
		Set<Method> statics = new HashSet<Method>();
		for (Object listener : listeners()) {
			Method m = findMethod(listener, command, args);
			if (m == null) {
				continue;
			}
			handled = true;
			// a static command is reached through each of its class's listeners: run it once
			if (Modifier.isStatic(m.getModifiers()) && !statics.add(m)) {
				continue;
			}
			try {
				m.invoke(listener, args);
			} catch (InvocationTargetException e) {
				Debug.printStackTrace(command, e.getCause());
			} catch (Exception e) {
				Debug.printStackTrace(command, e);
			}
		}
		if (!handled) {
			Debug.trace("no listener for %1$s", command);
		}
	}

	// A snapshot of the listeners that belong to the active window (or to no window at all): listeners
	// come and go while a command runs, and the views of the other windows must not act.
	private static List<Object> listeners() {
		List<Object> result = new ArrayList<Object>();
		synchronized (s_listeners) {
			result.addAll(s_listeners);
		}
		for (int i = result.size() - 1; i >= 0; i--) {
			Object listener = result.get(i);
			if (listener instanceof Component) {
				TopFrame active = TopFrame.getActiveFrame();
				Window window = listener instanceof Window ? (Window) listener : SwingUtilities.getWindowAncestor((Component) listener);
				if (active != null && window != active) {
					result.remove(i);
				}
			}
		}
		return result;
	}

	// The public method of that name taking exactly these arguments (the parameter type accepts the
	// argument: boxed for primitives, any reference type for null).
	private static Method findMethod(Object listener, String name, Object[] args) {
		for (Method m : listener.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length
					&& (args.length == 0 || accepts(m.getParameterTypes()[0], args[0]))) {
				m.setAccessible(true);
				return m;
			}
		}
		return null;
	}

	private static Method findMethod(Object listener, String name, Class<?> type) {
		for (Method m : listener.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == type) {
				m.setAccessible(true);
				return m;
			}
		}
		return null;
	}

	private static boolean accepts(Class<?> type, Object arg) {
		if (arg == null) {
			return !type.isPrimitive();
		}
		return MethodType.methodType(type).wrap().returnType().isInstance(arg);
	}
}
