/*
 * Builds a panel where the user picks a lighting preset from a combo box or edits contrast,
 * exposure, sharpness and metering directly. The combo lists the proposed preset first, then two
 * built-in ones, and choosing an item makes the action listener copy its values into the sliders
 * and metering buttons. Clicking Edit snapshots the current controls into a "New" preset, selects
 * it and unlocks the controls. Leaving "New" locks the controls again and saves their values back
 * into it, and the public getters read the controls at call time.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Icons;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class LightingTab extends JPanel {

    public static LightingTab getLightingTab(LightingPreset proposed, String meterVal) {
        return new LightingTab(proposed, meterVal);
    }

    public int getSharpnessValue(){
		return _sharpness.getValue();
	}

    public int getExposureValue(){
		return _exposure.getValue();
	}

    public int getContrastValue(){
		return _contrast.getValue();
	}
    
    /**
     * Returns the selected radio button's action command, one of the codes C, A or S; a button
     * must be selected, since getSelection() returns null otherwise.
     */
    public String getMetering() {
    	return _meteringButtonGroup.getSelection().getActionCommand();
    }
       
    /**
     * Indexes into _meteringButtons; the string codes below are the buttons' action commands and
     * the meter values stored in presets.
     */
    private static final int CENTER_BUTTON = 0;
    private static final int AVERAGE_BUTTON = 1;
    private static final int SPOT_BUTTON = 2;
    private static final String CENTER = "C";
    private static final String AVERAGE = "A";
    private static final String SPOT = "S";

    private final List<LightingPreset> _lightingChoices = new ArrayList<LightingPreset>();
    private JRadioButton[] _meteringButtons = new JRadioButton[3];
    private ButtonGroup _meteringButtonGroup = new ButtonGroup();
    private JLabel _meterLabel = new JLabel();
	private final JComboBox _lighting = new JComboBox();
	private final JEditorPane _customize = new JEditorPane();
	
	private JSlider _contrast;
	private JSlider _exposure;
	private JSlider _sharpness;
	private ValueSliderPanel _contrastPanel;
	private ValueSliderPanel _exposurePanel;
	private ValueSliderPanel _sharpnessPanel;
	private JPanel _radioPanel;
	
	/**
	 * The "New" preset: null until Edit is first clicked, after which the same object stays in the
	 * combo and is updated in place.
	 */
	LightingPreset _newLightingSettings;

	
	private LightingTab(LightingPreset proposedLightingPrefs, String actualMeterSetting) {
		super(new MigLayout( "fill, ins 10", "[]", "[]10[]10[][grow]"));

        // Adding to an empty combo makes this first item the selection, and the listeners are
        // attached only afterwards, so filling the combo triggers none of them; this matters
        // because the action listener uses sliders that are created later.
        _lightingChoices.add(proposedLightingPrefs);
       
        _lightingChoices.add(new LightingPreset("Everyday Outdoor", 56, -1, 3, CENTER));
        
        _lightingChoices.add(new LightingPreset("Dusk", 60, 1, 3, AVERAGE));
		
		for (LightingPreset lp : _lightingChoices) {
			_lighting.addItem(lp);
		}
		
		_lighting.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e){
				// Matches by display title, so it reacts to whichever item is named "New".
				// JComboBox fires DESELECTED before the action event, so the user's edits are
				// stored into "New" before the action listener overwrites the sliders: moving
				// contrast to 70 and then picking Dusk stores 70 in "New" and then shows 60.
				if ("New".equals(e.getItem().toString())){
					if (ItemEvent.DESELECTED == e.getStateChange()){
						LightingTab.this.setCustomizationEnabled(false);
						LightingTab.this.updateNewPreset(false);
					}else if (ItemEvent.SELECTED == e.getStateChange()){
						LightingTab.this.setCustomizationEnabled(true);
					}
				}
			}
		});


		_lighting.addActionListener(new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox) e.getSource();	             
	            int index = cb.getSelectedIndex();
	            if (index >= 0){
					LightingPreset lp = (LightingPreset) cb.getItemAt(index);
					LightingTab.this._contrast.getModel().setValue(lp._contrastVal);
					LightingTab.this._exposure.getModel().setValue(lp._exposureVal);
					LightingTab.this._sharpness.getModel().setValue(lp._sharpnessVal);
                    // Also updates the metering label, because setSelected fires no action event
                    // and the radio listener would not run.
                    setMeteringInfo(lp._meterVal);
				}
			}			
		});
		
		add(new JLabel("Lighting Conditions"), "align left, gapleft 12, cell 0 0");
	    add(_lighting, "align left, cell 0 0");


		_customize.setContentType("text/html");
		// The pane must be non-editable for HTML links to fire hyperlink events.
		_customize.setEditable(false);
		_customize.setOpaque(false);
		_customize.setText("<html><body style='" + DialogBase.getFontCssString() + "'>" + "<a href=\"\">Edit</a></html>");
		_customize.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
                // Reacts only to clicks, not to the mouse entering or leaving the link.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    LightingTab.this.updateNewPreset(true);
                    // Enabling is repeated here because, when "New" is already selected,
                    // updateNewPreset re-selects the same item and no SELECTED item event fires.
                    LightingTab.this.setCustomizationEnabled(true);
                }
			}			
		});

		add(_customize, "cell 0 0");
		
		add(new JSeparator(), "grow, cell 0 1, spanx 2");
	    add(getLightingCustomizationPanel(proposedLightingPrefs, actualMeterSetting),
				"align center, cell 0 2, spanx 2");
	}

    private JPanel getLightingCustomizationPanel(LightingPreset proposedLightingPrefs, String actualMeterSetting) {
        JPanel customization = new JPanel(new MigLayout("fill", "[420:420:420]", "[][][][][]"));
        // Container.setEnabled does not pass its state to child components, so this override
        // forwards it, letting the labels switch to their disabled icons along with the buttons.
        _radioPanel = new JPanel(new MigLayout("", "[20:20:20]rel[]push[]rel[]push[]rel[]", "[][]")){
			@Override
			public void setEnabled(boolean enabled){
				super.setEnabled(enabled);
				Component []comps = getComponents();
				for (Component comp:comps){
					comp.setEnabled(enabled);
				}
			}
        };

        ActionListener radioListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				_meterLabel.setText(getTextForMeteringMode());
			}
        };

        _radioPanel.add(new JLabel("Metering:"), "cell 0 0, split");
        _radioPanel.add(_meterLabel, "cell 0 0, wrap");

        JRadioButton cm = new JRadioButton();
        cm.addActionListener(radioListener);
        cm.setActionCommand(CENTER);
        _meteringButtons[CENTER_BUTTON] = cm;
        _radioPanel.add(cm, "cell 0 1");
        JLabel cmLabel =  new JLabel("Center", Icons.getImageIcon("centerMetering"), SwingConstants.LEFT);
        cmLabel.setDisabledIcon(Icons.getImageIcon("centerMetering-disabled"));
        _radioPanel.add(cmLabel, "cell 1 1");

        JRadioButton am = new JRadioButton();
        am.addActionListener(radioListener);
        am.setActionCommand(AVERAGE);
        _meteringButtons[AVERAGE_BUTTON] = am;
        _radioPanel.add(am, "cell 2 1");

        JLabel amLabel = new JLabel("Average", Icons.getImageIcon("averageMetering"), SwingConstants.LEFT);
        amLabel.setDisabledIcon(Icons.getImageIcon("averageMetering-disabled"));
        _radioPanel.add(amLabel, "cell 3 1");

        JRadioButton sm = new JRadioButton();
        sm.addActionListener(radioListener);
        sm.setActionCommand(SPOT);
        _meteringButtons[SPOT_BUTTON] = sm;
        _radioPanel.add(sm, "cell 4 1");
        JLabel smLabel = new JLabel("Spot", Icons.getImageIcon("spotMetering"), SwingConstants.LEFT);
        smLabel.setDisabledIcon(Icons.getImageIcon("spotMetering-disabled"));

        _radioPanel.add(smLabel, "cell 5 1");
		
		// Selecting a button before it joins the group works because ButtonGroup.add keeps an
		// already-selected button as the group's selection while the group has none yet.
		setMeteringInfo(actualMeterSetting);

        customization.add(_radioPanel, "growx, cell 0 5, gapleft 22");
        for (int i = 0; i < _meteringButtons.length; i++) {
            _meteringButtonGroup.add(_meteringButtons[i]);
        }
		
        // Needs one button selected, so actualMeterSetting must be C, A or S, because
        // setMeteringInfo selects nothing for any other value.
        _meterLabel.setText(getTextForMeteringMode());

		_contrastPanel = new ValueSliderPanel("Contrast:", 1, 100);
		// The slider fields are kept so the getters and the preset listener can read and set
		// values without going through the panels.
		_contrast = _contrastPanel.slider;
        _contrastPanel.setIcon(Icons.getImageIcon("contrast"));
        _contrastPanel.setDisabledIcon(Icons.getImageIcon("contrast-disabled"));
		
		_exposurePanel = new ValueSliderPanel("Exposure:", -4, 4);
		_exposure = _exposurePanel.slider;
        _exposurePanel.setIcon(Icons.getImageIcon("exposure"));
        _exposurePanel.setDisabledIcon(Icons.getImageIcon("exposure-disabled"));

		_sharpnessPanel = new ValueSliderPanel("Sharpness:", 1, 5);
		_sharpness = _sharpnessPanel.slider;
        _sharpnessPanel.setIcon(Icons.getImageIcon("sharpness"));
        _sharpnessPanel.setDisabledIcon(Icons.getImageIcon("sharpness-disabled"));

		_contrast.setValue(proposedLightingPrefs._contrastVal);
		_exposure.setValue(proposedLightingPrefs._exposureVal);
		_sharpness.setValue(proposedLightingPrefs._sharpnessVal);
		
		// as default, set the sliders to read-only.
		setCustomizationEnabled(false);
		
		// select the first preset whose values match the proposed settings
		for (int i = 0; i < _lighting.getItemCount(); i++){
			Object o = _lighting.getItemAt(i);
			if (o instanceof LightingPreset){
				LightingPreset lp = (LightingPreset) o; 
				// Selecting fires the combo's action listener even when the item is already
				// selected, so the chosen preset's values and meter code are copied into the
				// controls.
				if (lp.valuesAreEqual(proposedLightingPrefs)){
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

    private void setMeteringInfo(String actualMeterSetting) {
        if (CENTER.equals(actualMeterSetting)) {
        	_meteringButtons[CENTER_BUTTON].setSelected(true);
            _meterLabel.setText("Center");
        } else if (AVERAGE.equals(actualMeterSetting)) {
        	_meteringButtons[AVERAGE_BUTTON].setSelected(true);
            _meterLabel.setText("Average");
        } else if (SPOT.equals(actualMeterSetting)) {
        	_meteringButtons[SPOT_BUTTON].setSelected(true);
            _meterLabel.setText("Spot");
        }
    }

    private String getTextForMeteringMode(){
    	String actionCommand = _meteringButtonGroup.getSelection().getActionCommand();
    	if (CENTER.equals(actionCommand)){
            return "Center";
    	}else if (AVERAGE.equals(actionCommand)){
            return "Average";
    	}else if (SPOT.equals(actionCommand)){
            return "Spot";
    	}
		// Reached only for an action command other than the three codes; getSelection() must be
		// non-null before this runs.
		return null;
    }
	
	/**
	 * With addIfMissing true (from the Edit link), it creates "New" from the current control
	 * values on first use, or refreshes it, and then selects it. With false (from leaving "New"),
	 * it only refreshes an existing "New" and does not change the selection; if no "New" exists,
	 * it does nothing.
	 */
	private void updateNewPreset(boolean addIfMissing) {
		int contrast = _contrast.getValue();
		
		if (_newLightingSettings == null && addIfMissing){
			// add "New" to the combo box with the current values
			_newLightingSettings =	new LightingPreset("New", contrast, _exposure.getValue(), _sharpness.getValue(), _meteringButtonGroup.getSelection().getActionCommand());
			_lighting.addItem(_newLightingSettings);
		}else if (_newLightingSettings != null){
			// replace the values of the present "New" combobox item
			_newLightingSettings._contrastVal = contrast;
			_newLightingSettings._exposureVal = _exposure.getValue();
			_newLightingSettings._sharpnessVal = _sharpness.getValue();
			_newLightingSettings._meterVal = _meteringButtonGroup.getSelection().getActionCommand();
		}
		// select "New"
		if (addIfMissing){
			// Fires the item and action listeners; the action listener copies back the values just
			// stored, so the controls keep their state.
			_lighting.setSelectedItem(_newLightingSettings);
		}
	}
	
	private void setCustomizationEnabled(boolean enabled){
        _contrastPanel.setEnabled(enabled);
        _exposurePanel.setEnabled(enabled);
        _sharpnessPanel.setEnabled(enabled);
        _radioPanel.setEnabled(enabled);

        for (int i = 0; i < _meteringButtons.length; i++){
        	_meteringButtons[i].setEnabled(enabled);
        }
        // The Edit link works only while the controls are locked.
        _customize.setEnabled(!enabled);
		
	}

}
