/*
 * Implements the application's menu and toolbar commands as static methods that run dialogs,
 * change user settings and the library, and schedule copy and upload work. Most commands look up
 * the active TopFrame and refresh it after a dialog succeeds, skipping the refresh when no frame
 * is active. Import and share turn selected Item objects into work items and add them to queues
 * held by the shared DataModel status. Exit and window close first check those queues, ask before
 * cancelling pending work, and record the answer in Main's closing flag. Automatic update checks
 * run on a background thread and post any result back to the event thread.
 */
package com.cyverix.app;

import com.cyverix.app.dialogs.About;
import com.cyverix.app.dialogs.AcceptLabel;
import com.cyverix.app.dialogs.DebugPreferences;
import com.cyverix.app.dialogs.Import;
import com.cyverix.app.dialogs.LibraryNotFound;
import com.cyverix.app.dialogs.MessageBox;
import com.cyverix.app.dialogs.Preferences;
import com.cyverix.app.dialogs.Registration;
import com.cyverix.app.dialogs.SignIn;
import com.cyverix.app.dialogs.UpdateAvailable;
import com.cyverix.app.model.CameraConfiguration;
import com.cyverix.app.model.CopyQueue;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.Label;
import com.cyverix.app.model.LabelItemCollection;
import com.cyverix.app.model.LibraryFailureException;
import com.cyverix.app.model.QueueStatus;
import com.cyverix.app.model.Status;
import com.cyverix.app.model.UploadQueue;
import com.cyverix.app.model.UploadWorkItem;
import com.cyverix.app.model.WorkItem;
import com.cyverix.rest.UpdateCheck;
import com.cyverix.util.Debug;
import com.cyverix.util.Misc;
import com.cyverix.util.Platform;
import com.cyverix.util.Web;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.ListModel;

public final class Controller {

	/**
	 * Fills the given map with command-name to enabled-flag pairs. Every listed command is enabled
	 * except window close, which is enabled only while a frame is active.
	 */
	public void updateCommandState(Map map)
	{
		map.put("commandFileOpen", Boolean.TRUE);
		map.put("commandFileNew", Boolean.TRUE);
		map.put("commandFileExit", Boolean.TRUE);
		map.put("commandToolsSignIn", Boolean.TRUE);
		map.put("commandToolsPreferences", Boolean.TRUE);
		map.put("commandHelpIndex", Boolean.TRUE);
		map.put("commandHelpAbout", Boolean.TRUE);
		map.put("commandHelpPrivacy", Boolean.TRUE);
		map.put("commandToolsRegisterUser", Boolean.TRUE);
		map.put("commandToolsRegisterCamera", Boolean.TRUE);
		map.put("commandHelpUpdates", Boolean.TRUE);
		map.put("commandWindowNew", Boolean.TRUE);
		map.put("commandWindowClose", TopFrame.getActiveFrame() != null ? Boolean.TRUE : Boolean.FALSE);
		map.put("commandNewLabel", Boolean.TRUE);
	}

	/**
	 * The VM exits only when commandFileClose(true) returns true, so declining to cancel pending
	 * queue work keeps the application running.
	 */
	public static void commandFileExit()
	{
		Debug.trace("commandFileExit");
		if (commandFileClose(true))
		{
			System.exit(0);
		}
	}

