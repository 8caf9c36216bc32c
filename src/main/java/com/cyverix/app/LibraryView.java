/*
 * Swing panel that shows the library's items as a scrollable thumbnail list, under a right-aligned
 * button row and a clickable strip that toggles playback. Whatever is selected in the list drives
 * everything else: updateCommandState enables menu commands from the selection, and the command
 * methods act on the selected values. Share and email go to Controller, while deletion is checked
 * and confirmed here. setModel swaps in the list's data, and the panel listens to Events only
 * while it is attached to a displayable hierarchy.
 */
package com.cyverix.app;

import com.cyverix.app.dialogs.ConfirmItemDelete;
import com.cyverix.app.dialogs.MessageBox;
import com.cyverix.app.model.AllItemsCollection;
import com.cyverix.app.model.CopyQueue;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.IDTransferableFactory;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.ItemCollection;
import com.cyverix.app.model.LabelItemCollection;
import com.cyverix.app.model.WorkItem;
import com.cyverix.app.qtplayer.ClipQueue;
import com.cyverix.app.ui.ImagePanel;
import com.cyverix.os.FileSystem;
import com.cyverix.util.Debug;
import com.cyverix.util.Misc;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class LibraryView extends JPanel
	{
	private ThumbnailView	_list;

	LibraryView()
		{
		// Row 0 is a fixed 39px button bar and row 1 is a fixed 18px strip. Row 2, the list, takes
		// the remaining height with no gap above it.
		super(new MigLayout("fill,ins 0,gap 1", "", "[39:39:][18:18:]0[fill,grow]"));
		setBackground(Color.black);
		setOpaque(true);

		// The button label flips on every click, so it stays in step with Main.toggleRobot only if
		// the robot starts out running.
		if (Main.hasOption("robot"))
			{
			JButton robotPause = new JButton("Pause Robot");
			robotPause.addMouseListener(new MouseAdapter()
				{
				@Override
				public void mouseClicked(MouseEvent e)
					{
					Main.toggleRobot();
					if (e.getSource() instanceof JButton)
						{
						JButton source = (JButton) e.getSource();
						if ("Pause Robot".equals(source.getText()))
							source.setText("Start Robot");
						else
							source.setText("Pause Robot");
						}
					}
				});
			// All toolbar buttons share cell 0 0 and are right-aligned, so they line up
			// horizontally in the order they are added.
			add(robotPause, "cell 0 0,al right");
			}

		add(Commands.newButton("File.Share", Icons.getImageIcon("btnShareD"), Icons.getImageIcon("btnShareH")),
			"cell 0 0,al right,gap 0 0");
		add(Commands.newButton("File.Email", Icons.getImageIcon("btnEmailD"), Icons.getImageIcon("btnEmailH")),
			"cell 0 0,al right,gap 5 5");
		add(Commands.newButton("File.Delete", Icons.getImageIcon("btnDeleteDefault"),
			Icons.getImageIcon("btnDeleteHighlite")), "cell 0 0,al right,gap 0 15");

		ImagePanel ip = new ImagePanel(Icons.getImage("chevron-down"), new Color(126, 126, 126));
		ip.setToolTipText("Playback View");
		add(ip, "cell 0 1,grow");

		ip.addMouseListener(new MouseAdapter()
			{
			@Override
			public void mouseClicked(MouseEvent e)
				{
				if (e.getButton() == MouseEvent.BUTTON1)
					Events.postEvent("commandTogglePlayback");
				}
			});

		_list = new ThumbnailView(new IDTransferableFactory(), false);
		_list.setFont(new Font("Verdana", Font.PLAIN, 10));
		_list.addMouseListener(new MouseAdapter()
			{
			@Override
			public void mouseClicked(MouseEvent e)
				{
				// A double left-click posts view before play, so the playback view is shown before
				// playback starts.
				if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e))
					{
					Events.postEvent("commandViewPlayback"); // view
					Events.postEvent("commandPlayStart"); // play
					}
				}
			});
		add(Misc.createVerticalScrollPane(_list), "cell 0 2,grow");
		}

	/**
	 * Selects the first row and does not try to keep any earlier selection.
	 */
	void setModel(ListModel listModel)
		{
		setModel(listModel, 0, false);
		}

	/**
	 * selectItem is taken from the new model before sorting, so that object can be selected again
	 * by value after sort() moves it. For example, if the item at index 2 sorts to index 0,
	 * setSelectedValue still finds it.
	 */
	void setModel(ListModel listModel, int selectedIndex, boolean keepSelection)
		{
		Object selectItem = null;
		if (keepSelection && listModel != null && listModel.getSize() > selectedIndex)
			selectItem = listModel.getElementAt(selectedIndex);

		if (listModel instanceof ItemCollection)
			((ItemCollection) listModel).sort();

		_list.setModel(listModel);
		_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// With keepSelection set but selectedIndex past the end, selectItem stays null and the
		// index path below runs instead.
		if (keepSelection && selectItem != null)
			{
			// keep the prev selected item if possible
			_list.setSelectedValue(selectItem, true);
			}
		else
			{
			// set the selected item if we're not keeping the selection and listModel is not null
			if (selectedIndex >= 0 && listModel != null && listModel.getSize() > 0)
				_list.setSelectedIndex(selectedIndex);

			// make the requested selection visible
			if (selectedIndex >= 0)
				_list.ensureIndexIsVisible(selectedIndex);
			}
		}

	ListModel getModel()
		{
		return _list.getModel();
		}

	ListSelectionModel getSelectionModel()
		{
		return _list.getSelectionModel();
		}

	void setSelectionModel(ListSelectionModel model)
		{
		_list.setSelectionModel(model);
		}

	@Override
	public void addNotify()
		{
		super.addNotify();
		// Registers only while the panel is in a displayable hierarchy, and unregisters before the
		// peer is torn down, so no events arrive once it is detached.
		Events.addListener(this);
		}

	@Override
	public void removeNotify()
		{
		Events.removeListener(this);
		super.removeNotify();
		}

	public void updateCommandState(Map<String, Boolean> menuEnabledMap)
		{
		// Each selected value must be an Item, or the cast throws. With an empty selection
		// allCanEmail stays true, but the length checks below still disable share, email and
		// delete.
		Object items[] = _list.getSelectedValues();

		// check to see if all the items in the list can be emailed
		boolean allCanEmail = true;
		for (Object item : items)
			{
			// A negative platform id on even one selected item disables email for the whole
			// selection.
			if (((Item) item).getPlatformId() < 0)
				{
				allCanEmail = false;
				break;
				}
			}

		menuEnabledMap.put("commandFileShare", items.length > 0 ? Boolean.TRUE : Boolean.FALSE);
		menuEnabledMap.put("commandFileEmail", (items.length > 0 && allCanEmail) ? Boolean.TRUE : Boolean.FALSE);
		menuEnabledMap.put("commandFileDelete", items.length > 0 ? Boolean.TRUE : Boolean.FALSE);

		menuEnabledMap.put("commandEditSelectAll", Boolean.TRUE);
		menuEnabledMap.put("commandEditSelectNone", items.length > 0 ? Boolean.TRUE : Boolean.FALSE);
		}

	public void commandFileShare()
		{
		Debug.trace("commandFileShare");
		Controller.commandFileShare(_list.getSelectedValues());
		}

	public void commandFileEmail()
		{
		Debug.trace("commandFileEmail");
		Controller.commandFileEmail(_list.getSelectedValues());
		}

	public void commandFileDelete()
		{
		Debug.trace("commandFileDelete");

		// is the item already in the copy or clip queue?
		boolean canDelete = true;
		// Deletion is refused if any selected item has a QUEUED or PROGRESS work item in either
		// the clip queue or the copy queue. The scan stops at the first such item.
		Object items[] = _list.getSelectedValues();
		if (items.length > 0)
			{
			CopyQueue copyQueue = DataModel.get().getStatus().getCopyQueue();
			ClipQueue clipQueue = DataModel.get().getStatus().getClipQueue();
			for (Object io : items)
				{
				Item item = (Item) io;
				WorkItem workItem = clipQueue.getElementBySrcItem(item);
				if (workItem != null
						&& (workItem.getStatus() == WorkItem.Status.QUEUED || workItem.getStatus() == WorkItem.Status.PROGRESS))
					{
					canDelete = false;
					break;
					}
				workItem = copyQueue.getElementBySrcItem(item);
				if (workItem != null
						&& (workItem.getStatus() == WorkItem.Status.QUEUED || workItem.getStatus() == WorkItem.Status.PROGRESS))
					{
					canDelete = false;
					break;
					}
				}
			}

		if (items.length > 0 && canDelete)
			{
			ListModel srcList = DataModel.get().getSelectedFolder();

			boolean delete = false;
			ConfirmItemDelete.Type deletionType;
			// In the all-items folder the only possible deletion is removing the file, so a plain
			// confirm is enough. Other folders ask for the deletion type, and null means
			// cancelled.
			if (srcList instanceof AllItemsCollection)
				{
				delete = MessageBox.showConfirmItemDelete();
				deletionType = ConfirmItemDelete.Type.FILE;
				}
			else
				{
				deletionType = ConfirmItemDelete.show();
				delete = deletionType != null;
				}

			if (delete)
				{
				// The database row is deleted before the file is trashed. A SQLite failure
				// therefore leaves the file in place, reports the error for that item, and moves
				// on to the next item.
				if (ConfirmItemDelete.Type.FILE.equals(deletionType))
					{
					for (Object io : items)
						{
						try
							{
							Item item = (Item) io;
							DataModel.get().getItems().delete(item);
							FileSystem.trashOrDelete(item.getFile());
							}
						catch (SQLite.Exception e)
							{
							Debug.printStackTrace(e);
							MessageBox.showInfo("Delete Failed", "Could not delete " + ((Item) io).getFile().getName() + ".");
							}
						}
					}
				else
					{
					// A non-file deletion only takes the items out of a label collection and
					// leaves their files alone. For any other folder type it does nothing.
					if (srcList instanceof LabelItemCollection)
						{
						for (Object io : items)
							{
							Item item = (Item) io;
							((LabelItemCollection) srcList).remove(item);
							}
						}
					}
				}
			}
		else if (!canDelete)
			{
			// Shown only when the queue check blocked deletion. An empty selection falls through
			// silently.
			MessageBox.showInfo("Delete Cancelled", "You may not delete a video that is being clipped or imported.");
			}
		}

	public void commandEditSelectAll()
		{
		Debug.trace("");
		// Selects every row, from index 0 to size - 1.
		_list.setSelectionInterval(0, _list.getModel().getSize() - 1);
		}

	public void commandEditSelectNone()
		{
		Debug.trace("");
		_list.clearSelection();
		}
	}
