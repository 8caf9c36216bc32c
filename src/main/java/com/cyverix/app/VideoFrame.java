/*
 * Shows a video item in a Swing panel. Before playback it paints a thumbnail with an overlaid
 * control bar. Once a JMF Processor is configured and prefetched, its frames go to a
 * Java2DRenderer that is added as the visual child. startPlayback creates the Processor and calls
 * configure; controllerUpdate, always run on the event dispatch thread, then picks the video
 * track, prefetches, applies gain and any pending seek, and tracks the stopped flag from start,
 * stop and end events. Mouse listeners hit-test the Widget set for clicks, hover and volume drags,
 * while updateWidgets lays the widgets out for windowed or full-screen mode and copies the visible
 * ones into the UI set shared with the renderer. Playback changes are reported to registered
 * Listener objects.
 */
package com.cyverix.app;

import com.omnividea.media.renderer.video.Java2DRenderer;
import com.cyverix.app.model.DataEvent;
import com.cyverix.app.model.DataEventListener;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.media.Widget;
import com.cyverix.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashSet;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.MediaTimeSetEvent;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class VideoFrame extends JPanel implements ControllerListener,
//
DataEventListener
{
	/**
	 * Fully transparent colour used as the clear colour, so the time and volume bitmaps are wiped
	 * to alpha 0 before they are redrawn.
	 */
	final static Color _transparent = new Color(0, 0, 0, 0);

	/**
	 * Bounds of _volumeLevel; the slider maps its track linearly onto this range, so the far right
	 * end gives a gain level of 0.8, not 1.
	 */
	final static float VOL_MIN = 0f;

	final static float VOL_MAX = .8f;

	Processor _player;

	Component _visual;

	public final Java2DRenderer _renderer;

	Item _item;

	GainControl _gain;

	Widget _go;

	BufferedImage _timeImage;

	BufferedImage _timeImage_fs;

	Font _timeFont;

	Widget _time;

	Widget _gap0;

	Widget _prev;

	Widget _play;

	Widget _pause;

	Widget _next;

	Widget _gap1;

	Widget _volume_on;

	Widget _volume_off;

	BufferedImage _volumeImage;

	BufferedImage _volumeImageH;

	BufferedImage _volumeBall;

	BufferedImage _volumeImage_fs;

	BufferedImage _volumeImageH_fs;

	BufferedImage _volumeBall_fs;

	Widget _volume;

	Widget _full;

	/**
	 * Widgets that are hit-tested and can be shown. updateWidgets keeps exactly one of
	 * _play/_pause and one of _volume_on/_volume_off in here, and keeps _gap1 only in windowed
	 * mode.
	 */
	HashSet<Widget> _widgets = new HashSet<Widget>();

	Widget _hover; // widget that the cursor is over

	/**
	 * Set obtained from the renderer. updateWidgets rebuilds it under its own lock, and
	 * paintComponent draws it while no video component is shown.
	 */
	final HashSet<Widget> _ui;

	BufferedImage _image;

	MouseListener _mouseListener;

	MouseMotionListener _motionListener;

	/**
	 * True until a StartEvent arrives, and again after a stop, end of media or disposal. It
	 * decides whether the go button shows and whether refreshUI repaints the renderer by hand.
	 */
	boolean _stopped = true;

	boolean _muted = false;

	float _volumeLevel = .4f;

	boolean _inFullScreen = false;

	/**
	 * Set through showPlayerUI so the full control bar stays in the UI set even while the mouse is
	 * outside the panel.
	 */
	boolean _forceUI = false;

	/**
	 * Seek requested before the Processor has finished prefetching; it is applied and cleared on
	 * PrefetchCompleteEvent.
	 */
	Time _seekTime;

	public VideoFrame()
	{
		// Fill layout with zero insets, so the video component added later can grow to the whole
		// panel.
		super(new MigLayout("fill,ins 0"));

		setBackground(new Color(32, 32, 32));

		_renderer = new Java2DRenderer();
		_ui = _renderer.getUIMap();

		// The panel has no size yet, so uih is -31 here and these positions are provisional;
		// updateWidgets recomputes all of them whenever setBounds runs.
		final int uih = this.getHeight() - 31;

		final BufferedImage go = Icons.asBufferedImage(Icons
				.getImage("player-go"));
		_go = new Myget((this.getWidth() - go.getWidth()) / 2,
				(this.getHeight() - go.getHeight()) / 2, "player-go",
				"player-go-h", "player-go", "player-go-h")
		{
			@Override
			public void click(MouseEvent event)
			{
				startPlayback();
			}
		};

		_timeImage = Icons.asBufferedImage(Icons.getImage("player-time"));
		_timeImage_fs = Icons.asBufferedImage(Icons.getImage("fs-time"));
		_timeFont = new Font("Verdana", Font.PLAIN, 10);

		_time = new Myget(1, uih, "player-time", null, "fs-time", null);

		final BufferedImage gap = Icons.asBufferedImage(Icons
				.getImage("player-gap"));

		_prev = new Myget(139, uih, "player-prev", "player-prev-h", "fs-prev",
				"fs-prev-h")
		{
			@Override
			public void click(MouseEvent event)
			{
				// Past the first five seconds the button rewinds the current item; earlier it asks
				// for the previous item. At 7.2 s it seeks to 0, at 3 s it posts commandPlayPrev.
				if ((_player != null)
						&& (_player.getMediaTime().getSeconds() > 5))
				{
					_player.setMediaTime(new Time(0l));
				} else
				{
					Events.postEvent("commandPlayPrev");
				}
			}
		};

		_play = new Myget(187, uih, "player-play", "player-play-h", "fs-play",
				"fs-play-h")
		{
			@Override
			public void click(MouseEvent event)
			{
				startPlayback();
			}
		};

		_pause = new Myget(187, uih, "player-pause", "player-pause-h",
				"fs-pause", "fs-pause-h")
		{
			@Override
			public void click(MouseEvent event)
			{
				pausePlayback();
			}
		};

		_next = new Myget(239, uih, "player-next", "player-next-h", "fs-next",
				"fs-next-h")
		{
			@Override
			public void click(MouseEvent event)
			{
				Events.postEvent("commandPlayNext");
			}
		};

		_gap1 = new Widget(289, uih,

		gap, null, gap, null);

		_volume_on = new Myget(312, uih, "player-volume-on",
				"player-volume-on-h", "fs-volume-on", "fs-volume-on-h")
		{
			@Override
			public void click(MouseEvent event)
			{
				commandToggleMute();
			}
		};

		_volume_off = new Myget(312, uih, "player-mute", "player-mute-h",
				"fs-volume-off", "fs-volume-off-h")
		{
			@Override
			public void click(MouseEvent event)
			{
				commandToggleMute();
			}
		};

		_volumeImage = Icons.asBufferedImage(Icons.getImage("player-volume"));
		_volumeImageH = Icons.asBufferedImage(Icons
				.getImage("player-volume-h"));
		_volumeBall = Icons.asBufferedImage(Icons.getImage("player-handle"));

		_volumeImage_fs = Icons.asBufferedImage(Icons.getImage("fs-volume"));
		_volumeImageH_fs = Icons.asBufferedImage(Icons.getImage("fs-volume-h"));
		_volumeBall_fs = Icons.asBufferedImage(Icons.getImage("fs-ball"));

		_volume = new Myget(347, uih, "player-volume", "player-volume-h",
				"fs-volume", "fs-volume-h");

		_full = new Myget(428, uih, "player-full", "player-full-h", "fs-full",
				"fs-full-h")
		{
			@Override
			public void click(MouseEvent event)
			{
				// Posts the command for the opposite of the current mode.
				if (_inFullScreen)
				{
					Events.postEvent("commandHideFullScreen");
				} else
				{
					Events.postEvent("commandShowFullScreen");
				}
			}
		};

		// _pause and _volume_off are left out at first; updateWidgets swaps them in according to
		// _stopped and _muted.
		_widgets.add(_time);
		_widgets.add(_prev);
		_widgets.add(_play);
		_widgets.add(_next);
		_widgets.add(_gap1);
		_widgets.add(_volume_on);
		_widgets.add(_volume);
		_widgets.add(_full);

		_mouseListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent event)
			{
				// A click is dispatched only when widgetAt finds a hit, which requires an item to
				// be set.
				Widget widget = widgetAt(event);
				if (widget != null)
					widget.click(event);
			}

			@Override
			public void mouseEntered(MouseEvent event)
			{
				updateWidgets();
			}

			@Override
			public void mouseExited(MouseEvent event)
			{
				// Leaving the panel ends any hover highlight. The mouse is then outside, so
				// updateWidgets can drop the control bar from the UI set.
				if (_hover != null)
				{
					_hover.mouseExit();
					_hover = null;
				}
				updateWidgets();
			}

			@Override
			public void mousePressed(MouseEvent event)
			{
				// Pressing, releasing and dragging inside the slider all set the level from the x
				// position, so a single click jumps the handle there.
				if (intersects(event, _volume))
				{
					updateVolumeLevel(event);
				}
			}

			@Override
			public void mouseReleased(MouseEvent event)
			{
				if (intersects(event, _volume))
				{
					updateVolumeLevel(event);
				}
			}
		};

		_motionListener = new MouseMotionAdapter()
		{

			@Override
			public void mouseMoved(MouseEvent event)
			{
				// Hover is handled only on transitions, so mouseEnter/mouseExit fire once per
				// widget crossing and the UI is refreshed only then.
				final Widget widget = widgetAt(event);
				if (widget != _hover)
				{
					if (_hover != null)
						_hover.mouseExit();

					_hover = widget;

					if (_hover != null)
						_hover.mouseEnter();
					refreshUI();
				}
			}

			@Override
			public void mouseDragged(MouseEvent event)
			{
				if (intersects(event, _volume))
				{
					updateVolumeLevel(event);
				}
			}
		};

		// Draws the initial "0:00:00 / 0:00:00" text and the handle at the default level into the
		// widget bitmaps.
		updateTimeWidget();
		updateVolumeWidget();
	}

	/**
	 * Returns null while there is no item, so the controls do nothing until setItem. HashSet order
	 * is unspecified, so overlapping widgets resolve in any order. The go button is checked last
	 * and only while stopped.
	 */
	Widget widgetAt(MouseEvent event)
	{
		if (_item == null)
			return null;
		for (Widget widget : _widgets)
		{
			if (widget.contains(event.getX(), event.getY()))
			{
				return widget;
			}
		}
		if (_stopped && _go.contains(event.getX(), event.getY()))
		{
			return _go;
		}
		return null;
	}

	void updateWidgets()
	{
		if (_inFullScreen)
		{
			// Full screen centres the bar on x = w/2, with offsets from -330 to +221, and places
			// it 78 pixels above the bottom.
			final int w = this.getWidth(), x = w / 2, h = this.getHeight(), y = h - 78;

			_go.setFullscreen(true, (w - _go.get().getWidth()) / 2,
					(h - _go.get().getHeight()) / 2);

			_time.setFullscreen(true, x - 330, y);

			_prev.setFullscreen(true, x - 173, y);

			_play.setFullscreen(true, x - 87, y);

			_pause.setFullscreen(true, x - 87, y);

			_next.setFullscreen(true, x + 9, y);

			_widgets.remove(_gap1);

			_volume_on.setFullscreen(true, x + 96, y);

			_volume_off.setFullscreen(true, x + 96, y);

			_volume.setFullscreen(true, x + 146, y);

			_full.setFullscreen(true, x + 221, y);

		} else
		{
			// Windowed mode centres a 475-pixel bar and places it 31 pixels above the bottom.
			// Width 675 gives x = 100, while any width of 476 or less gives x = 1, so the bar
			// starts at the left edge.
			final int y = this.getHeight() - 31, x = (this.getWidth() - 475) / 2 > 0 ? (this
					.getWidth() - 475) / 2
					: 1;

			_go.setFullscreen(false, (this.getWidth() - _go.get().getWidth())
					/ 2, (this.getHeight() - _go.get().getHeight()) / 2);

			_time.setFullscreen(false, x, y);

			_prev.setFullscreen(false, x + 139, y);

			_play.setFullscreen(false, x + 187, y);

			_pause.setFullscreen(false, x + 187, y);

			_next.setFullscreen(false, x + 239, y);

			// _gap1 is positioned directly rather than through setFullscreen. It is re-added here
			// because full-screen mode removes it.
			_gap1.p().y = y;
			_gap1.p().x = x + 287;
			_widgets.add(_gap1);

			_volume_on.setFullscreen(false, x + 312, y);

			_volume_off.setFullscreen(false, x + 312, y);

			_volume.setFullscreen(false, x + 346, y);

			_full.setFullscreen(false, x + 427, y);
		}

		// Only the action possible now stays hit-testable: play while stopped, pause while
		// playing. The mute pair follows _muted the same way.
		_widgets.remove(_play);
		_widgets.remove(_pause);
		_widgets.add(_stopped ? _play : _pause);
		_widgets.remove(_volume_on);
		_widgets.remove(_volume_off);
		_widgets.add(_muted ? _volume_off : _volume_on);

		// ui map
		if ((_forceUI) || (getMousePosition(true) != null)) // within the
																												// component
																												// bounds?
		{
			// The set is shared with the renderer, so it is cleared and refilled under its lock;
			// code locking the same set never sees it half built.
			synchronized (_ui)
			{
				_ui.clear();
				for (Widget w : _widgets)
				{
					_ui.add(w);
				}
				if (_stopped)
				{
					_ui.add(_go);
				}
			}
		} else
		{
			// Outside the panel only the go button remains, and only while stopped.
			synchronized (_ui)
			{
				_ui.clear();
				if (_stopped)
				{
					_ui.add(_go);
				}
			}
		}

		refreshUI();
	}

	/**
	 * Call this whenever the UI has changed.
	 */
	void refreshUI()
	{
		// Before a player exists the panel repaints itself. While playing nothing is done here;
		// while stopped the renderer is asked to redraw its UI and itself.
		if (_player == null)
		{
			repaint();
		}
		// renderer needs manual repainting if the player is stopped
		else if (_stopped)
		{
			_renderer.repaintUI();
			_renderer.repaint();
		}
	}

	/**
	 * Formats whole seconds as h:mm:ss. For example, 3725 gives min 62, hrs 1, sec 5, so
	 * "1:02:05".
	 */
	static String formatTime(int time)
	{
		final int min = time / 60, hrs = min / 60, sec = time % 60;
		return String.format("%d:%02d:%02d", hrs, min % 60, sec);
	}

	void drawTimeDisplay(BufferedImage target, BufferedImage bgImage,
			boolean inFullscreen, int pos, int len)
	{
		// Redraws the bitmap from scratch: clear to transparent, paint the background, then centre
		// the "pos / len" text.
		Graphics2D g = target.createGraphics();
		g.setBackground(_transparent);
		g.clearRect(0, 0, target.getWidth(), target.getHeight());
		g.drawImage(bgImage, 0, 0, null);

		g.setColor(Color.white);
		g.setFont(_timeFont);

		final String str = String.format("%s / %s", formatTime(pos),
				formatTime(len));

		TextLayout textLayout = new TextLayout(str, g.getFont(), g
				.getFontRenderContext());
		Rectangle2D bounds = textLayout.getBounds();

		Dimension dim = new Dimension((int) Math.ceil(bounds.getWidth()),
				(int) Math.ceil(bounds.getHeight()));

		int x, y;

		// drawString takes a baseline, so y is the top of the text box and the ascent is added
		// below. Windowed mode puts the box at 2/5 of the free height: a target 20 high with text
		// 8 high gives y = 4.
		if (inFullscreen)
		{
			x = (target.getWidth() - dim.width) / 2;
			y = target.getHeight() / 2 - dim.height;
		} else
		{
			x = (target.getWidth() - dim.width) / 2;
			y = (target.getHeight() - dim.height) * 2 / 5;
		}

		g.drawString(str, x, y + textLayout.getAscent());
		g.dispose();
	}

	void updateTimeWidget(int pos, int len)
	{
		// Both the windowed and the full-screen bitmaps are redrawn, so switching modes never
		// shows a stale time.
		drawTimeDisplay(_time.d(), _timeImage, false, pos, len);
		drawTimeDisplay(_time.fs_d(), _timeImage_fs, true, pos, len);
	}

	void updateTimeWidget()
	{
		// Without a player the position is 0, and without an item the length is 0; seconds are
		// rounded to whole numbers.
		updateTimeWidget(_player == null ? 0 : (int) Math.round(_player
				.getMediaTime().getSeconds()), _item == null ? 0
				: _item.getTime());
	}

	void updateVolumeBitmap(BufferedImage target, BufferedImage background,
			BufferedImage ball, int ballX, int ballY)
	{
		Graphics2D g = target.createGraphics();
		g.setBackground(_transparent);
		g.clearRect(0, 0, target.getWidth(), target.getHeight());
		g.drawImage(background, 0, 0, null);
		g.drawImage(ball, ballX, ballY, null);
		g.dispose();
	}

	/**
	 * Maps _volumeLevel to a handle offset inside the slider, then redraws the normal and
	 * highlight bitmaps for both modes.
	 */
	void updateVolumeWidget()
	{
		// volume slider
		final float volmin = VOL_MIN;
		final float volmax = VOL_MAX;
		final float volnorm = _volumeLevel;

		// update volume image
		final float normalizedVolume = (volnorm - volmin) / (volmax - volmin);

		// The usable track starts 5 pixels in and is the image width minus 11; the handle's centre
		// is placed on it. A 91-pixel image at 0.5 gives 5 + 40, minus half the handle width.
		final int dx = 5 + Math.round(normalizedVolume
				* (_volume.get().getWidth() - 11))
				- _volumeBall.getWidth() / 2;
		final int dy = 11;

		updateVolumeBitmap(_volume.d(), _volumeImage, _volumeBall, dx, dy);
		updateVolumeBitmap(_volume.h(), _volumeImageH, _volumeBall, dx, dy);

		// Full screen uses a fixed 45-pixel track and centres the handle vertically on y = 30. At
		// 0.5 this gives 5 + round(22.5) = 28 before half the handle is subtracted.
		final int dx_fs = 5 + Math.round(normalizedVolume * 45)
				- _volumeBall_fs.getWidth() / 2;
		final int dy_fs = 30 - _volumeBall_fs.getHeight() / 2;
		updateVolumeBitmap(_volume.fs_d(), _volumeImage_fs, _volumeBall_fs,
				dx_fs, dy_fs);
		updateVolumeBitmap(_volume.fs_h(), _volumeImageH_fs, _volumeBall_fs,
				dx_fs, dy_fs);

		refreshUI();
	}

	void updateVolumeLevel(MouseEvent event)
	{
		// Inverse of updateVolumeWidget: the x offset inside the slider, less the 5-pixel lead-in,
		// is clamped to the track width and scaled to VOL_MIN..VOL_MAX. In full screen a press 30
		// pixels in gives 25/45 * 0.8 ≈ 0.44.
		final int dx = event.getX() - _volume.x();
		final int bl = 5;
		final int width = _inFullScreen ? 45 : _volume.get().getWidth() - 11;
		int newdx = dx - bl;
		if (newdx < 0)
			newdx = 0;
		if (newdx > width)
			newdx = width;

		_volumeLevel = (float) newdx / width * (VOL_MAX - VOL_MIN) + VOL_MIN;

		if (_volumeLevel < VOL_MIN)
			_volumeLevel = VOL_MIN;

		if (_volumeLevel > VOL_MAX)
			_volumeLevel = VOL_MAX;

		// Without a player the level is only stored; it is applied to the gain control obtained
		// after the next prefetch.
		if (_gain != null)
		{
			_gain.setLevel(_volumeLevel);
		}
		updateVolumeWidget();
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		// Listeners are attached only while the panel is displayable and detached in removeNotify,
		// so a removed panel keeps no DataModel registration.
		this.addMouseListener(_mouseListener);
		this.addMouseMotionListener(_motionListener);
		DataModel.get().addListener(this);
	}

	@Override
	public void removeNotify()
	{
		DataModel.get().removeListener(this);
		this.removeMouseListener(_mouseListener);
		this.removeMouseMotionListener(_motionListener);
		super.removeNotify();
	}

	public void notifyItemImage(Object source, Object param)
	{
		Item item = (Item) source;
		BufferedImage thumb = (BufferedImage) param;

		// Thumbnails for other items are ignored.
		if (item == _item)
		{
			_image = thumb;
			refreshUI();
		}
	}

	@Override
	public void setSize(Dimension d)
	{
		setSize(d.width, d.height);
	}

	@Override
	public void setSize(int width, int height) // override the hight to keep
			// aspect ratio
	{
		// Keeps the item's aspect ratio by deriving the height from the width. For a 640x360 item
		// and width 800, dar 0.5625 gives height 450. Items without positive dimensions keep the
		// requested size.
		if ((_item != null) && (_item.getWidth() > 0) && (_item.getHeight() > 0))
		{
			final double aspectRatio = (double) height / width, dar = (double) _item
					.getHeight() / _item.getWidth();
			if (aspectRatio != dar)
				height = (int) (width * dar);
		}

		super.setSize(width, height);
	}

	@Override
	public void setBounds(Rectangle r)
	{
		this.setBounds(r.x, r.y, r.width, r.height);
	}

	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		// Every bounds change, including those made by the parent's layout, repositions the
		// controls for the new size.
		super.setBounds(x, y, width, height);
		updateWidgets();
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// Once the video component is added, only the default background painting is done here.
		if (_visual != null)
		{
			super.paintComponent(g);
		} else
		{
			Graphics2D g2d = (Graphics2D) g;
			Dimension d = this.getSize();

			if (_image == null)
			{
				Rectangle r = new Rectangle(0, 0, d.width, d.height);
				g2d.setColor(this.getBackground());
				g2d.fill(r);
			} else
			{
				// The thumbnail is stretched to the panel size regardless of its own aspect ratio.
				g2d.drawImage(_image, 0, 0, d.width, d.height, null);
			}

			// Widgets are drawn at their unscaled bitmap size at their current positions.
			for (Widget w : _ui)
			{
				BufferedImage bi = w.get();
				g2d.drawImage(bi, w.x(), w.y(), bi.getWidth(), bi.getHeight(),
						null);
			}
		}
	}

	public void setItem(Item item)
	{
		// The player is disposed even when the same item is set again; that resets playback to
		// stopped without reloading the thumbnail.
		displosePlayer();

		if (_item != item)
		{
			_item = item;

			updateTimeWidget(0, _item == null ? 0 : item.getTime());
			_image = _item == null ? null : DataModel.get().getThumbnails()
					.getFrame(_item);
			updateWidgets();
		}
	}

	public void setFullScreen(boolean inFullScreen)
	{
		_inFullScreen = inFullScreen;
		updateWidgets();
	}

	/**
	 * Removes the visual component, then stops, closes and releases the Processor and drops the
	 * gain control. It leaves _stopped true, so the go button shows again.
	 */
	public void displosePlayer()
	{
		if (_visual != null)
		{
			this.remove(_visual);
			_visual = null;
		}

		if (_player != null)
		{
			_player.stop();
			_player.close();
			_player.removeControllerListener(this);
			_player.deallocate();
			_player = null;
			_gain = null;
		}

		_stopped = true;
	}

	/**
	 * Play the media
	 */
	public void startPlayback()
	{
		// Items without a positive length are never played. The first call only creates the
		// Processor and starts asynchronous configuration, and playback begins from
		// controllerUpdate after prefetching. Later calls restart the existing Processor.
		if ((_item != null) && _item.getTime() > 0)
		{
			if (_player == null)
			{
				try
				{
					// The path becomes a file URL by prefixing "file:". If createProcessor fails,
					// the stack trace is printed and _player stays null, so the next call tries
					// again.
					_player = Manager
							.createProcessor(new MediaLocator(
									new URL("file:" + _item.getPath())));
					_player.addControllerListener(this);
					_player.configure();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else
			{
				_player.start();
			}
		}
	}

	/**
	 * Pause the media
	 */
	public void pausePlayback()
	{
		// Only a running player is stopped; the resulting StopByRequestEvent updates _stopped and
		// the widgets.
		if ((_player != null) && !_stopped)
		{
			_player.stop();
		}
	}

	/**
	 * Get duration
	 */
	public double getMediaDuration()
	{
		// Prefers the player's own duration, then the item's stored length, then 0.
		if (_player != null)
		{
			return _player.getDuration().getSeconds();
		} else if (_item != null)
		{
			return _item.getTime();
		}
		return 0;
	}

	/**
	 * Get media time
	 */
	public double getMediaTime()
	{
		if (_player != null)
		{
			return _player.getMediaTime().getSeconds();
		}
		return 0;
	}

	/**
	 * Set media time
	 */
	public void setMediaTime(double time)
	{
		if (_player != null)
		{
			// A pending _seekTime with a player means prefetching has not finished, so the newer
			// time replaces the pending one. Without a player, the time is stored and playback
			// started so the seek is applied after prefetch.
			if (_seekTime != null)
			{
				_seekTime = new Time(time);
			} else
			{
				_player.setMediaTime(new Time(time));
			}
		} else
		{
			_seekTime = new Time(time);
			startPlayback();
		}
	}

	/**
	 * Updates the time display
	 * 
	 * @param timePos
	 *            Position in seconds
	 * @param timeLen
	 *            Length in seconds
	 */
	public void updateTimeDisplay(double timePos, double timeLen)
	{

		updateTimeWidget((int) Math.round(timePos), (int) Math
				.round(timeLen));
	}

	public void commandToggleMute()
	{
		// Mute state is kept even without a player and applied to the gain control after the next
		// prefetch.
		_muted = !_muted;
		if (_gain != null)
			_gain.setMute(_muted);
		updateWidgets();
	}

	public void showPlayerUI(boolean visible)
	{
		_forceUI = visible;
		updateWidgets();
	}

	/**
	 * {@link ControllerListener} methods
	 * 
	 */
	public void controllerUpdate(final ControllerEvent event)
	{
		Debug.trace(event.getClass().getName());

		// Controller events may arrive on another thread; the call re-posts itself to the event
		// dispatch thread, so all state and Swing changes happen there.
		if (EventQueue.isDispatchThread() == false)
		{
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					controllerUpdate(event);
				}
			});
			return;
		}

		assert (EventQueue.isDispatchThread());

		if (event instanceof ConfigureCompleteEvent)
		{
			// A null content descriptor makes the Processor render its tracks instead of producing
			// an output data stream.
			_player.setContentDescriptor(null);

			// set the video renderer
			TrackControl videoTrack = null;
			// Only the first video-format track gets the renderer. Media without one is disposed,
			// which also sets _stopped.
			for (TrackControl track : _player
					.getTrackControls())
			{
				if (track.getFormat() instanceof VideoFormat)
				{
					videoTrack = track;
					break;
				}
			}
			if (videoTrack == null)
			{
				displosePlayer();
				return;
			}

			try
			{
				videoTrack.setRenderer(_renderer);
			} catch (Throwable e)
			{
				e.printStackTrace();
			}

			// Prefetch is requested even if setRenderer threw.
			_player.prefetch();
		} else if (event instanceof PrefetchCompleteEvent)
		{
			// Prevents a repeated prefetch completion from adding the visual component twice and
			// restarting playback.
			if (_visual != null)
				return;

			// get the gain control
			_gain = (GainControl) _player
					.getControl("javax.media.GainControl");
			if (_gain != null)
			{
				_gain.setMute(_muted);
				_gain.setLevel(_volumeLevel);
			}

			// get the visual component; it's a Java2DRenderer
			_visual = _player.getVisualComponent();
			assert (_renderer.equals(_visual));

			// add the component
			this.add(_visual, "grow,al 50%");

			// The "cyverix.videoquality" setting selects bilinear scaling by default and nearest
			// neighbour when turned off.
			final boolean enhancedQuality = UserSettings.getBoolean(
					"cyverix.videoquality", true);
			_renderer
					.setInterpolationValue(enhancedQuality ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
							: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

			this.validate();

			// start playing
			if (_seekTime != null)
			{
				_player.setMediaTime(_seekTime);
				_seekTime = null;
			} else
			{
				_player.start();
			}
		} else if (event instanceof StartEvent)
		{
			// _stopped decides which of play/pause updateWidgets keeps.
			firePlaybackStarted();
			_stopped = false;
			updateWidgets();
		} else if (event instanceof StopByRequestEvent)
		{
			_stopped = true;
			firePlaybackStopped();
			updateWidgets();
		} else if (event instanceof EndOfMediaEvent)
		{
			// End of media also disposes the Processor, so the next play creates a new one.
			_stopped = true;
			firePlaybackStopped();
			updateWidgets();
			displosePlayer();
		} else if (event instanceof MediaTimeSetEvent)
		{
			// Reports the new media time for each MediaTimeSetEvent, including the seek applied
			// from _seekTime.
			fireMediaTimeChanged(((MediaTimeSetEvent) event)
					.getMediaTime().getSeconds());
		}
	}

	/**
	 * Implementation of {@link DataEventListener}
	 * 
	 */
	public void event(DataEvent event)
	{
		// Only events about the current item matter. A delete clears it, and any other event
		// carrying a BufferedImage replaces the thumbnail and redraws the time text.
		if (_item != null)
		{
			if (_item == event.getSource())
			{
				// the item was removed
				if (event.getType() == DataEvent.TYPE_DELETE)
				{
					displosePlayer();
					setItem(null);
				} else
				{
					if (event.getParam() instanceof BufferedImage)
					{
						_image = (BufferedImage) event.getParam();
						updateTimeWidget();
						refreshUI();
					}
				}
			}
		}
	}

	/**
	 * Hit test against the default bitmap's size at the widget position, exclusive of the right
	 * and bottom edges.
	 */
	static boolean intersects(MouseEvent event, Widget w)
	{
		return event.getX() >= w.p().x
				&& event.getX() < w.p().x + w.d().getWidth()
				&& event.getY() >= w.p().y
				&& event.getY() < w.p().y + w.d().getHeight();
	}

	/**
	 * Widget built from icon names; a null highlight name gives no highlight image. Repaint
	 * requests from the widget go through refreshUI, so they follow the player-state rules.
	 */
	class Myget extends Widget
	{
		public Myget(int x, int y, String defaultImage, String highlightImage,
				String fsDefaultImage, String fsHighlightImage)
		{
			super(x, y, Icons.asBufferedImage(Icons.getImage(defaultImage)),
					highlightImage == null ? null : Icons
							.asBufferedImage(Icons.getImage(highlightImage)),
					Icons.asBufferedImage(Icons.getImage(fsDefaultImage)),
					fsHighlightImage == null ? null : Icons
							.asBufferedImage(Icons.getImage(fsHighlightImage)));
		}

		@Override
		public void repaint()
		{
			refreshUI();
		}
	}

	/**
	 * Listeners are notified in the AWT event thread.
	 * 
	 */
	public interface Listener
	{
		public void playbackStarted();

		public void playbackStopped();

		public void mediaTimeChanged(double time);
	}

	private HashSet<Listener> _listeners = new HashSet<Listener>();

	public void addListener(Listener listener)
	{
		_listeners.add(listener);

	}

	public void removeListener(Listener listener)
	{
		_listeners.remove(listener);
	}

	void firePlaybackStarted()
	{
		// Iterates over a copy, so a listener may add or remove listeners during its callback
		// without breaking the loop.
		for (Listener l : new HashSet<Listener>(_listeners))
		{
			l.playbackStarted();
		}
	}

	void firePlaybackStopped()
	{
		for (Listener l : new HashSet<Listener>(_listeners))
		{
			l.playbackStopped();
		}
	}

	void fireMediaTimeChanged(double time)
	{
		for (Listener l : new HashSet<Listener>(_listeners))
		{
			l.mediaTimeChanged(time);
		}
	}
}
