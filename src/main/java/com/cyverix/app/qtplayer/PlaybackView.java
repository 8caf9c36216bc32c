/*
 * Builds a playback screen with a title row holding share, email and delete buttons, a video
 * canvas with a time bar and edit strip beside a metadata panel, and a thumbnail strip whose
 * selection drives the rest. Selecting a thumbnail loads that item into the VideoCanvas, the
 * metadata panel and the title, and resets the time bar. Canvas listener callbacks and a 200 ms
 * timer feed the current media time back into the TimeBar. The command strings given to buttons
 * and to Events.postEvent match the command methods here, and _isClipping switches the bottom
 * strip between edit and clip controls, changes time-bar mouse handling and gates the selection
 * model. Full screen moves the canvas and time bar into a separate undecorated Frame and back,
 * closing and reopening the media around each move while carrying over time, rate, level and mute.
 */
package com.cyverix.app.qtplayer;

import com.cyverix.app.Commands;
import com.cyverix.app.Controller;
import com.cyverix.app.Events;
import com.cyverix.app.Icons;
import com.cyverix.app.Main;
import com.cyverix.app.MainView;
import com.cyverix.app.MetadataPanel;
import com.cyverix.app.ThumbnailView;
import com.cyverix.app.TopFrame;
import com.cyverix.app.VideoCanvas;
import com.cyverix.app.dialogs.ConfirmItemDelete;
import com.cyverix.app.dialogs.ConfirmTitle;
import com.cyverix.app.dialogs.MessageBox;
import com.cyverix.app.model.AllItemsCollection;
import com.cyverix.app.model.CopyQueue;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.IDTransferableFactory;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.ItemCollection;
import com.cyverix.app.model.LabelItemCollection;
import com.cyverix.app.model.WorkItem;
import com.cyverix.app.ui.ImageButton;
import com.cyverix.app.ui.ImageCheckBox;
import com.cyverix.app.ui.ImagePanel;
import com.cyverix.os.FileSystem;
import com.cyverix.util.Debug;
import com.cyverix.util.Misc;
import com.cyverix.util.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.miginfocom.layout.ComponentWrapper;
import net.miginfocom.layout.LayoutCallback;
import net.miginfocom.swing.MigLayout;

/**
 * The playback view.
 *
 */
