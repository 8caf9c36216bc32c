package com.cyverix.app.qtplayer;

import com.cyverix.app.Events;
import com.cyverix.app.Icons;
import com.cyverix.app.IdlingEventQueue;
import com.cyverix.app.model.DataEvent;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.os.Media;
import com.cyverix.os.MediaListener;
import com.cyverix.util.Debug;
import com.cyverix.util.Platform;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.ImageIO;

public class Thumbnails {
	// statics
	public static final int WIDTH = 95;
	public static final int HEIGHT = 71;

	// statics - don't query files again that failed before
	static boolean TRACK_FAILURES = true;

	// injected dependencies
	DataModel _dm;
	String _data;

	// members
	HashMap<Item, BufferedImage> _cache = new HashMap<Item, BufferedImage>();
	BufferedImage _placeholder;
	BufferedImage _warning;
	FileReader _fileReader;
	FileWriter _fileWriter;
	FrameGrabber _frameGrabber;

	public Thumbnails(DataModel dm, String data_dir) {
		_dm = dm;
		_data = data_dir;
		// init placeholder
		_placeholder = Icons.asScaledImage(Icons.getImage("videoPlaceholder"),
				Thumbnails.WIDTH, Thumbnails.HEIGHT);
		_warning = Icons.asScaledImage(Icons.getImage("videoWarning"),
				Thumbnails.WIDTH, Thumbnails.HEIGHT);
		// init IO components
		_fileReader = new FileReader();
		_fileWriter = new FileWriter();
		_frameGrabber = new FrameGrabber();
		// register for media events
		Media.addListener(_frameGrabber);
		// register for application events
		Events.addListener(this);
		// start IO
		_fileWriter.startIO();
		_fileReader.startIO();
	}

	void stop() {
		_fileWriter.stopIO();
		_fileReader.stopIO();
	}

	/**
	 * Return the thumbnail image for the given item. If the thumbnail has not
	 * been fetched yet a background job to fetch it will be queued and a
	 * placeholder image will be returned instead.
	 * 
	 * @param item
	 * @return A thumbnail image for the given item or a placeholder image
	 */
	public BufferedImage get(Item item) {
		// if it is in the cache...
		if (_cache.get(item) != null)
			return _cache.get(item);
		// otherwise, queue up background fetch of the thumbnail
		fetchThumbnail(item);
		// alternatively we could return a request token to the caller and
		// then implement DataListener for it
		return _placeholder;
	}

	/**
	 * Same as get(), but always queues a fetch of the thumbnail.
	 * 
	 * @param item
	 * @return The cached image for the given item or a placeholder image.
	 */
	public BufferedImage getFrame(Item item) {
		BufferedImage bi = _cache.get(item);
		// Unlike get(), this refetches even on a cache hit, so a stale cached frame is shown until
		// the new one arrives.
		fetchThumbnail(item);
		return (null != bi ? bi : _placeholder);
	}

