package com.cyverix.app.dialogs;

import com.cyverix.app.TopFrame;
import com.cyverix.util.Misc;
import com.cyverix.util.Platform;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * A base class that all dialogs should derive from.
 *
 */
abstract class DialogBase
{
    /**
     * Stays null until show() builds the dialog. close() dereferences it, so close() may only run
     * while a dialog from show() exists.
     */
    protected JDialog _dlg;

    /**
     * Stays false unless close(true) runs. Any other way of ending the dialog makes show() return
     * false.
     */
    private boolean
        _result = false;


    /**
     * Show the dialog.
     *
     * @param title The title bar caption for the dialog, if any
     * @return true if the dialog was closed successfully, false otherwise
     */
    protected boolean show(String title)
    {
        boolean mac = Platform.isMac();
        JPanel content = getContent();

        // On Mac OS 10.5 and later the content gets the Aqua titled border, or an etched border
        // when the look and feel defines none.
        if(mac && Platform.getOsVersion() >= 10.5d)
        {
            Border border = UIManager.getBorder("TitledBorder.aquaVariant");
            if(border == null)
                border = BorderFactory.createEtchedBorder();
            BorderFactory.createTitledBorder(border, "Title");
            content.setBorder(border);
        }
        
        // Must hold at least one button, because get(0) throws on an empty list. On Windows the
        // list must also be modifiable when it has more than one button, since it is reversed in
        // place.
        List<JButton> buttons = getButtons();
        // Taken before the reversal, so the default button is always the first one returned by
        // getButtons(), whatever the platform.
        JButton defaultButton = buttons.get(0);

        // Each button is docked east, so the first one added ends up rightmost. Reversing puts the
        // first returned button on the left on Windows and on the right elsewhere.
        if(Platform.isWindows())
            Collections.reverse(buttons);

        JPanel buttonPanel = new JPanel(new MigLayout("fill"));
        for(Iterator<JButton> it = buttons.iterator(); it.hasNext(); )
        {
            JButton btn = it.next();
            // "sg b" puts all buttons in one size group so they share a width. "gap 3::" keeps at
            // least 3 pixels between them.
            buttonPanel.add(btn, "east, gap 3::, sg b");
        }

        JPanel header = getHeader();
        // Mac gets fixed tight insets and no 10 pixel gap above the buttons. A header adds one
        // leading row in either case.
        MigLayout layout = !mac
            ? new MigLayout("fill, wrap 1, ins dialog", "[]",
                header == null ? "[]10[]" : "[][]10[]")
            : new MigLayout("fill, wrap 1, ins 2 2 10 2", "[]",
                header == null ? "[][]" : "[][][]");
        JPanel panel = new JPanel(layout);

        if(header != null)
            panel.add(header, "growx");
        panel.add(content, "grow");
        panel.add(buttonPanel, "growx");
        
        // The result is read right after setVisible, so the dialog must be modal: setVisible has
        // to block until close() disposes it.
        _dlg = Misc.createDocumentModalDialog(TopFrame.getActiveFrame(), title);
        JDialog dlg = _dlg;
        
        dlg.getContentPane().add(panel);
        // Enter triggers the first button returned by getButtons().
        dlg.getRootPane().setDefaultButton(defaultButton);
        
        dlg.setResizable(Boolean.FALSE);
        dlg.setUndecorated(Boolean.FALSE);
        dlg.pack();
        dlg.pack();
        // Runs after packing and before the dialog is shown, so subclasses can target components
        // that are already laid out.
        setFocus();

        dlg.setVisible(Boolean.TRUE);

        return _result;
    }


    /**
     * Closes the dialog. Dialogs should call this instead of changing the
     * UI directly. It records the result returned by show() and disposes
     * of the dialog.
     *
     * @param result true if successful, false otherwise
     */
    protected void close(boolean result)
    {
        // The result is stored before dispose, so it is in place when the blocked setVisible in
        // show() returns.
        _result = result;
        _dlg.dispose();
    }


    /**
     * Derived classes can override this method to set focus to the appropriate
     * component. The default implementation does nothing.
     */
    protected void setFocus()
    {
    }


