package com.cyverix.app.model;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * This class is used for the drag and drop system.  The application may
 * register both <code>DeviceItemsFlavor</code> and <code>LibraryItemsFlavor</code>.
 * The system can be used to get arrays of these IDs to respective item types, or
 * strings for the drop operation (newline-separated).
 */
public class LongArrayTransferable implements Transferable {

	DataFlavor _extra; // device or library flavor
	DataFlavor _string;
	Long[] _items;
	
	public LongArrayTransferable(DataFlavor extra, Object[] items) {
		assert(extra instanceof DeviceItemsFlavor
				|| extra instanceof LibraryItemsFlavor);
		_extra = extra;
		_string = DataFlavor.stringFlavor;
		if(items == null) {
			_items = new Long[0];
		} else {
			_items = new Long[items.length];
			for(int i=0; i<items.length; ++i) {
				_items[i] = ((Item) items[i]).getId();
			}
		}
	}
	
	/* Transferable */
	
	public DataFlavor[] getTransferDataFlavors() {
		// Support the standard list of stuff.
		DataFlavor[] res = {
			_extra,
			_string
		};
		return(res);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Just compare...
		return(flavor == _extra || _string.equals(flavor));
	}

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if(flavor == _extra) {
			return(_items);
		}
		if(_string.equals(flavor)) {
			// Build up a buffer filled with newline delimiters...
			StringBuffer sb = new StringBuffer();
			for(Long il : _items) {
				if(sb.length() > 0) { sb.append("\n"); }
				sb.append(il);
			}
			return(sb.toString());
		}
		return(null);
	}
	
}