	// must be called on the edt!
	void addToCache(Item item, BufferedImage bi) {
		assert EventQueue.isDispatchThread();
		// TODO: test this...
		BufferedImage scaled = new BufferedImage(Thumbnails.WIDTH,
				Thumbnails.HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics g = scaled.getGraphics();
		g.drawImage(bi, 0, 0, Thumbnails.WIDTH, Thumbnails.HEIGHT, null);
		g.dispose();
		// TEST THIS LOGIC!!!:
		// is the memory requirement for a new image the same... when
		// resizing
		// the image, or do we need to re-allocate?
		_cache.put(item, scaled);
		// notify listeners that this item has changed
		_dm.fireDataEvent(item, DataEvent.TYPE_CHANGE, bi);
	}

	// must be called on the edt!
	public void removeFromCache(Item item) {
		assert EventQueue.isDispatchThread();
		_cache.remove(item);
	}

	void fetchThumbnail(Item item) {
		assert EventQueue.isDispatchThread();
		// Only items with a database id and a known duration are read from disk. All others go to
		// the media system.
		if (item.getId() > 0 && item.getTime() > 0
				&& getThumbnailPath(item.getId()).exists()) {
			// grab from filesystem in separate thread
			_fileReader.add(item);
		} else {
			// query underlying media system
			_frameGrabber.query(item);
		}
	}

	BufferedImage loadFromSnapshot(Item item) {
		File fs = getThumbnailPath(item.getId());
		// A snapshot is used only when the item's dimensions are known. An unreadable file is
		// deleted, so the next fetch goes to the frame grabber.
		if (fs.exists() && item.getHeight() > 0 && item.getWidth() > 0) {
			try {
				BufferedImage image = ImageIO.read(fs);
				BufferedImage copy = new BufferedImage(image.getWidth(),
						image.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics g = copy.getGraphics();
				g.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
				g.dispose();
				return copy;
			} catch (Throwable t) {
				// delete the file if it could not be read
				fs.delete();
			}
		}
		return null;
	}

	/**
	 * Files are spread over two directory levels taken from the id's low bits. For example, id
	 * 0x12345 maps to 5/2345/00012345.png.
	 */
	File getThumbnailPath(long id) {
		int dir1 = (int) (id & 0xF);
		int dir2 = (int) (id & 0xFFFF);
		return new File(new File(new File(_data, String.format("%X", dir1)),
			String.format("%04X", dir2)),
			String.format("%08X.png", id));
	}

	void saveImageToFile(Item item, BufferedImage bi) {
		File png = getThumbnailPath(item.getId());
		(new File(png.getParent())).mkdirs();
		try {
			ImageIO.write(bi, "png", png);
		} catch (IOException e) {
		}
	}

	public void commandWindowClose() {
		Debug.trace("commandWindowClose");
		// unregister for events
		Media.removeListener(_frameGrabber);
	}

	class FrameGrabber implements MediaListener {
		// members
		HashMap<String, Item> _items = new HashMap<String, Item>();
		LinkedList<String> _failures = new LinkedList<String>();

		// query underlying media subsystem
		void query(Item item) {
			// calculate normalized path (lower case on Windows)
			String p = item.getFile().getAbsolutePath();
			// The same normalized string keys _items and _failures and is passed to Media, so
			// callbacks can be matched back. A path already pending or failed returns early.
			if (Platform.isWindows()) {
				p = p.toLowerCase();
			}
			// should we try and fetch this file's details again?
			if (TRACK_FAILURES)
				if (_failures.contains(p) || _items.containsKey(p))
					return;
			// not in failure list so reserve it
			_items.put(p, item);
			// fetch details
			Media.fetchVideoDetails(p);
		}

		// delivery call back from platform
		public void videoDetails(String path, double duration, BufferedImage frame) {
			if (_items.containsKey(path)) {
				// recover details from registered items
				Item item = _items.remove(path);
				item.setTime((int) Math.round(duration));
				item.setHeight(frame.getHeight());
				item.setWidth(frame.getWidth());
				// add our non-scaled frame to the cache and inform listeners
				// (causes item thumbnail to be scaled and used for UI)
				addToCache(item, frame);
				// persist item details, frame (only for items stored in the
				// database)
				if (item.getId() > 0) {
					// The frame is written to disk only after the item's details were stored. This
					// way a snapshot is never read back for an item whose dimensions were not
					// saved.
					boolean persist = false;
					try {
						_dm._itemDao.update(item);
						persist = true;
					} catch (SQLite.Exception e) {
						// TODO: explain to user!
						Debug.trace(e.getMessage());
					}
					if (persist)
						_fileWriter.add(new WriterWorkOrder(item, frame));
				}
			}
		}

		// delivery call back from platform
		public void videoError(String path, String error) {
			Debug.trace("error=%s", error);
			// Failures are never removed, so a failed path is not queried again while this object
			// lives. When TRACK_FAILURES is false, failures are neither recorded nor checked.
			if (TRACK_FAILURES)
				_failures.add(path);
			if (_items.containsKey(path)) {
				Item item = _items.remove(path);
				addToCache(item, _warning);
			}
		}
	}

	class FileWriter extends IdlerIO<WriterWorkOrder, WriterWorkOrder> {
		WriterWorkOrder process(WriterWorkOrder order) {
			saveImageToFile(order._item, order._bi);
			return order;
		}

		void result(WriterWorkOrder item, WriterWorkOrder result) {
			assert EventQueue.isDispatchThread();
			// nothing to do!
		}
	}

	static class WriterWorkOrder {
		Item _item;
		BufferedImage _bi;

		WriterWorkOrder(Item item, BufferedImage bi) {
			_item = item;
			_bi = bi;
		}
	}

	class FileReader extends ThreadedIO<Item, BufferedImage> {
		BufferedImage process(Item item) {
			return loadFromSnapshot(item);
		}

		void result(Item item, BufferedImage result) {
			assert EventQueue.isDispatchThread();
			boolean failed = false;
			if (null != result) {
				addToCache(item, result);
			} else {
				failed = true;
			}
			// Missing dimensions force a re-query even when a snapshot was loaded.
			if (item.getWidth() < 1 || item.getHeight() < 1) {
				failed = true;
			}
			// TODO: this won't work like this -- we need to have tried...
			// and failed to find a snapshot at this point in order to know
			if (failed) {
				_frameGrabber.query(item);
			}
		}
	}

	abstract class ThreadedIO<T, R> extends Thread {
		// fields
		final LinkedList<T> _queue = new LinkedList<T>();
		volatile boolean _stop = false;

		// constructor
		ThreadedIO() {
			setPriority(Thread.MIN_PRIORITY);
		}

		abstract R process(T item);

		abstract void result(T item, R result);

		/**
		 * A repeated item moves to the front, so the newest request is served first. notify wakes
		 * the worker.
		 */
		void add(T item) {
			synchronized (_queue) {
				if (_queue.contains(item)) {
					_queue.remove(item);
				}
				_queue.addFirst(item);
				_queue.notify();
			}
		}

		void reportResult(final T t, final R r) {
			// ensure that reporting is done on the UI thread
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					result(t, r);
				}
			});
		}

