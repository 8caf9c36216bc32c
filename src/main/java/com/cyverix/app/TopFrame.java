/*
 * Builds and runs one application window, whose content pane holds a logo and account strip, a
 * folder tree, an HTML side pane and a main area that shows one view at a time. The data model's
 * folder-selection callbacks pick which of four views fills that area: device, library, playback
 * or status. For item collections, a per-frame playback flag chooses between the library and
 * playback views. Static state holds each frame constructed and not yet closed, in creation order,
 * plus the most recently active frame and an optional off-screen menu host. A frame's index in
 * that list keys its saved bounds and playback flag in user settings.
 */
package com.cyverix.app;

import com.cyverix.app.model.AllItemsCollection;
import com.cyverix.app.model.BackgroundQueue;
import com.cyverix.app.model.DataEvent;
import com.cyverix.app.model.DataEventListener;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.DeviceItemsCollection;
import com.cyverix.app.model.LabelItemCollection;
import com.cyverix.app.model.SelectedFolderListener;
import com.cyverix.app.qtplayer.PlaybackView;
import com.cyverix.app.ui.AccountPanel;
import com.cyverix.app.ui.ImagePanel;
import com.cyverix.os.Notifications;
import com.cyverix.util.Debug;
import com.cyverix.util.MacOSX;
import com.cyverix.util.Misc;
import com.cyverix.util.Platform;
import com.cyverix.util.Web;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public final class TopFrame extends JFrame implements SelectedFolderListener, DataEventListener {
    /**
     * Ctrl+Shift+Alt+D; ContentPane binds it to post the debug preferences command.
     */
    private static final KeyStroke s_ksDebug = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
    /**
     * Default size when no bounds are saved, the floor enforced by MinimumSizeLimiter, and the
     * size passed to Notifications.registerNativeWindow.
     */
    private static final Dimension SMALLEST = new Dimension(1024, 703);
    /**
     * Raw list of TopFrame in creation order, added to in the constructor and removed from in
     * windowClosing. Removing a frame shifts the indexes, and so the settings keys, of every frame
     * after it.
     */
    private static ArrayList frames = new ArrayList();
    /**
     * Created only by hostMenuOffscreen, so every use checks it for null first.
     */
    private static JFrame offscreen;
    /**
     * Set by the first frame to open and by each focus gain, and cleared when that frame closes;
     * may be null.
     */
    private static TopFrame active;
    /**
     * Stays null when the platform does not allow low-level input control; MinimumSizeLimiter then
     * skips its mouse release.
     */
    private static Robot robot;

    /**
     * One adapter serves as window, focus and state listener; it is attached in addNotify and
     * detached in removeNotify.
     */
    private TopFrameAdapter frameListenner;
    private ComponentListener componentListenner;
    /**
     * One-shot 500 ms timer that each move or resize restarts, so bounds are written only after
     * the window has been still for half a second.
     */
    private Timer _onResized;
    /**
     * Only created on platforms other than Windows and Mac; null there.
     */
    private MinimumSizeLimiter limiter;

    static {
        try {
            robot = new Robot();
        } catch (AWTException e) {
            robot = null;
        }
    }

    /**
     * AWT minimum size for every frame, below the SMALLEST size that the limiter enforces.
     */
    private static Dimension m_dim = new Dimension(400, 200);

    private ContentPane _contentPane;
    private DeviceView _deviceView;
    private LibraryView _libraryView;
    private PlaybackView _playbackView;
    private StatusView _statusView;
    /**
     * Set while the window state includes MAXIMIZED_BOTH and cleared on NORMAL; while set, menu
     * popups are forced to lightweight.
     */
    boolean _isFullScreen = false;
    /**
     * Chooses the playback view over the library view for item collections; read from and written
     * to settings per frame index.
     */
    boolean _playback = false;
    private JEditorPane _webPane;

    TopFrame() {
        // On Mac 10.5 or later a fresh root pane is installed before the menu bar and content pane
        // are set on it.
        if (Platform.isMac() && Platform.getOsVersion() >= 10.5) {
            JRootPane rootPane = new JRootPane();
            setRootPaneCheckingEnabled(true);
            setRootPane(rootPane);
        }

        setJMenuBar(Commands.createMenuBar());

        // A null or empty saved list leaves the recent-libraries menu as createMenuBar built it.
        resetLibraryMenus(UserSettings.getStringList("cyverix.library-dirs", null));
        // Must come before getBoundsKey and getPlaybackKey, which derive their keys from this
        // frame's position in frames.
        frames.add(this);

        setMinimumSize(m_dim);

        // Frame 0 reads key "frame.0.bounds"; a missing or empty rectangle falls back to the
        // default size.
        Rectangle r = UserSettings.getRectangle(getBoundsKey(), null);
        if (r != null && (!r.isEmpty())) {
            setBounds(r);
        } else {
            setSize(SMALLEST.width, SMALLEST.height);
            // Cascades from a non-iconified active frame, e.g. active at (100, 50) places this one
            // at (132, 82).
            if (active != null && (active.getExtendedState() & JFrame.ICONIFIED) == 0) {
                Point activeLocation = active.getLocation();
                setLocation(activeLocation.x + 32, activeLocation.y + 32);
            }
        }

        setBackground(Color.BLACK);
        _contentPane = new ContentPane();
        setContentPane(_contentPane);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setIconImage(Icons.getImage("CameraIcon"));
        final String root = DataModel.get().getRoot();
        // On Mac only the last path segment shows, e.g. "/data/photos" gives "photos"; with no
        // separator, lastIndexOf returns -1 and the whole root is kept.
        final String end =  Platform.isMac() ? root.substring(root.lastIndexOf(File.separator)+1) : root;
        super.setTitle(Main.APPLICATION + " [" + end + "]");

        // Read after the frame is registered, defaulting to false.
        _playback = UserSettings.getBoolean(getPlaybackKey(), _playback);
        _deviceView = new DeviceView();
        _libraryView = new LibraryView();
        _playbackView = new PlaybackView();
        _statusView = new StatusView();
        if (!Platform.isWindows() && !Platform.isMac()) {
            limiter = new MinimumSizeLimiter();
        }
        frameListenner = new TopFrameAdapter();
        componentListenner = new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                resized();
            }

            public void componentMoved(ComponentEvent e) {
                resized();
            }
        };
        // Orientation follows the default locale and is applied recursively, including items
        // inside menus.
        applyComponentOrientation(this, ComponentOrientation.getOrientation(Locale.getDefault()));
        _onResized = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UserSettings.putRectangle(getBoundsKey(), getBounds());
            }
        });
        _onResized.setRepeats(false);
        // windowClosing removes both registrations before disposing the frame.
        DataModel.get().addSelectedFolderListener(this);
        DataModel.get().addListener(this);
    }

    /**
     * Treats the argument as a root name: null or "" gives the bare application name, "photos"
     * gives the name plus " [photos]"; the superclass is called only when the text changes.
     */
    public void setTitle(String root) {
        final String newTitle = root == null || "".equals(root)
                                ? Main.APPLICATION
                                : Main.APPLICATION + " [" + root + "]";
        if (!newTitle.equals(super.getTitle())) {
            super.setTitle(newTitle);
        }
    }

    /**
     * Mac only, through a root pane client property; does nothing on other platforms.
     */
    public void setDocument(File file2BeSaved) {
        if (Platform.isMac()) {
            getRootPane().putClientProperty("Window.documentFile", file2BeSaved);
        }
    }

    public void setModified(boolean isModified) {
        if (Platform.isMac()) {
            getRootPane().putClientProperty("Window.documentModified", isModified);
        }
    }

    public void updateLoggedInUser() {
        _contentPane.updateLoggedInUser();
    }

    public static TopFrame getActiveFrame() {
        return active;
    }

    /**
     * Returns -1 once the frame has been closed; the assertion reports that only when assertions
     * are enabled.
     */
    public int getFrameIndex() {
        final int result = frames.indexOf(this);
        assert result >= 0 : "frame is not in frames: " + this;
        return result;
    }

    /**
     * Also repaints the off-screen host's menu bar when one exists.
     */
    public static void repaintMenuBars() {
        for (final Iterator iter = frames.iterator(); iter.hasNext();) {
            final TopFrame frame = (TopFrame) iter.next();
            frame.getJMenuBar().repaint();
        }
        if (offscreen != null) {
            offscreen.getJMenuBar().repaint();
        }
    }

    /**
     * Replaces every item after the first with one item per directory, in list order. Labels and
     * mnemonics are numbered from 2, and a mnemonic takes only the first digit, so entry 12 gets
     * '1'.
     */
    public void resetLibraryMenus(final List<String> dirs) {
        if (dirs == null || dirs.size() == 0) {
            return;
        }
        final JMenu recentLibsMenu = getRecentLibsMenu();
        final int count = recentLibsMenu.getItemCount();
        for (int i = count - 1; i > 0; i--) {
            recentLibsMenu.remove(i);
        }
        int idx = 2;
        for (final Iterator iter = dirs.iterator(); iter.hasNext();) {
            final String dir = (String) iter.next();
            final JMenuItem item = new JMenuItem();
            final String label;
            if (Platform.isMac()) {
                // Label is the text before the last '/', e.g. "/data/photos/lib" gives
                // "/data/photos"; the code expects dir to contain '/'.
                label = dir.substring(0, dir.lastIndexOf("/"));
            } else {
                label = new StringBuffer(Integer.toString(idx)).append(": ").append(Misc.ellipsize(dir, 22, Boolean.TRUE.booleanValue())).toString();
            }
            item.setAction(new AbstractAction(label) {
                public void actionPerformed(ActionEvent e) {
                    // Each action captures its own dir, so choosing an item switches to that
                    // library.
                    Controller.setLibraryDir(dir);
                }
            });
            item.setMnemonic(Integer.toString(idx).charAt(0));
            recentLibsMenu.insert(item, idx);
            idx++;
        }
    }

    public void updateCommandState(Map menuCmds) {
        // The recent-libraries menu is disabled while the model status reports active items, so no
        // library switch starts during that work.
        getRecentLibsMenu().setEnabled(!DataModel.get().getStatus().hasActiveItems());
        updateLoggedInCommandState(menuCmds);
    }

    public void updateLoggedInCommandState(Map menuCmds) {
        // Nothing to be done
    }

    public static void setEnabledAll(boolean enabled) {
        for (Iterator iter = frames.iterator(); iter.hasNext();) {
            TopFrame frame = (TopFrame) iter.next();
            frame.setEnabled(enabled);
        }
        if (offscreen != null) {
            offscreen.setEnabled(enabled);
        }
    }

    /**
     * Any DataEvent whose source is a List is taken as a new library-directory list; other events
     * are ignored.
     */
    public void event(DataEvent e) {
        if (e.getSource() instanceof List) {
            resetLibraryMenus((List) e.getSource());
        }
    }

    /**
     * Does nothing when the locale is unchanged. Otherwise Commands is reset first, then only
     * frames whose locale differs get a new menu bar and toolbar, and finally every frame's
     * orientation is updated and every menu bar repainted.
     */
    public static void setNewLocale(final Locale l) {
        if (!Locale.getDefault().equals(l)) {
            Locale.setDefault(l);
            JComponent.setDefaultLocale(l);
            Commands.reset();
            for (final Iterator iter = frames.iterator(); iter.hasNext();) {
                final TopFrame frame = (TopFrame) iter.next();
                if (!frame.getLocale().equals(l)) {
                    frame.setLocale(l);
                    frame.setJMenuBar(Commands.createMenuBar());
                    ((ContentPane) frame.getContentPane()).createToolbar();
                }
            }
            adjustComponentOrientation();
            repaintMenuBars();
        }
    }

    JComponent getMainView() {
        // Relies on the content pane being the ContentPane installed in the constructor.
        return ((ContentPane) getContentPane()).getMainView();
    }

    void setMainView(JComponent view) {
        ((ContentPane) getContentPane()).setMainView(view);
        // Popups become heavyweight only while the playback view is the main view.
        toggleLightWeightMenu(view != _playbackView);
    }

    /**
     * Always saves the flag, but swaps views only when the other of the two views is showing,
     * carrying the anchor selection across: anchor 3 in the library opens playback at item 3. With
     * the device or status view showing, the flag takes effect at the next folder selection.
     */
    void setPlayback(boolean playback) {
        _playback = playback;
        UserSettings.putBoolean(getPlaybackKey(), _playback);
        if ((getMainView() == _libraryView) && _playback) {
            int idx = _libraryView.getSelectionModel().getAnchorSelectionIndex();
            _playbackView.setModel(_libraryView.getModel(), idx);
            setMainView(_playbackView);
        } else if ((getMainView() == _playbackView) && !_playback) {
            int idx = _playbackView.getSelectionModel().getAnchorSelectionIndex();
            _libraryView.setModel(_playbackView.getModel(), idx, true);
            setMainView(_libraryView);
        }
    }

    /**
     * Must run on the event dispatch thread, as the assertion checks; full screen overrides the
     * argument to lightweight.
     */
    public void toggleLightWeightMenu(boolean lightWeight) {
        // Full screen always uses lightweight popups
        if (_isFullScreen) {
            lightWeight = true;
        }
        assert EventQueue.isDispatchThread();
        final JMenuBar menu = getJMenuBar();
        final int len = menu.getMenuCount();
        for (int i = 0; i < len; i++) {
            menu.getMenu(i).getPopupMenu().setLightWeightPopupEnabled(lightWeight);
        }
    }

    public void togglePlayback() {
        setPlayback(!_playback);
        // Runs after setPlayback, so with playback on, popups end up heavyweight even if the
        // playback view is not showing.
        toggleLightWeightMenu(!_playback);
    }

    public void commandViewPlayback() {
        if (!_playback) {
            setPlayback(true);
        }
    }

    /**
     * Switches to playback first; at the first item, or with no anchor (-1), nothing is selected
     * or played.
     */
    public void commandPlayPrev() {
        commandViewPlayback();
        int idx = _playbackView.getSelectionModel().getAnchorSelectionIndex();
        if (idx > 0) {
            idx--;
            _playbackView.getSelectionModel().setSelectionInterval(idx, idx);
            _playbackView.commandPlayStart();
        }
    }

    public void commandPlayNext() {
        commandViewPlayback();
        int idx = _playbackView.getSelectionModel().getAnchorSelectionIndex();
        // Stops at the last item: with 5 items and anchor 4, nothing changes.
        if (idx < _playbackView.getModel().getSize() - 1) {
            idx++;
            _playbackView.getSelectionModel().setSelectionInterval(idx, idx);
            _playbackView.commandPlayStart();
        }
    }

    /**
     * Does nothing until the content pane has created the web pane; a failed page load is only
     * traced.
     */
    public void updateWebPane() {
        if (_webPane != null) {
            final String uid = UserSettings.getUsername();
            String ver = Main.IMPLEMENTATION_VERSION;
            if (ver == null) {
                // Fallback when the implementation version is unknown.
                ver = "1.0.0";
            }
            // The username is URL-encoded, e.g. "a b" becomes "a+b".
            String url = Main.getDrupalBaseUri() + "cpane.php?uid=" + URLEncoder.encode(uid, StandardCharsets.UTF_8) + "&ver=" + ver;
            try {
                Debug.trace("Updating webPane URL \"%1$s\"", url);
                _webPane.setPage(url);
            } catch (IOException e) {
                Debug.trace("Failed to open URL \"%1$s\"", url);
                Debug.printStackTrace(e);
            }
        }
    }

    /**
     * Rereads the default locale, so it must run after Locale.setDefault; validate lays out each
     * frame again with the new orientation.
     */
    private static void adjustComponentOrientation() {
        for (Iterator iter = frames.iterator(); iter.hasNext();) {
            final TopFrame frame = (TopFrame) iter.next();
            applyComponentOrientation(frame, ComponentOrientation.getOrientation(Locale.getDefault()));
            frame.validate();
        }
    }

    private void resized() {
        if (isVisible()) {
            // Moves while hidden or iconified are ignored, so those bounds are never saved.
            if ((getExtendedState() & JFrame.ICONIFIED) == 0) {
                if (Platform.isMac()) {
                    // A new random value on each call makes sure the property really changes each
                    // time.
                    getRootPane().putClientProperty("apple.awt.windowShadow.revalidateNow", new Double(Math.random()));
                }
                _onResized.restart();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Overrides
    // ////////////////////////////////////////////////////////////////////////

    public void addNotify() {
        // Listeners follow the peer's lifetime, so a frame that is not displayable receives no
        // window or resize events.
        super.addNotify();
        Events.addListener(this);
        addWindowListener(frameListenner);
        addWindowFocusListener(frameListenner);
        addWindowStateListener(frameListenner);
        addComponentListener(componentListenner);
        if (limiter != null) {
            getContentPane().addComponentListener(limiter);
        }
        if (offscreen != null) {
            // A real frame being shown hides the off-screen menu host.
            offscreen.setVisible(false);
        }
    }

    /**
     * Detaches in reverse order of addNotify, before the peer is released.
     */
    public void removeNotify() {
        if (limiter != null) {
            getContentPane().removeComponentListener(limiter);
        }
        removeComponentListener(componentListenner);
        removeWindowStateListener(frameListenner);
        removeWindowFocusListener(frameListenner);
        removeWindowListener(frameListenner);
        Events.removeListener(this);
        super.removeNotify();
    }

    public Insets getInsets() {
        final Insets i = super.getInsets();
        // Only on Mac before 10.5 with the metal look: 6 px are added on the left and on the
        // right.
        if (Platform.isMac() && Platform.getOsVersion() < 10.5) {
            if (MacOSX.isMetal()) {
                i.left += 6;
                i.right += 6;
            }
        }
        return i;
    }

    // Hosts the menu bar in an undecorated frame placed off screen; currently unused.
    private void hostMenuOffscreen() {
        if (offscreen == null) {
            offscreen = new JFrame();
            offscreen.setUndecorated(Boolean.TRUE.booleanValue());
            // Kept invisible to the user by its size of zero, its extreme position and being
            // disabled, while its menu bar can still serve.
            offscreen.setLocation(Integer.MIN_VALUE, Integer.MIN_VALUE);
            offscreen.setSize(0, 0);
            offscreen.setEnabled(false);
            offscreen.setJMenuBar(Commands.createMenuBar());
        }
        offscreen.setVisible(Boolean.TRUE.booleanValue());
    }

    /**
     * JMenu children live in its popup rather than as container children, so menus are walked
     * through getMenuComponent.
     */
    private static void applyComponentOrientation(Component component, ComponentOrientation orientation) {
        component.setComponentOrientation(orientation);
        if (component instanceof JMenu) {
            JMenu menu = (JMenu) component;
            for (int i = 0, c = menu.getMenuComponentCount(); i < c; i++) {
                applyComponentOrientation(menu.getMenuComponent(i), orientation);
            }
        } else if (component instanceof Container) {
            final Container container = (Container) component;
            for (int i = 0, c = container.getComponentCount(); i < c; i++) {
                applyComponentOrientation(container.getComponent(i), orientation);
            }
        }
    }

    private String getBoundsKey() {
        // E.g. frame index 2 gives "frame.2.bounds".
        return String.format("frame.%1$d.bounds", getFrameIndex());
    }

    private String getPlaybackKey() {
        return String.format("frame.%1$d.playback", getFrameIndex());
    }

    private JMenu getRecentLibsMenu() {
        // Assumes item 5 of the first menu from Commands.createMenuBar is a JMenu; changing that
        // menu's layout breaks this cast.
        return (JMenu) getJMenuBar().getMenu(0).getItem(5);
    }

    /**
     * Dispatches on the new model's type; an unknown type fails only when assertions are enabled
     * and is otherwise ignored.
     */
    public void selectedFolderChange(ListModel oldModel, ListModel newModel) {
        if (newModel instanceof DeviceItemsCollection) {
            _deviceView.setModel(newModel);
            setMainView(_deviceView);
        } else if ((newModel instanceof AllItemsCollection) || (newModel instanceof LabelItemCollection)) {
            if (_playback) {
                _playbackView.setModel(newModel);
                setMainView(_playbackView);
            } else {
                _libraryView.setModel(newModel);
                setMainView(_libraryView);
            }
        } else if (newModel instanceof BackgroundQueue) {
            setMainView(_statusView);
        } else {
            assert false : "No view for class: " + newModel.getClass().getName();
        }
    }

    // Grows the frame back to the smallest allowed size when it is shrunk below it.
    private class MinimumSizeLimiter extends ComponentAdapter {
        public void componentResized(final ComponentEvent e) {
            // Measures the whole frame, although the listener sits on the content pane.
            final Dimension size = getSize();
            if (size.width < SMALLEST.width || size.height < SMALLEST.height) {
                boolean hasChange = Boolean.FALSE.booleanValue();
                if (size.width < SMALLEST.width) {
                    // E.g. a frame dragged to 900x800 is set to 1024x800, with the height kept.
                    size.width = SMALLEST.width;
                    hasChange = Boolean.TRUE.booleanValue();
                }
                if (size.height < SMALLEST.height) {
                    size.height = SMALLEST.height;
                    hasChange = Boolean.TRUE.booleanValue();
                }
                if (!hasChange) {
                    return;
                }
                if (!size.equals(getSize())) {
                    // Turning off resizing and releasing the mouse buttons ends the user's drag
                    // before the size is reset 100 ms later.
                    setResizable(Boolean.FALSE.booleanValue());
                    if (robot != null) {
                        robot.mouseRelease(InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK);
                    }
                    Misc.invokeLater(100, new Runnable() {
                        public void run() {
                            setResizable(Boolean.TRUE.booleanValue());
                            setSize(size);
                        }
                    });
                }
            }
        }
    }

    private class TopFrameAdapter extends WindowAdapter implements WindowFocusListener, WindowStateListener {
        public void windowClosing(WindowEvent e) {
            // When the close command returns false the window stays open and nothing below runs.
            if (Controller.commandFileClose(true)) {
                JComponent view = getMainView();
                if (view instanceof MainView) {
                    ((MainView) view).topFrameClosing();
                }
                frames.remove(TopFrame.this);
                Events.postEvent("commandWindowClose");
                // Closing the last frame exits on Windows and Mac; other platforms only get
                // commandWindowClose.
                if (Platform.isWindows() && frames.size() == 0) {
                    Events.postEvent("commandFileExit");
                } else if (Platform.isMac() && frames.size() == 0) {
                    Events.postEvent("commandFileExit");
                }
                if (active == TopFrame.this) {
                    active = null;
                }
                DataModel.get().removeSelectedFolderListener(TopFrame.this);
                DataModel.get().removeListener(TopFrame.this);
                dispose();
            }
            return;
        }

        /**
         * An already active frame keeps that role. 153 ms after opening, registration is shown
         * when forced, or when the user never registered and has no username. Both flags are
         * written before the dialog opens, so it appears only once.
         */
        public void windowOpened(final WindowEvent e) {
            Debug.trace("");
            if (active == null) {
                active = TopFrame.this;
            }
            Misc.invokeLater(153, new Runnable() {
                public void run() {
                    if (UserSettings.getBoolean("cyverix.forceregistration", Boolean.FALSE.booleanValue())
                    || (!UserSettings.getBoolean("cyverix.isregistered", Boolean.FALSE.booleanValue())
                    && Main.isNullOrEmpty(UserSettings.getUsername()))) {
                        Debug.trace("show registration dialog");
                        UserSettings.putBoolean("cyverix.forceregistration", Boolean.FALSE.booleanValue());
                        UserSettings.putBoolean("cyverix.isregistered", Boolean.TRUE.booleanValue());
                        Controller.commandToolsRegisterUser();
                    }
                }
            });
        }

        public void windowGainedFocus(final WindowEvent e) {
            active = TopFrame.this;
        }

        public void windowLostFocus(final WindowEvent e) {
        }
        
        public void windowStateChanged(final WindowEvent e) {
            boolean repaintPlayback = false;

            // Maximized counts as full screen.
            if ((e.getNewState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
                _isFullScreen = true;
            } else if (e.getNewState() == Frame.NORMAL) {
                _isFullScreen = false;
                if (e.getOldState() == Frame.ICONIFIED) {
                    // Restored from iconified: the playback view needs a repaint
                    repaintPlayback = true;
                }
            }

            // Popup weight is recomputed only on maximized or normal states, not on iconify.
            if (((e.getNewState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) ||
                (e.getNewState() == Frame.NORMAL)) {
                toggleLightWeightMenu(getMainView() != _playbackView);
            }

            if (repaintPlayback) {
                if (getMainView() == _playbackView) {
                    _playbackView.repaint(1);
                }
            }
        }
    }
    
    /**
     * Grid with a left column of at least 187 px and a growing right column; rows are a fixed 38
     * px header, a growing middle and a bottom of at least 168 px. The main view container spans
     * the right column's lower two rows.
     */
    private final class ContentPane extends JPanel {
        JToolBar tb;
        JComponent _view;
        JPanel _mainViewContainer;
        AccountPanel _aPanel;

        ContentPane() {
            super(new MigLayout(
                    "fill,ins 2,gap 1", 
                    "[187:187:][fill,grow]", 
                    "[38:38:38][fill,grow][168:168:]"));
            setBorder(null);
            setOpaque(true);
            setBackground(Color.BLACK);

            JPanel bPanel = new JPanel(new MigLayout("fill, ins 0, gap 0"));
            bPanel.setBackground(new Color(96, 96, 96));
            bPanel.setOpaque(true);

            ImagePanel logoPanel = new ImagePanel(Icons.getImage("logo"), bPanel.getBackground());
            logoPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(final MouseEvent e) {
                    if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)) {
                        Events.postEvent("commandHelpCyverixHome");
                    }
                }
            });
            logoPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            add(logoPanel,"cell 0 0, ax 50%,ay 50%");

            _aPanel = new AccountPanel();

            add(_aPanel, "cell 1 0, width 100%, ax right, ay 50%");
            // The banner is placed at absolute position 0,0, outside the cell grid.
            add(new ImagePanel(Icons.getImage("banner"), bPanel.getBackground()),"pos 0px 0px");
            add(Misc.createVerticalScrollPane(new FolderView(DataModel.get())), "cell 0 1, grow");

            final JComponent webPane = getWebPane(null);

            add(webPane,"cell 0 2,grow");
            // Must follow getWebPane, which sets the frame's _webPane; before that, updateWebPane
            // does nothing.
            updateWebPane();

            _mainViewContainer = new JPanel(new MigLayout("fill,ins 0,gap 0","[fill,grow]","[fill,grow]"));

            add(_mainViewContainer, "cell 1 1,span 1 2,grow");

            final String aCommand = Strings.getString("menu.Debug.Preferences.command");

            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(s_ksDebug, aCommand);
            getActionMap().put(aCommand, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Events.postEvent(aCommand);
                }
            });
           
        }
        public void updateLoggedInUser() {
            _aPanel.updateState();
        }
        
        public void setMainView(final JComponent view) {
            // Re-adding the current view is skipped; after a swap, validate and repaint refresh
            // the container.
            if (_view == view) {
                return;
            }
            if (_view != null) {
                _mainViewContainer.remove(_view);
            }
            _mainViewContainer.add(view);
            _view = view;
            _mainViewContainer.validate();
            _mainViewContainer.repaint();
        }

        /**
         * Builds a new pane on each call and makes it the frame's _webPane. Links open in the
         * external browser on activation only; failures are just traced.
         */
        public JComponent getWebPane(Dimension size) {
            JEditorPane webPane = new JEditorPane();
            webPane.setContentType("text/html");
            webPane.setEditable(false);
            webPane.setOpaque(true);
            webPane.setBorder(null);
            webPane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {
                        String url = e.getURL().toString();
                        Debug.trace("Opening URL \"%1$s\" in external browser", url);
                        try {
                            Web.openUrl(url);
                        } catch (IOException ex) {
                            Debug.trace("Failed to open URL \"%1$s\"", url);
                            Debug.printStackTrace(ex);
                        }
                    }
                }
            });
            if (size != null) {
                webPane.setPreferredSize(size);
            }
            webPane.setMinimumSize(new Dimension(30, 30));
            TopFrame.this._webPane = webPane;
            return webPane;
        }

        public JComponent getMainView() {
            return _view;
        }

        // ////////////////////////////////////////////////////////////////////////
        // Overrides
        // ////////////////////////////////////////////////////////////////////////
        public void addNotify() {
            super.addNotify();
            Events.addListener(this);
        }

        public void removeNotify() {
            Events.removeListener(this);
            super.removeNotify();
        }

        public void createToolbar() {
            // Removes the previous toolbar before adding a new one; setNewLocale calls this after
            // rebuilding commands.
            if (tb != null) {
                remove(tb);
            }
            tb = Commands.createToolBar(22);
            add(tb, BorderLayout.NORTH);
        }

    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // Runs after the superclass has dispatched the open event, registering the native window
        // with SMALLEST as its size on Mac and Windows only.
        if (e.getID() == WindowEvent.WINDOW_OPENED && (Platform.isMac() || Platform.isWindows())) {
            Notifications.registerNativeWindow(this, SMALLEST.width, SMALLEST.height);
        }
    }
    
}
