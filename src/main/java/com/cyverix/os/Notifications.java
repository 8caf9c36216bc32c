/*
 * Turns native volume mount and unmount callbacks into events for Java listeners, and exposes
 * other native helpers from the "cyverix" library. Adding the first listener calls register() and
 * removing the last calls unregister(), as tracked by registered. The mount and unmount callbacks
 * come in int and String forms. Each form queues a listener dispatch on the AWT event thread and
 * returns 0 at once. deviceArrived likewise defers queryDeviceMount to the event thread.
 */
package com.cyverix.os;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.HashSet;

public class Notifications {
	
	/**
	 * True while native register() is in effect; stops repeated register or unregister calls.
	 */
	private static boolean registered;
	
	static HashSet<VolumeListener> _volumeListeners;
	
	static {
		try {
			// Load the native library.
			System.loadLibrary("cyverix");
		} catch (UnsatisfiedLinkError ex) {
			ex.printStackTrace();
			throw new ExceptionInInitializerError(ex.getMessage());
		}
				
		_volumeListeners = new HashSet<VolumeListener>();
	}

	private static native void register();
	
	private static native void unregister();

	public static native String getRegistryValue(String path, String key);
	
	public static native int registerNativeWindow(Component component, int msg, int flags);

	public static native long findInstance(String windowTitle);

	public static native void activateInstance(long hwnd);
	
	public static native void queryDeviceMount(String path);

	public static void addListener(VolumeListener listener) {
		_volumeListeners.add(listener);
		
		// Only subscribe on first listener.
		if (!registered) {
			registered = true;
			register();
		}
	}
	
	public static void removeListener(VolumeListener listener) {
		_volumeListeners.remove(listener);
		
		// Only unsubscribe after last listener is removed.
		if ((_volumeListeners.size() == 0) && registered) {
			registered = false;
			unregister();
		}
	}

	static int mountEvent(final int volume, final String root, final String label, final int vid, final int pid) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// %04X gives zero-padded upper-case hex, so vid 10 and pid 255 become
				// "USBSTOR\DISK&VID_000A&PID_00FF".
				String pnp = String.format("USBSTOR\\DISK&VID_%04X&PID_%04X", vid, pid);
				// The numeric volume becomes a string id, so listeners see the same id type from
				// both overloads.
				fireMount("" + volume, root, label, pnp);
			}
		});
		
		// Returns before any listener runs, because dispatch is only queued on the event thread.
		return 0;
	}

	static int mountEvent(final String id, final String root, final String label, final String pnp) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				fireMount(id, root, label, pnp);
			}
		});
		
		return 0;
	}

	static int unmountEvent(final int volume) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Converted the same way as in mountEvent, so an unmount id matches the id given
				// for that volume's mount.
				fireUnmount("" + volume);
			}
		});
		
		return 0;
	}

	static int unmountEvent(final String id) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				fireUnmount(id);
			}
		});
		
		return 0;
	}
	
	static void deviceArrived(final String path) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The native query runs on the event thread, not on the thread that reported the
				// device.
				queryDeviceMount(path);
			}
		});
	}
	
	static void fireMount(String id, String root, String label, String pnp) {
		// Dispatch walks a copy, so listeners may add or remove listeners while being notified.
		HashSet<VolumeListener> list = new HashSet<VolumeListener>(_volumeListeners);
		for (VolumeListener listener : list) {
			listener.mount(id, root, label, pnp);
		}
	}

	static void fireUnmount(String id) {
		HashSet<VolumeListener> list = new HashSet<VolumeListener>(_volumeListeners);
		for (VolumeListener listener : list) {
			listener.unmount(id);
		}
	}
}
