/*
 * Carries an array of Items for data transfer in two flavors. The flavor given at construction
 * returns a DeviceItemsTransferData built from the items, and the plain string flavor returns
 * their paths joined by newlines.
 */
package com.cyverix.app.model;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;

public class ItemArrayTransferable implements Transferable {
    DataFlavor       _extra;
    DataFlavor       _string;
    Item[]              _items;
    DeviceItemsTransferData      _data;
    
    /**
     * Every element must be an Item, or the cast throws ClassCastException; a null array becomes
     * an empty one.
     */
    public ItemArrayTransferable(DataFlavor flavor, Object[] items) {
        assert flavor instanceof DeviceItemsFlavor || flavor instanceof LibraryItemsFlavor;

        _extra = flavor;
        _string = DataFlavor.stringFlavor;
        
        if (items == null) {
            _items = new Item[0];
        } else {
            _items = new Item[items.length];
            for(int i=0;i<items.length;i++) {
                _items[i] = (Item)items[i];
            }
        }
        _data = new DeviceItemsTransferData(_items, null, false);
    }

    /**
     * Delegates to the basic constructor to copy the array, then replaces its transfer data with
     * one that carries the camera root and time flag.
     */
    public ItemArrayTransferable(DataFlavor flavor, Object[] items, File cameraRoot, boolean supportsTime) {
        this(flavor, items);
        _data = new DeviceItemsTransferData(_items, cameraRoot, supportsTime);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { _extra, _string} ;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // The custom flavor is matched by identity, so only the exact instance passed in is
        // accepted, while the string flavor is matched with equals.
        return flavor == _extra || _string.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor == _extra) {
            return _data;
        } else if (_string.equals(flavor)) {
            // For example, two items with paths /a/x.mov and /b/y.mov give those two paths
            // separated by a single newline, with none at the end.
            StringBuffer sb = new StringBuffer();
            for(Item item:_items) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(item.getPath());
            }
            return sb.toString();
        } else {
            return null;
        }
    }
}
