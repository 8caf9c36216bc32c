/*
 * Passes video details from the native fobs4jmf library to Java listeners. Listeners are kept in
 * one static set, and native registration follows that set: the first add calls register() and
 * removing the last listener calls unregister(). videoDetailsEvent and videoErrorEvent queue their
 * work on the AWT event thread. That work builds the thumbnail and calls each listener, so
 * listeners always run on that thread.
 */
package com.cyverix.os;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.HashSet;
import java.util.Hashtable;

public class Media {
	
	/**
	 * Tracks whether native register() is in effect, so that register and unregister are each
	 * called only once per listener cycle.
	 */
	private static boolean registered;
	
	/**
	 * A HashSet, so adding the same listener twice keeps one entry and a single remove drops it.
	 */
	static HashSet<MediaListener> _mediaListeners;
	
	static {
		try {
			// Load the native FOBS4JMF library.
			System.loadLibrary("fobs4jmf");
		} catch (UnsatisfiedLinkError ex) {
			ex.printStackTrace();
			throw new ExceptionInInitializerError(ex.getMessage());
		}
				
		_mediaListeners = new HashSet<MediaListener>();
	}
	
	private static native void register();
	
	private static native void unregister();

	public static native void fetchVideoDetails(String file);

	public static void addListener(MediaListener listener) {
		_mediaListeners.add(listener);
		
		// Only subscribe on first listener.
		if (!registered) {
			registered = true;
			register();
		}
	}
	
	public static void removeListener(MediaListener listener) {
		_mediaListeners.remove(listener);
		
		// Only unsubscribe after last listener is removed.
		if ((_mediaListeners.size() == 0) && registered) {
			registered = false;
			unregister();
		}
	}

	static void videoDetailsEvent(final String path, final double duration, final int w, final int h, final int[] raster) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
			    // raster must hold at least w*h packed pixels, one int each; a 320x240 thumbnail
			    // needs 76800 ints.
			    final DataBufferInt dbi = new DataBufferInt(raster, (w*h));
			    final DirectColorModel defaultModel = (DirectColorModel) ColorModel.getRGBdefault();
			    // The scanline stride equals w, so rows are packed with no padding, and the
			    // default RGB model's masks read each int as 8-bit ARGB.
			    final WritableRaster writableRaster = Raster.createPackedRaster(dbi, w, h, w, defaultModel.getMasks(), null);
			    final BufferedImage image = new BufferedImage(defaultModel, writableRaster, false, new Hashtable());
			    fireVideoDetails(path, duration, image);
			}
		});
	}

	static void videoErrorEvent(final String path, final String error) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
			    fireVideoError(path, error);
			}
		});
	}
	
	static void fireVideoDetails(String path, double duration, BufferedImage thumbnail) {
		// Iterating over a copy lets a listener add or remove listeners during dispatch without a
		// ConcurrentModificationException.
		HashSet<MediaListener> list = new HashSet<MediaListener>(_mediaListeners);
		for (MediaListener listener : list) {
			listener.videoDetails(path, duration, thumbnail);
		}
	}

	static void fireVideoError(String path, String error) {
		HashSet<MediaListener> list = new HashSet<MediaListener>(_mediaListeners);
		for (MediaListener listener : list) {
			listener.videoError(path, error);
		}
	}
}
