/*
 * Keeps a list model of mounted volumes that are recognised cameras or carry a media mark file,
 * and answers which camera features a given type and firmware version support. mount identifies
 * the camera from the USB device id and reads the firmware version into the
 * _versionMajor/_versionMinor fields. It then chooses a display name, rewrites the mark file,
 * checks the camera clock where supported, and inserts a DeviceItemsCollection in name order
 * before firing an add event. unmount removes the entry with the matching id. Changes inside any
 * contained collection are relayed through ListListener as a whole-list contents-changed event.
 */
package com.cyverix.app.model;

import com.cyverix.app.Events;
import com.cyverix.os.Notifications;
import com.cyverix.os.VolumeListener;
import com.cyverix.util.Debug;
import com.cyverix.util.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class Devices extends AbstractListModel implements ListModel, VolumeListener {
    DataModel _dm;
    /**
     * _content is re-sorted by collection name with this comparator after every add in mount, so
     * the indices of existing entries can shift on insert.
     */
    DeviceComparator _comparator = new DeviceComparator();
    ArrayList<DeviceItemsCollection> _content = new ArrayList<DeviceItemsCollection>();
    /**
     * Attached to each collection when it is added and detached when it is removed, so removed
     * collections stop forwarding their events to this model.
     */
    ListDataListener _listener = new ListListener();

    /**
     * Registers this model with both Notifications and Events; commandWindowClose later removes it
     * from Notifications only.
     */
    Devices(DataModel dm) {
        _dm = dm;
        Notifications.addListener(this);
        Events.addListener(this);
    }

    public int getSize() {
        return _content.size();
    }

    public ItemCollection getElementAt(int index) {
        return _content.get(index);
    }

    public int getIndexOf(DeviceItemsCollection item) {
        return _content.indexOf(item);
    }

    /**
     * deviceId must be non-null because getCameraType splits it. A volume that is neither a
     * recognised camera nor carries the mark file gets no entry, only a trace line.
     */
    public void mount(String deviceName, String mountPoint, String volumeName, String deviceId){
        DeviceItemsCollection item = null;

        CameraType camera = getCameraType(deviceId);

        // A device already listed is kept as it is, unless it was listed as a non-camera and is
        // now identified as a camera; in that case the old entry is removed with a removal event
        // and rebuilt below as a camera.
        item = findId(deviceName);
        if (item != null) {
            CameraType cameraType = item.getCameraType();
            if (CameraType.NOT_A_CAMERA.equals(cameraType)) {
                if (CameraType.NOT_A_CAMERA.equals(camera)) {
                    return;
                }

                int index = _content.indexOf(item);
                _content.remove(index);
                item.removeListDataListener(_listener);
                fireIntervalRemoved(this, index, index);
                // Clearing item makes the code below build a fresh camera entry instead of reusing
                // the removed one.
                item = null;
            } else {
                return;
            }
        }

        String name = null;
        String tooltip = null;
        Map<String, String> info = null;
        // The mark file sits at the volume root. It is read only for non-camera volumes, but it is
        // written for every volume that gets an entry.
        File markFile = new File(mountPoint, ".cyverix-media");

        // Sets _versionMajor and _versionMinor, which the constructor call and the time check
        // below read; both stay 0 when FW_RTC.txt is absent.
        getFWMajorMinorVersion(mountPoint);

        // A recognised camera takes its fixed type name. A non-camera falls back to the volume
        // name only when the mark file exists; otherwise name stays null and no entry is created.
        name = getCameraNameForType(camera);
        if (name == null && markFile.exists()) {
            info = getMarkFileInfo(markFile);
            name = volumeName;
        }
        // Only non-cameras with a mark file start from its stored entries, so a camera's mark file
        // is rewritten with just its label and, on Mac or Windows, its USB id.
        if (info == null) {
            info = new HashMap<String, String>();
        }
        info.put(LABEL, name);

        // The volume name is shown in parentheses only when it is present, not blank, not "NO
        // NAME" and different from name. For example, name "A" with volume "B" gives the tooltip
        // "A (B)"; otherwise the tooltip is just name.
        if (!(name == null || volumeName == null || "".equals(volumeName.trim()) || "NO NAME".equals(volumeName)) && !name.equals(volumeName)) {
            tooltip = String.format("%s (%s)", name, volumeName);
        }

        if (name != null) {
            item = new DeviceItemsCollection(
                    _dm,
                    name,
                    mountPoint,
                    deviceName,
                    camera,
                    _versionMajor,
                    _versionMinor
            );
        }

        if (item != null) {
            if (tooltip != null) {
                item.setTooltip(tooltip);
            } else {
                item.setTooltip(name);
            }

            // Passing an empty id for non-cameras means saveMarkFileInfo never records a USB id
            // for them, since it needs at least three '&'-separated parts.
            if (CameraType.NOT_A_CAMERA.equals(camera)) {
                saveMarkFileInfo(markFile, info, "");
            } else {
                saveMarkFileInfo(markFile, info, deviceId);
            }

            // Only CONTOUR_HD and CONTOUR_HD_1080 get a clock check against the time stored on the
            // volume.
            if (cameraSupportsTimeConfiguration(camera, _versionMajor, _versionMinor)) {
                item.setTimeOk(timeOk(mountPoint));
            }

            disableAutorun(mountPoint);

            // Sort first and look the index up afterwards, because the add event must report the
            // position the item ended up at, not the slot it was appended to.
            _content.add(item);
            Collections.sort(_content, _comparator);

            int index = _content.indexOf(item);

            item.addListDataListener(_listener);

            fireIntervalAdded(this, index, index);
        }

        Debug.trace(String.format("VolumeMount(%s) %s (%s) [%s]", deviceName, mountPoint, volumeName, deviceId));
    }

    /**
     * Scratch fields shared between getFWMajorMinorVersion and mount. Each mount overwrites them,
     * so they describe only the volume most recently mounted.
     */
    private int _versionMajor = 0;
    private int _versionMinor = 0;
    /**
     * Resets both numbers before looking, so a volume without FW_RTC.txt never inherits the
     * previous volume's version.
     */
    private void getFWMajorMinorVersion(String mountPoint) {
        _versionMajor = 0;
        _versionMinor = 0;
        File fwFile = new File(mountPoint, "FW_RTC.txt");

        if (fwFile.exists()) {
            extractFWMajorMinorVersion(getFirmwareVersion(fwFile));
        }
    }

    /**
     * Takes the text after the first 'V' (the whole string if there is none), keeps its leading
     * run of digits and dots, and parses the first two dot-separated parts. For example, "V1.30B"
     * keeps "1.30", giving major 1 and minor 30, while the default "0.0" yields 0 and 0.
     */
    private void extractFWMajorMinorVersion(String nVersion) {
        _versionMajor = 0;
        _versionMinor = 0;

        String firmwareVersion = nVersion.substring(nVersion.indexOf("V") + 1);

        boolean isNumber = true;
        int versionLength = 0;
        char c;

        int len = firmwareVersion.length();
        for (int i = 0; i < len; i++) {
            c = firmwareVersion.charAt(i);
            isNumber = (c >= '0' && c <= '9' || c == '.');
            if (!isNumber) {
                break;
            }
            versionLength++;
        }
        nVersion = firmwareVersion.substring(0, versionLength);

        //Assume that the version string is at least x.x
        int nVersionLabelLength = 3;
        // A kept run shorter than three characters or without a dot, such as "2", leaves both
        // numbers at 0.
        if (nVersion.length() >= nVersionLabelLength && nVersion.contains(".")) {
            String[] version = nVersion.split("\\.");
            if (version.length >= 2) {
                _versionMajor = Integer.parseInt(version[0]);
                _versionMinor = Integer.parseInt(version[1]);
            }
        }
    }

    /**
     * Scans FW_RTC.txt for the first line whose text before the first colon is "FW version" and
     * returns the part after that colon, trimmed. Returns "0.0" when no such line exists or
     * reading fails with an IOException.
     */
    private String getFirmwareVersion(File fwFile) {
        String[] tmpString;
        String firmwareVersion = "0.0";
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(fwFile));
            String line;
            while((line = br.readLine()) != null) {
                tmpString = line.split(":");
                tmpString[0] = tmpString[0] + ":";

                if (FW_VERSION.equals(tmpString[0])) {
                    // Found the FW version string; normalize it to upper case.
                    firmwareVersion = tmpString[1].trim().toUpperCase();
                    break;
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (br != null)
                try { br.close(); } catch (IOException ignored) { }
        }

        return firmwareVersion;
    }

    /**
     * Returns null only for NOT_A_CAMERA. CYVERIX, like any type other than the two CONTOUR_HD
     * types, gets the generic name, which mount uses to label and sort the entry.
     */
    public static String getCameraNameForType(CameraType cameraType) {
        String cameraName = null;

        if (!CameraType.NOT_A_CAMERA.equals(cameraType)) {
            if (CameraType.CONTOUR_HD.equals(cameraType)) {
                cameraName = "ContourHD";
            } else if (CameraType.CONTOUR_HD_1080.equals(cameraType)) {
                cameraName = "ContourHD 1080p";
            } else {
                cameraName = "CyveRix";
            }
        }

        return cameraName;
    }

    /**
     * Reads mark-file lines of the form "key: value". A line with no colon is taken whole as the
     * label. Otherwise only the Label, Windows_USB_ID and Mac_USB_ID keys are kept, each with the
     * text between its first and second colon, trimmed; e.g. "Label: Trip" stores "Trip" under
     * LABEL. On a read error the entries gathered so far are returned.
     */
    private Map<String, String> getMarkFileInfo(File markFile) {
        String[] tempString;
        Map<String, String> info = new HashMap<String, String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(markFile));
            String line;

            while((line = br.readLine()) != null) {
                tempString = line.split(":");

                if (tempString.length < 2) {
                    info.put(LABEL, tempString[0]);
                    continue;
                } else {
                    // Appending ": " rebuilds the key exactly as the constants spell it, which is
                    // also the form saveMarkFileInfo writes.
                    tempString[0] = tempString[0] + ": ";
                }

                if (LABEL.equals(tempString[0])
                        || WIN_USB_ID.equals(tempString[0])
                        || MAC_USB_ID.equals(tempString[0])) {
                    info.put(tempString[0], tempString[1].trim());
                }
            }
        } catch (IOException e) {
            Debug.printStackTrace(e);
        } finally {
            if (br != null)
                try { br.close(); } catch (IOException ignored) { }
        }
        return info;
    }

    /**
     * Each key includes its trailing separator, so saveMarkFileInfo can write key and value back
     * to back and getMarkFileInfo can match them after splitting.
     */
    private static final String LABEL   = "Label: ";
    private static final String WIN_USB_ID   = "Windows_USB_ID: ";
    private static final String MAC_USB_ID   = "Mac_USB_ID: ";
    private static final String FW_VERSION   = "FW version:";
    /**
     * A USB id with at least three '&'-separated parts is stored under the key for the current
     * platform, or not at all on other platforms. Every entry is then written as key, value and
     * line separator in HashMap iteration order, which is unspecified. Synchronizing on this keeps
     * concurrent saves from interleaving.
     */
    private void saveMarkFileInfo(File markFile, Map<String, String> info, String deviceId) {
        synchronized (this) {
            if (deviceId.split("&").length >= 3) {
                if (Platform.isMac()) {
                    info.put(MAC_USB_ID, deviceId);
                } else if (Platform.isWindows()) {
                    info.put(WIN_USB_ID, deviceId);
                } //else on Linux- don't record the Device ID into mark file.
            }

            byte[] bytes;
            int length;
            RandomAccessFile raf = null;
            try {
                String separator = System.getProperty("line.separator");
                StringBuilder sb = new StringBuilder();
                for (String key : info.keySet()) {
                    sb.append(key).append(info.get(key)).append(separator);
                }
                // getBytes with no argument encodes with the platform default charset.
                bytes = sb.toString().getBytes();

                length = bytes.length;

                // Mode "rw" creates the mark file when it does not exist; setLength afterwards
                // cuts off any tail left over from longer earlier contents.
                raf = new RandomAccessFile(markFile, "rw");
                raf.seek(0);
                raf.write(bytes);
                raf.setLength(length);
            } catch (IOException e) {
                Debug.printStackTrace(e);
            } finally {
                if (raf != null)
                    try { raf.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Reads the camera clock through CameraConfiguration and accepts it only if it lies within ten
     * minutes either side of now, both ends inclusive. Any exception leaves date null, which makes
     * the result false.
     */
    private boolean timeOk(String mountPoint) {
        Date date = null;
        Date minTime;
        Date maxTime;

        try {
            date = new CameraConfiguration(new File(mountPoint)).getTime();
        } catch(Exception e) {
            Debug.printStackTrace("error getting camera time", e);
        }
        minTime = new Date(System.currentTimeMillis() - (10 * 60 * 1000)); //10 minutes
        maxTime = new Date(System.currentTimeMillis() + (10 * 60 * 1000)); //10 minutes

        return date != null && !date.before(minTime) && !date.after(maxTime);
    }

    /**
     * Splits the id on '&' and matches the second and third parts against fixed vendor/product
     * pairs. An id with fewer than three parts, or a pair that matches nothing, gives
     * NOT_A_CAMERA. With the sample id below, parts 1 and 2 are "VEN_LINUX" and
     * "PROD_FILE-STOR_GADGET", which map to CYVERIX.
     */
    private CameraType getCameraType(String deviceId) {
        String[] tmpString = deviceId.split("&");
        String vid;
        String pid;

        if (tmpString.length < 3) {
            return CameraType.NOT_A_CAMERA;
        }

        //USBSTOR\\DISK&VEN_LINUX&PROD_FILE-STOR_GADGET&REV_0310\\1001100000000CB1&0
        vid = tmpString[1];
        pid = tmpString[2];

        //USB VID and PID
        CameraType camera = CameraType.NOT_A_CAMERA;
        if (vid.equals("VID_0525") && pid.equals("PID_A4A5")) {
            camera = CameraType.CYVERIX;
        } else if (vid.equals("VID_115B") && pid.equals("PID_A251")) {
            camera = CameraType.CONTOUR_HD;
        } else if (vid.equals("VID_115B") && pid.equals("PID_A271")) {
            camera = CameraType.CONTOUR_HD_1080;
        } else if (vid.equals("VEN_LINUX") && pid.equals("PROD_FILE-STOR_GADGET")) {
            camera = CameraType.CYVERIX;
        } else if (vid.equals("6E9D76B") && pid.equals("0")) {
            camera = CameraType.CYVERIX;
        } else if (vid.equals("VEN_") && pid.equals("PROD_CONTOURHD")) {
            camera = CameraType.CONTOUR_HD;
        } else if (vid.equals("VEN_") && pid.equals("PROD_CONTOURHD_1080")) {
            camera = CameraType.CONTOUR_HD_1080;
        }

        if (camera == CameraType.NOT_A_CAMERA) {
            Debug.trace(String.format("Could not identify camera from (%s) as (%s) and (%s)", deviceId, vid, pid));
        } else {
            Debug.trace(String.format("Identifying camera from (%s) as (%s) and (%s)", deviceId, vid, pid));
        }

        return camera;
    }

    /**
     * Removes only the first entry whose id equals deviceName and fires the matching removal
     * event; an unknown name changes nothing but is still traced.
     */
    public void unmount(String deviceName) {
        DeviceItemsCollection item;
        for(int i=0;i<_content.size();i++) {
            item = _content.get(i);
            if (item.getId().equals(deviceName)) {
                _content.remove(i);
                item.removeListDataListener(_listener);
                fireIntervalRemoved(this, i, i);
                break;
            }
        }

        Debug.trace(String.format("VolumeUnmount(%s)", deviceName));
    }

    /**
     * Linear search on each collection's _id field; returns null when no entry matches.
     */
    DeviceItemsCollection findId(String id) {
        for (DeviceItemsCollection item : _content) {
            if (item._id.equals(id)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Deletes autorun.inf from the volume root on Windows only; on other platforms the file is
     * left in place.
     */
    static void disableAutorun(String mountPoint) {
        File autorunFile;

        if (Platform.isWindows()) {
            autorunFile = new File(mountPoint, "autorun.inf");
            if (autorunFile.exists()) {
                autorunFile.delete();
            }
        }
    }

    public static enum CameraType {CONTOUR_HD_1080, CONTOUR_HD, CYVERIX, NOT_A_CAMERA}

    /**
     * Hold, as numbers, the same vendor and product values as the first pair matched in
     * getCameraType.
     */
    public static int VID = 0x0525;
    public static int PID = 0xA4A5;

    /**
     * True for both CONTOUR_HD types whatever the firmware version; mount uses it to decide
     * whether to check the camera clock.
     */
    public static boolean cameraSupportsTimeConfiguration(CameraType camera, int major, int minor) {
        return CameraType.CONTOUR_HD.equals(camera)   //All ContourHDs
                || CameraType.CONTOUR_HD_1080.equals(camera);
    }

    /**
     * CONTOUR_HD needs firmware 1.30 or later: 1.29 gives false, while 1.30 and 2.0 give true.
     * CONTOUR_HD_1080 is always true and every other type is false. The bit-rate, microphone-gain,
     * lighting and general configuration checks below apply the same rule.
     */
    public static boolean cameraSupportsVideoConfiguration(CameraType camera, int major, int minor) {
        return CameraType.CONTOUR_HD_1080.equals(camera)   //All ContourHD 1080p
                || (CameraType.CONTOUR_HD.equals(camera)  //Any ContourHD...
                    && (major > 1                   //major version 2 or later...
                    || major == 1 && minor >= 30));  //..or 1 with minor version 30 or later
    }

    /**
     * Only CONTOUR_HD_1080 qualifies, whatever the firmware version.
     */
    public static boolean cameraSupportsVideoResolutionConfiguration(CameraType camera, int major, int minor) {
        return CameraType.CONTOUR_HD_1080.equals(camera);   //All ContourHD 1080p
    }

    public static boolean cameraSupportsVideoBitRateConfiguration(CameraType camera, int major, int minor) {
        return CameraType.CONTOUR_HD_1080.equals(camera)   //All ContourHD 1080p
                || (CameraType.CONTOUR_HD.equals(camera)
                    && (major > 1 || major == 1 && minor >= 30));
    }

    public static boolean cameraSupportsVideoMicrophoneGainConfiguration(CameraType camera, int major, int minor) {
        return CameraType.CONTOUR_HD_1080.equals(camera)   //All ContourHD 1080p
                || (CameraType.CONTOUR_HD.equals(camera)
                    && (major > 1 || major == 1 && minor >= 30));
    }

    public static boolean cameraSupportsLightingConfiguration(CameraType camera, int major, int minor) {
        return CameraType.CONTOUR_HD_1080.equals(camera)   //All ContourHD 1080p
                || (CameraType.CONTOUR_HD.equals(camera)
                    && (major > 1 || major == 1 && minor >= 30));
    }

    public static boolean cameraSupportsConfiguration(CameraType camera, int major, int minor) {
        return CameraType.CONTOUR_HD_1080.equals(camera)   //All ContourHD 1080p
                || (CameraType.CONTOUR_HD.equals(camera)
                    && (major > 1 || major == 1 && minor >= 30));
    }

    /**
     * Unregisters the Devices instance held by DataModel from Notifications; it is not removed
     * from Events here.
     */
    public static void commandWindowClose() {
        Debug.trace("commandWindowClose()");

        Notifications.removeListener(DataModel.get().getDevices());
    }

    /**
     * Any change inside a contained collection is reported as a change to the whole device list,
     * from index 0 to getSize() - 1.
     */
    void listDataEvent(ListDataEvent e) {
        fireContentsChanged(this, 0, getSize() - 1);
    }

    /**
     * Forwards all three kinds of event from a device collection to listDataEvent.
     */
    class ListListener implements ListDataListener {
        public void intervalAdded(ListDataEvent e) {
            listDataEvent(e);
        }
        public void intervalRemoved(ListDataEvent e) {
            listDataEvent(e);
        }
        public void contentsChanged(ListDataEvent e) {
            listDataEvent(e);
        }
    }

    /**
     * Orders collections by name with String.compareTo, which is case-sensitive, so uppercase
     * letters sort before lowercase.
     */
    static class DeviceComparator implements Comparator<ItemCollection> {
        public int compare(ItemCollection a, ItemCollection b) {
            return a.getName().compareTo(b.getName());
        }
    }
}