	/**
	 * Sets the camera clock, through CameraConfiguration on the given file, to the local time plus
	 * 15 seconds; the second argument is not read. Any exception from loading, setting or saving
	 * is logged and shown in a dialog instead of propagating. When assertions are enabled, the
	 * method checks that it is on the event thread.
	 */
	public static void commandToolsSetCameraTime(File file, @SuppressWarnings("unused") String input)
	{
		assert EventQueue.isDispatchThread();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, + 15);
		try
		{
			CameraConfiguration config = new CameraConfiguration(file);
			config.setTime(cal);
			config.save();
			MessageBox.showInfo("Set Camera Time and Date", "The Date and Time has been set on your camera. Please properly eject your camera to update it and reconnect it to use the Easy Edit Software.");

		}
		catch (Exception e)
		{
			Debug.printStackTrace("error setting camera time", e);
			MessageBox.showInfo("Error Setting Time", "There was an error setting the time. Please disconnect and reconnect your camera and try again.");
		}
	}

	public static void commandToolsSignIn()
	{
		Debug.trace("commandToolsSignIn");
		// Signing out first means the sign-in dialog always starts with the stored password and
		// registration flag cleared. The frame is refreshed after the dialog closes, whatever its
		// result.
		if (UserSettings.isLoggedIn())
		{
			commandToolsSignOut();
		}
		SignIn.show();
		TopFrame frame  = TopFrame.getActiveFrame();
		if (frame != null)
		{
			frame.updateLoggedInUser();
		}
	}

	public static void commandToolsSignOut()
	{
		Debug.trace("commandToolsSignOut");
		if (UserSettings.isLoggedIn())
		{
			// Sign-out clears only the stored password and the registered flag; the stored
			// username entry is left as it is.
			UserSettings.putEncryptedString("cyverix.password", null);
			UserSettings.putBoolean("cyverix.isregistered", false);
			TopFrame frame  = TopFrame.getActiveFrame();
			if (frame != null)
			{
				frame.updateLoggedInUser();
			}
		}
	}

	public static void commandToolsUserProfile()
	{
		if (UserSettings.isLoggedIn())
		{
			// The profile URL is built by plain concatenation, so the base URI must end with a
			// separator; base "B/" and user "ann" give "B/users/ann".
			openUrlInBrowser(Main.getDrupalBaseUri() + "users/" + UserSettings.getDecryptedString("cyverix.username", ""));
		}
	}

	public static void commandToolsPreferences()
	{
		Debug.trace("commandToolsPreferences");

		// The web pane is refreshed only when the dialog returns true.
		if (Preferences.show())
		{
			TopFrame frame  = TopFrame.getActiveFrame();
			if (frame != null)
			{
				frame.updateWebPane();
			}
		}
	}

	public static void commandHelpAbout()
	{
		Debug.trace("commandHelpAbout");
		About.show();
	}

	public static void commandHelpIndex()
	{
		openUrlInBrowser(Main.getDrupalBaseUri() + "support/");
	}

	public static void commandHelpPrivacy()
	{
		openUrlInBrowser(Main.getDrupalBaseUri() + "privacy/");
	}

	public static void commandHelpCyverixHome()
	{
		openUrlInBrowser(Main.getDrupalBaseUri());
	}

	public static void commandHelpUpdates()
	{
		Debug.trace("commandHelpUpdates");
		// Passing the running version means any newer release counts as an update. The check runs
		// synchronously on the calling thread.
		String minVersion = Main.IMPLEMENTATION_VERSION;
		UpdateCheck updateCheck = new UpdateCheck(Main.getUpdateUri(), minVersion);
		switch (updateCheck.run())
		{
		case ERROR:
			MessageBox.showInfo("Error", "Error occurred while checking for updates. Please try again later.");
			break;

		case CURRENT:
			MessageBox.showInfo("No New Updates", "You are running the latest version of the software.");
			break;

		case NEWER_AVAILABLE:
			if (UpdateAvailable.show(updateCheck.getVersion(), updateCheck.getChanges()))
			{
				openUrlInBrowser(updateCheck.getUrl());

			}
			break;
		
		default:
			assert false : "unexpected status code";
		}
	}

	public static void checkForUpdates()
	{
		Debug.trace("checkForUpdates");
		final String uri = Main.getUpdateUri();
		// For the automatic check, the minimum version comes from a stored setting and may be
		// null.
		final String minVersion = UserSettings.getString("cyverix.autoupdates.version", null);
		// The thread is built now but started 3 seconds later through Misc.invokeLater. The check
		// itself runs off the event thread.
		final Thread background = new Thread() {
            public void run() 
            {
        		UpdateCheck updateCheck = new UpdateCheck(uri, minVersion);
        		if (updateCheck.run() == UpdateCheck.Status.NEWER_AVAILABLE)
        		{
    				// These are copied into final locals so the event-thread runnable can read
    				// them.
    				final String url = updateCheck.getUrl();
    				final String version = updateCheck.getVersion();
    				final List changes = updateCheck.getChanges();
        			EventQueue.invokeLater(new Runnable() {
	    				public void run()
	    				{
	    			        // The autoupdates setting is read when the result arrives, so turning
	    			        // it off after the check started still suppresses the dialog.
	    			        if (UserSettings.getBoolean("cyverix.autoupdates", false) && UpdateAvailable.show(version, changes))
	    					{
	    						openUrlInBrowser(url);
	    					}	                  		
	    				}
	    			});
        		}
           }
        };

		Misc.invokeLater(3000, new Runnable() {
			public void run()
			{
				background.start();
			}
		});
	}

	public static void commandToolsRegisterUser()
	{
		Debug.trace("commandToolsRegisterUser");
		// Registration is offered only while a frame is active. After a successful registration,
		// both the web pane and the signed-in user display are refreshed.
		if ((TopFrame.getActiveFrame() != null)
		&&  Registration.show(true))
		{
			TopFrame frame  = TopFrame.getActiveFrame();
			if (frame != null)
			{
				frame.updateWebPane();
				frame.updateLoggedInUser();
			}		
		}
	}

	public static void commandToolsRegisterCamera()
	{
		Debug.trace("commandToolsRegisterUser");
		// The dialog result is ignored here, and no frame is refreshed.
		Registration.show(false);
	}

	public static void commandFileNew()
	{
		Debug.trace("commandFileNew");
	}


	/**
	 * One chooser is shared by every library selection, so its settings and last directory carry
	 * over from one call to the next.
	 */
	private static JFileChooser _fileChooser = new JFileChooser();

	public static void commandFileNewLibrary()
	{
		if (TopFrame.getActiveFrame() != null)
		{
			_fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			_fileChooser.setMultiSelectionEnabled(Boolean.FALSE);
			_fileChooser.setLocale(Locale.getDefault());
			int fileResult;
			// On Mac the save dialog is used. Elsewhere a generic dialog with a custom approve
			// label is shown.
			if (Platform.isMac())
			{
				fileResult = _fileChooser.showSaveDialog(TopFrame.getActiveFrame());
			}
			else
			{
				fileResult = _fileChooser.showDialog(TopFrame.getActiveFrame(), "Select Library Location");
			}
			if (JFileChooser.APPROVE_OPTION == fileResult)
			{
				final File file = _fileChooser.getSelectedFile();
				if (Platform.isMac())
				{
					//	On OSX, the OK button label is "Save", so handle it differently
					if (!file.exists())
					{
						String absolutePath = file.getAbsolutePath();
						// A path that does not exist falls back to its parent folder, found at the
						// last '/'; "/Users/a/Videos/NewLib" gives "/Users/a/Videos". If the
						// parent is missing too, nothing is set.
						File parentFolder = new File(absolutePath.substring(0, absolutePath.lastIndexOf('/')));
						if (parentFolder.exists())
						{
							setLibraryDir(parentFolder.getAbsolutePath());
						}
					}
					else
					{
						setLibraryDir(file.getAbsolutePath());
					}
					return;
				}
				setLibraryDir(file.getAbsolutePath());
			}
		}
	}

	public static void commandFileDefaultLibrary()
	{
		setLibraryDir(Main.getDefaultContentDir().getAbsolutePath());
	}

	/**
	 * A null folder returns at once; the not-found retry below relies on this to stop when the
	 * user cancels. On success the title is the last path component on Mac and the full path
	 * elsewhere, e.g. "/Users/a/Lib" gives "Lib".
	 */
	public static void setLibraryDir(final String libFolder)
	{
		if (libFolder == null)
		{
			return;
		}
		try
		{
			DataModel.get().setLibrary(libFolder);
			TopFrame.getActiveFrame().setTitle((Platform.isMac() ? libFolder.substring(libFolder.lastIndexOf(File.separator) + 1) : libFolder));
		}
		catch (LibraryFailureException e)
		{
			Debug.printStackTrace(e);
			// type 0: library not found, ask for another location
			if (LibraryFailureException.TYPE_NOT_FOUND == e.type)
			{
				// The user picks another location, and the retry is posted with invokeLater. It
				// therefore runs after this handler unwinds, rather than recursing on the stack.
				final String newLib = LibraryNotFound.libraryNotFound(e.getMessage());
				EventQueue.invokeLater(new Runnable() {
					public void run()
					{
						setLibraryDir(newLib);
					}
				});
			}
			// type 2 is ignored silently
			else if (LibraryFailureException.TYPE_VERY_LARGE != e.type)
			{
				MessageBox.showInfo("Library selection error", e.getMessage());
			}
		}
	}

	public static void commandNewLabel()
	{
		String name = "";
		// A blank name shows a warning, and the loop asks again. A null result (cancel) leaves the
		// name non-empty for the loop test, which ends the loop. A created list becomes the
		// selected folder only when create returns non-null.
		while ("".equals(name))
		{
			name = AcceptLabel.show();
			if ((name == null)
			||  "".equals(name))
			{
				if ("".equals(name))
				{
					MessageBox.showInfo("Invalid Name", "Lists may not have blank names.");
				}
				continue;
			}
			DataModel dataModel = DataModel.get();
			LabelItemCollection created = dataModel.getLibrary().create(name);
			if (created != null)
			{
				dataModel.setSelectedFolder(created);
			}
			break;
		}
	}

	public static void commandFileRenameLabel()
	{
		String name = "";
		DataModel dataModel = DataModel.get();
		ListModel selectedFolder = dataModel.getSelectedFolder();
		// Renaming applies only when the selected folder is a label collection; the prompt loop
		// behaves like the one in commandNewLabel.
		if (selectedFolder instanceof LabelItemCollection == false)
		{
			return;
		}
		LabelItemCollection item = (LabelItemCollection)selectedFolder;
		while ("".equals(name))
		{
			name = AcceptLabel.showEdit();
			if ((name == null)
			||  "".equals(name))
			{
				if ("".equals(name))
				{
					MessageBox.showInfo("Invalid Name", "Lists may not have blank names.");
				}
				continue;
			}
			dataModel.getLibrary().rename(item, name);
			return;
		}
	}

	public static void commandDeleteLabel()
	{
		DataModel dataModel = DataModel.get();
		if (dataModel.getSelectedFolder() instanceof LabelItemCollection == false)
		{
			return;
		}
		LabelItemCollection item = (LabelItemCollection)dataModel.getSelectedFolder();
		// The list is removed only after the user confirms.
		if (MessageBox.showYesNo("Delete This List of Videos", "Are you sure you want to delete the selected video list?"))
		{
			dataModel.getLibrary().remove(item);
		}
	}

	public static void commandWindowNew()
	{
		Debug.trace("commandWindowNew");
		new TopFrame().setVisible(true);
	}

	public static void commandWindowClose()
	{
		TopFrame frame  = TopFrame.getActiveFrame();
		// The close check runs first. WINDOW_CLOSING is then dispatched so the frame's own window
		// listeners carry out the close.
		if ((frame != null)
		&&	commandFileClose(false))
		{
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		}
	}

	public static void commandFileOpen()
	{
		Debug.trace("commandFileOpen - not implemented");
		TopFrame frame  = TopFrame.getActiveFrame();
		if (frame != null)
		{
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setMultiSelectionEnabled(Boolean.FALSE);
			fileChooser.setLocale(Locale.getDefault());
			int fileResult = fileChooser.showOpenDialog(frame);
			if (JFileChooser.APPROVE_OPTION == fileResult)
			{
				final File file = fileChooser.getSelectedFile();
				// The chosen file becomes the frame's document, the frame is marked modified, and
				// the title shows the file name only.
				frame.setModified(true);
				frame.setDocument(file);
				frame.setTitle(file.getName());
			}
		}
	}

	public static void commandFilePrint()
	{
		Debug.trace("commandFilePrint");
	}

	public static void commandFilePrint(String pageFormat)
	{
		Debug.trace("commandFilePrint(" + pageFormat + ") - not implemented");
	}

	public static void commandFileOpen(String uri)
	{
		Debug.trace("commandFileOpen(" + uri + ") - not implemented");
	}

	public static boolean commandFileClose(boolean exitAll)
	{
		// Once a check has succeeded, the closing flag makes every later call return true without
		// asking.
		if (Main.isClosing())
		{
			return true;
		}
		Status status = DataModel.get().getStatus();
		QueueStatus qClip = status.getClipQueue().getStatus();
		QueueStatus qCopy = status.getCopyQueue().getStatus();
		QueueStatus qUpload = status.getUploadQueue().getStatus();

		boolean success = true;
		// Any queue with work in progress or queued triggers the prompt. For example, copy
		// progress 1 with queued 0 gives a total of 1, which asks. With all totals zero, the
		// result is true.
		if (qClip.progress + qClip.queued > 0
		||  qCopy.progress + qCopy.queued > 0
		||  qUpload.progress + qUpload.queued > 0)
		{
			success = MessageBox.showYesNo("Exit", "Are you sure you want to exit? Importing, Clipping and Sharing will be canceled.");
		}
		// The answer is stored as the closing flag, so a "no" also clears it.
		Main.setClosing(success);
		return success;
	}

	public static void commandFileClose()
	{
		commandFileClose(false);
	}

	public static void commandAddFolder()
	{
		Debug.trace("commandAddFolder");
	}

	public static void commandDeleteFolder()
	{
		Debug.trace("commandDeleteFolder");
	}

	public static void commandReOpenApplication()
	{
		Debug.trace("commandReOpenApplication");
	}

	public static void commandOpenAppication()
	{
		Debug.trace("commandOpenApplication");
	}

	public static void commandTogglePlayback()
	{
		TopFrame frame  = TopFrame.getActiveFrame();
		if (frame != null)
		{
			frame.togglePlayback();
		}
	}

	public static void commandDebugPreferences()
	{
		Debug.trace("commandDebugPreferences");
		if (DebugPreferences.show())
		{
			TopFrame.getActiveFrame().updateWebPane();
		}
	}

	public static void commandFileImport(Object[] selArr, Label label, boolean deleteSource, File activeRemoveable, boolean allowDateShot)
	{
		// An empty selection does nothing.
		int numSelected = selArr.length;
		if (numSelected > 0)
		{
			Date cameraTime = null;
			// If the camera time cannot be read, the failure is logged and a null time is passed
			// to the import dialog.
			try
			{
				CameraConfiguration config = new CameraConfiguration(activeRemoveable);
				cameraTime = config.getTime();
			}
			catch (Exception e)
			{
				Debug.printStackTrace("error getting camera time", e);
			}
			Import.Info info = Import.show(label, deleteSource, cameraTime, allowDateShot);
			// A null dialog result schedules nothing.
			if (info != null)
			{
				CopyQueue q = DataModel.get().getStatus().getCopyQueue();
				// A single-element array lets getSuggestedLibraryPath advance a counter that is
				// shared across all items.
				int[] nameGenerationIndexHolder = {1};
				
				// The selection is walked from last to first. The pre-decrement makes iCursor the
				// item's own 0-based index, so three items give 2, 1, 0.
				for (int iCursor = numSelected; iCursor > 0;)
				{
					Item srcItem = (Item)selArr[--iCursor];
					String effectiveTitle = null;
					if (!isNullOrEmpty(info.Title))
					{
						effectiveTitle = info.Title;
					}
					else
					{
						// With no title entered, the default title depends on the video width:
						// wider than 640 picks the first name, anything else the second.
						if (srcItem.getWidth() > 640)
						{
							effectiveTitle = "ContourHD Video";
						}
						else
						{
							effectiveTitle = "CyveRix Video";
						}
					}
					int previousIndex = nameGenerationIndexHolder[0];
					Item destItem = new Item(srcItem, DataModel.get().getSuggestedLibraryPath(srcItem, effectiveTitle, iCursor, nameGenerationIndexHolder));
					// If the path generator moved the counter, the new value is appended to the
					// title. For example, a move from 1 to 2 gives "Title 2"; an unchanged counter
					// gives "Title".
					if (nameGenerationIndexHolder[0] == previousIndex)
					{
						destItem.setTitle(effectiveTitle);
					}
					else
					{
						destItem.setTitle(effectiveTitle + " " + nameGenerationIndexHolder[0]);
					}
					// The date entered in the dialog wins; without one, the source file's modified
					// time is used.
					Date dateModified = info.getDate();
					if (dateModified == null)
					{
						dateModified = srcItem.getFileModified();
					}
					destItem.setDateModified(dateModified);
					// Only fields the user filled in are set on the destination; empty or null
					// fields are skipped.
					if (!isNullOrEmpty(info.Tags))
					{
						destItem.setTags(info.Tags);
					}
					if (!isNullOrEmpty(info.Description))
					{
						destItem.setDescription(info.Description);
					}
					if (!isNullOrEmpty(info.Place))
					{
						destItem.setLoc(info.Place);
					}
					if (!isNullOrEmpty(info.City))
					{
						destItem.setLocCity(info.City);
					}
					if (!isNullOrEmpty(info.State))
					{
						destItem.setLocState(info.State);
					}
					if (!isNullOrEmpty(info.Zip))
					{
						destItem.setLocZip(info.Zip);
					}
					if (!isNullOrEmpty(info.Country))
					{
						destItem.setLocCountry(info.Country);
					}
					// MOVE or COPY is chosen from the dialog's DeleteSource, not the deleteSource
					// parameter. The source size is handed to the work item.
					WorkItem.Op op = (info.DeleteSource ? WorkItem.Op.MOVE : WorkItem.Op.COPY);
					Debug.trace("scheduling %1$s \"%2$s\" --> \"%3$s\"", op.toString(), srcItem.getPath(), destItem.getPath());
					q.add(new WorkItem(srcItem, destItem, info.Folder, op, srcItem.getSize()));
				}
			}
		}
	}

	/**
	 * The two %s slots take the noun and the verb, e.g. "video","has" or "videos","have".
	 */
	private static String reshareWarning = "The selected %s %s already been shared. Update the video information on videoshare.example?";

	public static void commandFileShare(Object[] itemList)
	{
		UploadQueue q = DataModel.get().getStatus().getUploadQueue();
		ArrayList<UploadWorkItem> work = new ArrayList<UploadWorkItem>();

		int dupCount = 0;
		for (Object item : itemList)
		{
			Item    srcItem = (Item)item;
			WorkItem qItem  = q.getElementBySrcItem(srcItem);
			// Items already queued, in progress, or in progress with a bad location are skipped,
			// so an item cannot be queued twice.
			if ( qItem == null || (WorkItem.Status.QUEUED != qItem.getStatus() && WorkItem.Status.PROGRESS != qItem.getStatus() && WorkItem.Status.BAD_LOCATION_IN_PROGRESS != qItem.getStatus()))
			{
				Debug.trace("scheduling \"%1$s\"", srcItem.getPath());
				// An id of -1 is treated as never shared and set to 0 before scheduling. Any other
				// id counts as a reshare.
				if (srcItem.getPlatformId() == -1)
				{
					srcItem.setPlatformId(0);
				}
				else
				{
					dupCount++;
				}
				work.add(new UploadWorkItem(srcItem));
			}
		}

		// With no reshares, items are scheduled without asking. One or more reshares ask first,
		// using singular or plural wording.
		boolean schedule = (dupCount == 0);

		if (dupCount == 1)
		{
			schedule = MessageBox.showUpdateCancel("Reshare Video", String.format(reshareWarning,"video","has"));
		}
		else if (dupCount > 1)
		{
			schedule = MessageBox.showUpdateCancel("Reshare Video", String.format(reshareWarning,"videos","have"));
		}

		if (schedule)
		{
			for (UploadWorkItem wk : work)
			{
				q.add(wk);
			}
		}
		else
		{
			for (UploadWorkItem wk : work)
			{
				// On cancel, work items reporting nid 0 have their source id put back to -1,
				// undoing the change made above.
				if (wk.getNid() == 0)
				{
					wk.src.setPlatformId(-1);
				}
			}
		}
	}

	public static void commandFileEmail(Object[] itemList)
	{
		StringBuffer body = new StringBuffer();
		// The greeting wording depends on how many items were passed. The subject uses shareCount,
		// which counts only items with a positive platform id.
		String videoText = (itemList.length > 1 ? "some videos " : "a video ");
		String youText = (itemList.length > 1 ? "them." : "it.");
		body
			.append("Hello, \n\n")
			.append("I've just posted ")
			.append(videoText)
			.append("to videoshare.example ")
			.append("and I thought you might like ")
			.append(youText)
			.append("\n\n")
		;
		int shareCount = 0;
		for (Object obj : itemList)
		{
			Item item = (Item)obj;
			// Only items with a positive platform id are listed, each with a link, its title, and
			// its description when present.
			if (item.getPlatformId() > 0)
			{
				body.append(String.format("%snode/%d\n", Main.getDrupalBaseUri(), item.getPlatformId()));
				body.append("Title: ").append(item.getTitle()).append("\n");
				if (!isNullOrEmpty(item.getDescription()))
				{
					body.append("What It's About: ").append(item.getDescription()).append("\n");
				}
				// Location parts equal to "xx" count as unset. Commas go only between parts that
				// are present, and "us-" is removed from the state. For example, city "Reno",
				// state "us-nv" and country "xx" give "Reno, nv".
				if (!isNullOrEmpty(item.getLocCity())
				||  (!isNullOrEmpty(item.getLocState()) && !"xx".equals(item.getLocState()))
				||  (!isNullOrEmpty(item.getLocCountry()) && !"xx".equals(item.getLocCountry())))
				{
					body.append("Where It's From: ");
					if (!isNullOrEmpty(item.getLocCity()))
					{
						body.append(item.getLocCity());
						if (!isNullOrEmpty(item.getLocState()) && !"xx".equals(item.getLocState()))
						{
							body.append(", ");
						}
					}
					if (!isNullOrEmpty(item.getLocState()) && !"xx".equals(item.getLocState()))
					{
						body.append(item.getLocState().replaceFirst("us-", ""));
						if (!isNullOrEmpty(item.getLocCountry()) && !"xx".equals(item.getLocCountry()))
						{
							body.append(", ");
						}
					}
					if (!isNullOrEmpty(item.getLocCountry()) && !"xx".equals(item.getLocCountry()))
					{
						body.append(item.getLocCountry());
					}
					body.append("\n");
				}
				body.append("\n");
				++shareCount;
			}
		}
		body.append("\n").append("Watch the rest of my videos on videoshare.example");
		String userName = UserSettings.getDecryptedString("cyverix.username", "");
		// The first letter of the username is upper-cased, so "ann" gives "Ann"; an empty name
		// stays empty.
		String proper = userName.isEmpty() ? userName : userName.substring(0,1).toUpperCase().concat(userName.substring(1));
		body.append("\n").append(Main.getDrupalBaseUri() + "users/").append(proper);
		body.append("\n\n").append("Enjoy!\n\n").append(proper);
		String subject = (shareCount > 1 ? String.format("%s shared CyveRix videos with you", proper) : String.format("%s shared a CyveRix video with you", proper));
		try
		{
			// The mail is sent with an empty recipient. An IOException shows a generic error
			// dialog.
			Web.sendMail("", subject, body.toString());
		}
		catch (IOException e)
		{
			MessageBox.showInfo("Error", "Can not fulfill the request.");
		}

	}
	
	static boolean isNullOrEmpty(String s)
	{
		// Null and the empty string are treated alike.
		return ((s == null) || "".equals(s));
	}

	static void openUrlInBrowser(String uri)
	{
		Debug.trace("Opening URL \"%1$s\" in external browser", uri);
		// A failure to open the browser is only traced and logged; the user sees no dialog.
		try{ Web.openUrl(uri); }
		catch (IOException e)
		{
			Debug.trace("Failed to open URL \"%1$s\"", uri);
			Debug.printStackTrace(e);
		}
	}


}
