/*
 * Bundles device items, their camera root folder and a time-support flag into one serializable
 * object for data transfer.
 */
package com.cyverix.app.model;

import java.io.File;
import java.io.Serializable;

public class DeviceItemsTransferData implements Serializable {
	
	// /////////////////////////////////////////////////////
	// Members
	//

	Item[] _items;
	File _cameraRoot;
	boolean _supportsTime;

	public Item[] getItems() {
		return _items;
	}
	
	public File getCameraRoot() {
		return _cameraRoot;
	}
	
	public boolean getSupportsTime() {
		return _supportsTime;
	}

	/**
	 * Keeps the array reference without copying it, so later changes to the caller's array show
	 * through getItems.
	 */
	public DeviceItemsTransferData(Item[] items, File cameraRoot, boolean supportsTime) {
		_items = items;
		_cameraRoot = cameraRoot;
		_supportsTime = supportsTime;
	}
}
