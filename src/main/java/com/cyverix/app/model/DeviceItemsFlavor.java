/*
 * Declares a data flavor whose representation class is an Item array, shared through one static
 * instance.
 */
package com.cyverix.app.model;

import java.awt.datatransfer.DataFlavor;

public class  DeviceItemsFlavor extends DataFlavor {

	public static final DataFlavor instance = new  DeviceItemsFlavor();
	
	public DeviceItemsFlavor() {
		super(Item[].class, "array of device items");
	}
}
