/*
 * Builds a list model of the files found under a device's root folder, sorted with the inherited
 * comparator, and keeps it in step with the data model. The constructor scans the root, wraps each
 * path as an Item and registers as a listener. remove deletes the file itself, while event mirrors
 * delete and change events for items this collection holds.
 */
package com.cyverix.app.model;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class DeviceItemsCollection extends
				ItemCollection
				implements DataEventListener {

	DataModel _dm;
	File _root;
	String _id;
	Devices.CameraType _cameraType;
	int _versionMajor;
	int _versionMinor;
	
	DeviceItemsCollection(DataModel dm, String name, String root, String id,
			Devices.CameraType cameraType, int versionMajor, int versionMinor) {
		// An empty name falls back to a label built from the root path.
		super(name.length() > 0 ? name : String.format("CyveRix (%s)", root));

		_dm = dm;
		_root = new File(root);
		_id = id;
		_cameraType = cameraType;
		_versionMajor = versionMajor;
		_versionMinor = versionMinor;

		List<String> filenames = null;
		// A failed scan leaves filenames null, so the collection starts empty instead of failing
		// construction.
		try {
			filenames = DataModel.scanFS(_root);
		}
		catch (LibraryFailureException ignore) {
			
		}
		if (filenames != null)
			for (String filename : filenames) {
				File fp = new File(filename);
				Item item = new Item(fp);
				_items.add(item);
			}
		Collections.sort(_items, _comparator);
		
		// Registration comes after loading and sorting, so event works on the complete list.
		_dm.addListener(this);
	}

	String getId() {
		return _id;
	}
	
	public File getRoot() {
		return _root;
	}
    
	public Devices.CameraType getCameraType() {
		return _cameraType;
	}

	public int getVersionMajor() {
		return _versionMajor;
	}

	public int getVersionMinor() {
		return _versionMinor;
	}
	
	///////////////////////////////////////////////////////////////////
	// Operations
	//
	
	boolean timeOk;
	
	public boolean timeOk() {
		return timeOk;
	}
	
	public void setTimeOk(boolean timeOk) {
		this.timeOk = timeOk;
	}
	
	public void remove(Item item) {
		int idx = _items.indexOf(item);
		// The entry is dropped and views told only if the item is present and its file was really
		// deleted; otherwise nothing changes.
		if (idx >= 0 && item.getFile().delete()) {
			_items.remove(item);
			fireIntervalRemoved(this, idx, idx);
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	// DataEventListener impl
	//
	
	public void event(DataEvent e) {
		if (e.getSource() instanceof Item) {
			Item item = (Item) e.getSource();

			int idx;
			switch (e.getType()) {
			case DataEvent.TYPE_DELETE:
				// Items not held here give index -1 and are ignored.
				idx = _items.indexOf(item);
				if (idx >= 0) {
					_items.remove(idx);
					fireIntervalRemoved(this, idx, idx);
				}
				break;

			case DataEvent.TYPE_CHANGE:
				idx = _items.indexOf(item);
				if (idx >= 0) {
					fireContentsChanged(this, idx, idx);
				}
				break;
			}
		}
	}
}
