package com.cyverix.app;

import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.qtplayer.ClipQueue;
import com.cyverix.media.NativeTranscoder;
import com.cyverix.media.VideoResult;
import com.cyverix.util.Debug;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JPanel;

/**
 * The video player of the playback view. Frames are decoded by the native
 * transcoder on a worker thread and painted in time; all calls come on the
 * AWT event thread and listeners are notified there.
 */
public class VideoCanvas extends JPanel {

	/**
	 * Listeners are notified in the AWT event thread.
	 */
	public interface Listener {
		public void playbackStarted();

		public void playbackStopped();

		public void mediaTimeChanged(double time);
	}

	HashSet<Listener> _listeners = new HashSet<Listener>();
	ExecutorService _worker;

	Item _item;
	String _path;
	volatile int _gen; // counts open/close, so late work for an old movie is dropped
	volatile int _seekGen; // counts seeks, so superseded seeks are skipped
	volatile Player _player; // non-null while playing
	boolean _ended;

	volatile double _duration;
	volatile int _width;
	volatile int _height;

	BufferedImage _image; // the frame shown, guarded by this
	float _time; // seconds, guarded by this
	volatile float _rate = 1f;
	float _level = 1f;
	boolean _mute;
	Rectangle _movieRect;
	Object _interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;

	public VideoCanvas() {
		setBackground(Color.black);
		setOpaque(true);
	}

	public void addListener(Listener listener) {
		_listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		_listeners.remove(listener);
	}

	public void setItem(Item item) {
		if (item != null && item.equals(_item) && _path != null)
			return;
		close();
		_item = item;
		if (item != null)
			open(item.getPath());
	}

	public Item getItem() {
		return _item;
	}

	/**
	 * Load a movie, paused at its start.
	 */
	public void open(String path) {
		close();
		_path = path;
		_interpolation = UserSettings.getBoolean(Main.VIDEOQUALITY_KEY, true)
				? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		final int gen = _gen;
		worker().execute(new Runnable() {
			public void run() {
				VideoResult v = new VideoResult();
				new NativeTranscoder().sniffVideo(path, v);
				Debug.trace("VideoCanvas: " + path + " " + v.width + "x" + v.height + " " + v.duration + "s");
				if (v.width <= 0 || v.height <= 0)
					return;
				BufferedImage image = new BufferedImage(v.width, v.height, BufferedImage.TYPE_INT_RGB);
				System.arraycopy(v.frame, 0, pixels(image), 0, v.width * v.height);
				synchronized (VideoCanvas.this) {
					if (gen != _gen)
						return;
					_duration = v.duration;
					_width = v.width;
					_height = v.height;
					_image = image;
				}
				repaint();
			}
		});
	}

	/**
	 * Release the movie; the canvas stays usable.
	 */
	public void close() {
		boolean wasPlaying = isPlaying();
		synchronized (this) {
			_gen++;
			_player = null;
			_path = null;
			_image = null;
			_time = 0;
			_duration = 0;
			_width = 0;
			_height = 0;
		}
		_ended = false;
		_movieRect = null;
		repaint();
		if (wasPlaying)
			firePlaybackStopped();
	}

	public void cleanupMovies() {
		if (_worker != null) {
			_worker.shutdownNow();
			_worker = null;
		}
	}

	public void play() {
		if (_path == null || isPlaying())
			return;
		synchronized (this) {
			if (_ended)
				_time = 0;
			_ended = false;
			_player = new Player(_path, _time);
		}
		worker().execute(_player);
		firePlaybackStarted();
	}

	public void pause() {
		if (!isPlaying())
			return;
		synchronized (this) {
			_player = null;
		}
		firePlaybackStopped();
	}

	public void togglePlay() {
		if (isPlaying())
			pause();
		else
			play();
	}

	public boolean isPlaying() {
		return _player != null;
	}

	/**
	 * @return the time of the frame shown, in seconds
	 */
	public synchronized float getMediaTime() {
		return _time;
	}

	/**
	 * @return the duration in seconds, 0 if nothing is loaded
	 */
	public double getMediaDuration() {
		if (_duration > 0)
			return _duration;
		return _item == null ? 0 : _item.getTime();
	}

