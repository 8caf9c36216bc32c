package com.cyverix.app;

import com.cyverix.app.dialogs.LibraryNotFound;
import com.cyverix.app.dialogs.MessageBox;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.LibraryFailureException;
import com.cyverix.app.qtplayer.PlaybackView;
import com.cyverix.os.FileSystem;
import com.cyverix.os.Notifications;
import com.cyverix.util.Debug;
import com.cyverix.util.MacOSX;
import com.cyverix.util.Platform;
import com.cyverix.util.UITestRobot;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Main application class.
 * Sets up the environment and then runs the application.
 */
public final class Main implements Runnable {

    public enum Player
    {
        FFMPEG,
        QUICKTIME,
    }

    /**
     * The application name.
     */
    public static final String APPLICATION = Strings.getApplicationString("application.label");

    /**
     * This runs during class initialization, before main, so the look and feel is in place before
     * any Swing component exists. APPLICATION must stay declared above it, or it is still null
     * here.
     */
    private static boolean initialized = setSystemLookAndFeel(APPLICATION, Platform.isMac() && Platform.getOsVersion() < 10.5);

    private static ArrayList args = null;
    private static Set options = new HashSet();

    private static boolean _closing;

    public static final String DRUPAL_BASE_URI_KEY = "cyverix.drupal-base-uri";
    public static final String REST_BASE_URI_KEY = "cyverix.rest-base-uri";
    public static final String REST_BASE_URI_KEY2 = "cyverix.rest-base-uri-v2";
    public static final String USERNAME_KEY = "cyverix.username";
    public static final String PASSWORD_KEY = "cyverix.password";
    public static final String AUTOUPDATES_KEY = "cyverix.autoupdates";
    public static final String AUTOUPDATES_VERSION_KEY = "cyverix.autoupdates.version";
    public static final String VIDEOQUALITY_KEY = "cyverix.videoquality";
    public static final String ISREGISTERED_KEY = "cyverix.isregistered";
    public static final String FORCEREGISTRATION_KEY = "cyverix.forceregistration";
    public static final String LIBRARY_DIRS_KEY = "cyverix.library-dirs";
    public static final String CURRENT_LIBRARY = "cyverix.current-library";
    public static final String WARN_LARGE_LIBRARY_KEY = "cyverix.warn-large-library";
    /**
     * This is read from the package manifest and may be null when that attribute is absent.
     */
    public static final String IMPLEMENTATION_VERSION = Main.class.getPackage().getImplementationVersion();
    public static CyveRixGoogleAnalyticsTracker TRACKER = new CyveRixGoogleAnalyticsTracker();


    /**
     * Processes the command line and runs the application.
     */
    public static void main(String[] argv) {

        // This check is active only with -ea. Otherwise setSystemLookAndFeel returns true or
        // throws.
        assert initialized;

        // A mutable copy is needed because parseOptions removes option entries. The fixed-size
        // list from Arrays.asList would reject removal.
        args = new ArrayList(Arrays.asList(argv));

        // Add local directory to library path:

        String dir = System.getProperty("user.dir");

        // The working directory is appended, so existing library path entries keep precedence.
        String lib = System.getProperty("java.library.path");

        if (null == lib || 0 == lib.length())

            System.setProperty("java.library.path", dir);
        else

            System.setProperty("java.library.path", lib + File.pathSeparator + dir);

        // Ensure single instance, on Windows

        ensureSingleInstance(APPLICATION);

        // Check that media will play

        if(!PlaybackView.playerSupportsOS()) {
            // If not, post message and exit

            if("ppc".equals(Platform.getProcessor())) {
                MessageBox.showInfo(
                    "Easy Edit Cannot Run",
                    "This version of Easy Edit does not run on Macintosh PowerPC computers."
                );
            } else { // all else fails give generic message
                MessageBox.showInfo(
                    "Easy Edit Cannot Run",
                    "This version of Easy Edit cannot run on this computer."
                );
            }

            System.exit(0);
        }

        // Set debug mode
        Debug.init(args.contains("-debug") || args.contains("--debug") || args.contains("-g"));

        // The queue is pushed before invokeLater, so run() and every later event are dispatched
        // through it.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new IdlingEventQueue());

        // Run:

        EventQueue.invokeLater(new Main());
    }

