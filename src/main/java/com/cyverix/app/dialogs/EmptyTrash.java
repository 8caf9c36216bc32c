package com.cyverix.app.dialogs;

import com.cyverix.app.UserSettings;
import com.cyverix.util.Misc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * In order to delete live videos from your SD card, the videos are actually
 * moved to the trash can on your camera. It's up to the user to eventually
 * go to the camera and empty the camera trash can or else the videos will not
 * be deleted and will limit the recording capacity. This dialog appears when
 * a user deletes live videos to remind the user to do that.
 *
 */
public class EmptyTrash extends DialogBase
{
    /**
     * Shows the dialog.
     *
     * @return true if successful, false otherwise
     */
    public static boolean show()
    {
        // Returns true only when OK is pressed.
        return new EmptyTrash().show("Empty Trash Reminder");
    }


    /**
     * Returns a list of buttons for this dialog.
     *
     * @return The list
     * @see com.cyverix.app.dialogs.DialogBase#getButtons()
     */
    protected List<JButton> getButtons()
    {
        List<JButton> buttons = new ArrayList<JButton>();

        buttons.add(buttonOk(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The checkbox is the inverse of the stored flag: checked stores false, so the
                    // reminder is not shown again.
                    if(_chkShowWarning.isSelected())
                        UserSettings.putBoolean(
                            SHOW_EMPTY_TRASH_WARNING_KEY, Boolean.FALSE);
                    else
                        UserSettings.putBoolean(
                            SHOW_EMPTY_TRASH_WARNING_KEY, Boolean.TRUE);

                    close(true);
                }
            }));

        return buttons;
    }


    /**
     * Returns the memo and the checkbox.
     *
     * @return The content panel
     * @see com.cyverix.app.dialogs.DialogBase#getContent()
     */
    protected JPanel getContent()
    {
        // The single column is at least 400, preferably 400 and at most 600 pixels wide.
        JPanel content = new JPanel(new MigLayout(
            "fill, ins 2, wrap 1", "[400:400:600]", "[20:]10[20:]"));

        String html = String.format(
            "<html><body style='padding: 12 6 6 6; %1$s'>%2$s</body></html>",
            getFontCssString(), MEMO);
        JComponent label = Misc.createReadOnlyLabel(html);
        label.setFocusable(Boolean.FALSE);
        content.add(label, "cell 0 0, growx");
        
        content.add(_chkShowWarning, "cell 0 1");

        return content;
    }


    /**
     * The preference is read when the dialog object is created, before show() asks for content.
     * Without a stored value it defaults to true, so the box starts unchecked.
     */
    private final JCheckBox _chkShowWarning = new JCheckBox(
        "Don't show this warning again",
        !UserSettings.getBoolean(SHOW_EMPTY_TRASH_WARNING_KEY, true));
    
    /**
     * If the user enables this key via this dialog, it keeps reminding the
     * user to go to the camera and erase the trash can, because 
     * the camera doesn't make the trash can available otherwise on the card.
     * This shows every time the user deletes live videos.
     */
    public static final String SHOW_EMPTY_TRASH_WARNING_KEY =
        "cyverix.emptytrash.warning.preferences";

    private static final String MEMO =
        "WARNING:  You MUST empty the trash can on your SD card to remove " +
        "the deleted video(s) from your SD card. " +
        "IF you do not empty the trash, videos will accumulate in the trash " +
        "can on the SD card and limit your record capacity.";

    private EmptyTrash()
    {
    }
}