public class PlaybackView extends JPanel implements MainView, ListSelectionListener,
       VideoCanvas.Listener  {
	/**
	 * Shared fonts; _font10 is used for the thumbnail list and for all TimeBar text.
	 */
	static Font _font10 = new Font("Verdana", Font.PLAIN, 10);
	static Font _font11 = new Font("Verdana", Font.PLAIN, 11);
	/**
	 * Orange used for the lit volume bars in AudioWidget and for the selected clip range in
	 * TimeBar.
	 */
	static final Color _hiliteColor = new Color(247, 147, 30); 


	/**
	 * Determine what player type this is.
	 * @return  QUICKTIME
	 */
	public static Main.Player playerType() {
		return Main.Player.QUICKTIME;
	}


	/**
	 * QuickTime OS-support
	 */
	public static boolean playerSupportsOS() {
		String platform = Platform.getProcessor();
		// Support is refused only on a Mac whose processor string is exactly "ppc"; every other
		// platform reports support.
		if (Platform.isMac() && platform.equals("ppc"))
			return false;
		return true;
	}


	ThumbnailView _list;
	VideoCanvas     _frame; 
	/**
	 * Boxed flag set false in the constructor; it is true only between commandViewClipOpen and
	 * commandViewClipClose and is read by TimeBar, the selection model and updateCommandState.
	 */
	Boolean _isClipping;
	/**
	 * Canvas size saved on entering full screen and put back by commandHideFullScreen.
	 */
	Dimension       _frameSize;
	/**
	 * Non-null only while the full-screen window exists; it blocks a second entry and tells
	 * TimeBar.paintComponent which background to draw.
	 */
	Window          _fullScreen;

	/**
	 * Repeating timer that refreshes the time display; playbackStarted starts it and
	 * playbackStopped stops it.
	 */
	Timer           _timeTimer;

	JPanel _playback;
	TimeBar _timeBar;
	AudioWidget _audioWidget;
	MetadataPanel _meta;
	ClippingControlPanel _clipControls;
	CustomButtonPanel _prevNextEditPanel;
	JTextPane _title;
	
	
	public PlaybackView() {
		// Outer grid: a growing content column plus a fixed 308-pixel column; the rows are the
		// 38-pixel button and title row, the growing playback area, the 18-pixel thumbnail handle
		// and the 150-pixel thumbnail strip.
		super(new MigLayout("fill,ins 0,gap 1",
				"[fill,grow][308:308]",
				"[38:38:]10[fill,grow][18:18:]0[150:150:]"));
		setBackground(Color.black);
		setOpaque(true);
		
		// All three command buttons share cell 1 0 and are right-aligned, in the order share,
		// email, delete.
		add(Commands.newButton("File.Share", 
			Icons.getImageIcon("btnShareD"), 
			Icons.getImageIcon("btnShareH")), "cell 1 0,al right,gap 0 0");
		add(Commands.newButton("File.Email", 
				Icons.getImageIcon("btnEmailD"), 
				Icons.getImageIcon("btnEmailH")), "cell 1 0,al right,gap 5 5");
		add(Commands.newButton("File.Delete",
			Icons.getImageIcon("btnDeleteDefault"),
			Icons.getImageIcon("btnDeleteHighlite")), "cell 1 0,al right,gap 0 15");

		// Create a new attribute set for Title.
		SimpleAttributeSet st = new SimpleAttributeSet();
		StyleConstants.setAlignment(st, StyleConstants.ALIGN_CENTER);
		StyleConstants.setFontFamily(st, "verdana");
		StyleConstants.setBold(st, true);
		StyleConstants.setFontSize(st, 14);

		_title = new JTextPane();
		_title.setBackground(Color.black);
		_title.setForeground(new Color(255, 193, 21));
		_title.setEditable(false);
		// The centred bold style is applied as paragraph attributes over the first 1000 characters
		// of the title document.
		_title.getStyledDocument().setParagraphAttributes(0, 1000, st, false);
		add(_title, "cell 0 0,gap 12");

		_frame = new VideoCanvas();
		// A 1x1 minimum lets MigLayout shrink the canvas freely; its real size comes from the
		// layout callback below.
		_frame.setMinimumSize(new Dimension(1,1));

		// Create a layout for the canvas and controls
		MigLayout playbackLayout = new MigLayout("ins 0,gap 0",
				"[fill,grow]10[288:288:288]",
				"[fill,grow]0[66:66:66]0[44:44:44]");
		// Refits every component except the metadata panel to the selected item's aspect ratio
		// within the parent size minus fixed margins; nothing is changed when that space is empty
		// or nothing is selected.
		playbackLayout.addLayoutCallback(new LayoutCallback() {
			@Override
			public void correctBounds(ComponentWrapper c) {
				Object o = c.getComponent();
				if (o instanceof MetadataPanel)
					return;
				int maxHeight = c.getParent().getHeight()-110;
				int maxWidth = c.getParent().getWidth()-298;
				if (maxHeight <= 0  ||  maxWidth <= 0)
					return;
				Item item = getSelectedItem();
				if (item == null)
					return;
				// Determine the appropriate slope given the data model and the player's default view size.
				// We use this to see if we're more "vertically" or "horizontally" heavy, then apply it to the current player size.
				double itemSlope = 0;
				// Slopes are height over width; when the item reports a zero height or width, the
				// canvas's original movie dimension is used instead.
				double viewportSlope = (double)maxHeight / maxWidth;
				itemSlope = (item.getHeight()==0? (double)_frame.getOriginalHeight() : item.getHeight()) /
				(item.getWidth()==0? (double)_frame.getOriginalWidth() : item.getWidth());
				// Determine the limiting factors, then calculate the opposite dimension with the given slope
				int height = maxHeight;
				int width = maxWidth;
				// Example with maxWidth 702 and maxHeight 500: a 1920x1080 item (slope 0.5625)
				// gets height 394 and keeps width 702, while a 480x640 item (slope 1.333) computes
				// height 936, is capped at 500, and its width becomes 375.
				if (viewportSlope != itemSlope) {
					// Our viewport and our video size won't match. Let's reconcile.
					height = new Double((width*itemSlope)).intValue();
					if (height > maxHeight)
						height = maxHeight;
					if (height == maxHeight)
						width = new Double(height/itemSlope).intValue();
				}
				// The canvas is centred in the column, so 375 pixels in 702 shifts it right by
				// 163, and the movie rectangle is set to fill the new bounds.
				if ( o instanceof VideoCanvas ) {
					Rectangle rect = ((Component)o).getBounds();
					((Component)o).setBounds(rect.x+((maxWidth-width)/2), rect.y, width, height);
					_frame.setMovieRect(0, 0, width, height);
				} else {
					// Other components, the time bar and the button strip, take the video width,
					// keep their own height, and move up by the unused height so they sit directly
					// under the video.
					Rectangle rect = ((JComponent)o).getBounds();
					((JComponent)o).setBounds(rect.x+((maxWidth-width)/2), rect.y-(maxHeight-height), width, rect.height);
				}
			}
		});

		// Fills the clip area black before normal painting, which shows around the canvas when it
		// is narrower or shorter than its cell.
		_playback = new JPanel(playbackLayout) {
			@Override public void paint(Graphics g) {
				g.setColor(Color.black);
				g.fillRect(0, 0, g.getClipBounds().width, g.getClipBounds().height);
				super.paint(g);
			}
		};
		_playback.setBackground(Color.black);
		_playback.setOpaque(true);

		// Create and add the metadata view panel
		_meta = new MetadataPanel(this);
		// Inner grid: the growing video column and a fixed 288-pixel metadata column, with rows
		// for the video, the 66-pixel TimeBar and the 44-pixel button strip. The metadata panel
		// spans all three rows and is skipped by the layout callback, so it keeps its MigLayout
		// bounds.
		_playback.add(_meta, "cell 1 0,sy 3,aligny top");

		_playback.add(_frame, "cell 0 0, aligny top, right");
		_timeBar = new TimeBar();
		// The audio widget belongs to the time bar; this direct reference lets valueChanged copy
		// its level and mute state to each newly loaded item.
		_audioWidget = _timeBar._audioWidget;
		_playback.add(_timeBar, "cell 0 1, grow,right");

		_prevNextEditPanel = new CustomButtonPanel();
		_playback.add(_prevNextEditPanel, "cell 0 2,grow,right");
		add(_playback, "cell 0 1,sx 2,gap 15 15");

		// The clip controls are built once but added only when clipping starts, taking the place
		// of _prevNextEditPanel in cell 0 2.
		_clipControls = new ClippingControlPanel();
		_isClipping = false;

		JPanel arrowHandle = new ImagePanel(Icons.getImage("chevron-up"), new Color(126, 126, 126));
		arrowHandle.setToolTipText("Thumbnail View");
		add(arrowHandle, "cell 0 2,grow,span 2");
		// A left click on the chevron handle posts commandTogglePlayback through Events; other
		// buttons are ignored.
		arrowHandle.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					Events.postEvent("commandTogglePlayback");
				}
			}
		});

		_list = new ThumbnailView(new IDTransferableFactory(), true);
		// Wraps the list's own selection model so that switching videos while a clip range is set
		// asks for confirmation first.
		_list.setSelectionModel(new ClipListSelectionModel(getSelectionModel()));
		_list.setFont(_font10);
		add(Misc.createHorizontalScrollPane(_list), "cell 0 3,grow,span 2");
		_list.addListSelectionListener(this);

		// A double click loads the item under the pointer and starts playing it at once;
		// locationToIndex gives -1 for an empty list, and then nothing happens.
		_list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					int index = _list.locationToIndex(e.getPoint());
					if (index != -1) {
						Item item = (Item) getModel().getElementAt(index);
						_frame.setItem(item);
						_frame.play();
						_timeBar.togglePlay(true);
					}
				}
			}
		});
		_timeTimer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e){
				PlaybackView.this.updateTimeDisplay();
			}});
		_timeTimer.setRepeats(true);

	}

	/**
	 * Listener registration happens when the view is shown, not in the constructor, so
	 * removeNotify can undo it and a view added again registers again.
	 */
	public void addNotify() {
		super.addNotify();
		_frame.addListener(this);
		Events.addListener(this);
		requestFocus();
	}
	
	/**
	 * Closes the current media before detaching from the canvas and from Events, then lets the
	 * component be torn down.
	 */
	public void removeNotify() {
		Events.removeListener(this);
		_frame.close();
		_frame.removeListener(this);
		super.removeNotify();
	}

	/**
	 * Installs a model and selects its first row.
	 */
	public void setModel(ListModel model){
		setModel(model, 0);
	}
	
	/**
	 * Sorts ItemCollection models before they are shown and forces single selection. A negative
	 * startIndex skips both selecting and scrolling, while an empty model skips only the
	 * selection.
	 */
	public void setModel(ListModel model, int startIndex){
		if (model instanceof ItemCollection)
			((ItemCollection)model).sort();
		_list.setModel(model);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (startIndex >=0 && model.getSize() > 0)
			_list.setSelectedIndex(startIndex);
		if (startIndex >= 0)
			_list.ensureIndexIsVisible(startIndex);
	}

	public ListModel getModel(){
		return _list.getModel();
	}

	public ListSelectionModel getSelectionModel(){
		return _list.getSelectionModel();
	}

	/**
	 * Called when the top frame closes; closes the current movie, then has the canvas release its
	 * movies.
	 */
	public void topFrameClosing(){
		_frame.close();
		_frame.cleanupMovies();
	}

	public void setTitledisplay(String newTitle){
	    _title.setText(newTitle);
	}
	
	/**
	 * Retrieve the currently selected item, or null if no items are selected.
	 */
	private Item getSelectedItem() {
		int[] indexes =_list.getSelectedIndices();
		if (indexes.length <= 0 )
			return null;
		// Prefers the anchor row and falls back to the first selected row when the anchor is
		// negative; under single selection both name the same row.
		int index = _list.getAnchorSelectionIndex();
		if (index < 0)
			index = indexes[0];
		return (Item) _list.getModel().getElementAt(index);
	}

	private Rectangle getBoundsForAspectRatio(Component c, int maxWidth, int maxHeight, int width, int height){
		if(!(maxHeight>0 && maxWidth>0)) return null;
		double viewportSlope = (double)maxHeight / maxWidth;
		double itemSlope = (double)height / width;
		int newHeight = maxHeight, newWidth = maxWidth;
		if(viewportSlope != itemSlope){
			newHeight = new Double(maxWidth * itemSlope).intValue();
			if(newHeight > maxHeight)
				newHeight = maxHeight;
			if(newHeight == maxHeight)
				newWidth = new Double(maxHeight / itemSlope).intValue();
		}
		Rectangle bounds = c.getBounds();
		bounds.width = newWidth;
		bounds.height = newHeight;
		return bounds;
	}
	
	/**
	 * Runs on every selection change; the new item is loaded first, and clipping mode, if open, is
	 * closed afterwards, which also resets the markers.
	 */
	public void valueChanged(ListSelectionEvent e) {

		Item item = getSelectedItem();

		if (item == null) {
			_frame.setItem(null);
			_meta.setItem(null);
			_title.setText("");
		}
		else {
			_frame.setItem(item);
			// A new item takes the level and mute state that the audio widget shows, so the
			// controls and playback stay in step.
			_frame.setLevel(_audioWidget.getLevel());
			_frame.setMute(_audioWidget.isMuted());
			_meta.setItem(item);
			_title.setText(item.getTitle());
		}
		if (_isClipping) {
			commandViewClipClose();
		}
		// Every selection returns the time bar to the full 0..1 range and normal speed and redraws
		// it from the new item's time.
		_timeBar.setStart(0);
		_timeBar.setStop(1);
		_timeBar.resetSpeed();
		updateTimeDisplay();
	}

	/**
	 * Reads the canvas's current time; used by the timer, by valueChanged and on stop.
	 */
	public void updateTimeDisplay() {
		updateTimeDisplay(_frame.getMediaTime());
	}
	
	/**
	 * Passes seconds and duration through; TimeBar turns them into a 0..1 playhead position.
	 */
	public void updateTimeDisplay(double seconds) {
		double duration = _frame.getMediaDuration();
		_timeBar.updateTimeDisplay(seconds, duration);
	}

	/**
	 * t is a 0..1 fraction of the bar; for a 120-second movie 0.5 seeks to 60 seconds.
	 */
	public void setMediaTime(double t) {
		_frame.setMediaTime((float)t * _frame.getMediaDuration());
	}

	public void commandShowFullScreen() {
		// Does nothing when full screen is already showing or when no item is selected.
		if(_fullScreen != null || getSelectedItem() == null) return;

		// create a full screen window where we want to show the video
		GraphicsConfiguration graphicsConfig = TopFrame.getActiveFrame().getGraphicsConfiguration();
		// The window is created on the same screen as the active top frame.
		Frame frame = new Frame("", graphicsConfig);
		frame.setUndecorated(true);
		frame.setVisible(false);
		_fullScreen = frame;
		_fullScreen.setBackground(Color.BLACK);
		_fullScreen.setLayout(new BorderLayout());
		
		// 1. video panel where we add the canvas to show the video
		JPanel videoPanel = new JPanel(new MigLayout("fill,ins 0")) {
			@Override
			protected void paintComponent(Graphics go){
				Graphics2D g = (Graphics2D)go;
				g.setBackground(getBackground());
				g.clearRect(0,0,getWidth(),getHeight());
			}
		};
		videoPanel.setBackground(Color.BLACK);
		videoPanel.setOpaque(true);
		videoPanel.setVisible(true);
		_fullScreen.add(videoPanel, BorderLayout.CENTER);
		
		// Fit the video to the screen, leaving room for the time bar
		Rectangle screenBounds = graphicsConfig.getBounds();
		// On a Mac the screen area is cut to the maximum window bounds, which leaves out screen
		// insets.
		if (Platform.isMac())
			screenBounds = screenBounds.intersection(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		Item item = getSelectedItem();
		// vidSlope here is width over height, the inverse of the slope the layout callback uses.
		double vidSlope = (item.getWidth()==0? (double)_frame.getOriginalWidth() : item.getWidth()) /
			(item.getHeight()==0? (double)_frame.getOriginalHeight() : item.getHeight());
		// Example on a 1920x1080 screen with a 1280x720 item and a 66-pixel time bar: newheight is
		// 1080, leaving 0 pixels, so it drops to 1080 - 132 = 948 and the width becomes 1685.
		int newheight = (int) Math.round(screenBounds.getWidth() * (1.0/vidSlope));
		if ((screenBounds.height - newheight) < _timeBar.getHeight()) {
			// Oops. Too big.
			newheight = screenBounds.height - _timeBar.getHeight() * 2;
		}
		Dimension videoNewSize = new Dimension((int) Math.round(newheight * vidSlope), newheight);

		// Only the width is clamped to the screen here.
		if (videoNewSize.width > (int)screenBounds.getWidth())
			videoNewSize.width = (int)screenBounds.getWidth();

		// Equal min, preferred and max sizes pin the canvas to the computed size, centred in the
		// panel; %% yields a literal percent sign.
		String constraint =
			String.format("w %d:%d:%d,h %d:%d:%d,al 50%%",
				videoNewSize.width, videoNewSize.width, videoNewSize.width,
				videoNewSize.height, videoNewSize.height, videoNewSize.height
			);

		// Save the player state so it can be restored after reopening the video
		boolean muted = _frame.getMute();
		// Player state is read before close because it is applied again once the media is reopened
		// in the new window.
		float volume = _frame.getLevel();
		boolean isPlaying = _frame.isPlaying();
		_frameSize = _frame.getSize();
		float mediaTime = _frame.getMediaTime();
		float playbackRate = _frame.getPlaybackRate();
		_frame.close();
		
		// Now remove the player from the playback view and attach to the full-screen view
		_playback.remove(_frame);
		// The same canvas object moves between parents; its size is set before it joins the
		// full-screen panel.
		_frame.setSize(videoNewSize);
		videoPanel.add(_frame, constraint);
		
		// 2. control panel with media control buttons
		JPanel ctrlPanel = new JPanel(new MigLayout("fill,ins 0")) {
			@Override
			protected void paintComponent(Graphics go){
				Graphics2D g = (Graphics2D)go;
				g.setBackground(getBackground());
				g.clearRect(0,0,getWidth(),getHeight());
			}
		};
		ctrlPanel.setBackground(Color.BLACK);
		ctrlPanel.setOpaque(true);
		ctrlPanel.setVisible(true);
		_fullScreen.add(ctrlPanel, BorderLayout.SOUTH);
		
		// The time bar keeps its current on-screen size in full screen; the "!" form fixes both
		// dimensions.
		String constraint2 = String.format("w %d!, h %d!, al 50%%", _timeBar.getWidth(), _timeBar.getHeight());
		_playback.remove(_timeBar);
		// Swaps the time bar's full-screen button for the minimise button.
		_timeBar.setFullScreen(true);
		ctrlPanel.add(_timeBar, constraint2);

		// Any click on the window or the Escape key leaves full screen, and Space toggles playback
		// on the canvas.
		_fullScreen.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				commandHideFullScreen();
			} });
		_fullScreen.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					commandHideFullScreen();
				else if (e.getKeyCode() == KeyEvent.VK_SPACE)
					_frame.togglePlay();
			} });
		// The window must be focusable for its key listener to get Escape and Space; focus is
		// requested once it is visible.
		_fullScreen.setFocusable(true);
		// show the window on full screen
		TopFrame.getActiveFrame().setVisible(false);
		// The main frame is hidden while full screen shows and made visible again first thing in
		// commandHideFullScreen.
		_fullScreen.setVisible(true);
		_fullScreen.requestFocus();

		// Re-open the video to continue playback
		_frame.open(item.getPath());
		// The media is reopened only after the canvas sits in the visible window, then the saved
		// time, rate, level and mute are applied in that order.
		_frame.setMediaTime(mediaTime);
		_frame.setPlaybackRate(playbackRate);
		_frame.setLevel(volume);
		_frame.setMute(muted);

		((Frame)_fullScreen).setExtendedState(Frame.MAXIMIZED_BOTH);

		// Play resumes only if the movie was playing before the move; the play/pause button is set
		// to match either way.
		_timeBar.togglePlay(isPlaying);
		if (isPlaying)
			_frame.play();
	}

	public void commandHideFullScreen() {
		// With no full-screen window there is nothing to restore.
		if (_fullScreen == null) {
			return;
		}

		TopFrame.getActiveFrame().setVisible(true);
		// Save the player state so it can be restored after reopening the video
		boolean muted = _frame.getMute();
		float volume = _frame.getLevel();
		boolean isPlaying = _frame.isPlaying();
		// Pausing before reading the media time keeps the saved position where the movie stopped.
		_frame.pause();
		float mediaTime = _frame.getMediaTime();
		float playbackRate = _frame.getPlaybackRate();
		_frame.close();
		// remove the canvas from the full screen window
		_frame.getParent().remove(_frame);
		// The canvas leaves whichever full-screen panel holds it and gets back its pre-full-screen
		// size before returning to cell 0 0 of _playback.
		_fullScreen.remove(_timeBar);
		_timeBar.setFullScreen(false);
		_frame.setSize(_frameSize);
		// add the canvas to original frame
		_playback.add(_frame, "cell 0 0, bottom, right");
		// The time bar returns to cell 0 1, and the selected item is reopened, so getSelectedItem
		// must not be null at this point.
		_playback.add(_timeBar, "cell 0 1, grow,right");
		// Reopen the video to continue from where we started
		_frame.open(getSelectedItem().getPath());
		_frame.setMediaTime(mediaTime);
		_frame.setPlaybackRate(playbackRate);
		_frame.setLevel(volume);
		_frame.setMute(muted);
		// validate lays out _playback again, which runs the aspect-ratio callback on the returned
		// canvas.
		validate();
		_timeBar.togglePlay(isPlaying);
		if (isPlaying)
			_frame.play();
		// The window is disposed last, and _fullScreen becomes null only after reopening, so any
		// TimeBar paint during this method still uses the full-screen background.
		_fullScreen.dispose();
		_fullScreen = null;
	}

	/**
	 * VideoCanvas.Listener callbacks: time is polled while playing, refreshed once more on stop,
	 * and the stop also puts the play button back.
	 */
	public void playbackStarted() {
		_timeTimer.start();
	}
	
	public void playbackStopped() {
		_timeTimer.stop();
		updateTimeDisplay();
		_timeBar.togglePlay(false);
	}
		
	/**
	 * Pushes a time reported by the canvas straight to the display.
	 */
	public void mediaTimeChanged(double value) {
		updateTimeDisplay(value);
	}

	/**
	 * Swaps the edit strip for the clip controls and disables the metadata panel; calls made while
	 * already clipping do nothing.
	 */
	public void commandViewClipOpen() {
		Debug.trace("commandViewClipOpen");
		if(!_isClipping){
			_playback.remove(_prevNextEditPanel);
			_playback.add(_clipControls, "cell 0 2,grow,right");
			_isClipping = true;
			_meta.setEnabled(false);
			validate();
			repaint();
		}
	}

	/**
	 * Reverses commandViewClipOpen and resets the markers to the full range; valueChanged calls
	 * it, and commandEditFinish posts it.
	 */
	public void commandViewClipClose() {
		Debug.trace("commandViewClipClose");
		if(_isClipping){
			_isClipping = false;
			_playback.remove(_clipControls);
			_playback.add(_prevNextEditPanel, "cell 0 2,grow,right");
			_meta.setEnabled(true);
			_timeBar.setStart(0);
			_timeBar.setStop(1);
			validate();
			repaint();
		}
	}

	/**
	 * Each play or pause command also swaps the time bar's button so it offers the opposite
	 * action.
	 */
	public void commandPlayStart() {
		Debug.trace("commandPlayStart called");
		_frame.play();
		_timeBar.togglePlay(true);
	}

	public void commandPlayPause() {
		Debug.trace("commandPlayPause called");
		_frame.pause();
		_timeBar.togglePlay(false);
	}

	/**
	 * Mute commands reach the canvas only; the audio widget swaps its own icon in its click
	 * handlers.
	 */
	public void commandMute() {
		_frame.setMute(true);
	}

	public void commandUnmute() {
		_frame.setMute(false);
	}

	/**
	 * Stores the current time as a 0..1 fraction; durations of 0.01 s or less are skipped so no
	 * near-zero division happens. Example: 45 s into a 180 s movie sets start to 0.25.
	 */
	public void commandEditSetStart() {
		double duration = _frame.getMediaDuration();
		double currtime = _frame.getMediaTime();
		if (duration > 0.01) {
			_timeBar.setStart(currtime/duration);
		}
	}

	public void commandEditSetStop() {
		double duration = _frame.getMediaDuration();
		double currtime = _frame.getMediaTime();
		if (duration > 0.01) {
			_timeBar.setStop(currtime/duration);
		}
	}

	/**
	 * Turns the markers back into seconds, so 0.25 and 0.5 of a 120 s movie give 30 s to 60 s.
	 * Nothing is queued for a movie under 1 second, a range under 1 second, or a cancelled title
	 * dialog.
	 */
	public void commandEditFinish () {
		Item item = (Item) _list.getSelectedValue();
		if (item == null) {
			return;
		}
		double duration = _frame.getMediaDuration();
		double starttime = duration * _timeBar.getStart();
		double stoptime = duration * _timeBar.getStop();

		if (duration < 1 || (stoptime - starttime) < 1)
			return;

		String title = ConfirmTitle.confirmTitle(item.getTitle());
		if (title == null) {
			return;
		}

		// When the list shows a label collection, its name goes with the clip job as the folder;
		// otherwise the folder is empty.
		ListModel model = _list.getModel();
		String folder = "";
		if(model instanceof LabelItemCollection){
			folder = ((LabelItemCollection)model).getName();
		}
		// Queues the clip, resets the markers, then posts commandViewClipClose through Events
		// instead of calling it directly.
		DataModel.get().getStatus().getClipQueue().add(item, title, folder, starttime, stoptime, _clipControls.isCreditsPageEnabled());
		_timeBar.setStart(0);
		_timeBar.setStop(1);
		Events.postEvent("commandViewClipClose");
	}

	/**
	 * Share and delete need a selected item, email also needs a platform id above zero, and all
	 * three are off while clipping.
	 */
	public void updateCommandState(Map<String,Boolean>m) {
		Item item = (_list.getSelectedIndices().length > 0)?
			(Item) _list.getSelectedValue(): null;
		m.put("commandFileShare", (item != null) && !_isClipping? Boolean.TRUE: Boolean.FALSE);
		m.put("commandFileEmail",
				(item != null) && (item.getPlatformId()>0)  && !_isClipping? Boolean.TRUE: Boolean.FALSE);
		m.put("commandFileDelete", item != null && !_isClipping);
	}

	public void commandFileShare() {
		Debug.trace("commandFileShare");
		// Clears the global focus owner before the selection is handed to the controller.
		KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		fm.clearGlobalFocusOwner();
		Controller.commandFileShare(_list.getSelectedValues());
	}

	public void commandFileEmail() {
		Debug.trace("commandFileEmail");
		Controller.commandFileEmail(_list.getSelectedValues());
	}

	/**
	 * The whole delete is refused if any selected item has a clip or copy job that is queued or in
	 * progress; the scan stops at the first such item.
	 */
	public void commandFileDelete() {
		Debug.trace("commandFileDelete");
		Object[] values = _list.getSelectedValues();
		// The last selected row is recorded before deletion and used to pick the row to select
		// afterwards.
		int highindex = _list.getMaxSelectionIndex();
		boolean canDelete = true;
		if(values.length > 0){
			CopyQueue q = DataModel.get().getStatus().getCopyQueue();
			WorkItem w;
			ClipQueue r = DataModel.get().getStatus().getClipQueue();
			for(Object o: values){
				Item item = (Item)o;
				w = r.getElementBySrcItem(item);
				if(w != null){
					if(w.getStatus() == WorkItem.Status.QUEUED || 
							w.getStatus() == WorkItem.Status.PROGRESS ){
						canDelete = false;
						break;
					}
				}
				w = q.getElementBySrcItem(item);
				if(w != null){
					if(w.getStatus() == WorkItem.Status.QUEUED || 
							w.getStatus() == WorkItem.Status.PROGRESS ){
						canDelete = false;
						break;
					}
				}
			}
		}
		if (values.length > 0 && canDelete) {
			ListModel model = DataModel.get().getSelectedFolder();
			boolean reallyDelete = true;
			ConfirmItemDelete.Type deletetype = null;

			// In the all-items folder a delete removes the file after a yes/no confirmation; other
			// folders ask which kind of delete to do, and a null answer cancels.
			if (model instanceof AllItemsCollection) {
				reallyDelete = MessageBox.showConfirmItemDelete();
				deletetype = ConfirmItemDelete.Type.FILE;
			} else {
				deletetype = ConfirmItemDelete.show();
				reallyDelete = (deletetype != null);
			}

			if (reallyDelete) {
				// A FILE delete closes the item if the canvas is showing it, removes it from the
				// item store and trashes or deletes its file; an SQLite failure on one item is
				// reported and the loop goes on to the next.
				if (ConfirmItemDelete.Type.FILE.equals(deletetype)) {
					for (Object o : values) {
						try {
							Item item = (Item) o;
							if (item.equals(_frame.getItem())) {
								_frame.close();
							}
							DataModel.get().getItems().delete(item);
							FileSystem.trashOrDelete(item.getFile());
						} catch(SQLite.Exception ex) {
							Debug.printStackTrace(ex);
							MessageBox.showInfo("Delete Failed", "Could not delete " + ((Item) o).getFile().getName() + ".");
						}			
					}
				} else if (model instanceof LabelItemCollection) {
					// Any other choice inside a label folder only takes the items out of that
					// label, leaving the files and the item store alone.
					for (Object o : values) {
						Item item = (Item) o;
						if (item.equals(_frame.getItem())) {
							_frame.close();
						}
						((LabelItemCollection)model).remove(item);
					}			
				}
				// Selection moves to the row after the old last selected one. Example: with
				// highindex 4 and 10 rows left, row 5 is selected; with 5 rows left, 4 + 1 >= 5,
				// so highindex becomes 2 and row 3 is selected.
				int size = _list.getModel().getSize();
				if (highindex + 1 >= size)
					highindex = size-3;
				_list.setSelectedIndex(highindex + 1);
			}
		}
		else if (!canDelete) {
			// Shown only when a queued or running job blocked the delete; an empty selection does
			// nothing at all.
			MessageBox.showInfo("Delete Cancelled", "You may not delete a video that is being clipped or imported.");
		}
	}

	// TODO: Implement frame stepping functions
	public void moveOneFrameBack() {
		System.out.println("TODO: Handle frame stepping");
	}

	public void moveOneFrameForward() {
		System.out.println("TODO: Handle frame stepping");
	}

	/**
	 * Rounds to whole seconds and prints h:mm:ss with hours unbounded. Example: 3725.4 s gives
	 * 3725 s, 62 min and 1 h, so "1:02:05".
	 */
	String formatTime (double t) {
		int secs = (int) Math.round(t);
		int mins = secs / 60;
		int hrs = mins / 60;
		return String.format("%d:%02d:%02d", hrs, mins % 60, secs % 60);
	}

	/**
	 * Panel behind the clip edit button, drawn with full width bevel images.
	 *
	 */
	class CustomButtonPanel extends JPanel {

		final Color _bgColor = Color.BLACK;
		final Color _disabledColor = new Color(15, 15, 16, 219);
		final Color _trimColor = new Color(41, 41, 41);
		BufferedImage _barLeft;
		BufferedImage _barRight;

		/**
		 * A column on the right holds the edit button, which carries commandViewClipOpen; the
		 * growing left column stays empty.
		 */
		CustomButtonPanel() {
			super(new MigLayout("fill,ins 0,gap 0", "[fill,grow][66:]8", "[44:44:44]"));

			_barLeft = Icons.asBufferedImage(Icons.getImage("clip-back-left-bottom"));
			_barRight = Icons.asBufferedImage(Icons.getImage("clip-back-right-bottom"));
			add(new ImageButton(Icons.getImage("clip-edit-btn"), Icons.getImage("clip-edit-btn-h"), _bgColor, "commandViewClipOpen"), "cell 1 0, align center");
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Bevel images sit at the bottom corners, black fills the space between them, and trim
			// lines in _trimColor run along the bottom and both sides, all measured from the clip
			// bounds.
			Rectangle r = g.getClipBounds();
			g.drawImage(_barLeft, 0, r.height - _barLeft.getHeight(), null);
			g.drawImage(_barRight, getWidth() - _barRight.getWidth(), r.height - _barRight.getHeight(), null);
			g.setColor(_bgColor);
			int w = r.width - (_barLeft.getWidth() + _barRight.getWidth());
			g.fillRect(_barLeft.getWidth(), 0, w, getHeight());
			
			// Draw outline at bottom of playback
			g.setColor(_trimColor);
			g.fillRect(_barLeft.getWidth(), r.height-1, w, 3);
			g.fillRect(0, 0, 1, r.height - _barLeft.getHeight());
			g.fillRect(r.width-1, 0, 3, r.height - _barRight.getHeight());

			paintChildren(g);
		}
	}
	
	/**
	 * Panel with the clip cancel and save buttons, drawn with full width bevel images.
	 *
	 */
	class ClippingControlPanel extends JPanel {

		final Color _bgColor = Color.BLACK;
		final Color _trimColor = new Color(41, 41, 41);
		BufferedImage _barLeft;
		BufferedImage _barRight;
		ImageCheckBox _credits;
		
		/**
		 * Cancel and save-as are pushed to the right edge and carry commandViewClipClose and
		 * commandEditFinish.
		 */
		ClippingControlPanel() {
			super(new MigLayout("fill,ins 0,gap 0", "[fill,grow]", "[44:44:44]"));

			_barLeft = Icons.asBufferedImage(Icons.getImage("clip-back-left-bottom"));
			_barRight = Icons.asBufferedImage(Icons.getImage("clip-back-right-bottom"));
			add(new ImageButton(Icons.getImage("clip-cancel"), Icons.getImage("clip-cancel-h"), _bgColor, "commandViewClipClose"), "cell 0 0, gapleft push");
			add(new ImageButton(Icons.getImage("clip-save-as"), Icons.getImage("clip-save-as-h"), _bgColor, "commandEditFinish"), "cell 0 0, gapleft rel, gapright 8");

		}
		
		public boolean isCreditsPageEnabled(){
			return false;
		}
		
		public void setCreditsPageEnabled(boolean enabled){
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			// Paints the same bevel, fill and trim as CustomButtonPanel so the two strips match
			// when they are swapped.
			Rectangle r = g.getClipBounds();
			g.drawImage(_barLeft, 0, r.height - _barLeft.getHeight(), null);
			g.drawImage(_barRight, getWidth() - _barRight.getWidth(), r.height - _barRight.getHeight(), null);
			g.setColor(_bgColor);
			int w = r.width - (_barLeft.getWidth() + _barRight.getWidth());
			g.fillRect(_barLeft.getWidth(), 0, w, getHeight());
			
			g.setColor(_trimColor);
			g.fillRect(_barLeft.getWidth(), r.height-1, w, 3);
			g.fillRect(0, 0, 1, r.height - _barLeft.getHeight());
			g.fillRect(r.width-1, 0, 3, r.height - _barRight.getHeight());

			paintChildren(g);
		}
	}

	/**
	 * Shows one speed button at a time; clicking it moves to the next entry in _rates and applies
	 * that rate to the canvas.
	 */
	class SpeedButtonWidget extends JPanel {
		private final static int NORMAL_SPEED = 0;
		private int _curButton;
		private ImageButton[] _buttons;
		private float[] _rates;
		
		public SpeedButtonWidget() {
			super(new MigLayout("fill, ins 0, gap 0"));
			setOpaque(true);
			// Create a list buttons and rate indexes
			_buttons = new ImageButton[2];
			// _buttons and _rates are parallel arrays indexed by _curButton: index 0
			// (NORMAL_SPEED) is 1x and index 1 is 0.5x.
			_rates = new float[2];
			
			ImageButton normal = new ImageButton(Icons.getImage("player-speed-1x"), Icons.getImage("player-speed-1x-h"), Color.BLACK, "");
			_buttons[0] = normal;
			ImageButton half = new ImageButton(Icons.getImage("player-speed-0.5x"), Icons.getImage("player-speed-0.5x-h"), Color.BLACK, "");
			_buttons[1] = half;

			// Click on the button changes its state.
			MouseAdapter mouseListener = new MouseAdapter() {
				@Override public void mouseClicked(MouseEvent e) {
					// Cycling example: from 0 the next is 1, half speed; from 1 the next, 2,
					// exceeds the last index and wraps to 0.
					int nextButton = _curButton + 1;
					if (nextButton > _buttons.length - 1)
						nextButton = NORMAL_SPEED;
					// Change the button in the widget
					SpeedButtonWidget.this.remove(_buttons[_curButton]);
					// The outgoing button's hover highlight is cleared before it is removed, so it
					// does not come back lit.
					_buttons[_curButton].hilight(false);
					_curButton = nextButton;
					SpeedButtonWidget.this.add(_buttons[_curButton]);
					SpeedButtonWidget.this.validate();
					SpeedButtonWidget.this.repaint();
					// Change the playback rate
					_frame.setPlaybackRate(_rates[_curButton]);
				}
			};
			for (ImageButton b : _buttons)
				b.addMouseListener(mouseListener);
			_rates[0] = 1.0f;
			_rates[1] = 0.5f;
			_curButton = NORMAL_SPEED;
			add(_buttons[_curButton]);
		}
		
		/**
		 * Returns to 1x and is called through resetSpeed on each new selection. When already at
		 * normal speed it returns without touching the canvas rate.
		 */
		public void reset() {
			if (_curButton == NORMAL_SPEED)
				return;
			remove(_buttons[_curButton]);
			_buttons[_curButton].hilight(false);
			_curButton = NORMAL_SPEED;
			add(_buttons[_curButton]);
			validate();
			_frame.setPlaybackRate(_rates[0]); // Normal speed
		}
	}

	/**
	 * Mute toggle plus seven volume bars; _curVol and _isMuted hold the state that valueChanged
	 * copies to each newly loaded item.
	 */
	class AudioWidget extends JPanel {

		final int _numBars = 7;
		final int _barHeight = 15;
		final int _barWidth = 4;
		final int _interBarSpace = 2;
		final Color _grayColor = new Color(105,105,105);
		final Color _bgColor = Color.BLACK;

		ImageButton _muteButton, _unmuteButton, _muteUnmuteButton;
		int _mouseX = -1;
		boolean _isMuted = false;
		float _curVol = (float)1.0; // Full power!

		public AudioWidget() {
			super(new MigLayout("fill, ins 0", "[10:]3[45:]", "[15:]"));
			setOpaque(true);

			// The speaker-on button, when clicked, marks the widget muted and swaps itself for the
			// speaker-off button; _muteUnmuteButton tracks whichever one sits in cell 0 0.
			_muteButton = new ImageButton(Icons.getImage("audio-speaker-on"), Icons.getImage("audio-speaker-on"), _bgColor, "commandMute");
			_muteButton.addMouseListener(new MouseAdapter() {
				@Override public void mouseClicked(MouseEvent e) {
					_isMuted = true;
					AudioWidget.this.remove(_muteUnmuteButton);
					_muteUnmuteButton = _unmuteButton;
					AudioWidget.this.add(_muteUnmuteButton, "cell 0 0");
					AudioWidget.this.validate();
					AudioWidget.this.repaint();
				}
			});
			_muteButton.setToolTipText("mute audio");

			_unmuteButton = new ImageButton(Icons.getImage("audio-speaker-off"), Icons.getImage("audio-speaker-off"), _bgColor, "commandUnmute");
			_unmuteButton.addMouseListener(new MouseAdapter() {
				@Override public void mouseClicked(MouseEvent e) {
					unmute();
				}
			});
			_unmuteButton.setToolTipText("unmute audio");

			_muteUnmuteButton = _muteButton;
			add(_muteButton, "cell 0 0");

			// The hover position drives the preview in paintComponent; -1 means the pointer is
			// outside the widget.
			addMouseMotionListener(new MouseMotionListener() {
				public void mouseDragged(MouseEvent e) {}
				public void mouseMoved(MouseEvent e) {
					_mouseX = e.getX();
					repaint();
				}
			});

			addMouseListener(new MouseAdapter() {
				@Override public void mouseExited(MouseEvent e) {
					_mouseX = -1;
					repaint();
				}

				@Override public void mouseClicked(MouseEvent e) {
					// Example with a 10-pixel button in a 58-pixel widget: bars start at 13 and
					// span 45, and a click at x=30 gives (30 + 6 - 13) / 45, about 0.51, clamped
					// to 0..1.
					float formBeg = _muteUnmuteButton.getWidth() + 3;
					float formWidth = AudioWidget.this.getWidth() - _muteUnmuteButton.getWidth() - 3;
					// Simulate division by ceiling by inserting a little extra
					float vol = Math.min((float)1.0, Math.max((float)0.0, (e.getX()+_barWidth+_interBarSpace-formBeg)/(formWidth)));
					_frame.setLevel(vol);
					_curVol = vol;
					// A click on the bars while muted also unmutes, both the icon and the canvas.
					if (_isMuted) {
						unmute();
						_frame.setMute(false);
					}
					repaint();
				}
			});
		}

		public boolean isMuted() { return _isMuted;	}

		public float getLevel() { return _curVol; }

		public void paintComponent(Graphics go) {
			super.paintComponent(go);

			Graphics2D g = (Graphics2D)go;

			// Muted shows no lit bars. While hovering past the button the lit count follows the
			// pointer, so x=30 with bars starting at 13 gives round(17/6 + 0.5) = 3; otherwise it
			// is the stored volume times seven, rounded, so 0.51 lights 4.
			int level = 0;
			int formBeg = _muteUnmuteButton.getWidth() + 3;
			if (!_isMuted) {
				if (_mouseX > formBeg) {
					// Determine the appropriate volume
					level = (int)Math.min(_numBars, Math.round(((float)(_mouseX-formBeg))/(_barWidth+_interBarSpace) + 0.5));
				} else {
					level = (int)Math.round(_curVol * _numBars);
				}
			}
			// Lit bars are drawn first in the highlight colour, and the counter carries on so the
			// remaining bars are grey.
			int i = 0;
			g.setColor(_hiliteColor);
			for (; i < level; ++i) {
				g.fillRect(i * (_barWidth+_interBarSpace) + formBeg, 0, _barWidth, _barHeight);
			}
			g.setColor(_grayColor);
			for (; i < _numBars; ++i) {
				g.fillRect(i * (_barWidth+_interBarSpace) + formBeg, 0, _barWidth, _barHeight);
			}
		}

		/**
		 * Switches the icon back to the speaker-on button; the canvas is not touched here.
		 */
		private void unmute() {
			// Display mute
			_isMuted = false;
			remove(_muteUnmuteButton);
			_muteUnmuteButton = _muteButton;
			add(_muteUnmuteButton, "cell 0 0");
			validate();
			repaint();
		}
	}

	/**
	 * Control strip with play/pause, speed, a seek bar with a time bubble, the audio widget and
	 * the full-screen toggle. Positions are fractions 0..1 of the bar: _time is the playhead,
	 * _timeStart and _timeStop are the clip markers, and _drag records which of them a mouse press
	 * grabbed.
	 */
	class TimeBar extends JPanel {

		/**
		 * The seek bar's top-left corner is at x=72, y=26, and its width comes from getBarWidth.
		 */
		final static int Y = 26;
		final static int X = 72;
		final static int _barHeight = 8;

		final Color _timeColor = Color.BLACK;
		final Color _timeBoxColor = new Color(229,235,223);
		final Color _bgColor = Color.BLACK;
		final Color _trimColor = new Color(50, 47, 49);
		final Color _bgTimeColor = new Color(136, 137, 140);
		TextLayout _stopWordLayout = null;
		TextLayout _startWordLayout = null;

		BufferedImage _bar, _ball, _barLeft, _barRight;

		ImageButton _playButton, _pauseButton, _playPauseButton, _fullScreenButton, _minScreenButton;
		SpeedButtonWidget _speedButton;

		Polygon _timeBox = null;
		Polygon _startClipTimeBox = null;
		Polygon _stopClipTimeBox = null;
		double  _time = 0;
		double  _timeStart = 0;
		double  _timeStop = 1;
		/**
		 * _drag holds 0 or one of TIMEBOX, STARTBOX and STOPBOX; _pointerOffset keeps the grab
		 * point's distance to a clip box edge during a drag.
		 */
		int     _drag = 0;
		int     _pointerOffset = 0;

		static final int TIMEBOX = 1;
		static final int STARTBOX = 2;
		static final int STOPBOX = 3;

		double _duration;
		String		 _timeText;
		public AudioWidget _audioWidget;

		TimeBar() {
			super(new MigLayout("fill,ins 0,gap 0",
					"8[20:]6[26:]6[fill,grow]6[58:]6[32:]8","[66:]"));
			setFont(_font10);
			setOpaque(true);
			_barLeft = Icons.asBufferedImage(Icons.getImage("clip-back-left-top"));
			_barRight = Icons.asBufferedImage(Icons.getImage("clip-back-right-top"));
			_ball = Icons.asBufferedImage(Icons.getImage("clip-ball"));

			_playButton = new ImageButton(Icons.getImage("player-play-arrow"), Icons.getImage("player-play-arrow-h"), _bgColor, "commandPlayStart");
			_pauseButton = new ImageButton(Icons.getImage("player-pause-bars"), Icons.getImage("player-pause-bars-h"), _bgColor, "commandPlayPause");
			_playPauseButton = _playButton;
			add(_playPauseButton, "aligny bottom, gapbottom 29, cell 0 0");
			_speedButton = new SpeedButtonWidget();
			add(_speedButton, "aligny bottom, gapbottom 28, cell 1 0");
			_audioWidget = new AudioWidget();
			_audioWidget.setBackground(_bgColor);
			add(_audioWidget, "aligny bottom, gapbottom 29, cell 3 0");

			_fullScreenButton = new ImageButton(Icons.getImage("player-full-screen"), Icons.getImage("player-full-screen-h"), _bgColor, "commandShowFullScreen");
			add(_fullScreenButton, "aligny bottom, gapbottom 26, cell 4 0");
			_minScreenButton = new ImageButton(Icons.getImage("player-min-screen"), Icons.getImage("player-min-screen-h"), _bgColor, "commandHideFullScreen");

			addMouseListener(new MouseAdapter() {
				@Override public void mouseClicked(MouseEvent e) {
					// Clicks outside the bar's span or its ball-height band are ignored. Example
					// with a 600-pixel panel: w is 418, and a click at x=281 gives (281 - 72) /
					// 418 = 0.5.
					int w = getBarWidth();
					if (!isFocusOwner())
						requestFocus();
					if ((e.getX()< X)
							|| (e.getX() > X+w)
							|| !timeBarContains(e))
						return;
					double pos = (e.getX() - (double)X) / w;

					// While clipping, a click before the start or after the stop moves that
					// marker, and a click inside the range seeks.
					if(_isClipping){
						if (pos < _timeStart)
							setStart(pos);
						else if (pos > _timeStop)
							setStop(pos);
						else {
							setMediaTime(pos);
						}
					}else{
						setMediaTime(pos);
					}
				}

				@Override public void mousePressed(MouseEvent e) {
					if (!SwingUtilities.isLeftMouseButton(e))
						return;
					// Pressing on the ball or the time bubble starts a playhead drag and pauses
					// the movie; the clip boxes can be grabbed only while clipping.
					if (ballContains(e) || timeBoxContains(e, _timeBox)) {
						_drag = TIMEBOX;
						_frame.pause();
					}
					else if(_isClipping){
						if (timeBoxContains(e, _startClipTimeBox)) {
							_drag = STARTBOX;
							// The start box sits left of its marker, so the offset is taken to its
							// right edge, and the stop box sits right of its marker, so it is
							// taken to its left edge; adding the offset in mouseDragged makes the
							// marker, not the pointer, follow the mouse.
							_pointerOffset = timeBoxDistanceToEdge(e, _startClipTimeBox, RIGHT_EDGE);
						}else if (timeBoxContains(e, _stopClipTimeBox)) {
							_drag = STOPBOX;
							_pointerOffset = timeBoxDistanceToEdge(e, _stopClipTimeBox, LEFT_EDGE);
						}
					}
				}

				@Override public void mouseReleased(MouseEvent e) {
					// On release the dragged value is applied once more before the drag state is
					// cleared.
					if (_drag == TIMEBOX)
						setMediaTime(_time);
					else if (_drag == STARTBOX)
						setStart(_timeStart);
					else if (_drag == STOPBOX)
						setStop(_timeStop);
					_drag = 0;
					_pointerOffset = 0;
				}
			});
			addMouseMotionListener(new MouseMotionListener() {
				public void mouseMoved(MouseEvent e) { }
				public void mouseDragged(MouseEvent e) {
					int w = getBarWidth();
					// Dragged positions are clamped to 0..1 before they are used.
					double pos = ((double)e.getX() + _pointerOffset - X) / w;
					if (pos < 0.0)
						pos = 0.0;
					if (pos > 1.0)
						pos = 1.0;
					if (_drag == TIMEBOX) {
						_time = pos;
						setMediaTime(_time);
						repaint();
					} else if (_drag == STARTBOX) {
						setStart(pos);
					}else if (_drag == STOPBOX) {
						setStop(pos);
					}
				}
			});

			setFocusable(true);
		}

		public void addNotify() {
			super.addNotify();
			// The arrow-key handler is attached while the time bar is displayed and removed when
			// it leaves.
			addKeyListener(_keyActions);
			requestFocus();
		}

		public void removeNotify() {
			removeKeyListener(_keyActions);
			super.removeNotify();
		}

		public double getStart () {
			return _timeStart;
		}

		/**
		 * Keeps start <= stop by pushing stop up, and if stop then passes 1 both are pinned to 1.
		 * Example: stop 0.5 with setStart(0.7) gives 0.7 and 0.7, and setStart(1.2) gives 1 and 1.
		 */
		public void setStart (double t) {
			_timeStart = t;
			if (_timeStop < _timeStart)
				_timeStop = _timeStart;
			if (_timeStop > 1d) {
				_timeStop = 1d;
				_timeStart = _timeStop;
			}
			repaint();
		}

		public double getStop () {
			return _timeStop;
		}

		/**
		 * Mirror of setStart: start is pulled down to stop, and a negative result pins both to 0,
		 * so setStop(-0.1) gives 0 and 0.
		 */
		public void setStop (double t) {
			_timeStop = t;
			if (_timeStart > _timeStop)
				_timeStart = _timeStop;
			if (_timeStart < 0d) {
				_timeStart = 0d;
				_timeStop = _timeStart;
			}
			repaint();
		}
		
		public void resetSpeed() {
			_speedButton.reset();
		}

		/**
		 * Swaps the full-screen and minimise buttons in cell 4 0, clearing the outgoing button's
		 * highlight.
		 */
		public void setFullScreen(boolean isFullScreen) {
			if (isFullScreen) {
				_fullScreenButton.hilight(false);
				remove(_fullScreenButton);
				add(_minScreenButton, "aligny bottom, gapbottom 26, cell 4 0");
			} else {
				_minScreenButton.hilight(false);
				remove(_minScreenButton);
				add(_fullScreenButton, "aligny bottom, gapbottom 26, cell 4 0");
			}
			validate();
		}

		/**
		 * Removes whichever button is shown and adds pause when playing, play when not.
		 */
		public void togglePlay(boolean isPlaying) {
			remove(_playPauseButton);
			_playPauseButton.hilight(false);
			_playPauseButton = (isPlaying) ? _pauseButton : _playButton;
			add(_playPauseButton, "aligny bottom, gapbottom 29, cell 0 0");
			validate();
		}

		/**
		 * The ball's x is clamped so the image stays inside the bar; with w 418 and _time 1 the
		 * raw x of 490 is pulled back by the ball width.
		 */
		int ballX() {
			int w = getBarWidth();
			int x = X + (int)Math.round(w * _time);
			if (x > X + w - _ball.getWidth())
				x = X + w - _ball.getWidth();
			return x;
		}

		boolean ballContains(MouseEvent e) {
			int x = ballX();
			return (e.getX() >= x && e.getX() < x + _ball.getWidth()
					&& e.getY() >= Y && e.getY() < Y + _ball.getHeight());
		}

		/**
		 * A null polygon, as before the first paint or for a clip box never drawn, never contains
		 * the point.
		 */
		boolean timeBoxContains(MouseEvent e, Polygon target) {
			if (target ==  null)
				return false;
			return (target.contains(e.getX(), e.getY()));
		}
		
		boolean timeBarContains(MouseEvent e) {
			int w = getBarWidth();
			return (e.getX() >= X && e.getX() < X + w
					&& e.getY() >= Y && e.getY() < Y  + _ball.getHeight());
		}
		
		static final int LEFT_EDGE=0, RIGHT_EDGE=1;
		/**
		 * Returns -1 for bad arguments or a point outside the box, else the signed distance from
		 * the point to the chosen edge. Example: bounds x 100 and width 40 with the point at x 130
		 * give -30 for LEFT_EDGE and 10 for RIGHT_EDGE.
		 */
		int timeBoxDistanceToEdge(MouseEvent e, Polygon timebox, int edge) {
			if (e == null || timebox == null || (edge != LEFT_EDGE && edge != RIGHT_EDGE))
				return -1;
			if (!timebox.contains(e.getX(), e.getY()))
				return -1;
			Rectangle b = timebox.getBounds();
			if (edge == LEFT_EDGE)
				return (b.x - e.getX());
			else
				return ((b.x + b.width) - e.getX());
		}


		private int getBarWidth() {
			return (getSize().width - 182);
		}

		protected void paintComponent(Graphics go) {
			Graphics2D g = (Graphics2D)go;

			Rectangle r = g.getClipBounds();
			g.setColor(_bgColor);
			g.fillRect(r.x, r.y, r.width, r.height);
			// Draw the player bevel on the left side of the playback controls
			g.drawImage(_barLeft, 0, 0, null);

			// The right bevel is drawn only in the windowed view; in full screen the whole panel
			// is filled black.
			if (_fullScreen == null) {
				// Draw the player bevel on the right side of the playback controls if not fullscreen
				int left = _barLeft.getWidth();
				int right = _barRight.getWidth();
				int center = r.width - (left + right);
				g.setColor(_bgColor);
				g.fillRect(left, 0, center, r.height);
				g.drawImage(_barRight, center + left, 0, null);
			} else {
				// Just draw black rectangle for fullscreen background
				g.setColor(_bgColor);
				g.fillRect(0, 0, getWidth(), getHeight());
			}

			int w = getBarWidth();

			// Draw the unfilled bar
			g.setColor(_bgTimeColor);
			g.drawRect(X-2, Y-2, w+3, _barHeight+3);
			g.fillRect(X, Y, w, _barHeight);

			// While clipping, the chosen range is drawn orange, the rest stays grey, and black
			// lines mark both ends.
			if (_isClipping) {
				g.setColor(_hiliteColor);
				g.fillRect(X + (int)Math.round(w * _timeStart), Y, 
						(int)Math.round(w * _timeStop - w * _timeStart),
						_barHeight);


				// Grey the non-selected region
				g.setColor(_bgTimeColor);
				g.fillRect(X, Y,(int)(w * _timeStart),_barHeight);
				g.fillRect(X + (int)Math.round(w * _timeStop), Y, w - (int)Math.round(w * _timeStop),_barHeight);

				// Draw bars on the start/stop delineating the selected region
				g.setColor(_bgColor);
				g.drawLine(X + (int)Math.round(w * _timeStart), Y, X + (int)Math.round(w * _timeStart), Y + _barHeight);
				g.drawLine(X + (int)Math.round(w * _timeStop), Y, X + (int)Math.round(w * _timeStop), Y + _barHeight);
			}

			g.drawImage(_ball, ballX(), Y, null);

			// The time bubble shows _time times _duration, centred over the playhead and shifted
			// just below so it stays within the bar.
			String timeText = formatTime(_time * _duration);
			TextLayout layout = new TextLayout(timeText, getFont(), g.getFontRenderContext());
			int timeWidth = Math.round(layout.getVisibleAdvance());
			int timeHeight = Math.round(layout.getAscent() + layout.getDescent() + layout.getLeading());
			int x = X + (int)Math.round(w * _time) - (timeWidth / 2);
			int topY = TimeBar._barHeight+14;

			if (x < X)
				x = X;
			if (x + timeWidth > X + w)
				x = X + w - timeWidth;


			/* Create & position the player time tooltips */
			if (_timeBox == null)
				_timeBox = new Polygon();
			// The bubble polygon is rebuilt on every paint, and mousePressed hit-tests against its
			// last painted shape.
			_timeBox.reset();
			_timeBox.addPoint(x - 5, (topY - timeHeight)/2);
			_timeBox.addPoint(x + timeWidth + 5, (topY - timeHeight)/2);
			_timeBox.addPoint(x + timeWidth + 5, Math.round((topY - timeHeight)/2 + layout.getAscent() + 5));
			// These points form a small notch in the lower edge that points down at the ball.
			_timeBox.addPoint(ballX() + 7, Math.round((topY - timeHeight)/2 + layout.getAscent() + 5));
			_timeBox.addPoint(ballX() + 2, Math.round((topY - timeHeight)/2 + layout.getAscent() + 9));
			_timeBox.addPoint(ballX() - 3 < x - 5 ? x - 5 : ballX() - 2, Math.round((topY - timeHeight)/2 + layout.getAscent() + 5));
			_timeBox.addPoint(x - 5, Math.round((topY - timeHeight)/2 + layout.getAscent() + 5));
			g.setColor(_timeBoxColor);
			g.fillPolygon(_timeBox);
			g.setColor(_timeColor);
			layout.draw(g, x, (topY - timeHeight)/2 + layout.getAscent());

			if (_isClipping) {
				if (_startWordLayout == null)
					_startWordLayout = new TextLayout("start", getFont(), g.getFontRenderContext());
				if (_stopWordLayout == null)
					_stopWordLayout = new TextLayout("stop", getFont(), g.getFontRenderContext());
				String startText = formatTime(_timeStart * _duration);
				layout = new TextLayout(startText, getFont(), g.getFontRenderContext());
				String stopText = formatTime(_timeStop * _duration);
				TextLayout layout2 = new TextLayout(stopText, getFont(), g.getFontRenderContext());

				// Display "start"/"stop" on the first/last box
				TextLayout startLayout = (_timeStart == 0 && _drag != STARTBOX)? _startWordLayout : layout;
				TextLayout stopLayout = (_timeStop == 1 && _drag != STOPBOX)? _stopWordLayout: layout2;

				// Find width/height of start/stop boxes
				int startBoxWidth = 8 + Math.round(startLayout.getVisibleAdvance());
				int stopBoxWidth = 8 + Math.round(stopLayout.getVisibleAdvance());
				int startBoxHeight = Math.round(startLayout.getAscent() + startLayout.getDescent() + 4);
				int stopBoxHeight = Math.round(stopLayout.getAscent() + stopLayout.getDescent() + 4);

				/* Create & position the start tooltip */
				if (_startClipTimeBox == null)
					_startClipTimeBox = new Polygon();
				_startClipTimeBox.reset();
				int top = 41;
				int bottom = 41 + startBoxHeight;
				// The start box is drawn to the left of the start marker and the stop box to the
				// right of the stop marker, both with their tops at y=41.
				int left = X + (int)Math.round(w * _timeStart) - startBoxWidth;

				_startClipTimeBox.addPoint(left, top);
				_startClipTimeBox.addPoint(left + startBoxWidth - 5, top);
				_startClipTimeBox.addPoint(left + startBoxWidth, top-4);
				_startClipTimeBox.addPoint(left + startBoxWidth, top);
				_startClipTimeBox.addPoint(left + startBoxWidth, bottom);
				_startClipTimeBox.addPoint(left, bottom);

				g.setColor(_timeBoxColor);
				g.fillPolygon(_startClipTimeBox);
				int xs = X + (int)Math.round(w * _timeStart) - startBoxWidth + 4;
				int ys = 41 + (int)startLayout.getAscent() + 2;
				g.setColor(_timeColor);

				// At 0 the word is drawn whether or not the marker is dragged; while dragging,
				// only the box width differs, sized from the time text.
				if (_timeStart == 0 && _drag == STARTBOX)
					_startWordLayout.draw(g, xs, ys);
				else
					startLayout.draw(g, xs, ys);

				/* Create & position the stop tooltip */
				if (_stopClipTimeBox == null)
					_stopClipTimeBox = new Polygon();
				_stopClipTimeBox.reset();
				left = X + (int)Math.round(w * _timeStop);
				bottom = 41 + stopBoxHeight;

				_stopClipTimeBox.addPoint(left, top);
				_stopClipTimeBox.addPoint(left, top-4);
				_stopClipTimeBox.addPoint(left + 5, top);
				_stopClipTimeBox.addPoint(left + stopBoxWidth, top);
				_stopClipTimeBox.addPoint(left + stopBoxWidth, top + stopBoxHeight);
				_stopClipTimeBox.addPoint(left, top + stopBoxHeight);

				g.setColor(_timeBoxColor);
				g.fillPolygon(_stopClipTimeBox);
				xs = X + (int)Math.round(w * _timeStop) + 4;
				ys = 41 + (int)stopLayout.getAscent() + 2;
				g.setColor(_timeColor);

				if (_timeStop == 1 && _drag == STOPBOX)
					_stopWordLayout.draw(g, xs, ys);
				else
					stopLayout.draw(g, xs, ys);
			}
		}

		/**
		 * Turns seconds into a 0..1 playhead, so 30 of 120 gives 0.25; a duration under 0.01 puts
		 * the playhead at 0, and times past the end are capped at 1.
		 */
		public void updateTimeDisplay(double seconds, double duration) {
			_duration = duration;
			if (duration < 0.01){
				_time = 0;
			}else{
				_time = seconds / duration;
				if (_time > 1)
					_time = 1;
			}
			repaint();
		}
	}

	/**
	 * Process keyboard events. Note that these events are specific to the Quicktime
	 * playback controls only.
	 */
	KeyActions _keyActions = new KeyActions();

	/**
	 * Left and right arrows, including the keypad arrows, call the frame-step methods; every other
	 * key is ignored.
	 */
	class KeyActions implements KeyListener {

		public void keyTyped(KeyEvent e) { }

		public void keyPressed(KeyEvent e) {
			switch(e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_KP_LEFT:
					moveOneFrameBack();
					break;
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_KP_RIGHT:
					moveOneFrameForward();
					break;
			}
		}

		public void keyReleased(KeyEvent e) { }
	}

	/** ListSelectionModel which protects clipping */
	class ClipListSelectionModel implements ListSelectionModel {
		/**
		 * The list's original selection model, to which every method here forwards.
		 */
		ListSelectionModel _model;

		/**
		 * Asks for confirmation only while clipping, when the requested interval differs from the
		 * current one and the markers are not at the full 0..1 range; answering no leaves the
		 * selection unchanged.
		 */
		public void setSelectionInterval(int index0, int index1){
			if(_isClipping && (index0 != getMinSelectionIndex() || index1 != getMaxSelectionIndex())){
				if(_timeBar.getStart() > 0 || _timeBar.getStop() < 1){
					if(!MessageBox.showYesNo(
							"Warning",
							"You will lose changes if you select another video while clipping. Would you like to continue?")){
						return;
					}
				}
			}
			_model.setSelectionInterval(index0, index1);
		}

		/**
		 * The remaining selection operations pass straight through without the clipping check.
		 */
		public void addSelectionInterval(int index0, int index1){
			_model.addSelectionInterval(index0, index1);
		}
		public void removeSelectionInterval(int index0, int index1){
			_model.removeSelectionInterval(index0, index1);
		}
		public int getMinSelectionIndex(){
			return _model.getMinSelectionIndex();
		}
		public int getMaxSelectionIndex(){
			return _model.getMaxSelectionIndex();
		}
		public boolean isSelectedIndex(int index){
			return _model.isSelectedIndex(index);
		}
		public int getAnchorSelectionIndex(){
			return _model.getAnchorSelectionIndex();
		}
		public void setAnchorSelectionIndex(int index){
			_model.setAnchorSelectionIndex(index);
		}
		public int getLeadSelectionIndex(){
			return _model.getLeadSelectionIndex();
		}
		public void setLeadSelectionIndex(int index){
			_model.setLeadSelectionIndex(index);
		}
		public void clearSelection(){
			_model.clearSelection();
		}
		public boolean isSelectionEmpty(){
			return _model.isSelectionEmpty();
		}
		public void insertIndexInterval(int index, int length, boolean before){
			_model.insertIndexInterval(index, length, before);
		}
		public void removeIndexInterval(int index0, int index1){
			_model.removeIndexInterval(index0, index1);
		}
		public void setValueIsAdjusting(boolean valueIsAdjusting){
			_model.setValueIsAdjusting(valueIsAdjusting);
		}
		public boolean getValueIsAdjusting(){
			return _model.getValueIsAdjusting();
		}
		public void setSelectionMode(int selectionMode){
			_model.setSelectionMode(selectionMode);
		}
		public int getSelectionMode(){
			return _model.getSelectionMode();
		}
		public void addListSelectionListener(ListSelectionListener x){
			_model.addListSelectionListener(x);
		}
		public void removeListSelectionListener(ListSelectionListener x ){
			_model.removeListSelectionListener(x);
		}

		ClipListSelectionModel(ListSelectionModel model){
			_model = model;
		}
	}
}
