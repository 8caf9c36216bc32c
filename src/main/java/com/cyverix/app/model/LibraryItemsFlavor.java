/*
 * Data flavor for transferring an array of Long library item IDs, shared through one static
 * instance.
 */
package com.cyverix.app.model;

import java.awt.datatransfer.DataFlavor;

public class LibraryItemsFlavor extends DataFlavor {

	public static final DataFlavor instance = new LibraryItemsFlavor();
	
	public LibraryItemsFlavor() {
		super(Long[].class, "array of library item IDs");
	}
	
}