	/**
	 * Seek to the given time in seconds and show that frame, without playing.
	 */
	public void setMediaTime(double seconds) {
		if (_path == null)
			return;
		final double t = Math.max(0, _duration > 0 ? Math.min(seconds, _duration) : seconds);
		final int gen, seek;
		synchronized (this) {
			_time = (float) t;
			_ended = false;
			if (_player != null) {
				_player = new Player(_path, _time);
				worker().execute(_player);
				return;
			}
			gen = _gen;
			seek = ++_seekGen;
		}
		final String path = _path;
		worker().execute(new Runnable() {
			public void run() {
				if (seek != _seekGen || gen != _gen || _width <= 0)
					return;
				int[] buffer = new int[_width * _height];
				NativeTranscoder nt = new NativeTranscoder();
				int r = nt.init(path, null, t, 0, buffer, _width, _height, null);
				try {
					if (r == 0)
						r = nt.oneFrame();
				} finally {
					nt.close();
				}
				synchronized (VideoCanvas.this) {
					if (gen != _gen)
						return;
					if (r == 0)
						System.arraycopy(buffer, 0, pixels(_image), 0, buffer.length);
				}
				repaint();
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						if (gen == _gen)
							fireMediaTimeChanged(t);
					}
				});
			}
		});
	}

	public float getPlaybackRate() {
		return _rate;
	}

	/**
	 * Set the rate (1 or 0.5) used while playing; does not start playback.
	 */
	public void setPlaybackRate(float rate) {
		_rate = rate;
	}

	public float getLevel() {
		return _level;
	}

	public void setLevel(float level) {
		_level = Math.max(0f, Math.min(1f, level));
	}

	public boolean getMute() {
		return _mute;
	}

	public void setMute(boolean mute) {
		_mute = mute;
	}

	public int getOriginalWidth() {
		if (_width > 0)
			return _width;
		return _item != null && _item.getWidth() > 0 ? _item.getWidth() : 640;
	}

	public int getOriginalHeight() {
		if (_height > 0)
			return _height;
		return _item != null && _item.getHeight() > 0 ? _item.getHeight() : 480;
	}

	/**
	 * Scale the video into the given rectangle of the canvas.
	 */
	public void setMovieRect(int x, int y, int width, int height) {
		_movieRect = new Rectangle(x, y, width, height);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Rectangle r = _movieRect != null ? _movieRect : new Rectangle(getSize());
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, _interpolation);
		synchronized (this) {
			if (_image != null)
				g2d.drawImage(_image, r.x, r.y, r.width, r.height, null);
		}
	}

	ExecutorService worker() {
		if (_worker == null) {
			_worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "VideoCanvas");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return _worker;
	}

	static int[] pixels(BufferedImage image) {
		return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	}

	/**
	 * Decodes from a start time and shows each frame when it is due, until it
	 * is no longer the current player or the media ends.
	 */
	class Player implements Runnable {
		final String _file;
		final float _start;

		Player(String path, float start) {
			_file = path;
			_start = start;
		}

		public void run() {
			if (_player != this)
				return;
			int w = _width, h = _height;
			int[] buffer = new int[w * h];
			NativeTranscoder nt = new NativeTranscoder();
			int r = w > 0 ? nt.init(_file, null, _start, 0, buffer, w, h, null) : -1;
			try {
				long wall = 0;
				double anchor = -1;
				float rate = 0;
				while (r == 0 && (r = nt.oneFrame()) == 0) {
					double ts = nt.frameTimestamp();
					if (anchor < 0 || rate != _rate) {
						wall = System.nanoTime();
						anchor = ts;
						rate = _rate;
					}
					long wait = wall + (long) ((ts - anchor) / rate * 1e9) - System.nanoTime();
					if (wait > 0)
						Thread.sleep(wait / 1000000, (int) (wait % 1000000));
					synchronized (VideoCanvas.this) {
						if (_player != this)
							return;
						System.arraycopy(buffer, 0, pixels(_image), 0, buffer.length);
						_time = (float) ts;
					}
					repaint();
				}
			} catch (InterruptedException e) {
				return;
			} finally {
				nt.close();
			}
			Debug.trace("VideoCanvas: playback ended " + r);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (_player == Player.this) {
						_player = null;
						_ended = true;
						firePlaybackStopped();
					}
				}
			});
		}
	}

	void firePlaybackStarted() {
		for (Listener l : new HashSet<Listener>(_listeners))
			l.playbackStarted();
	}

	void firePlaybackStopped() {
		for (Listener l : new HashSet<Listener>(_listeners))
			l.playbackStopped();
	}

	void fireMediaTimeChanged(double time) {
		for (Listener l : new HashSet<Listener>(_listeners))
			l.mediaTimeChanged(time);
	}

	/**
	 * Cut [start, stop] seconds of the source into the destination, reporting
	 * progress to the item and setting its clipCompleteFlag (1 done, 2 error).
	 * 
	 * @return 0 on success, the transcoder's error otherwise
	 */
	public static int saveClipToMovie(String src, String dst, float start, float stop,
			String credits, ClipQueue.ClipWorkItem item) {
		NativeTranscoder nt = new NativeTranscoder();
		int r = nt.init(src, null, start, stop - start, null, 0, 0, dst);
		long shown = 0;
		try {
			while (r == 0 && (r = nt.oneFrame()) == 0) {
				item.percentDone((float) ((nt.frameTimestamp() - start) / (stop - start)));
				// the clip queue polls only once this returns: show the progress meanwhile
				if (System.currentTimeMillis() - shown >= 500) {
					DataModel.get().getStatus().getClipQueue().updateStatus(item);
					shown = System.currentTimeMillis();
				}
			}
		} finally {
			nt.close();
		}
		if (r < 0) {
			Debug.trace("Clipping " + src + " failed: " + r);
			new File(dst).delete();
			item.clipCompleteFlag = 2;
			return r;
		}
		item.clipCompleteFlag = 1;
		return 0;
	}
}