    /**
     * Dialogs can return a panel for a header section, or not. It's
     * recommended that the header panel simply be a JLabel with word wrapping,
     * but it can be any panel. Returns null by default if not overridden.
     *
     * @return The header panel
     */
    protected JPanel getHeader()
    {
        return null;
    }


    /**
     * Subclasses are required to override and return a panel
     * representing their content.
     *
     * @return The content panel
     */
    protected abstract JPanel getContent();


    /**
     * Subclasses are required to override and return a list of buttons
     * for their dialog. The first button becomes the default button.
     *
     * @return The buttons
     */
    protected abstract List<JButton> getButtons();


    /**
     * Returns a string for use in CSS to style HTML editors inside dialogs.
     *
     * @return The CSS text. This is simply font properties for regular text
     * suitable for prefixing a style string in an HTML property string.
     */
    protected static String getFontCssString()
    {
        // A new label gives the current look and feel's default label font.
        Font font = new JLabel().getFont();
        String style;

        if(font.isPlain())
            style = "normal";
        else if(font.isBold() && font.isItalic())
            style = "bold oblique";
        else if(font.isBold())
            style = "bold";
        else if(font.isItalic())
            style = "oblique";
        else
            style = "";

        // For example, a plain 12 point "Dialog" font gives "font: normal 12pt Dialog;".
        return String.format("font: %1$s %2$spt %3$s;",
            style, font.getSize(), font.getName());
    }


    /**
     * Returns a pre-styled cancel button.
     *
     * @return The new button
     */
    protected JButton buttonCancel()
    {
        // Passes no listener, so clicking closes the dialog and show() returns false.
        return createButton("Cancel", null);
    }


    /**
     * Returns a pre-styled create button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonCreate(ActionListener listener)
    {
        return createButton("Create", listener);
    }


    /**
     * Returns a pre-styled rename button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonRename(ActionListener listener)
    {
        return createButton("Rename", listener);
    }


    /**
     * Returns a pre-styled no button.
     *
     * @return The new button
     */
    protected JButton buttonNo()
    {
        // Like Cancel, this closes with false.
        return createButton("No", null);
    }


    /**
     * Returns a pre-styled OK button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonOk(ActionListener listener)
    {
        return createButton("OK", listener);
    }


    /**
     * Returns a pre-styled Continue button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonContinue(ActionListener listener)
    {
        return createButton("Continue", listener);
    }


    /**
     * Returns a pre-styled Update button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonUpdate(ActionListener listener)
    {
        return createButton("Update", listener);
    }


    /**
     * Returns a pre-styled Save button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonSave(ActionListener listener)
    {
        return createButton("Save", listener);
    }


    /**
     * Returns a pre-styled Import button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonImport(ActionListener listener)
    {
        return createButton("Import", listener);
    }


    /**
     * Returns a pre-styled Yes button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonYes(ActionListener listener)
    {
        return createButton("Yes", listener);
    }


    /**
     * Returns a pre-styled Finish button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonFinish(ActionListener listener)
    {
        return createButton("Finish", listener);
    }


    /**
     * Returns a pre-styled Done button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonDone(ActionListener listener)
    {
        return createButton("Done", listener);
    }


    /**
     * Returns a pre-styled Download button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonDownload(ActionListener listener)
    {
        return createButton("Download", listener);
    }


    /**
     * Returns a pre-styled Sign In button.
     *
     * @param listener ActionListener to receive notifications
     * @return The new button
     */
    protected JButton buttonSignIn(ActionListener listener)
    {
        return createButton("Sign In", listener);
    }


    /**
     * Returns a pre-styled button.
     *
     * @param text Button text
     * @param listener ActionListener to receive notifications -- note: if null,
     * the button will close the dialog if clicked
     * @return The new button
     */
    protected JButton createButton(String text, ActionListener listener)
    {
        JButton button = new JButton(text);

        // Without a listener the button closes with false. A caller-supplied listener must call
        // close() itself, or the dialog stays open.
        if(listener == null)
        {
            listener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    close(false);
                }
            };
        }

        button.addActionListener(listener);

        return button;
    }
}