    /**
     * Runs the application.
     */
    public void run() {

        // Start Google Analytics
        TRACKER.trackEvent("app-launch");

        parseOptions();

        if (Platform.isWindows()) {

            fixFileChooserIcons();
        }

        // Create controller
        Events.addListener(new Controller());

        // Initialize data model
        // If the data folder cannot be found, default to "Easy Edit Software" instead of "CyveRix Desktop"
        File userData = new File(FileSystem.getAppDataFolder(), "CyveRix Desktop");

        // The fallback folder is used even when it does not exist either.
        if(!userData.exists())

            userData = new File(FileSystem.getAppDataFolder(), "Easy Edit Software");

        if (Platform.isWindows()) {

            if (!userData.exists()) {

                // Only one level is created, and only on Windows. On other platforms the folder is
                // passed to DataModel as is.
                userData.mkdir();
            }

            userData = new File(userData, "Data");
        }

        // Location on disk where we store all our media.

        File defaultContentLibrary = getDefaultContentDir();
        try {

            DataModel.init(userData.getAbsolutePath(), defaultContentLibrary.getAbsolutePath());

            // Open previous library
            String lastLibrary = UserSettings.getString(
                CURRENT_LIBRARY,
                defaultContentLibrary.getAbsolutePath()
            );

            // init already opened the default library, so a switch is needed only when the saved
            // library differs.
            if(!defaultContentLibrary.getAbsolutePath().equals(lastLibrary))
                DataModel.get().setLibrary(lastLibrary);

        } catch (LibraryFailureException lfe) {

            // If the user cancels the chooser (null), startup continues without changing the
            // library. A very-large-library failure is passed over silently. After any handled
            // library failure, startup still goes on to build the frame.
            if (LibraryFailureException.TYPE_NOT_FOUND == lfe.type) {

                // Offer to open some other location

                String newLib = LibraryNotFound.libraryNotFound(lfe.getMessage());

                if (null != newLib) {

                    try {

                        // Try to set the library to whatever they chose:

                        DataModel.get().setLibrary(newLib);

                    } catch (LibraryFailureException lfe2) {

                        MessageBox.showInfo("Library selection error", lfe2.getMessage());
                    }
                }

            } else if (LibraryFailureException.TYPE_VERY_LARGE != lfe.type) {

                MessageBox.showInfo("Library selection error", lfe.getMessage());
            }

        } catch (Exception e) {

            // Any failure other than a library failure is fatal and exits with status -1.
            Debug.ExceptionHandler.report(e);
            System.exit(-1);
        }

        TopFrame frame = new TopFrame();
        assert !frame.isVisible();

        if (Platform.isMac()) {
            MacOSX.init(
                new MacOSX.Events() {
                    public void postEvent(String string) {

                        Events.postEvent(string);
                    }
                    public void postEvent(String string, Object param) {

                        Events.postEvent(string, param);
                    }
                }
            );
        }

        // The Mac event bridge is installed before the frame is shown, so events arriving at
        // launch are forwarded.
        frame.setVisible(true);
        frame.toFront();

        // Check for updates
        Controller.checkForUpdates();

        if (hasOption("robot")) {

            try {

                // Robot creation failures are only printed, and the application keeps running
                // without a robot.
                robot = new UITestRobot(
                    0,
                    1000,
                    30000
                );

                robot.start();

            } catch (Exception e) {

                System.err.println(e);
            }
        }
    }

    /**
     * This stays null unless the "robot" option was given and construction succeeded. toggleRobot
     * then does nothing.
     */
    public static UITestRobot robot;

    public static File getDefaultContentDir() {
        // Location on disk where we store all our media.

        // This is just a hard-coded default
        File ans;

        if (Platform.isWindows())
            ans = new File(FileSystem.getMyDocumentsFolder(), "CyveRix Videos");
        else
            ans = new File(FileSystem.getMyVideosFolder(), "CyveRix");

        return ans;
    }

    private Main() {
    }

    private void parseOptions() {

        for (Iterator i = args.iterator(); i.hasNext();) {

            String arg = (String) i.next();

            if (arg.startsWith("--")) {

                // "--name" and "-name" both record "name". Removing the entry means getArgument
                // indices count only non-option arguments.
                options.add(arg.substring(2));
                i.remove();

            } else if (arg.startsWith("-")) {

                options.add(arg.substring(1));
                i.remove();
            }
        }
    }

    /**
     * @return true iff the command line option specified by `name' was asserted.
     */
    public static boolean hasOption(String name) {

        return options.contains(name);
    }

