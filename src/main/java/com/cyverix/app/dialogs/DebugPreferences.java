/*
 * Debug dialog for overriding the service base URIs and for forcing registration on the next run,
 * with its state stored through UserSettings. The constructor and field initializer load each
 * control from its saved debug key. getContent lays out the controls and ties the URI fields'
 * enabled state to the enable checkbox. The save listener writes everything back before closing.
 * Two sets of keys are kept: the live base-URI keys, which saving fills from the fields or passes
 * null, and the debug keys, which keep the typed values so they reappear even while overrides are
 * off.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;
import com.cyverix.util.Platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class DebugPreferences extends DialogBase
{
	public static final String ENABLE_CUSTOM_URIS_KEY = "cyverix.debug.preferences.enable-custom-uris";
	public static final String DRUPAL_CUSTOM_URI_KEY = "cyverix.debug.preferences.drupal-custom-uri";
	public static final String REST_CUSTOM_URI_KEY = "cyverix.debug.preferences.rest-custom-uri";
    public static final String REST_CUSTOM_URI_KEY2 = "cyverix.debug.preferences.rest-custom-uri-v2";

    private final JTextField _editDrupalUri;
    private final JTextField _editRestUri;
    private final JTextField _editRestUri2;
    /**
     * The starting value comes from the stored flag and defaults to off, so on a first run the URI
     * fields start disabled.
     */
    private final JCheckBox _chkEnableUris = new JCheckBox("", UserSettings.getBoolean(ENABLE_CUSTOM_URIS_KEY, false));
	private final JCheckBox _chkForceRegistration;
	
    public static boolean show()
    {
    	// The title word follows platform convention: Preferences on macOS and Options elsewhere.
    	String action = Platform.isMac() ? "Preferences" : "Options";
    	
        DebugPreferences dialog = new DebugPreferences();
        return dialog.show(Main.APPLICATION + " Debug " + action);
    }
    
	// <editor-fold defaultstate="collapsed" desc="DialogBase">
    
    @Override
	protected List<JButton> getButtons()
	{
		List<JButton> buttons = new ArrayList<JButton>();
		buttons.add(buttonSave(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
                // The live base-URI settings get the typed values only when overrides are enabled;
                // otherwise null is passed for each of them.
                if (_chkEnableUris.isSelected())
                {
                    UserSettings.putString("cyverix.drupal-base-uri", _editDrupalUri.getText());
                    UserSettings.putString("cyverix.rest-base-uri", _editRestUri.getText());
                    UserSettings.putString("cyverix.rest-base-uri-v2", _editRestUri2.getText());
                }
				else
				{
                    UserSettings.putString("cyverix.drupal-base-uri", null);
                    UserSettings.putString("cyverix.rest-base-uri", null);
                    UserSettings.putString("cyverix.rest-base-uri-v2", null);
				}
                // The debug keys are saved whatever the checkbox state, so unchecking it keeps the
                // typed URIs for the next time the dialog opens.
                UserSettings.putBoolean(ENABLE_CUSTOM_URIS_KEY, _chkEnableUris.isSelected());
                UserSettings.putString(DRUPAL_CUSTOM_URI_KEY, _editDrupalUri.getText());
                UserSettings.putString(REST_CUSTOM_URI_KEY, _editRestUri.getText());
                UserSettings.putString(REST_CUSTOM_URI_KEY2, _editRestUri2.getText());
				UserSettings.putBoolean("cyverix.forceregistration", _chkForceRegistration.isSelected());
				DebugPreferences.this.close(true);				
			}
		}));
		buttons.add(buttonCancel());
		return buttons;
	}

    @Override
    protected JPanel getContent()
    {
        JPanel panel = new JPanel(new MigLayout("fill, wrap 2", "[align right][grow]"));

        panel.add(new JLabel("Enable custom URIs:"));
        panel.add(_chkEnableUris, "span 2 1");

        panel.add(new JLabel("Drupal Base Uri:"));
        panel.add(_editDrupalUri, "growx");
        panel.add(new JLabel("REST Base Uri (v1):"));
        panel.add(_editRestUri, "growx");
        panel.add(new JLabel("REST Base Uri (v2):"));
        panel.add(_editRestUri2, "growx");
        // Clicking the checkbox re-syncs the enabled state of the three fields. The direct call
        // after it sets the initial state, because the loaded value fires no action event.
        _chkEnableUris.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                DebugPreferences.this.updateEnabledState();
            }
        });
        updateEnabledState();

		panel.add(new JLabel("Force registration on the next run:"));
		panel.add(_chkForceRegistration, "span 2 1");
        return panel;
    }

    // </editor-fold>

    private void updateEnabledState() {
        _editDrupalUri.setEnabled(_chkEnableUris.isSelected());
        _editRestUri.setEnabled(_chkEnableUris.isSelected());
        _editRestUri2.setEnabled(_chkEnableUris.isSelected());
	}

    // <editor-fold defaultstate="collapsed" desc="Constructor">

    private DebugPreferences()
	{
            // Each field falls back to a built-in default address when its debug key has no stored
            // value.
            _editDrupalUri = new JTextField(UserSettings.getString(DRUPAL_CUSTOM_URI_KEY, "http://203.0.113.10/"), 24);
            _editRestUri = new JTextField(UserSettings.getString(REST_CUSTOM_URI_KEY, "http://203.0.113.10:8080/v1/"), 24);
            _editRestUri2 = new JTextField(UserSettings.getString(REST_CUSTOM_URI_KEY2, "http://203.0.113.10:8080/v2"), 24);

        _chkForceRegistration = new JCheckBox("", UserSettings.getBoolean("cyverix.forceregistration", false));
	}

    // </editor-fold>
}
