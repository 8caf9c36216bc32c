package com.cyverix.util;

import java.awt.Desktop;
import java.awt.desktop.AppReopenedEvent;
import java.awt.desktop.AppReopenedListener;
import java.io.File;
import java.io.IOException;

// Mac OS X integration: system properties, the application menu handlers and the standard folders.
public final class MacOSX {
	// Carbon folder types ('docs', 'pref', 'mdoc').
	public static final int kDocumentsFolderType = 0x646F6373;
	public static final int kPreferencesFolderType = 0x70726566;
	public static final int kMovieDocumentsFolderType = 0x6D646F63;

	/**
	 * The only domain findFolder accepts; any other throws.
	 */
	public static final int kUserDomain = -32763;

	// Receives the commands of the application menu and the Finder.
	public interface Events {
		void postEvent(String command);
		void postEvent(String command, Object param);
	}

	private MacOSX() {
	}

	// Must run before any AWT class loads.
	public static void setSystemProperties(String appName, boolean useScreenMenuBar) {
		System.setProperty("apple.laf.useScreenMenuBar", Boolean.toString(useScreenMenuBar));
		System.setProperty("apple.awt.application.name", appName);
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", appName);
	}

	// Installs the About, Preferences, Quit, open/print document and re-open handlers.
	public static void init(final Events sink) {
		// getDesktop throws where no desktop is supported, as when headless. Each handler is
		// installed only if its action is supported, so init may install none.
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
			desktop.setAboutHandler(e -> sink.postEvent("commandHelpAbout"));
		}
		if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
			desktop.setPreferencesHandler(e -> sink.postEvent("commandToolsPreferences"));
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			// The application asks for confirmation and exits by itself.
			desktop.setQuitHandler((e, response) -> {
				// Cancelling first means the system never quits by itself; exiting is left to
				// commandFileExit.
				response.cancelQuit();
				sink.postEvent("commandFileExit");
			});
		}
		if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
			desktop.setOpenFileHandler(e -> {
				// One command per file, each carrying that file's absolute path.
				for (File file : e.getFiles()) {
					sink.postEvent("commandFileOpen", file.getAbsolutePath());
				}
			});
		}
		if (desktop.isSupported(Desktop.Action.APP_PRINT_FILE)) {
			desktop.setPrintFileHandler(e -> {
				for (File file : e.getFiles()) {
					sink.postEvent("commandFilePrint", file.getAbsolutePath());
				}
			});
		}
		if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
			desktop.addAppEventListener(new AppReopenedListener() {
				public void appReopened(AppReopenedEvent e) {
					sink.postEvent("commandReOpenApplication");
				}
			});
		}
	}

	// Whether windows use the brushed-metal look.
	public static boolean isMetal() {
		// True only when the property is set to "true", ignoring case; unset reads as false.
		return Boolean.getBoolean("apple.awt.brushMetalLook");
	}

	// The path of a standard folder of the user domain, made if create is set.
	public static String findFolder(int domain, int folderType, boolean create) throws IOException {
		if (domain != kUserDomain) {
			throw new IOException("Unknown folder domain " + domain);
		}
		String name;
		switch (folderType) {
		case kDocumentsFolderType:
			name = "Documents";
			break;
		case kPreferencesFolderType:
			name = "Library/Preferences";
			break;
		case kMovieDocumentsFolderType:
			name = "Movies";
			break;
		default:
			throw new IOException("Unknown folder type " + folderType);
		}
		// Every folder type maps to a fixed subfolder of user.home.
		File folder = new File(System.getProperty("user.home"), name);
		// mkdirs also makes missing parents, and an existing directory is no error. With create
		// unset, the path is returned even if the folder is absent.
		if (create && !folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}
		return folder.getAbsolutePath();
	}
}
