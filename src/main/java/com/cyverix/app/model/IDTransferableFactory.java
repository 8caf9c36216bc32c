/*
 * Builds LongArrayTransferable objects tagged with LibraryItemsFlavor.instance; both overloads
 * pass only the items through, so the camera root and time flag have no effect.
 */
package com.cyverix.app.model;

import java.awt.datatransfer.Transferable;
import java.io.File;

public class IDTransferableFactory implements ItemTransferableFactory {
    public Transferable createTransferable(Object[] items) {
        return new LongArrayTransferable(LibraryItemsFlavor.instance, items);
    }

    public Transferable createTransferable(Object[] items, File cameraRoot, boolean supportsTime) {
        return new LongArrayTransferable(LibraryItemsFlavor.instance, items);
    }
}
