/*
 * Reads a camera settings file, then changes its time and bitrate and saves it. The saved file
 * must keep the order of the other lines and drop the firmware line. The zone written must be the
 * new time's local offset.
 */
package com.cyverix.app.model;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CameraConfigurationTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	// as ConfigureCamera.saveConfig and Controller.commandToolsSetCameraTime save it
	@Test
	public void readsAndSavesSettingsAndTimeInFileOrder() throws Exception {
		File file = new File(_tmp.getRoot(), "FW_RTC.txt");
		Files.writeString(file.toPath(), "FW version: V1.30\nMIC: 20\nSW HI: 1\nBR: 3\n"
				+ "Zone: +0100\nRTC: 2010/01/02 03:04:05\nEV: 0\n");
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		CameraConfiguration config = new CameraConfiguration(_tmp.getRoot());
		assertEquals("20", config.getMicSetting());
		assertEquals("3", config.getBitrate());
		assertEquals(format.parse("2010/01/02 03:04:05"), config.getTime());

		Calendar time = Calendar.getInstance();
		time.setTime(format.parse("2020/06/07 08:09:10"));
		config.setTime(time);
		config.setBitrate("5");
		config.save();

		String n = System.lineSeparator();
		// The zone is formatted from the new time in the default zone, so the expected line
		// matches whatever zone the test runs in.
		String zone = new SimpleDateFormat("Z").format(time.getTime());
		// Each line ends with the platform separator, and the file ends with one extra empty line.
		assertEquals("MIC: 20" + n + "SW HI: 1" + n + "BR: 5" + n + "Zone: " + zone + n
				+ "RTC: 2020/06/07 08:09:10" + n + "EV: 0" + n + n, Files.readString(file.toPath()));
	}
}
