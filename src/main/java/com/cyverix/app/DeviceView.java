package com.cyverix.app;

import com.cyverix.app.dialogs.ConfigureCamera;
import com.cyverix.app.dialogs.EmptyTrash;
import com.cyverix.app.dialogs.MessageBox;
import com.cyverix.app.model.CopyQueue;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.DeviceItemsCollection;
import com.cyverix.app.model.Devices;
import com.cyverix.app.model.InstanceTransferableFactory;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.QueueStatus;
import com.cyverix.app.model.WorkItem;
import com.cyverix.app.qtplayer.ClipQueue;
import com.cyverix.os.FileSystem;
import com.cyverix.util.Debug;
import com.cyverix.util.Misc;
import com.cyverix.util.Platform;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * This UI Control allows users to select imagery to import
 * or delete from a camera.
 */
public class DeviceView extends JPanel {

	private ThumbnailView _list;
	
	DeviceView() {
		// Rows are a fixed 39px button row, a fixed 18px grey strip, then the list, which takes
		// the remaining height with no gap above it.
		super( new MigLayout("fill,ins 0,gap 1", "", "[39:39:][18:18:]0[fill,grow]") );
		
		setBackground(Color.black);
		setOpaque(true);

		// Create a line of command buttons
		//
		add( Commands.newButton("File.Import", Icons.getImageIcon("btnImportDefault"), Icons.getImageIcon("btnImportHighlite")), "cell 0 0,al right,gap 0 0");
		add( Commands.newButton("File.Delete", Icons.getImageIcon("btnDeleteDefault"), Icons.getImageIcon("btnDeleteHighlite")), "cell 0 0,al right,gap 13 15");
		
	    // Left (Camera image list) panel
		//
		JPanel leftPanel = new JPanel();
		leftPanel.setBackground(new Color(126, 126, 126));
        add(leftPanel,  "cell 0 1,grow");
        
		// Left list panel of image files on the device.
		//
		_list = new ThumbnailView( new InstanceTransferableFactory(), false );
		_list.setFont( new Font("Verdana", Font.PLAIN, 10));
		_list.addMouseListener(new MouseAdapter(){
            
			@Override
            public void mouseClicked(MouseEvent e) {
				// Only bring up those boxes if it's a left mouse click.
                if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e)) {
                	// Device items cannot be played directly; a left double click only explains
                	// that.
                	MessageBox.showInfo(Main.APPLICATION, "Please import video to library before playing.");
                }
            }
		});
		
		add(Misc.createVerticalScrollPane(_list), "cell 0 2,grow");

	}

	/** 
	 * Set the list model that this widget will display.
	 * @param listModel to display.
	 */
	public void setModel( ListModel listModel ) {
		_list.setModel( listModel );
		
		// Select the first element if it exists when changing model.
		if ( listModel.getSize() > 0 ) {
			// Selecting the first item at once lets Import and Delete be enabled without a click,
			// since both need a non-empty selection.
			_list.setSelectedIndex(0);
		}
	}
	
	/**
	 * Retrieve the list model this widget is displaying.
	 * @returns list model this widget is currently displaying.
	 */
	public ListModel getModel() {
		return _list.getModel();
	}
	
	/** 
	 * Add listeners, enable everything specific to this panel.
	 */
	public void addNotify() {
		super.addNotify();
		// Registered only while the panel is displayed. It is paired with the removal in
		// removeNotify so a detached panel gets no command events.
		Events.addListener(this);
	}
	
	/**
	 * Remove listeners, disable everything specific to this panel.
	 */
	public void removeNotify() {
		Events.removeListener(this);
		super.removeNotify();
	}
	
    /**
     * Called when application is setting the status of buttons and menus.
     * Allows this panel to change the status of any buttons and menus in this set.
     * @param isEnabledCommand map of command names to their enabled state.
     */
	public void updateCommandState(Map<String, Boolean> isEnabledCommand) {
		// Assumes the model is a DeviceItemsCollection. The command methods below check with
		// instanceof, but this cast does not.
		DeviceItemsCollection device = (DeviceItemsCollection)getModel();
		QueueStatus status = DataModel.get().getStatus().getCopyQueue().getStatus();
		
		// Only allow camera configuration if supported and the copy queue is idle.
		isEnabledCommand.put("commandToolsConfigureCamera", (Devices.cameraSupportsTimeConfiguration(device.getCameraType(), device.getVersionMajor(), device.getVersionMinor()) ||
				                                             Devices.cameraSupportsConfiguration(device.getCameraType(), device.getVersionMajor(), device.getVersionMinor()) ) &&
				                                             status.progress < 1 && status.queued < 1);

		// Only allow IMPORT and DELETE if there are selected items...
		isEnabledCommand.put( "commandFileImport", _list.getSelectedIndices().length > 0 );
		isEnabledCommand.put( "commandFileDelete", _list.getSelectedIndices().length > 0 );

		// User can always select all...
		isEnabledCommand.put( "commandEditSelectAll", true );

		// Only enable NONE if there is something selected that can be unselected.
		isEnabledCommand.put( "commandEditSelectNone", _list.getSelectedIndices().length > 0 );
	}
	
	/**
	 * Show the camera configuration dialog for the current device.
	 */
	public void commandToolsConfigureCamera() {
		ListModel listModel;
		
		listModel = getModel();
		if ( listModel instanceof DeviceItemsCollection) {
			ConfigureCamera.showForDevice((DeviceItemsCollection)listModel, DataModel.get().getDevices());
		}
	}
	
	/**
	 * Import the selected video media into the application project.
	 */
	public void commandFileImport() {
		ListModel listModel;

		// Get the device...
		//
		listModel = getModel();
		if ( listModel instanceof DeviceItemsCollection ) {
			DeviceItemsCollection deviceItems = (DeviceItemsCollection)listModel;
			File cameraRoot = deviceItems.getRoot();
			boolean configurable = Devices.cameraSupportsTimeConfiguration(deviceItems.getCameraType(), deviceItems.getVersionMajor(), deviceItems.getVersionMinor());
			
			Controller.commandFileImport(_list.getSelectedValues(), null, false, cameraRoot, configurable);
		}
	}
	
	/**
	 * Delete the selected video from the CAMERA permanently.
	 */
	public void commandFileDelete() {
		boolean okToDiscard = true;
		
		Debug.trace("commandFileDelete");
		
		// disallow deletion if clipping in progress..
		Object[] selectedValues = _list.getSelectedValues();
		
		if ( 0 < selectedValues.length ) {		
			CopyQueue copyQueue = DataModel.get().getStatus().getCopyQueue();
			ClipQueue clipQueue = DataModel.get().getStatus().getClipQueue();
			
			for ( Object f : selectedValues ) {
				Item item = (Item)f;

				// Check the CLIP queue.
					WorkItem clipItem = clipQueue.getElementBySrcItem(item);
					if ( null != clipItem &&
						 (clipItem.getStatus() == WorkItem.Status.QUEUED || 
						  clipItem.getStatus() == WorkItem.Status.PROGRESS) ) {
						// Break leaves the whole loop, so one busy item blocks the deletion of
						// every selected item.
						okToDiscard = false;
						break;
					}

				// Check the COPY queue.
					WorkItem copyItem = copyQueue.getElementBySrcItem(item);
					if ( null != copyItem &&
						 (copyItem.getStatus() == WorkItem.Status.QUEUED || 
						  copyItem.getStatus() == WorkItem.Status.PROGRESS) ) {
						// Same as the clip check: an item queued or in progress for copy blocks
						// the whole deletion.
						okToDiscard = false;
						break;
					}

			}
		}
		
		if ( 0 < selectedValues.length && okToDiscard ) {
			if ( MessageBox.showConfirmItemDelete() ) {
				// The empty trash notice is shown at most once per delete command, not once per
				// file.
				boolean warned = false;
				// Permanently remove from database and move to trash.
				for ( Object f : selectedValues ) {
					try {
						Item item = (Item)f;
						
						// The database entry is removed before the file is trashed. If this
						// throws, the file stays on the camera and the loop goes on with the next
						// item.
						DataModel.get().getItems().delete(item);
						boolean deleteSucess = FileSystem.trashOrDelete(item.getFile());
						// Check on mac to see if we need to warn the user about emptying the trash.
						if ( Platform.isMac() && deleteSucess && !warned
								&& UserSettings.getBoolean("cyverix.emptytrash.warning.preferences", true) ) {
							// Shown only on Mac, only after a successful trash or delete, and only
							// while the user setting is on (default true).
							EmptyTrash.show();
							warned = true;
						}
					}
					catch ( SQLite.Exception e ) {
						Debug.printStackTrace(e);
						MessageBox.showInfo("Delete Failed", "Could not delete " + ((Item)f).getFile().getName() + ".");
					}
				}
			}
		}
		else {
			// An empty selection, or a cancelled confirmation, ends without any message. Only a
			// blocked delete explains itself.
			if ( !okToDiscard ) {
				MessageBox.showInfo("Delete Cancelled","You may not delete a video that is being clipped or imported.");
			}
		}
	}

	/**
	 * Select all of the items in this list.
	 */
	public void commandEditSelectAll() {
		Debug.trace("");
		// With an empty model the end index is -1, and JList ignores an interval with a -1 index,
		// so nothing is selected.
		_list.setSelectionInterval(0, _list.getModel().getSize()-1);
	}

	/**
	 * Unselect all of the items in this list.
	 */
	public void commandEditSelectNone() {
		Debug.trace("");
		_list.clearSelection();
	}

}
