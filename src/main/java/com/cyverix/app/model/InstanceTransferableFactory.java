/*
 * Wraps the given items in an ItemArrayTransferable tagged with DeviceItemsFlavor.instance; the
 * three-argument form also passes the camera root and time-support flag into the transfer data.
 */
package com.cyverix.app.model;

import java.awt.datatransfer.Transferable;
import java.io.File;

public class InstanceTransferableFactory implements ItemTransferableFactory {
    public Transferable createTransferable(Object[] items) {
        return new ItemArrayTransferable(DeviceItemsFlavor.instance, items);
    }

    public Transferable createTransferable(Object[] items, File cameraRoot, boolean supportsTime) {
        return new ItemArrayTransferable(DeviceItemsFlavor.instance, items, cameraRoot, supportsTime);
    }
}
