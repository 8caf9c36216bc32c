/*
 * Builds a Swing settings tab for a camera's video options: an optional bit-rate slider, HI and LO
 * resolution switches with quality feedback panels, and an HTML firmware note. getVideoTab stores
 * the camera type, version and configuration in static fields, works out the MigLayout row
 * constraints and calls the private constructor. The constructor fills lookup maps between config
 * codes, menu labels, format keys and slider positions, builds the rows and selects values read
 * from the configuration. Combo box and slider listeners refresh the feedback panels, and the
 * getters turn the current selection back into config codes. setCamera reloads the same tab for
 * another camera through setCurrentDevice.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Icons;
import com.cyverix.app.model.CameraConfiguration;
import com.cyverix.app.model.Devices;
import com.cyverix.util.Platform;
import com.cyverix.util.Web;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public class VideoTab extends JPanel implements ActionListener, ChangeListener {
    /**
     * Menu label to HI switch config code; getKeyForValue does the reverse lookup from a code
     * stored in the configuration.
     */
    private final ValueMap<String, String> _hiSwitchChoices = new ValueMap<String, String>();
    /**
     * Same labels as the HI map can carry different codes here, e.g. Action HD - 720p is C on HI
     * but A on LO.
     */
    private final ValueMap<String, String> _loSwitchChoices = new ValueMap<String, String>();
    /**
     * Slider position to bit-rate config code; reverse lookup turns a config code into a slider
     * position, e.g. H gives 1.
     */
    private final ValueMap<Integer, String> _bitrateChoices = new ValueMap<Integer, String>();
    /**
     * Quality keyword handed to the feedback panels, looked up in reverse from the slider
     * position, e.g. position 2 gives super.
     */
    private final ValueMap<String, Integer> _bitRateValueMap = new ValueMap<String, Integer>();
    /**
     * Format key to menu label; reverse lookup turns a combo label into the key VideoQualityPanel
     * receives, e.g. Action HD - 720p gives actionHD.
     */
    private final ValueMap<String, String> _formatToMenuItemMap = new ValueMap<String, String>();
    private final JComboBox _hiSwitch = new JComboBox();
    private final JComboBox _loSwitch = new JComboBox();
    /**
     * Shown in column 1 in place of the combo box when the camera has no resolution configuration.
     */
    private JLabel _hiSwitchFixedLabel;
    private JLabel _loSwitchFixedLabel;
    private final JEditorPane _firmwareVersion = new JEditorPane();
    /**
     * Assigned only in addGlobalSettings, so it stays null for a camera without bit-rate
     * configuration.
     */
    private JSlider _bitrate;
    JPanel _hiSettingsPanel;
    JPanel _loSettingsPanel;
    JLabel _hiSettingsLabel;
    JLabel _loSettingsLabel;
    VideoQualityPanel _loSettingsFeedback;
    VideoQualityPanel _hiSettingsFeedback;

    /**
     * Static, so every VideoTab shares these; getVideoTab and setCamera overwrite them, and
     * listeners of any existing tab then read the newest values.
     */
    private static Devices.CameraType _cameraType;
    private static int _versionMajor;
    private static int _versionMinor;
    private static CameraConfiguration _config;

    String _currentHiSwitchChoice;
    String _currentLoSwitchChoice;

    // ---
    // The layout passed to the super constructor needs row constraints that
    // depend on the camera type and version numbers. Since nothing can run
    // before super(), this static factory stores those values in static
    // member variables which the constructor then reads.
    // Video specific callbacks are located in this class.

    public static VideoTab getVideoTab(Devices.CameraType cameraType, int versionMajor, int versionMinor,
                                       CameraConfiguration config, String firmwareText) {
        // Must be set before the constructor runs, because it reads them instead of taking them as
        // arguments.
        _cameraType = cameraType;
        _versionMajor = versionMajor;
        _versionMinor = versionMinor;
        _config = config;

        String visibleRows = "";

        boolean showBitRate =
                Devices.cameraSupportsVideoBitRateConfiguration(_cameraType, _versionMajor, _versionMinor);
        boolean showResolution =
                Devices.cameraSupportsVideoResolutionConfiguration(_cameraType, _versionMajor, _versionMinor);

        // Each supported feature adds one row in front of the trailing rows, e.g. both supported
        // gives "[][][]push[]".
        if (showBitRate) visibleRows += "[]";

        if (showResolution) visibleRows += "[]";

        // The push gap sits before the last row, which holds the firmware note at the bottom.
        String layoutString = visibleRows + "[]push[]";

        return new VideoTab(layoutString, firmwareText);
    }

    // ---

    private VideoTab(String layoutRowConstraints, String firmwareText) {
        super(new MigLayout("fill",
                "",
                layoutRowConstraints));


        _formatToMenuItemMap.put("fullHD", "Full HD - 1080p");
        _formatToMenuItemMap.put("tallHD", "Tall HD - 960p");
        _formatToMenuItemMap.put("actionHD", "Action HD - 720p");
        _formatToMenuItemMap.put("contourHD", "Contour HD - 720p");
        _formatToMenuItemMap.put("fastSD", "Fast SD - WVGA");

        // Slider positions are translated to string constants for the quality feedback.

        _bitRateValueMap.put("med", 0);
        _bitRateValueMap.put("high", 1);
        _bitRateValueMap.put("super", 2);

        _hiSwitchChoices.put("Full HD - 1080p", "A");
        _hiSwitchChoices.put("Tall HD - 960p", "B");
        _hiSwitchChoices.put("Action HD - 720p", "C");
        _hiSwitchChoices.put("Contour HD - 720p", "D");


        for (String item : _hiSwitchChoices.keySet()) {
            _hiSwitch.addItem(item);
        }

        _loSwitchChoices.put("Tall HD - 960p", "B");
        _loSwitchChoices.put("Action HD - 720p", "A");
        _loSwitchChoices.put("Contour HD - 720p", "C");
        _loSwitchChoices.put("Fast SD - WVGA", "D");

        for (String item : _loSwitchChoices.keySet()) {
            _loSwitch.addItem(item);
        }

        _bitrateChoices.put(2, "M");
        _bitrateChoices.put(1, "H");
        _bitrateChoices.put(0, "D");

        boolean showBitRate =
                Devices.cameraSupportsVideoBitRateConfiguration(_cameraType, _versionMajor, _versionMinor);
        // The resolution panel is always added; without resolution configuration it shows fixed labels.
        boolean showResolutionSettings = true;
        boolean showResolution =
                Devices.cameraSupportsVideoResolutionConfiguration(_cameraType, _versionMajor, _versionMinor);


        String hiSwitchValue = _config.getHiSetting();
        String loSwitchValue = _config.getLoSetting();
        String bitrateValue = _config.getBitrate();

        // Reverse lookups turn config codes into combo labels, e.g. HI code C gives Action HD -
        // 720p.
        String hiSwitchChoice = _hiSwitchChoices.getKeyForValue(hiSwitchValue);
        String loSwitchChoice = _loSwitchChoices.getKeyForValue(loSwitchValue);
        // The Integer from the reverse lookup is unboxed into an int slider position.
        int bitRateChoice = _bitrateChoices.getKeyForValue(bitrateValue);

        if (!showResolution) {
            // Cameras without resolution configuration use fixed modes;
            // "D" maps to an entry in both switch maps.
            hiSwitchChoice = _hiSwitchChoices.getKeyForValue("D");
            // HI gets Contour HD - 720p and LO gets Fast SD - WVGA, matching the text of the fixed
            // labels.
            loSwitchChoice = _loSwitchChoices.getKeyForValue("D");
        }

        // Counts rows as they are added, e.g. with both features the bit rate takes row 0 and
        // resolution row 1.
        int visibleRow = 0;

        if (showBitRate) {
            // Must run before setValue, since addGlobalSettings is what creates the slider.
            addGlobalSettings(showBitRate, visibleRow++);
            _bitrate.setValue(bitRateChoice);
        }

        if (showResolutionSettings) {
            addVideoResolutionSettings(showResolution, visibleRow++);
            // The listeners are registered only further down, so this setup doesn't reach
            // actionPerformed and the feedback is set directly below.
            _hiSwitch.getModel().setSelectedItem(hiSwitchChoice);
            _loSwitch.getModel().setSelectedItem(loSwitchChoice);
            // E.g. Action HD - 720p with slider 1 gives the feedback panel actionHD and high.
            _hiSettingsFeedback.setVideoType(_formatToMenuItemMap.getKeyForValue(hiSwitchChoice), _bitRateValueMap.getKeyForValue(bitRateChoice), _cameraType);
            _loSettingsFeedback.setVideoType(_formatToMenuItemMap.getKeyForValue(loSwitchChoice), _bitRateValueMap.getKeyForValue(bitRateChoice), _cameraType);
            _hiSwitch.addActionListener(this);
            _loSwitch.addActionListener(this);
            // The slider listener is attached only when the slider was created.
            if (showBitRate) {
                _bitrate.addChangeListener(this);
            }
        }

        _firmwareVersion.setContentType("text/html");
        _firmwareVersion.setEditable(false);
        _firmwareVersion.setOpaque(false);
        _firmwareVersion.setText(firmwareText);
        // Any activated link opens the same fixed support address, whatever its href; an
        // IOException leaves the click without effect.
        _firmwareVersion.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        Web.openUrl("http://www.actioncam.example/support");
                    } catch (IOException e1) {
                    }
                }
            }
        });

        // The pre-increment skips a row: with both features visibleRow is 2 here, so the note goes
        // to row 3, after the push gap.
        add(_firmwareVersion, "align center, " + makeCellColumnRowString(0, ++visibleRow));
    }

    /**
     * Refreshes values and swaps the switch widgets for the current static camera; the row
     * constraints and the bit-rate panel made in the constructor are not rebuilt.
     */
    private void setCurrentDevice(String firmwareText) {

        boolean showResolution =
                Devices.cameraSupportsVideoResolutionConfiguration(_cameraType, _versionMajor, _versionMinor);

        String hiSwitchValue = _config.getHiSetting();
        String loSwitchValue = _config.getLoSetting();
        String bitrateValue = _config.getBitrate();

        String hiSwitchChoice = _hiSwitchChoices.getKeyForValue(hiSwitchValue);
        String loSwitchChoice = _loSwitchChoices.getKeyForValue(loSwitchValue);
        int bitRateChoice = _bitrateChoices.getKeyForValue(bitrateValue);

        // Same fixed-mode override as in the constructor, so a camera without resolution
        // configuration always shows D on both switches.
        if (!showResolution) {
            // Cameras without resolution configuration use fixed modes;
            // "D" maps to an entry in both switch maps.
            hiSwitchChoice = _hiSwitchChoices.getKeyForValue("D");
            loSwitchChoice = _loSwitchChoices.getKeyForValue("D");
        }

        _bitrate.setValue(bitRateChoice);

        _hiSwitch.getModel().setSelectedItem(hiSwitchChoice);
        _loSwitch.getModel().setSelectedItem(loSwitchChoice);

        _hiSettingsFeedback.setVideoType(_formatToMenuItemMap.getKeyForValue(hiSwitchChoice), _bitRateValueMap.getKeyForValue(bitRateChoice), _cameraType);
        _loSettingsFeedback.setVideoType(_formatToMenuItemMap.getKeyForValue(loSwitchChoice), _bitRateValueMap.getKeyForValue(bitRateChoice), _cameraType);

        // With doRemove true the widget the other mode added is removed; removing a component that
        // is not a child has no effect and re-adding a child moves it, so a repeated mode adds no
        // duplicate.
        updateLoSwitch(showResolution, true);
        updateHiSwitch(showResolution, true);

        _firmwareVersion.setText(firmwareText);
    }

    /**
     * With showBitRate false an empty panel is still added and takes the row.
     */
    private void addGlobalSettings(boolean showBitRate, int visibleRow) {
        // Inner panel holding the bit-rate slider panel; it is added to the tab at column 0 of the
        // given row.
        JPanel videoControlsPanel = new JPanel(new MigLayout("", "", ""));
        if (showBitRate) {
            BitRateValueSliderPanel bitRatePanel = new BitRateValueSliderPanel();
            bitRatePanel.setTitle("Bit Rate:");
            bitRatePanel.setIcon(Icons.getImageIcon("bitRate"));
            videoControlsPanel.add(bitRatePanel);

            _bitrate = bitRatePanel.slider; // we need to save this for later
        }
        add(videoControlsPanel, "growx, " + makeCellColumnRowString(0, visibleRow));

    }

    /**
     * Pixel width used as the minimum for the HI and LO panels; Mac gets 250, other platforms 222.
     */
    public static Integer getMinVideoPanelWidth() {
        if (Platform.isMac()) {
            return 250;
        } else {
            return 222;
        }
    }

    /**
     * E.g. "wmin 222" on a non-Mac platform.
     */
    private String getMinVideoPanelConstraint() {
        return "wmin " + getMinVideoPanelWidth().toString();
    }

    /**
     * Grid: title in row 0, then HI panel, separator and LO panel in columns 0 to 2 of row 1, with
     * push gaps between columns.
     */
    private void addVideoResolutionSettings(boolean showResolution, int visibleRow) {
        int localRow = 0;

        JPanel videoSettingsPanel = new JPanel(new MigLayout("", "[]push[]push[]", "[][][grow]"));
        videoSettingsPanel.add(new JLabel("<HTML><B>Hi/Lo Switch Settings</B></HTML>"),
                makeCellColumnRowString(0, localRow++));

        _hiSettingsPanel = new JPanel(new MigLayout(getMinVideoPanelConstraint(), "[][]", "[][]"));

        // The label and fixed label must exist before updateHiSwitch, which sets their text and
        // adds one of the widgets.
        _hiSettingsLabel = new JLabel("HI", Icons.getImageIcon("hiSwitch"), SwingConstants.RIGHT);
        _hiSwitchFixedLabel = new JLabel(" ContourHD - 720p");
        _hiSettingsPanel.add(_hiSettingsLabel, makeCellColumnRowString(0, 0));

        // doRemove false because the panel is new and holds no switch widget yet.
        updateHiSwitch(showResolution, false);

        // Created after the switch widgets; its first value comes from the constructor's
        // setVideoType call.
        _hiSettingsFeedback = new VideoQualityPanel();

        _hiSettingsPanel.add(_hiSettingsFeedback, "spanx 2, " + makeCellColumnRowString(0, 1));

        _loSettingsPanel = new JPanel(new MigLayout(getMinVideoPanelConstraint(), "[][]", "[][]"));

        _loSettingsLabel = new JLabel("LO", Icons.getImageIcon("loSwitch"), SwingConstants.RIGHT);
        _loSwitchFixedLabel = new JLabel(" Fast SD - WVGA");

        _loSettingsPanel.add(_loSettingsLabel, makeCellColumnRowString(0, 0));

        updateLoSwitch(showResolution, false);

        _loSettingsFeedback = new VideoQualityPanel();
        _loSettingsPanel.add(_loSettingsFeedback, "spanx 2, " + makeCellColumnRowString(0, 1));

        // hi panel left, separator in the middle, lo panel right
        JSeparator sep = new JSeparator(JSeparator.VERTICAL);
        sep.setMinimumSize(new Dimension(1, 220));

        videoSettingsPanel.add(_hiSettingsPanel, makeCellColumnRowString(0, localRow));
        videoSettingsPanel.add(sep, makeCellColumnRowString(1, localRow));
        videoSettingsPanel.add(_loSettingsPanel, makeCellColumnRowString(2, localRow));

        add(videoSettingsPanel, makeCellColumnRowString(0, visibleRow));
    }

    /**
     * Fixed mode relabels the row SD with the sdSwitch icon and shows the fixed label instead of
     * the combo box.
     */
    private void updateLoSwitch(boolean showResolution, boolean doRemove) {
        if (showResolution) {
            _loSettingsLabel.setText("LO:");
            _loSettingsLabel.setIcon(Icons.getImageIcon("loSwitch"));

            if (doRemove) {
                _loSettingsPanel.remove(_loSwitchFixedLabel);
            }
            _loSettingsPanel.add(_loSwitch, makeCellColumnRowString(1, 0));
        } else {
            _loSettingsLabel.setText("SD:");
            _loSettingsLabel.setIcon(Icons.getImageIcon("sdSwitch"));

            if (doRemove) {
                _loSettingsPanel.remove(_loSwitch);
            }
            _loSettingsPanel.add(_loSwitchFixedLabel, makeCellColumnRowString(1, 0));
        }
    }

    /**
     * Mirrors updateLoSwitch for the HI panel, using HD and the hdSwitch icon in fixed mode.
     */
    private void updateHiSwitch(boolean showResolution, boolean doRemove) {
        if (showResolution) {
            _hiSettingsLabel.setText("HI:");
            _hiSettingsLabel.setIcon(Icons.getImageIcon("hiSwitch"));

            if (doRemove) {
                _hiSettingsPanel.remove(_hiSwitchFixedLabel);
            }
            _hiSettingsPanel.add(_hiSwitch, makeCellColumnRowString(1, 0));
        } else {
            _hiSettingsLabel.setText("HD:");
            _hiSettingsLabel.setIcon(Icons.getImageIcon("hdSwitch"));

            if (doRemove) {
                _hiSettingsPanel.remove(_hiSwitch);
            }
            _hiSettingsPanel.add(_hiSwitchFixedLabel, makeCellColumnRowString(1, 0));
        }
    }

    /**
     * Returns the combo selection even while the fixed label is shown; in fixed mode that is the
     * entry selected from code D.
     */
    public String getHighSwitch() {
        return ((String) _hiSwitch.getSelectedItem());
    }

    public String getHighSwitchSetting() {
        // E.g. Action HD - 720p gives C here, while the LO map gives A for that label.
        return _hiSwitchChoices.get(getHighSwitch());
    }

    public String getLoSwitch() {
        return (String) _loSwitch.getSelectedItem();
    }

    public String getLoSwitchSetting() {
        return _loSwitchChoices.get(getLoSwitch());
    }

    public String getBitRate() {
        // E.g. slider position 2 gives M, 0 gives D.
        return _bitrateChoices.get(_bitrate.getValue());
    }

    /**
     * E.g. column 1, row 0 gives "cell 1 0".
     */
    private String makeCellColumnRowString(int column, int row) {
        return "cell " + Integer.toString(column) + " " + Integer.toString(row);
    }

    public void actionPerformed(ActionEvent e) {
        // Both switches use the current slider keyword, so only the format part of the feedback
        // changes here.
        String key = _bitRateValueMap.getKeyForValue(_bitrate.getValue());

        // This tab listens to both combo boxes, so the event source decides which feedback panel
        // to update.
        if (e.getSource() == _hiSwitch) {
            _hiSettingsFeedback.setVideoType(_formatToMenuItemMap.getKeyForValue(getHighSwitch()), key, _cameraType);
        } else if (e.getSource() == _loSwitch) {
            _loSettingsFeedback.setVideoType(_formatToMenuItemMap.getKeyForValue(getLoSwitch()), key, _cameraType);
        }
    }

    /**
     * Moving the slider changes the quality for both switches, so both feedback panels are
     * refreshed.
     */
    public void stateChanged(ChangeEvent e) {
        String key = _bitRateValueMap.getKeyForValue(_bitrate.getValue());
        _hiSettingsFeedback.setVideoType(_formatToMenuItemMap.getKeyForValue(getHighSwitch()), key, _cameraType);
        _loSettingsFeedback.setVideoType(_formatToMenuItemMap.getKeyForValue(getLoSwitch()), key, _cameraType);
    }

    /**
     * Overwrites the shared static fields, so any other VideoTab also reads the new camera from
     * here on.
     */
    public void setCamera(Devices.CameraType cameraType, int versionMajor, int versionMinor, CameraConfiguration config,
                          String firmwareText) {
        _cameraType = cameraType;
        _versionMajor = versionMajor;
        _versionMinor = versionMinor;
        _config = config;
        setCurrentDevice(firmwareText);
    }
}
