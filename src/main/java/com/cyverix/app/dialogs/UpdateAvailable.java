/*
 * Shows a dialog announcing a newer application version, with its list of changes rendered as HTML
 * and three buttons. The static show builds the dialog and returns the result of the base class
 * show. The download button closes with true and both remind buttons close with false. Before
 * closing, the remind buttons write the version setting: "Don't remind me" stores this version,
 * while "Remind me later" stores null.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;
import com.cyverix.util.Misc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class UpdateAvailable extends DialogBase
{
    private final String _version;
    private final List<String> _changes;

    /**
     * The constructor is private, so this method is the only way to open the dialog.
     */
    public static boolean show(String version, List<String> changes)
    {
        return new UpdateAvailable(version, changes).show("Newer Version Available");
    }

    @Override
    protected List<JButton> getButtons()
    {
        List<JButton> buttons = new ArrayList<JButton>();
        
        buttons.add(buttonDownload(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        }));
        
        buttons.add(createButton("Don't remind me", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {    // Don't process again...
                // Records the offered version under the update-check key so it is not offered
                // again.
                UserSettings.putString("cyverix.autoupdates.version", _version);
                close(false);
            }
        }));
        buttons.add(createButton("Remind me later", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {    // Process again next time...
                UserSettings.putString("cyverix.autoupdates.version", null);
                close(false);
            }
        }));
        
        return buttons;
    }

    @Override
    protected JPanel getContent()
    {
        String html;
        
        JPanel panel = new JPanel(new MigLayout("fill, ins 2, wrap 1", "[]", "[]"));
        
        // The changes list ["A","B"] becomes "<ul><li>A</li><li>B</li></ul>", and an empty list
        // gives "<ul></ul>". Each change is inserted as markup without escaping.
        StringBuffer changesHtml = new StringBuffer("<ul>");
        for (String change : _changes)
        {
            changesHtml.append("<li>").append(change).append("</li>");
        }
        changesHtml.append("</ul>");
        
        html = String.format("<html><body style='padding: 12 6 6 6; %s'>Newer version of %s (%s) is available. It contains the following changes: %s Would you like to download it now?<br></body></html>", getFontCssString(), Main.APPLICATION, _version, changesHtml.toString());
        
        JEditorPane upgradeLabel = Misc.createReadOnlyLabel(html);
        upgradeLabel.setFocusable(false);
        
        // In MigLayout, the width values are minimum, preferred and maximum, so the text is 400
        // pixels wide and may grow to 600.
        panel.add(upgradeLabel, "growx, width 400:400:600");
        
        return panel;
    }

    private UpdateAvailable(String version, List<String> changes)
    {
        _version = version;
        _changes = changes;
    }
}
