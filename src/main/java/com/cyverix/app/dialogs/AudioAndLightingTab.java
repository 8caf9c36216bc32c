/*
 * Builds a Swing panel that edits a camera's microphone gain and its lighting settings: contrast,
 * exposure, sharpness and a metering mode. A preset combo box lists the camera's current settings
 * first, then two fixed presets, and choosing an entry loads its values into the sliders and
 * metering radio buttons. The Edit link creates or refreshes a "New" preset from the current
 * controls and selects it, which unlocks the sliders. Leaving "New" copies the edits back into it
 * and locks the controls again. Callers build the panel through the static factory, refresh it
 * with setCamera, and read the results through the getters.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Icons;
import com.cyverix.util.Web;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public class AudioAndLightingTab extends JPanel
	{
	/**
	 * Indices into _meteringButtons, one slot per metering mode.
	 */
	private static final int								CENTER_BUTTON	= 0;
	private static final int								AVERAGE_BUTTON	= 1;
	private static final int								SPOT_BUTTON			= 2;
	/**
	 * Action-command codes held by the metering radio buttons; getMetering returns one of these.
	 */
	private static final String							CENTER					= "C";
	private static final String							AVERAGE					= "A";
	private static final String							SPOT						= "S";
	private final List<LightingPreset>			_lightingChoices	= new ArrayList<LightingPreset>();

	/**
	 * Filled by getLightingCustomizationPanel in Center, Average, Spot order, matching the
	 * *_BUTTON indices.
	 */
	private JRadioButton[]									_meteringButtons	= new JRadioButton[3];
	private ButtonGroup											_meteringButtonGroup;
	private JLabel													_meterLabel				= new JLabel();
	private final JComboBox									_lighting					= new JComboBox();
	/**
	 * Settings that combo index 0 loads. setCamera replaces this value, but it does not replace
	 * the combo item at index 0.
	 */
	private LightingPreset									_curCamLightingSettings;
	private final JEditorPane								_customize				= new JEditorPane();
	private JSlider													_contrast;
	private JSlider													_exposure;
	private JSlider													_sharpness;
	private ValueSliderPanel								_contrastPanel;
	private ValueSliderPanel								_exposurePanel;
	private ValueSliderPanel								_sharpnessPanel;
	private ValueSliderPanel								_audioGainPanel;
	private JPanel													_radioPanel;
	/**
	 * Stays null until the Edit link is first used; after that the same object is reused and
	 * updated in place.
	 */
	LightingPreset													_newLightingSettings;
	private JSlider													_audioGain;
	private final JEditorPane								_firmwareVersion	= new JEditorPane();

	public static AudioAndLightingTab getAudioAndLightingTab(Integer audioGain, LightingPreset presentValues, String meter, String camVersion)
		{
		return new AudioAndLightingTab(audioGain, presentValues, meter, camVersion);
		}

	public int getSharpnessValue()
		{
		return _sharpness.getValue();
		}

	public int getExposureValue()
		{
		return _exposure.getValue();
		}

	public int getContrastValue()
		{
		return _contrast.getValue();
		}

	public String getMetering()
		{
		return _meteringButtonGroup.getSelection().getActionCommand();
		}

	/**
	 * The metering button group must exist before getLightingCustomizationPanel runs, because that
	 * method fills it.
	 */
	private AudioAndLightingTab(Integer audioGain, LightingPreset presentValues, String meter, String camVersion)
		{
		super(new MigLayout("fill", "", "[][][]5[][][][grow][]"));
		_meteringButtonGroup = new ButtonGroup();
		_curCamLightingSettings = presentValues;
		_lightingChoices.add(presentValues);
		_lightingChoices.add(new LightingPreset("Everyday Outdoor", 56, -1, 3, CENTER));
		_lightingChoices.add(new LightingPreset("Dusk", 60, 1, 3, AVERAGE));
		for (LightingPreset lp : _lightingChoices)
			{
			_lighting.addItem(lp);
			}
		// Reacts only to the entry whose text is "New". Deselecting it saves the current slider
		// and metering values into that preset and locks editing. Selecting it unlocks editing.
		_lighting.addItemListener(new ItemListener()
			{
			public void itemStateChanged(ItemEvent e)
				{
				if ("New".equals(e.getItem().toString()))
					{
					if (ItemEvent.DESELECTED == e.getStateChange())
						{
						setCustomizationEnabled(false);
						updateNewPreset(false);
						}
					else if (ItemEvent.SELECTED == e.getStateChange())
						{
						setCustomizationEnabled(true);
						}
					}
				}
			});

		// Index 0 loads from _curCamLightingSettings, and any later index loads from the chosen
		// preset. For example, picking "Dusk" at index 2 sets contrast 60, exposure 1, sharpness 3
		// and Average metering. An index of -1, meaning no selection, changes nothing. This
		// listener is added after the initial items, so filling the combo does not touch the
		// sliders, which do not exist yet.
		_lighting.addActionListener(new AbstractAction()
			{
			public void actionPerformed(ActionEvent e)
				{
				JComboBox cb = (JComboBox) e.getSource();
				int curSel = cb.getSelectedIndex();
				if (0 == curSel)
					{
					_contrast.getModel().setValue(_curCamLightingSettings._contrastVal);
					_exposure.getModel().setValue(_curCamLightingSettings._exposureVal);
					_sharpness.getModel().setValue(_curCamLightingSettings._sharpnessVal);
					setMeteringInfo(_curCamLightingSettings._meterVal);
					}
				else if (1 <= curSel)
					{
					LightingPreset selectedLightingPreset = (LightingPreset) cb.getItemAt(cb.getSelectedIndex());
					_contrast.getModel().setValue(selectedLightingPreset._contrastVal);
					_exposure.getModel().setValue(selectedLightingPreset._exposureVal);
					_sharpness.getModel().setValue(selectedLightingPreset._sharpnessVal);
					setMeteringInfo(selectedLightingPreset._meterVal);
					}
				}
			});

		add(new JLabel("<html><B>Audio Settings</B></html>"), "cell 0 0, spanx 2");
		// Microphone gain slider spans 0 to 59.
		_audioGainPanel = new ValueSliderPanel("Mic Gain:", 0, 59);
		_audioGainPanel.setIcon(Icons.getImageIcon("microphone"));
		_audioGainPanel.setDisabledIcon(Icons.getImageIcon("microphone-disabled"));
		_audioGain = _audioGainPanel.slider;
		_audioGainPanel.setValue(audioGain);
		add(_audioGainPanel, "cell 0 1");
		add(new JSeparator(), "grow, cell 0 2, spanx 3");
		add(new JLabel("<html><B>Lighting Conditions</B></html>"), "cell 0 3, spanx 2");

		JPanel cmbPnl = new JPanel(new MigLayout("", "[][][]", ""));
		cmbPnl.add(new JLabel("Presets:"), "align left, cell 0 0");
		cmbPnl.add(_lighting, "align left, cell 1 0");
		_customize.setContentType("text/html");
		_customize.setEditable(false);
		_customize.setOpaque(false);

		_customize.setText("<html><body style='" + DialogBase.getFontCssString() + "'><a href=\"\">Edit</a></html>");
		// updateNewPreset(true) selects the "New" entry, which fires the item and action listeners
		// above before editing is explicitly enabled here.
		_customize.addHyperlinkListener(new HyperlinkListener()
			{
			public void hyperlinkUpdate(HyperlinkEvent he)
				{
				if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					{
					updateNewPreset(true);
					setCustomizationEnabled(true);
					}
				}
			});
		cmbPnl.add(_customize, "cell 2 0");
		add(cmbPnl, "cell 0 4");
		add(getLightingCustomizationPanel(presentValues, meter), "cell 0 5");

		_firmwareVersion.setContentType("text/html");
		_firmwareVersion.setEditable(false);
		_firmwareVersion.setOpaque(false);
		_firmwareVersion.setText(camVersion);
		// A click opens the support web page. An IOException from the browser call is swallowed,
		// so a failed open has no visible effect.
		_firmwareVersion.addHyperlinkListener(new HyperlinkListener()
			{
			public void hyperlinkUpdate(HyperlinkEvent he)
				{
				if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					{
					try
						{
						Web.openUrl("http://www.vendor.example/support");
						}
					catch (IOException e)
						{
						}
					}
				}
			});
		add(_firmwareVersion, "cell 0 7, spanx 3, align center");
		}

	/**
	 * _curCamLightingSettings is assigned first because setSelectedIndex(0) can fire the action
	 * listener, which reads it. The panels are then set directly from presentValues as well.
	 */
	public void setCamera(Integer audioGain, LightingPreset presentValues, String meter, String camVersion)
		{
		_curCamLightingSettings = presentValues;
		_lighting.setSelectedIndex(0);
		_audioGainPanel.setValue(audioGain);
		_contrastPanel.setValue(presentValues._contrastVal);
		_exposurePanel.setValue(presentValues._exposureVal);
		_sharpnessPanel.setValue(presentValues._sharpnessVal);
		setMeteringInfo(presentValues._meterVal);
		_firmwareVersion.setText(camVersion);
		}

	/**
	 * Builds the metering row and the three sliders and applies presentValues. The sliders must
	 * exist before the preset-matching loop below, because selecting an item fires the action
	 * listener, which writes to them.
	 */
	private JPanel getLightingCustomizationPanel(LightingPreset presentValues, String meter)
		{
		// A single fixed-width column of 420 pixels keeps the slider rows aligned.
		JPanel customization = new JPanel(new MigLayout("fill", "[420:420:420]", "[][][][][]"));
		// Overrides setEnabled to pass the state on to every child, so each label's disabled icon
		// also shows.
		_radioPanel = new JPanel(new MigLayout("", "[][20:20:20]rel[]push[]rel[]push[]rel[]", ""))
			{
			public void setEnabled(boolean e)
				{
				super.setEnabled(e);
				Component[] components = this.getComponents();
				for (Component c : components)
					{
					c.setEnabled(e);
					}
				}
			};
		_radioPanel.add(new JLabel("Metering:"), "cell 0 0, wmin " + ValueSliderPanel.getLabelWidth().toString());
		JRadioButton centerMeter = new JRadioButton();
		centerMeter.setActionCommand(CENTER);
		_meteringButtons[CENTER_BUTTON] = centerMeter;
		_radioPanel.add(centerMeter, "cell 1 0");
		JLabel centerLbl = new JLabel("Center", Icons.getImageIcon("centerMetering"), JLabel.LEFT);
		centerLbl.setDisabledIcon(Icons.getImageIcon("centerMetering-disabled"));
		_radioPanel.add(centerLbl, "cell 2 0");
		JRadioButton averageMeter = new JRadioButton();
		averageMeter.setActionCommand(AVERAGE);
		_meteringButtons[AVERAGE_BUTTON] = averageMeter;
		_radioPanel.add(averageMeter, "cell 3 0");
		JLabel avgLbl = new JLabel("Average", Icons.getImageIcon("averageMetering"), JLabel.LEFT);
		avgLbl.setDisabledIcon(Icons.getImageIcon("averageMetering-disabled"));
		_radioPanel.add(avgLbl, "cell 4 0");
		JRadioButton spotMeter = new JRadioButton();
		spotMeter.setActionCommand(SPOT);
		_meteringButtons[SPOT_BUTTON] = spotMeter;
		_radioPanel.add(spotMeter, "cell 5 0");
		JLabel spotLbl = new JLabel("Spot", Icons.getImageIcon("spotMetering"), JLabel.LEFT);
		spotLbl.setDisabledIcon(Icons.getImageIcon("spotMetering-disabled"));
		_radioPanel.add(spotLbl, "cell 6 0");
		// A button is selected before the buttons join the group. ButtonGroup.add keeps an
		// already-selected button as the group's selection.
		setMeteringInfo(meter);

		customization.add(_radioPanel, "growx, cell 0 5");
		for (int i = 0; i < 3; i++)
			{
			_meteringButtonGroup.add(_meteringButtons[i]);
			}

		_contrastPanel = new ValueSliderPanel("Contrast:", 1, 100);
		_contrast = _contrastPanel.slider;
		_contrastPanel.setIcon(Icons.getImageIcon("contrast"));
		_contrastPanel.setDisabledIcon(Icons.getImageIcon("contrast-disabled"));

		// Exposure runs from -4 to 4, contrast from 1 to 100, and sharpness from 1 to 5.
		_exposurePanel = new ValueSliderPanel("Exposure:", -4, 4);
		_exposure = _exposurePanel.slider;
		_exposurePanel.setIcon(Icons.getImageIcon("exposure"));
		_exposurePanel.setDisabledIcon(Icons.getImageIcon("exposure-disabled"));

		_sharpnessPanel = new ValueSliderPanel("Sharpness:", 1, 5);
		_sharpness = _sharpnessPanel.slider;
		_sharpnessPanel.setIcon(Icons.getImageIcon("sharpness"));
		_sharpnessPanel.setDisabledIcon(Icons.getImageIcon("sharpness-disabled"));

		_contrast.setValue(presentValues._contrastVal);
		_exposure.setValue(presentValues._exposureVal);
		_sharpness.setValue(presentValues._sharpnessVal);
		// Editing starts locked. Only the Edit link or selecting "New" unlocks it.
		setCustomizationEnabled(false);

		// Scans the combo in list order and selects the first preset whose values equal the
		// camera's, so the first matching entry wins.
		for (int x = 0; x < _lighting.getItemCount(); x++)
			{
			Object item = _lighting.getItemAt(x);
			if (item instanceof LightingPreset)
				{
				LightingPreset lp = (LightingPreset) item;
				if (lp.valuesAreEqual(presentValues))
					{
					_lighting.setSelectedItem(lp);
					break;
					}
				}
			}

		customization.add(_contrastPanel, "growx, cell 0 1");
		customization.add(_exposurePanel, "growx, cell 0 2");
		customization.add(_sharpnessPanel, "growx, cell 0 3");
		return customization;
		}

	/**
	 * A meter string other than C, A or S leaves the current radio selection unchanged.
	 */
	private void setMeteringInfo(String meter)
		{
		if (CENTER.equals(meter))
			{
			_meteringButtons[CENTER_BUTTON].setSelected(true);
			_meterLabel.setText("Center");
			}
		else if (AVERAGE.equals(meter))
			{
			_meteringButtons[AVERAGE_BUTTON].setSelected(true);
			_meterLabel.setText("Average");
			}
		else if (SPOT.equals(meter))
			{
			_meteringButtons[SPOT_BUTTON].setSelected(true);
			_meterLabel.setText("Spot");
			}
		}

	/**
	 * With addIfMissing true, this creates the "New" preset once, appends it to the combo, and
	 * then selects it. With false, it only refreshes an existing "New" preset and never adds or
	 * selects one. Both paths read the group selection, so one metering button must be selected.
	 */
	private void updateNewPreset(boolean addIfMissing)
		{
		int curContrast = _contrast.getValue();
		if (null == _newLightingSettings && addIfMissing)
			{
			_newLightingSettings = new LightingPreset("New", curContrast, _exposure.getValue(), _sharpness.getValue(), _meteringButtonGroup.getSelection().getActionCommand());
			_lighting.addItem(_newLightingSettings);
			}
		else if (null != _newLightingSettings)
			{
			_newLightingSettings._contrastVal = curContrast;
			_newLightingSettings._exposureVal = _exposure.getValue();
			_newLightingSettings._sharpnessVal = _sharpness.getValue();
			_newLightingSettings._meterVal = _meteringButtonGroup.getSelection().getActionCommand();
			}
		if (addIfMissing)
			{
			_lighting.setSelectedItem(_newLightingSettings);
			}
		}

	/**
	 * The Edit link is enabled exactly when the controls are locked, so it cannot be clicked while
	 * already editing.
	 */
	private void setCustomizationEnabled(boolean enable)
		{
		_contrastPanel.setEnabled(enable);
		_exposurePanel.setEnabled(enable);
		_sharpnessPanel.setEnabled(enable);
		_radioPanel.setEnabled(enable);
		for (int i = 0; i < _meteringButtons.length; i++)
			{
			_meteringButtons[i].setEnabled(enable);
			}
		_customize.setEnabled(!enable);
		}

	public int getAudioGain()
		{
		return _audioGain.getValue();
		}
	}
