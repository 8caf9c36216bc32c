package com.cyverix.app.dialogs;

import com.cyverix.app.Main;
import com.cyverix.util.Misc;
import com.cyverix.util.Platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * When no library is found, this dialog will be displayed to present the user
 * with some options on how to handle this situation.
 *
 */
public class LibraryNotFound extends DialogBase
{
    /**
     * Shows the dialog.
     *
     * @param error The error message associated with the situation
     * @return The path of a new library, or null if canceled
     */
    public static String libraryNotFound(String error)
    {
        LibraryNotFound dlg = new LibraryNotFound(error);
        if(dlg.show("Library Not Found"))
        {
            // Checked before the chooser result, since both the Use Default and Browse buttons
            // close with true.
            if(dlg._useDefault)
                return Main.getDefaultContentDir().getAbsolutePath();
            
            if(dlg._chooserApproved == JFileChooser.APPROVE_OPTION)
            {
                File file = dlg._fileChooser.getSelectedFile();
                
                // On Mac the chooser is a save dialog (see the Browse listener), so the selected
                // file may be a typed name that does not exist.
                if(!Platform.isMac())
                    return file.getAbsolutePath();

                // on Mac, this may or may not be the file. If it isn't, return
                // the dir
                if(file.exists())
                    return file.getAbsolutePath();

                String path = file.getAbsolutePath();
                // Falls back to the parent folder. For example, "/Users/x/Lib/New" becomes
                // "/Users/x/Lib". An absolute Mac path always contains '/', so idx is never -1
                // here.
                int idx = path.lastIndexOf('/');
                file = new File(path.substring(0, idx));
                if(file.exists())
                    return file.getAbsolutePath();
            }
        }

        // Returned on cancel, and on Mac when neither the selection nor its parent exists.
        return null;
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

        JButton useDefault = new JButton("Use Default");
        useDefault.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    _useDefault = true;
                    close(true);
                }
            });
        buttons.add(useDefault);

        JButton browse = new JButton("Browse for Library");
        browse.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Mac shows a save dialog, and other platforms an open dialog with a "Select"
                    // button. Both are limited to directories by the constructor.
                    if(Platform.isMac())
                        _chooserApproved = _fileChooser.showSaveDialog(_dlg);
                    else
                        _chooserApproved =
                            _fileChooser.showDialog(_dlg, "Select");
                    // A canceled chooser leaves this dialog open so the user can choose again.
                    if(_chooserApproved == JFileChooser.APPROVE_OPTION)
                        close(true);
                }
            });
        buttons.add(browse);

        buttons.add(buttonCancel());

        return buttons;
    }

    /**
     * Returns the error memo.
     *
     * @return The content panel
     * @see com.cyverix.app.dialogs.DialogBase#getContent()
     */
    protected JPanel getContent()
    {
        JPanel content = new JPanel();
        
        String html = String.format(
            "<html><body style='padding: 6 6 6 6; %1$s'>%2$s</body></html>",
            getFontCssString(), _errorMessage);
        JComponent label = Misc.createReadOnlyLabel(html);
        content.add(label);

        return content;
    }

    private LibraryNotFound(String error)
    {
        // Inserted into the HTML memo as is.
        _errorMessage = error;

        _fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        _fileChooser.setMultiSelectionEnabled(Boolean.FALSE);
        _fileChooser.setLocale(Locale.getDefault());
    }

    private final JFileChooser _fileChooser = new JFileChooser();
    private final String _errorMessage;
    /**
     * Starts at -1, which is not APPROVE_OPTION, so no path is returned unless the chooser was
     * approved.
     */
    private int _chooserApproved = -1;
    private boolean _useDefault = false;
}
