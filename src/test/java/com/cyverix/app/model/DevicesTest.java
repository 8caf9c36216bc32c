/*
 * Checks how Devices turns mounted volumes into device collections. Tests either call mount on the
 * event thread, as a mount notice would, or move a staged folder onto the watched volume and poll
 * until device id 0 appears. Camera type and firmware come from the device id and an FW_RTC.txt
 * file, and a drive with another id yields no collection. Other tests open the Configure Camera
 * dialog, answered by a polling thread, and import a camera clip into the library through the copy
 * queue. The watched volume is emptied after each test.
 */
package com.cyverix.app.model;

import static com.cyverix.app.ModelSetup.components;
import static com.cyverix.app.ModelSetup.onEdt;
import static com.cyverix.app.ModelSetup.start;
import static com.cyverix.app.ModelSetup.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyverix.app.dialogs.ConfigureCamera;
import com.cyverix.os.FileSystem;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DevicesTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Set by each test that starts a model; unplug waits for the camera to vanish only when it is
	 * set.
	 */
	DataModel _dm;

	// the volume that the camera stand-in watches: CYVERIX_VOLUMES ("DIR=VVVV:PPPP"), set for the test JVM
	final File _camera = new File(System.getenv("CYVERIX_VOLUMES").replaceFirst("=[^=]*$", ""));
	/**
	 * The card is filled here first and then moved onto the watched path in one step.
	 */
	final File _staged = new File(_camera.getPath() + ".new");

	// once the stand-in has seen the volume gone, it mounts it again when it comes back
	@After
	public void unplug() throws Exception {
		// Deletes children before their parents, because reverse order puts each path before the
		// directories that hold it.
		for (File dir : new File[] {_camera, _staged})
			if (dir.exists())
				Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		// Without a model there are no Devices to poll.
		if (_dm != null)
			camera(false);
	}

	@Test
	public void tellsCameraTypeAndFirmwareFromIdAndFwRtc() throws Exception {
		_dm = start(_tmp.newFolder("data"), _tmp.newFolder("library"));

		// mount returns the collection found for the volume name, or null when the id gives no
		// device, as the last assert expects.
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
	public void driveRemountedAsCameraKeepsListViewsInStep() throws Exception {
		_dm = start(_tmp.newFolder("data"), _tmp.newFolder("library"));
		// a drive that an earlier mount marked is listed under its volume name
		File root = volume(new File(_tmp.getRoot(), "drive"), null);
		// The marker file gives the drive a label, so it is first listed as a plain drive under
		// that volume.
		Files.writeString(new File(root, ".cyverix-media").toPath(), "Label: drive\n");
		mount("sdb1", root, "USBSTOR\\DISK&VEN_SANDISK&PROD_CRUZER&REV_1.00");
		// the rows a list view has, as the model's events tell it
		int[] rows = { onEdt(_dm.getDevices()::getSize) };
		onEdt(() -> {
			_dm.getDevices().addListDataListener(new ListDataListener() {
				// Both indices are inclusive: an event for rows 2 to 4 adds 3.
				public void intervalAdded(ListDataEvent e) { rows[0] += e.getIndex1() - e.getIndex0() + 1; }
				public void intervalRemoved(ListDataEvent e) { rows[0] -= e.getIndex1() - e.getIndex0() + 1; }
				public void contentsChanged(ListDataEvent e) { }
			});
			return null;
		});

		// Mounting the same volume again with a camera id must raise events that keep the
		// listener's count equal to the real size.
		assertEquals(Devices.CameraType.CONTOUR_HD_1080, mount("sdb1", root, "USBSTOR\\DISK&VID_115B&PID_A271").getCameraType());
		assertEquals((int) onEdt(_dm.getDevices()::getSize), rows[0]);
	}

	// Tools > Configure Camera, as DeviceView.commandToolsConfigureCamera opens it
	@Test
	public void configuresNewerFirmwareAndRefusesUnreadableConfiguration() throws Exception {
		_dm = start(_tmp.newFolder("data"), _tmp.newFolder("library"));
		File hdRoot = volume(new File(_tmp.getRoot(), "hd"), "V2.05");
		File config = new File(hdRoot, "FW_RTC.txt");
		// The settings are appended after the firmware and time lines, and the whole text is kept
		// to check at the end that it is unchanged.
		Files.writeString(config.toPath(), "SW HI: D\nSW LO: D\nBR: H\nEV: 0\nSHRP: 2\nAE: C\nCTST: 100\nMIC: 20\n", StandardOpenOption.APPEND);
		String settings = Files.readString(config.toPath());
		DeviceItemsCollection hd = mount("sdb1", hdRoot, "USBSTOR\\DISK&VID_115B&PID_A251");
		// Only the dialog's own title appears, so this firmware opens it without an error.
		assertEquals(Arrays.asList("Configure Camera"), dialogs(() -> configure(hd), null));

		// a 1080p whose card has no FW_RTC.txt yet
		DeviceItemsCollection p1080 = mount("sdc1", volume(new File(_tmp.getRoot(), "p1080"), null), "USBSTOR\\DISK&VID_115B&PID_A271");
		// Without the file, the dialog is refused and only the error shows.
		assertEquals(Arrays.asList("Error configuring camera"), dialogs(() -> configure(p1080), null));

		// switching the dialog to it, then Update Camera if the dialog is still open
		assertEquals(Arrays.asList("Configure Camera", "Error configuring camera"), dialogs(() -> configure(hd), dialog -> {
			components(dialog, JComboBox.class).get(0).setSelectedItem(p1080.getName());
			if (dialog.isShowing())
				components(dialog, JButton.class).stream().filter(b -> "Update Camera".equals(b.getText())).findFirst().get().doClick();
		}));
		// The first camera's file must not have been rewritten by any of this.
		assertEquals(settings, Files.readString(config.toPath()));
	}

	// as DeviceView.commandFileDelete deletes a camera's video
	@Test
	public void trashOrDeleteTellsVideoIsGone() throws Exception {
		File clip = _tmp.newFile("clip0001.mov");
		// trashOrDelete reports true once the file is gone.
		assertTrue(FileSystem.trashOrDelete(clip));
		assertFalse(clip.exists());
	}

	@Test
	public void mountedCameraListsItsVideosAndImportsIntoLibraryList() throws Exception {
		DeviceItemsCollection camera = mountCameraWithClip();
		File clip = new File(camera.getRoot(), "DCIM/100MEDIA/clip0001.mov");
		assertEquals(1, (int) onEdt(camera::getSize));
		Item src = onEdt(() -> camera.getElementAt(0));
		assertEquals(clip.getPath(), src.getPath());

		Item dst = importClip(src, "Trips", WorkItem.Op.COPY);
		// The library path is suggested from the title Ride and keeps the clip's .mov extension.
		assertEquals(new File(_dm.getRoot(), "Ride.mov").getPath(), dst.getPath());
		assertEquals(clip.length(), dst.getFile().length());
		assertEquals(Arrays.asList(dst), onEdt(() -> _dm.getItems().fetchForPath(dst.getPath())));
		// Element 1 of the library is the list named Trips that the import created.
		LabelItemCollection list = onEdt(() -> (LabelItemCollection) _dm.getLibrary().getElementAt(1));
		assertEquals("Trips", list.getName());
		assertEquals(Arrays.asList(dst), onEdt(() -> _dm.getItems().fetchLabelItems(list.getLabel())));
		assertEquals(dst, onEdt(() -> list.getElementAt(0)));
		// A copy leaves the camera's clip in place.
		assertTrue(clip.exists());

		// Empties the volume and waits, so the device with id 0 must be gone; the @After call then
		// finds nothing left to delete.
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

	/**
	 * Creates the card folder. With a firmware string it also writes FW_RTC.txt with that version
	 * and the current time; without one the card has no such file.
	 */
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
		// findId with the volume name gives null when mount made no collection.
		return onEdt(() -> {
			_dm.getDevices().mount(volume, root.getPath(), root.getName(), deviceId);
			return _dm.getDevices().findId(volume);
		});
	}

	Object configure(DeviceItemsCollection device) {
		// Shaped as a Callable so dialogs can run it on the event thread.
		ConfigureCamera.showForDevice(device, _dm.getDevices());
		return null;
	}

	/** Runs open on the event thread; answers the Configure Camera dialog if answer is given, closes every other dialog, and tells their titles. */
	List<String> dialogs(Callable<Object> open, Consumer<JDialog> answer) throws Exception {
		List<String> titles = new CopyOnWriteArrayList<String>();
		// Windows already open are marked as seen, so only dialogs opened by this call are
		// recorded.
		List<Window> seen = new ArrayList<Window>(Arrays.asList(Window.getWindows()));
		// Polls every 100 ms from its own thread, so it can act on dialogs while open is still
		// running.
		Thread answerer = new Thread(() -> {
			while (!Thread.interrupted()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && !seen.contains(w)) {
						seen.add(w);
						JDialog dialog = (JDialog) w;
						titles.add(dialog.getTitle());
						// The answer and the dispose run on the event thread; dispose is skipped
						// if answering already closed the dialog.
						SwingUtilities.invokeLater(() -> {
							if (answer != null && "Configure Camera".equals(dialog.getTitle()))
								answer.accept(dialog);
							if (dialog.isShowing())
								dialog.dispose();
						});
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon, so a thread that misses the interrupt does not keep the JVM running.
		answerer.setDaemon(true);
		answerer.start();
		try {
			onEdt(open);
		} finally {
			// Interrupted even when open throws; a sleeping thread returns at once, and a running
			// one stops at the loop check.
			answerer.interrupt();
		}
		return titles;
	}

	DeviceItemsCollection mountCameraWithClip() throws Exception {
		_dm = start(_tmp.newFolder("data"), _tmp.newFolder("library"));
		onEdt(_dm::getLibrary);
		// Waits until any camera left over is gone, so the next device that appears is this card.
		unplug();
		video(new File(volume(_staged, "V1.30"), "DCIM/100MEDIA/clip0001.mov"));
		// The card appears at the watched path whole, in one move.
		Files.move(_staged.toPath(), _camera.toPath());
		return camera(true);
	}

	// as the camera stand-in, looking once a second, tells Devices of the volume's first entry
	DeviceItemsCollection camera(boolean mounted) throws Exception {
		DeviceItemsCollection camera = onEdt(() -> _dm.getDevices().findId("0"));
		// Polls up to 50 times at 100 ms, about 5 s, until the presence of id 0 matches mounted.
		// It returns what it found last, which is null if the camera never appeared.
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
			// list may be null for no list, and op chooses copy or move.
			WorkItem w = new WorkItem(src, dst, list, op, src.getSize());
			_dm.getStatus().getCopyQueue().add(w);
			return w;
		});
		// Waits up to 100 × 100 ms = 10 s for DONE or ERROR, then requires DONE.
		for (int i = 0; i < 100 && work.getStatus() != WorkItem.Status.DONE && work.getStatus() != WorkItem.Status.ERROR; i++)
			Thread.sleep(100);
		assertEquals(WorkItem.Status.DONE, work.getStatus());
		return work.dst;
	}
}
