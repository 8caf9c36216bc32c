/*
 * Turns an array of items into an AWT Transferable, optionally with extra settings.
 */
package com.cyverix.app.model;

import java.awt.datatransfer.Transferable;
import java.io.File;

public interface ItemTransferableFactory {

	Transferable createTransferable(Object[] items);

	Transferable createTransferable(Object[] items, File cameraRoot, boolean supportsTime);

}