		public void run() {
			while (!_stop) {
				T t = null;
				R r = null;
				try {
					// wait for data
					synchronized (_queue) {
						while (!_stop && _queue.size() <= 0) {
							// The 1 s timeout lets the loop see _stop, because stopIO sets it
							// without notifying.
							_queue.wait(1000);
						}
						if (_stop)
							return;
						// process runs outside the lock, so add() is never blocked by slow IO.
						t = _queue.removeFirst();
					}
					// do something with it
					r = process(t);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// inform that we are done
				if (null != t)
					reportResult(t, r);
			}
		}

		public void startIO() {
			start();
		}

		/**
		 * This blocks until the worker exits, which can take up to about 1 s plus the item in
		 * progress.
		 */
		public void stopIO() {
			_stop = true;
			try {
				join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * This runs one item per idle tick on the event thread. It returns true while work remains, so
	 * more ticks follow. The queue has no lock because add and idleTick are both reached on the
	 * event thread here. startIO and stopIO do nothing.
	 */
	abstract class IdlerIO<T, R> implements IdlingEventQueue.Idler {
		// fields
		final LinkedList<T> _queue = new LinkedList<T>();

		// constructor
		IdlerIO() {
			EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
			assert q instanceof IdlingEventQueue;
			((IdlingEventQueue) q).addIdler(this);
		}

		abstract R process(T item);

		abstract void result(T item, R result);

		void add(T item) {
			if (_queue.contains(item)) {
				_queue.remove(item);
			}
			_queue.addFirst(item);
		}

		// Idler implementation
		public boolean idleTick() {
			if (_queue.size() > 0) {
				// remove work item
				T t = _queue.removeFirst();
				// do something with it
				R r = process(t);
				// report the result
				result(t, r);
			}
			return _queue.size() > 0;
		}

		public void startIO() {
		}

		public void stopIO() {
		}
	}
}
