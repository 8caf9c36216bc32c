package com.cyverix.app.model;

import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DevicesTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	DataModel _dm;

	@Test
	public void tellsCameraTypeAndFirmwareFromIdAndFwRtc() throws Exception {
		_dm = start(_tmp.newFolder("data"), _tmp.newFolder("library"));

		DeviceItemsCollection hd = mount("sdb1", volume("hd", "V1.30"), "USBSTOR\\DISK&VID_115B&PID_A251");
		assertEquals(Devices.CameraType.CONTOUR_HD, hd.getCameraType());
		assertEquals("ContourHD", hd.getName());
		assertEquals(1, hd.getVersionMajor());
		assertEquals(30, hd.getVersionMinor());

		// a camera without FW_RTC.txt has version 0.0, whatever was mounted before
		DeviceItemsCollection p1080 = mount("sdc1", volume("p1080", null), "USBSTOR\\DISK&VEN_&PROD_CONTOURHD_1080&REV_0100");
		assertEquals(Devices.CameraType.CONTOUR_HD_1080, p1080.getCameraType());
		assertEquals(0, p1080.getVersionMajor());
		assertEquals(0, p1080.getVersionMinor());

		assertNull(mount("sdd1", volume("stick", null), "USBSTOR\\DISK&VEN_SANDISK&PROD_CRUZER&REV_1.00"));
	}

	@Test
	public void mountedCameraListsItsVideosAndImportsIntoLibraryList() throws Exception {
		DeviceItemsCollection camera = mountCameraWithClip();
		File clip = new File(camera.getRoot(), "DCIM/100MEDIA/clip0001.mov");
		assertEquals(1, (int) onEdt(camera::getSize));
		Item src = onEdt(() -> camera.getElementAt(0));
		assertEquals(clip.getPath(), src.getPath());

		Item dst = importClip(src, "Trips", WorkItem.Op.COPY);
		assertEquals(new File(_dm.getRoot(), "Ride.mov").getPath(), dst.getPath());
		assertEquals(clip.length(), dst.getFile().length());
		assertEquals(Arrays.asList(dst), onEdt(() -> _dm.getItems().fetchForPath(dst.getPath())));
		LabelItemCollection list = onEdt(() -> (LabelItemCollection) _dm.getLibrary().getElementAt(1));
		assertEquals("Trips", list.getName());
		assertEquals(Arrays.asList(dst), onEdt(() -> _dm.getItems().fetchLabelItems(list.getLabel())));
		assertEquals(dst, onEdt(() -> list.getElementAt(0)));
		assertTrue(clip.exists());
	}

	@Test
	public void movingIntoLibraryRemovesFromCamera() throws Exception {
		DeviceItemsCollection camera = mountCameraWithClip();
		Item src = onEdt(() -> camera.getElementAt(0));

		Item dst = importClip(src, null, WorkItem.Op.MOVE);
		assertFalse(src.getFile().exists());
		assertEquals(0, (int) onEdt(camera::getSize));
		assertTrue(dst.getFile().exists());
		assertEquals(Arrays.asList(dst), onEdt(() -> _dm.getItems().fetchForPath(dst.getPath())));
	}

	File volume(String name, String firmware) throws Exception {
		File root = _tmp.newFolder(name);
		if (firmware != null) {
			String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
			Files.writeString(new File(root, "FW_RTC.txt").toPath(), "FW version: " + firmware + "\nRTC: " + now + "\n");
		}
		return root;
	}

	// as Notifications delivers a mount to Devices, on the event thread
	DeviceItemsCollection mount(String volume, File root, String deviceId) throws Exception {
		return onEdt(() -> {
			_dm.getDevices().mount(volume, root.getPath(), root.getName(), deviceId);
			return _dm.getDevices().findId(volume);
		});
	}

	DeviceItemsCollection mountCameraWithClip() throws Exception {
		_dm = start(_tmp.newFolder("data"), _tmp.newFolder("library"));
		onEdt(_dm::getLibrary);
		File root = volume("camera", "V1.30");
		video(new File(root, "DCIM/100MEDIA/clip0001.mov"));
		return mount("sdz1", root, "USBSTOR\\DISK&VID_115B&PID_A271");
	}

	// as Controller.commandFileImport queues the video once the Import dialog is confirmed
	Item importClip(Item src, String list, WorkItem.Op op) throws Exception {
		WorkItem work = onEdt(() -> {
			Item dst = new Item(src, _dm.getSuggestedLibraryPath(src, "Ride", 0, new int[] {1}));
			dst.setTitle("Ride");
			WorkItem w = new WorkItem(src, dst, list, op, src.getSize());
			_dm.getStatus().getCopyQueue().add(w);
			return w;
		});
		for (int i = 0; i < 100 && work.getStatus() != WorkItem.Status.DONE && work.getStatus() != WorkItem.Status.ERROR; i++)
			Thread.sleep(100);
		assertEquals(WorkItem.Status.DONE, work.getStatus());
		return work.dst;
	}
}
