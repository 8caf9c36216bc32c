/*
 * Shows the expected resolution, recording time per gigabyte, battery life, field-of-view image
 * and aspect-ratio image for one video format and bit rate. The constructor fills fixed lookup
 * tables and lays out caption labels beside empty value labels. setVideoType then builds the
 * lookup keys and fills every value label. Resolution and both images are keyed by the format id
 * alone. Recording time and battery life are keyed by a frame-size, format and bit-rate triple, so
 * a combination missing from those tables gets no text.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Icons;
import com.cyverix.app.model.Devices;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class VideoQualityPanel extends JPanel
{
	JLabel _resolutionSettingLabel    ;
	JLabel _recordingTimeSettingLabel ;
	JLabel _batteryLifeSettingLabel   ;
	JLabel _fieldOfViewSettingImage   ;
	JLabel _aspectRatioSettingImage   ;
	
	ValueMap<String, String> _choiceMap                    = new ValueMap<String, String>();
	/**
	 * Keyed by short format ids such as "fullHD"; the other per-format tables use the same ids.
	 */
	ValueMap<String, String> _formatToResolutionMap        = new ValueMap<String, String>();
	/**
	 * Values are image names resolved through Icons.getImageIcon when a format is shown.
	 */
	ValueMap<String, String> _formatToFovImageMap          = new ValueMap<String, String>();
	ValueMap<String, String> _formatToAspectRatioImageMap  = new ValueMap<String, String>();
	ValueMap<String, String> _formatToMenuItemMap          = new ValueMap<String, String>();
	
	/**
	 * Both tables use keys of the form size-format-bitRate, for example "1080-fullHD-high", and
	 * each holds 21 keys. The 1080 size is paired with all five formats, and the 720 size only
	 * with contourHD and fastSD.
	 */
	ValueMap<String, String> _formatToBatteryLifeMap       = new ValueMap<String, String>();
	ValueMap<String, String> _formatToRecordingTimeMap     = new ValueMap<String, String>();
	
	String _fullHD     = "Full HD - 1080p";
	String _tallHD     = "Tall HD - 960p";
	String _actionHD   = "Action HD - 720p";
	String _contourHD  = "Contour HD - 720p";
	String _fastSD     = "Fast SD - WVGA";

	public VideoQualityPanel()
	{
		// The outer layout holds a single panel in its first cell; the second column is set to
		// grow.
		super(new MigLayout("", "[][grow]", "[]"));
		
		_formatToResolutionMap.put("fullHD", "1920x1080 @ 30fps");
		_formatToResolutionMap.put("tallHD", "1280x960 @ 30fps");
		_formatToResolutionMap.put("actionHD", "1280x720 @ 60fps");
		_formatToResolutionMap.put("contourHD", "1280x720 @ 30 fps");
		_formatToResolutionMap.put("fastSD", "848x480 @ 60fps");

		_formatToBatteryLifeMap.put("1080-fullHD-med", "Medium");
		_formatToBatteryLifeMap.put("1080-fullHD-high", "Short");
		_formatToBatteryLifeMap.put("1080-fullHD-super", "Shortest");

		_formatToBatteryLifeMap.put("1080-tallHD-med", "Medium");
		_formatToBatteryLifeMap.put("1080-tallHD-high", "Medium");
		_formatToBatteryLifeMap.put("1080-tallHD-super", "Short");

		_formatToBatteryLifeMap.put("1080-actionHD-med", "Medium");
		_formatToBatteryLifeMap.put("1080-actionHD-high", "Shortest");
		_formatToBatteryLifeMap.put("1080-actionHD-super", "Shortest");

		_formatToBatteryLifeMap.put("1080-contourHD-med", "Long");
		_formatToBatteryLifeMap.put("1080-contourHD-high", "Medium");
		_formatToBatteryLifeMap.put("1080-contourHD-super", "Medium");

		_formatToBatteryLifeMap.put("1080-fastSD-med", "Longest");
		_formatToBatteryLifeMap.put("1080-fastSD-high", "Long");
		_formatToBatteryLifeMap.put("1080-fastSD-super", "Long");

		_formatToBatteryLifeMap.put("720-contourHD-med", "Medium");
		_formatToBatteryLifeMap.put("720-contourHD-high", "Short");
		_formatToBatteryLifeMap.put("720-contourHD-super", "Shortest");

		_formatToBatteryLifeMap.put("720-fastSD-med", "Longest");
		_formatToBatteryLifeMap.put("720-fastSD-high", "Long");
		_formatToBatteryLifeMap.put("720-fastSD-super", "Medium");

		_formatToRecordingTimeMap.put("1080-fullHD-med", "15 min per GB");
		_formatToRecordingTimeMap.put("1080-fullHD-high", "10 min per GB");
		_formatToRecordingTimeMap.put("1080-fullHD-super", "8 min per GB");

		_formatToRecordingTimeMap.put("1080-tallHD-med", "20 min per GB");
		_formatToRecordingTimeMap.put("1080-tallHD-high", "15 min per GB");
		_formatToRecordingTimeMap.put("1080-tallHD-super", "10 min per GB");

		_formatToRecordingTimeMap.put("1080-actionHD-med", "12 min per GB");
		_formatToRecordingTimeMap.put("1080-actionHD-high", "8 min per GB");
		_formatToRecordingTimeMap.put("1080-actionHD-super", "7 min per GB");

		_formatToRecordingTimeMap.put("1080-contourHD-med", "30 min per GB");
		_formatToRecordingTimeMap.put("1080-contourHD-high", "18 min per GB");
		_formatToRecordingTimeMap.put("1080-contourHD-super", "15 min per GB");

		_formatToRecordingTimeMap.put("1080-fastSD-med", "60 min per GB");
		_formatToRecordingTimeMap.put("1080-fastSD-high", "40 min per GB");
		_formatToRecordingTimeMap.put("1080-fastSD-super", "30 min per GB");

		_formatToRecordingTimeMap.put("720-contourHD-med", "30 min per GB");
		_formatToRecordingTimeMap.put("720-contourHD-high", "18 min per GB");
		_formatToRecordingTimeMap.put("720-contourHD-super", "15 min per GB");

		_formatToRecordingTimeMap.put("720-fastSD-med", "60 min per GB");
		_formatToRecordingTimeMap.put("720-fastSD-high", "40 min per GB");
		_formatToRecordingTimeMap.put("720-fastSD-super", "30 min per GB");

		_formatToFovImageMap.put("fullHD", "fov111");
		_formatToFovImageMap.put("tallHD", "fov135");
		_formatToFovImageMap.put("actionHD", "fov135");
		_formatToFovImageMap.put("contourHD", "fov135");
		_formatToFovImageMap.put("fastSD", "fov111");
		
		_formatToAspectRatioImageMap.put("fullHD", "16x9aspectRatio");
		_formatToAspectRatioImageMap.put("tallHD", "4x3aspectRatio");
		_formatToAspectRatioImageMap.put("actionHD", "16x9aspectRatio");
		_formatToAspectRatioImageMap.put("contourHD", "16x9aspectRatio");
		_formatToAspectRatioImageMap.put("fastSD", "16x9aspectRatio");
		
		JPanel panel = new JPanel();
		add(panel, "cell 0 0,grow");
		// Rows 0 to 2 pair a caption in column 0 with a value label in column 1. The growing row 3
		// holds the field-of-view and aspect-ratio sub-panels side by side.
		panel.setLayout(new MigLayout("insets 0", "[grow][grow]", "[][][][grow]"));
		
		JLabel lblResolution = new JLabel("Resolution:");
		panel.add(lblResolution, "cell 0 0");
		
		// The value labels start empty and are filled only through setVideoType.
		_resolutionSettingLabel = new JLabel("");
		panel.add(_resolutionSettingLabel, "cell 1 0");
		
		JLabel lblAverageRecordingTime = new JLabel("Avg Rec Time:");
		panel.add(lblAverageRecordingTime, "cell 0 1");
		
		_recordingTimeSettingLabel = new JLabel("");
		panel.add(_recordingTimeSettingLabel, "cell 1 1");
		
		JLabel lblBatteryLife = new JLabel("Battery Life:");
		panel.add(lblBatteryLife, "cell 0 2");
		
		_batteryLifeSettingLabel = new JLabel("");
		panel.add(_batteryLifeSettingLabel, "cell 1 2");
		
		JPanel fieldOfViewPanel = new JPanel();
		panel.add(fieldOfViewPanel, "cell 0 3,grow");
		fieldOfViewPanel.setLayout(new MigLayout("", "[]", "[][]"));
		
		JLabel lblFieldOfView = new JLabel("Field of View:");
		fieldOfViewPanel.add(lblFieldOfView, "cell 0 0");
		
		_fieldOfViewSettingImage = new JLabel("");
		fieldOfViewPanel.add(_fieldOfViewSettingImage, "cell 0 1");
		
		JPanel aspectRatioPanel = new JPanel();
		panel.add(aspectRatioPanel, "cell 1 3,grow");
		aspectRatioPanel.setLayout(new MigLayout("", "[]", "[][]"));
		
		JLabel lblAspectRatio = new JLabel("Aspect Ratio:");
		aspectRatioPanel.add(lblAspectRatio, "cell 0 0");
		
		_aspectRatioSettingImage = new JLabel("");
		aspectRatioPanel.add(_aspectRatioSettingImage, "cell 0 1");
	}
	
	/**
	 * The frame-size part of the key is "720" only for a CONTOUR_HD camera, and "1080" for every
	 * other type, including null. For example, ("tallHD", "super") with any other camera gives
	 * "1080-tallHD-super", which shows 10 min per GB and Short battery life. ("fullHD", "med")
	 * with CONTOUR_HD finds no 720 entry in either table.
	 */
	public void setVideoType(String format, String bitRate, Devices.CameraType cameraType)
	{
		// Comparing the constant against cameraType, rather than the reverse, keeps a null camera
		// type from throwing.
		String videoSize = "1080";
		if (Devices.CameraType.CONTOUR_HD.equals(cameraType)) videoSize = "720";

		setResolution(format);
		setAverageRecordingTime(format, bitRate, videoSize);
		setBatteryLife(format, bitRate, videoSize);
		setAspectRatioImage(format);
		setFieldOfViewImage(format);
	}
	
	
	void setResolution(String videoType)
	{
		String resolution = _formatToResolutionMap.get(videoType);
		_resolutionSettingLabel.setText(resolution);
	}
	
	
	void setAverageRecordingTime(String videoType, String bitRate, String videoSize)
	{
		// Must build the key in the same size-format-bitRate order as setBatteryLife and as the
		// tables were filled.
		String key = videoSize + "-" + videoType + "-" + bitRate;
		// A key absent from the table returns null, so the label is left showing no text.
		_recordingTimeSettingLabel.setText(_formatToRecordingTimeMap.get(key));
	}
	
	
	void setBatteryLife(String videoType, String bitRate, String videoSize) 
	{
		String key = videoSize + "-" + videoType + "-" + bitRate;
		// The battery values are relative words, from Longest down to Shortest, not durations.
		_batteryLifeSettingLabel.setText(_formatToBatteryLifeMap.get(key));
	}

	
	void setFieldOfViewImage(String videoType)
	{
		ImageIcon icon = Icons.getImageIcon(_formatToFovImageMap.get(videoType));
		_fieldOfViewSettingImage.setIcon(icon);
	}

	
	void setAspectRatioImage(String videoType)
	{
		// Only tallHD maps to the 4x3 image; every other format shows the 16x9 image.
		ImageIcon icon = Icons.getImageIcon(_formatToAspectRatioImageMap.get(videoType));
		_aspectRatioSettingImage.setIcon(icon);
	}

	
}
