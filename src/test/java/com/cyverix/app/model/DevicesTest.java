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
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DevicesTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	DataModel _dm;

	// the volume that the camera stand-in watches: CYVERIX_VOLUMES ("DIR=VVVV:PPPP"), set for the test JVM
	final File _camera = new File(System.getenv("CYVERIX_VOLUMES").replaceFirst("=[^=]*$", ""));
	final File _staged = new File(_camera.getPath() + ".new");

	// once the stand-in has seen the volume gone, it mounts it again when it comes back
	@After
	public void unplug() throws Exception {
		for (File dir : new File[] {_camera, _staged})
			if (dir.exists())
				Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		if (_dm != null)
			camera(false);
	}

	@Test
	public void tellsCameraTypeAndFirmwareFromIdAndFwRtc() throws Exception {
		_dm = start(_tmp.newFolder("data"), _tmp.newFolder("library"));

		DeviceItemsCollection hd = mount("sdb1", volume(new File(_tmp.getRoot(), "hd"), "V1.30"), "USBSTOR\\DISK&VID_115B&PID_A251");
		assertEquals(Devices.CameraType.CONTOUR_HD, hd.getCameraType());
		assertEquals("ContourHD", hd.getName());
		assertEquals(1, hd.getVersionMajor());
		assertEquals(30, hd.getVersionMinor());

		// a camera without FW_RTC.txt has version 0.0, whatever was mounted before
		DeviceItemsCollection p1080 = mount("sdc1", volume(new File(_tmp.getRoot(), "p1080"), null), "USBSTOR\\DISK&VEN_&PROD_CONTOURHD_1080&REV_0100");
		assertEquals(Devices.CameraType.CONTOUR_HD_1080, p1080.getCameraType());
		assertEquals(0, p1080.getVersionMajor());
		assertEquals(0, p1080.getVersionMinor());

		assertNull(mount("sdd1", volume(new File(_tmp.getRoot(), "stick"), null), "USBSTOR\\DISK&VEN_SANDISK&PROD_CRUZER&REV_1.00"));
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

		unplug();
		assertNull(onEdt(() -> _dm.getDevices().findId("0")));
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

	File volume(File root, String firmware) throws Exception {
		root.mkdirs();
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
		unplug();
		video(new File(volume(_staged, "V1.30"), "DCIM/100MEDIA/clip0001.mov"));
		Files.move(_staged.toPath(), _camera.toPath());
		return camera(true);
	}

	// as the camera stand-in, looking once a second, tells Devices of the volume's first entry
	DeviceItemsCollection camera(boolean mounted) throws Exception {
		DeviceItemsCollection camera = onEdt(() -> _dm.getDevices().findId("0"));
		for (int i = 0; i < 50 && (camera != null) != mounted; i++) {
			Thread.sleep(100);
			camera = onEdt(() -> _dm.getDevices().findId("0"));
		}
		return camera;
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
