/*
 * Callbacks signalling a volume's mount, with root and label, or unmount by id.
 */
package com.cyverix.os;

public interface VolumeListener {
	public void mount(String id, String root, String label, String pnp);
	public void unmount(String id);
}
