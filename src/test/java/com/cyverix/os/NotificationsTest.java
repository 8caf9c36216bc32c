package com.cyverix.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NotificationsTest {

	// The camera volume is the first entry of CYVERIX_VOLUMES ("DIR=VVVV:PPPP"), set for the test JVM.
	@Test
	public void reportsVolumeMountAndUnmount() throws Exception {
		String volumes = System.getenv("CYVERIX_VOLUMES");
		assertNotNull("CYVERIX_VOLUMES is not set", volumes);
		String entry = volumes.split(";")[0];
		File dir = new File(entry.substring(0, entry.lastIndexOf('=')));
		String[] ids = entry.substring(entry.lastIndexOf('=') + 1).split(":");
		dir.delete();
		
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		VolumeListener listener = new VolumeListener() {
			public void mount(String id, String root, String label, String pnp) {
				events.add("mount " + id + " " + root + " " + label + " " + pnp);
			}
			public void unmount(String id) {
				events.add("unmount " + id);
			}
		};
		Notifications.addListener(listener);
		try {
			assertEquals(null, events.poll(1500, TimeUnit.MILLISECONDS));
			dir.mkdirs();
			String pnp = String.format("USBSTOR\\DISK&VID_%04X&PID_%04X", Integer.parseInt(ids[0], 16), Integer.parseInt(ids[1], 16));
			assertEquals("mount 0 " + dir.getPath() + " " + dir.getName() + " " + pnp, events.poll(5, TimeUnit.SECONDS));
			dir.delete();
			assertEquals("unmount 0", events.poll(5, TimeUnit.SECONDS));
		} finally {
			Notifications.removeListener(listener);
			dir.delete();
		}
	}
}
