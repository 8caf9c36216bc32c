/*
 * Shows a dialog for editing a connected camera's stored configuration, with video settings and
 * audio/lighting settings on separate tabs. The static entry point builds the dialog, which copies
 * the chosen device's type and firmware version, refuses unsupported firmware or unreadable
 * configurations by throwing, and loads a CameraConfiguration from the device root. Type, version,
 * configuration and lighting preset are shared fields that the tabs read when built and that are
 * refreshed whenever another camera is picked in the combo box. Pressing Update Camera copies the
 * tab values back into the configuration and saves it to the device.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Main;
import com.cyverix.app.model.CameraConfiguration;
import com.cyverix.app.model.DeviceItemsCollection;
import com.cyverix.app.model.Devices;
import com.cyverix.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class ConfigureCamera extends DialogBase implements ActionListener
{
	AudioAndLightingTab _lightingTab;

    VideoTab _videoTab;

	/**
	 * Device currently being configured; it is replaced when the user picks another entry in the
	 * camera combo box.
	 */
	DeviceItemsCollection _selectedDevice;

	com.cyverix.app.model.Devices _deviceList;

    /**
     * Configuration read from the selected device's root; null after a failed read, which callers
     * treat as an unplug-and-reconnect condition.
     */
    private CameraConfiguration _config;
    private Devices.CameraType _cameraType;

    /**
     * Single preset object holding the camera's current contrast, exposure, sharpness and
     * metering; it is updated in place on camera changes, so whoever holds it sees the new values.
     */
    private LightingPreset _currentCameraLightingSettings;

    private final JComboBox _cameraList = new JComboBox();
    /**
     * Maps each displayed camera name to its index in _deviceList, so a combo box selection can be
     * turned back into a device.
     */
    private final ValueMap<String,Integer> _cameraChoices = new ValueMap<String,Integer>();

    /**
     * Copied from the device's timeOk() and only consulted when choosing which buttons to show.
     */
    private boolean _timeOk;
    private int _versionMajor;
    private int _versionMinor;
    

	/**
	 * Builds the dialog and shows it, or reports why the device cannot be configured and returns
	 * without showing anything.
	 */
	public static void showForDevice(DeviceItemsCollection device, final Devices deviceList)
	{
        ConfigureCamera cc;
		try
		{
			cc = new ConfigureCamera(device, deviceList);
        }
		catch(DeviceNotConfigurableException e)
		{
            Debug.printStackTrace(e);

            String cameraMessage = "The camera ["
                                              + e.getMessage()
                                              + "] could not be configured.";
            // CAMERA_TOO_OLD falls through to the default branch and keeps the generic message
            // built above.
            switch (e._condition)
            {
                case FIRMWARE_UPGRADE_AVAILABLE:
                    cameraMessage = "<html>The camera ["
                        + e.getMessage()
                        + "] could not be configured, but a firmware upgrade is available to make it configurable.<P>"
                        + "Please go to http://www.camera-support.example/support for more information."
                        + "</html>";
                    break;
                case CAMERA_NEEDS_TO_BE_UNPLUGGED:
                    cameraMessage = "<html>The camera ["
                        + e.getMessage()
                        + "] could not be configured.  "
                        + "Please eject or otherwise properly disconnect your camera and then reconnect it."
                        + "</html>";
                    break;
                default:
                    break;
            }
            MessageBox.showInfo("Error configuring camera", cameraMessage);            
            return;
		}

        cc.show("Configure Camera");
	}

    // <editor-fold defaultstate="collapsed" desc="DialogBase">

    @Override
	protected List<JButton> getButtons()
	{
		List<JButton> buttons = new ArrayList<JButton>();
        // With the Update branch, a single device gets an info message and the dialog closes,
        // while several devices get a yes/no prompt where "yes" keeps the dialog open to configure
        // another camera.
        if (!Devices.cameraSupportsConfiguration(_cameraType, _versionMajor, _versionMinor) && _timeOk)
        {
			buttons.add(buttonOk(null));
        }
        else
        {
            JButton button = createButton("Update Camera", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Main.TRACKER.trackEvent("ConfigureCameraDialogOk");
                    try {
                        boolean closeDialog = true;
                        // saveConfig returns false when the user cancels the resolution warning,
                        // which leaves the dialog open with nothing saved.
                        if (saveConfig())
                        {
                            if (ConfigureCamera.this._deviceList.getSize() == 1)
                            {
                                MessageBox.showInfo("Camera Configuration Changed", "Your configuration has been changed. Eject or otherwise properly disconnect your camera to update it. Your camera will beep to confirm the configuration has been updated.");
                            }
                            else
                            {
                                // The combo box item is the display name, which may carry the
                                // device root appended for duplicate camera types.
                                String deviceName = (String)ConfigureCamera.this._cameraList.getItemAt(ConfigureCamera.this._cameraList.getSelectedIndex());
                                String message = String.format("<html>The camera \"%s\" has been changed. Eject or otherwise properly disconnect it to update it. Your camera will beep to confirm the configuration has been updated.<P>  Would you like to configure another camera?</html>", deviceName);
                                closeDialog = !MessageBox.showYesNo(
                                        "Camera Configuration Changed",
                                        message);
                            }
                            if (closeDialog) {
                                ConfigureCamera.this.close(true);
                            }
                        }
                    } catch (Exception e2) {
                        Debug.printStackTrace(e2);
                        MessageBox.showInfo("Error configuring camera", "An error occurred configuring your camera. Please disconnect it and reconnect it and try to make your configuration changes again.");
                        ConfigureCamera.this.close(false);
                    }
                }
            });
            buttons.add(button);
            button = buttonCancel();
            // The cancel button already comes from buttonCancel; this extra listener only records
            // the tracking event.
            button.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    Main.TRACKER.trackEvent("ConfigureCameraDialogCanceled");
                }
            });
            buttons.add(button);
        }
		return buttons;
	}

	@Override
	protected JPanel getContent()
	{       
        if (0 == _versionMajor && 0 == _versionMinor)
        {

        }

        JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("flowy", "", "[][][]"));

        // The camera picker is only offered when more than one device is connected.
        if (_deviceList.getSize() > 1)
        {
            panel.add(getSelectedCameraPanel());
        }

        // The format arguments fill in the firmware version, so major 1 and minor 21 render as
        // "Firmware Version: 1.21".
        String labelText = String.format("<HTML><body color=gray style='" + DialogBase.getFontCssString() + "'>"
            + "Firmware Version: %1$d.%2$d | Visit "
            + "<a href=\"\">camera-support.example/support</a> for help configuring your camera</HTML>", _versionMajor, _versionMinor);
		JTabbedPane tabPane = new JTabbedPane();
        // Each tab is added only when the camera type and firmware support that kind of setting,
        // so the pane may hold one tab, both, or none.
        if (Devices.cameraSupportsVideoConfiguration(_cameraType, _versionMajor, _versionMinor))
        {
            _videoTab = VideoTab.getVideoTab(_cameraType, _versionMajor, _versionMinor, _config, labelText);
            tabPane.addTab("Video", _videoTab);
        }

        if (Devices.cameraSupportsLightingConfiguration(_cameraType, _versionMajor, _versionMinor))
        {
            _lightingTab = AudioAndLightingTab.getAudioAndLightingTab(new Integer(_config.getMicSetting()), _currentCameraLightingSettings, _config.getMetering(), labelText);
            tabPane.addTab("Audio & Lighting", _lightingTab);
        }
        panel.add(tabPane);
        return panel;
	}

    /**
     * Builds the "Apply these settings to" row, filling the combo box with every configurable
     * device and preselecting the one the dialog was opened for.
     */
    private JPanel getSelectedCameraPanel()
    {
        int deviceCount = _deviceList.getSize();
        boolean moreThanOneHdDevice = false;
        boolean hasHdDevice = false;
        boolean has1080HdDevice = false;
        // The loop stops as soon as a second device of either HD type is found, because one
        // duplicate is enough to switch every name to the longer form.
        for (int i = 0; i < deviceCount && !moreThanOneHdDevice; i++)
        {
            DeviceItemsCollection device = (DeviceItemsCollection)_deviceList.getElementAt(i);
            if (device.getCameraType().equals(Devices.CameraType.CONTOUR_HD))
            {
                if (hasHdDevice)
                {
                    moreThanOneHdDevice = true;
                }
                else hasHdDevice = true;
            }
            else if (device.getCameraType().equals(Devices.CameraType.CONTOUR_HD_1080))
            {
                if (has1080HdDevice)
                {
                    moreThanOneHdDevice = true;
                }
                else has1080HdDevice = true;
            }
        }
        int selectedIndex = _deviceList.getIndexOf(_selectedDevice);
        String cameraName;
        int cameraChoiceIndex = 0;
        for (int i = 0; i < deviceCount; i++)
        {
            DeviceItemsCollection device = (DeviceItemsCollection)_deviceList.getElementAt(i);
            cameraName = device.getName();
            if (moreThanOneHdDevice)
            {
                // With two devices of the same HD type the names could collide, so the root path
                // is appended, giving for example "Camera (E:\)" and "Camera (F:\)".
                cameraName += " (" + device.getRoot() + ")";
            }
            // Devices whose firmware does not support configuration are left out of the choices,
            // so combo box positions can differ from _deviceList indices.
            if (Devices.cameraSupportsConfiguration(device.getCameraType(), device.getVersionMajor(), device.getVersionMinor()))
            {
                _cameraChoices.put(cameraName, i);
            }

            if (i == selectedIndex)
            {
                // Records the position of the selected device among the choices added so far; the
                // combo box index is later set from this value.
                cameraChoiceIndex = _cameraChoices.size() - 1;
            }
        }
        for (String name : _cameraChoices.keySet())
        {
            _cameraList.addItem(name);
        }
        _cameraList.setSelectedIndex(cameraChoiceIndex);
        // The listener is attached after the initial selection so that filling and preselecting
        // the list does not trigger a camera switch.
        _cameraList.addActionListener(this);
        JPanel panel = new JPanel(new MigLayout());
        panel.add(new JLabel("Apply these settings to:"));
        if (deviceCount > 1)
        {
            panel.add(_cameraList);
        }
        else
        {
            panel.add(new JLabel(_selectedDevice.getName()));
        }
        return panel;
    }

    /**
     * Copies the tab values into the configuration and writes it to the device; returns true once
     * saved and false when the user backs out of the resolution warning.
     */
    private boolean saveConfig() throws Exception {
        // The camera clock value is stamped with the current time on every save.
        _config.setTime(GregorianCalendar.getInstance());
        if (Devices.cameraSupportsVideoConfiguration(_cameraType, _versionMajor, _versionMinor))
        {
            String hiString = _videoTab.getHighSwitch();
            String loString = _videoTab.getLoSwitch();

            if (hiString != null && loString != null)
            {
                // Equal HI and LO switch settings are allowed, but only after the user confirms.
                if (hiString.equals(loString))
                {
                    if (!MessageBox.showContinueCancel("Resolution Warning", "HI and LO resolution settings are the same. Continue?"))
                    {
                        return false;
                    }
                }
            }
            // The microphone gain is read from the lighting tab even though it is saved inside the
            // video branch.
            _config.setMicSetting(Integer.toString(_lightingTab.getAudioGain()));
            _config.setBitrate(_videoTab.getBitRate());
            _config.setHiSetting(_videoTab.getHighSwitchSetting());
            _config.setLoSetting(_videoTab.getLoSwitchSetting());
        }
        if (Devices.cameraSupportsLightingConfiguration(_cameraType, _versionMajor, _versionMinor))
        {
            _config.setContrast(Integer.toString(_lightingTab.getContrastValue()));
            _config.setExposure(Integer.toString(_lightingTab.getExposureValue()));
            _config.setMetering(_lightingTab.getMetering());
            _config.setSharpness(Integer.toString(_lightingTab.getSharpnessValue()));
        }
        _config.save();
        return true;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ActionListener">

    @Override
	public void actionPerformed(ActionEvent e)
	{
		// The selected display name is looked up in _cameraChoices to get the device's index in
		// _deviceList.
		Integer selectedCameraIndex = _cameraChoices.get((String)_cameraList.getSelectedItem());
        _selectedDevice = (DeviceItemsCollection)_deviceList.getElementAt(selectedCameraIndex);

        // Reloads type, version and configuration for the new device; a null configuration
        // afterwards means it could not be read, so the dialog closes.
        updateSelectedDeviceInfo();
        if (_config == null)
        {
            MessageBox.showInfo("Error configuring camera", "An error occurred configuring your camera. Please disconnect it and reconnect it and try to make your configuration changes again.");
            close(false);
            return;
        }
        String fwString = String.format("<HTML><body color=gray style='" + DialogBase.getFontCssString() + "'>"
            + "Firmware Version: %1$d.%2$d | Visit "
            + "<a href=\"\">camera-support.example/support</a> for help configuring your camera</HTML>", _versionMajor, _versionMinor);

        // The existing tabs are reused and given the new camera's data rather than being rebuilt.
        _videoTab.setCamera(_cameraType, _versionMajor, _versionMinor, _config, fwString);
        _lightingTab.setCamera(new Integer(_config.getMicSetting()), _currentCameraLightingSettings, _config.getMetering(), fwString);
	}

    /**
     * Copies only type and firmware version, without reading the configuration, so the constructor
     * can check support before touching the device files.
     */
    private void updateSelectedCameraInfo()
    {
        _cameraType = _selectedDevice.getCameraType();
        _versionMajor = _selectedDevice.getVersionMajor();
        _versionMinor = _selectedDevice.getVersionMinor();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Helper Methods">

    private void updateSelectedDeviceInfo()
    {
        // Values are read into locals first so the shared fields are only overwritten after the
        // configuration loads successfully.
        File root = _selectedDevice.getRoot();
        Devices.CameraType cameraType = _selectedDevice.getCameraType();
        boolean timeOk = _selectedDevice.timeOk();
        int versionMajor = _selectedDevice.getVersionMajor();
        int versionMinor = _selectedDevice.getVersionMinor();
        CameraConfiguration config;
        // Cleared up front so that a failed read leaves _config null, which is the signal callers
        // check.
        _config = null;
        try
        {
            config = new CameraConfiguration(root);
            _config = config;
            _cameraType = cameraType;
            _timeOk = timeOk;
            _versionMajor = versionMajor;
            _versionMinor = versionMinor;

            // The preset is null during construction, since it is created only after the first
            // successful load; later calls refresh it in place.
            if (_currentCameraLightingSettings != null)
            {
                _currentCameraLightingSettings._meterVal = config.getMetering();
                _currentCameraLightingSettings._contrastVal = new Integer(config.getContrast());
                _currentCameraLightingSettings._exposureVal = new Integer(config.getExposure());
                _currentCameraLightingSettings._sharpnessVal = new Integer(config.getSharpness());
            }
        }
        catch (Exception ex)
        {
            // a camera configuration that can't be read leaves _config null
        }
    }

    /**
     * Throws when the camera cannot be configured, so a dialog object only exists for a supported
     * device with a readable configuration.
     */
    private ConfigureCamera(DeviceItemsCollection device, com.cyverix.app.model.Devices deviceList) throws DeviceNotConfigurableException
    {
        _selectedDevice = device;
        _deviceList = deviceList;
        updateSelectedCameraInfo();
        if (!Devices.cameraSupportsConfiguration(_cameraType, _versionMajor, _versionMinor))
        {
            ConfigurationIssue condition = ConfigurationIssue.CAMERA_TOO_OLD;
            // A version of 0.0 is treated as a camera that must be reconnected; otherwise
            // time-configuration support means a firmware upgrade would help, and anything else
            // counts as too old.
            if (_versionMajor == 0 && _versionMinor == 0)
            {
                condition = ConfigurationIssue.CAMERA_NEEDS_TO_BE_UNPLUGGED;
            }
            else
            {
                if (Devices.cameraSupportsTimeConfiguration(_cameraType, _versionMajor, _versionMinor))
                {
                    condition = ConfigurationIssue.FIRMWARE_UPGRADE_AVAILABLE;
                }
            }
            // The exception message carries the device name and root, for example "Camera (E:\)",
            // and showForDevice embeds it in the text shown to the user.
            throw new DeviceNotConfigurableException(_selectedDevice.getName() + " (" + _selectedDevice.getRoot() + ")", condition);
        }
        updateSelectedDeviceInfo();
        if (_config == null)
        {
            throw new DeviceNotConfigurableException(_selectedDevice.getName() + " (" + _selectedDevice.getRoot() + ")", ConfigurationIssue.CAMERA_NEEDS_TO_BE_UNPLUGGED);
        }

        // The stored contrast, exposure and sharpness strings are parsed as integers, so a
        // non-numeric value makes construction throw.
        Integer contrastVal = new Integer(_config.getContrast());
        Integer exposureVal = new Integer(_config.getExposure());
        Integer sharpnessVal = new Integer(_config.getSharpness());
        String meterVal = _config.getMetering();
        _currentCameraLightingSettings = new LightingPreset("Current Camera Settings", contrastVal, exposureVal, sharpnessVal, meterVal);
    }

   // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Inner classes">

    public class DeviceNotConfigurableException extends Throwable
    {
        /**
         * Tells showForDevice which message to show the user.
         */
        public ConfigurationIssue _condition;
        public DeviceNotConfigurableException(String deviceName, ConfigurationIssue issue)
        {
            super(deviceName);
            _condition = issue;
        }
    }

    /**
     * Reasons a device cannot be configured, each mapped to its own message in showForDevice.
     */
    public static enum ConfigurationIssue
    {
        CAMERA_TOO_OLD,
        FIRMWARE_UPGRADE_AVAILABLE,
        CAMERA_NEEDS_TO_BE_UNPLUGGED,
    }

    // </editor-fold>

    Integer _minPanelWidth = 480;
}
