/*
 * Wraps native calls for removing files and finding per-user folders on Mac and Windows. The
 * static block loads the "cyverix" native library before any method runs. trashOrDelete tries a
 * plain delete first, then the native trash call, then one more delete. Each folder getter picks
 * the Mac or Windows lookup and returns null on any other platform or when the lookup throws.
 */
package com.cyverix.os;

import com.cyverix.util.Debug;
import com.cyverix.util.MacOSX;
import com.cyverix.util.Platform;

import java.io.File;

public class FileSystem {
	
	static {
		try {
			System.loadLibrary("cyverix");
		} catch (UnsatisfiedLinkError ex) {
			ex.printStackTrace();
			// Failing class initialisation leaves FileSystem unusable, so any later use of the
			// class fails with NoClassDefFoundError instead of running without the native methods.
			throw new ExceptionInInitializerError(ex.getMessage());
		}
	}
	
	// Moves a file to the trash / recycle bin; a nonzero result means failure.
	private native int moveToTrash(String file);
	
	public static boolean trashOrDelete(File file) {
		boolean deleted = file.delete();
		if (!deleted) {
			// moveToTrash is an instance method, so a throwaway instance is created just to make
			// the call.
			int result = new FileSystem().moveToTrash(file.getAbsolutePath());
			deleted = result == 0;
			if (result != 0) {
				Debug.trace("trashOrDelete: error trashing \"%s\": %d", file.getAbsolutePath(), result);
				// If trashing fails, the file is deleted once more and the result of that delete
				// is returned.
				deleted = file.delete();
			}
		}
		
		return deleted;
	}
	
	public static native String getSpecialFolderWin(int id);
	
	// Returns "My Documents".
	public static String getMyDocumentsFolder() {
		// Stays null on platforms other than Mac and Windows and when the lookup throws, so
		// callers must handle null.
		String path = null;
		try {
			if (Platform.isMac()) {
				path = MacOSX.findFolder(MacOSX.kUserDomain, MacOSX.kDocumentsFolderType, true);
			} else if (Platform.isWindows()) {
				path = getSpecialFolderWin(5);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return path;
	}

	// Returns the applicaton data folder used to store application preferences.
	public static String getAppDataFolder() {
		String path = null;
		try {
			if (Platform.isMac()) {
				path = MacOSX.findFolder(MacOSX.kUserDomain, MacOSX.kPreferencesFolderType, true);
			} else if (Platform.isWindows()) {
				path = getSpecialFolderWin(28);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return path;
	}

	// Returns "My Videos".
	public static String getMyVideosFolder() {
		String path = null;
		try {
			if (Platform.isMac()) {
				path = MacOSX.findFolder(MacOSX.kUserDomain, MacOSX.kMovieDocumentsFolderType, true);
			} else if (Platform.isWindows()) {
				path = getSpecialFolderWin(14);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return path;
	}
}