    /**
     * @return the number of command line arguments after processing options.
     */
    public int getArgumentCount() {

        return args.size();
    }

    /**
     * @return an individual command line argument after processing options.
     */
    public String getArgument(int index) {

        // An out-of-range index throws IndexOutOfBoundsException.
        String arg = (String) args.get(index);

        return arg.trim();
    }

    /**
     * @return the properly formatted drupal server name.
     * N.B. ends with "/".
     */
    public static String getDrupalBaseUri() {

        return UserSettings.getString(DRUPAL_BASE_URI_KEY, "http://www.videohub.example/");
    }

    /**
     * @return the properly formatted REST server name.
     * N.B. ends with "/".
     */
    public static String getRestBaseUri() {

        return UserSettings.getString(REST_BASE_URI_KEY, "http://www.videohub.example:8080/v1/");
    }

    public static String getRestBaseUri2() {

        // Unlike getRestBaseUri, this default has no trailing "/".
        return UserSettings.getString(REST_BASE_URI_KEY2, "http://www.videohub.example:8080/v2");
    }

    public static String getUpdateUri() {

        return getDrupalBaseUri();
    }

    public static Player getMoviePlayer() {

        // Return the movie player being used

        return PlaybackView.playerType();
    }

    public static boolean isClosing() {

        return _closing;
    }

    public static void setClosing(boolean value) {

        // Once set to true, the flag stays true: passing false never clears it.
        _closing |= value;
    }

    /**
     * Toggles robot mode.
     */
    public static void toggleRobot() {

        if (robot != null) {

            if (robot.isRunning()) {

                robot.pause();

            } else {

                robot.restart();
            }
        }
    }

    public static void fixFileChooserIcons() {

        // Replace file chooser icons that fail to load with our own.

        String[] keys = {
            "FileChooser.newFolderIcon",
            "FileChooser.upFolderIcon",
            "FileChooser.detailsViewIcon",
            "FileChooser.listViewIcon"
        };

        String[] values = {
            "newfolder-icon",
            "upfolder-icon",
            "detailsview-icon",
            "listview-icon"
        };

        for (int i = 0; i < keys.length; i++) {
            String s = keys[i];

            // The keys and values arrays are parallel by index. Only an
            // ArrayIndexOutOfBoundsException from the lookup triggers replacement with the bundled
            // icon.
            try {
                UIManager.get(s);
            }
            catch (ArrayIndexOutOfBoundsException ex) {

                UIManager.put(s, Icons.getImageIcon(values[i]));
            }
        }
    }

    /**
     * Sets the look and feel to the system L&F.
     *
     * @param appName
     *     The name of the application.
     *
     * @return
     *     true; any failure is rethrown as an Error.
     */
    private static boolean setSystemLookAndFeel(String appName, boolean shouldUseScreenMenuBar) {

        try {

            if (Platform.isMac()) {

                MacOSX.setSystemProperties(appName, shouldUseScreenMenuBar);
            }

            // These properties are set before the look and feel is installed, so they apply from
            // the first component on.
            System.setProperty("swing.handleTopLevelPaint", "true");
            System.setProperty("sun.awt.noerasebackground", "true");
            System.setProperty("swing.disableFileChooserSpeedFix", "true");
            Toolkit.getDefaultToolkit().setDynamicLayout(true);

            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);

            return true;

        } catch (Throwable t) {

            // Any failure becomes an Error, so Main's class initialization fails and main never
            // runs.
            throw new Error(t);
        }
    }

    /** Test whether a string value is null or blank. */
    public static boolean isNullOrEmpty(String s)
    {
        // A string holding only whitespace is not treated as empty.
        return (null == s || "".equals(s));
    }

    /**
     * On Windows, if an instance of the application is already running,
     * activates it and exits this one.
     */
    private static void ensureSingleInstance(String applicationName) {

        // Only do this on Windows:

        if (Platform.isWindows()) {

            long handle;

            // See if there is a HWND:

            handle = Notifications.findInstance(applicationName);

            // A zero handle means no running instance was found. Exiting here happens before the
            // media check or any window.
            if (0 != handle) {

                // There's already an instance of this app running so bring its
                // window to the top of the Z-order.

                Notifications.activateInstance(handle);

                // Terminate this application

                System.exit(0);
            }
        }
    }
}
