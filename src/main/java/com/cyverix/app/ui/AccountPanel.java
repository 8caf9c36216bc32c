/*
 * Rebuilds its row of labels from the current sign-in state each time updateState runs, first from
 * the constructor and again whenever a caller reports a change. Each link label posts a named
 * command through Events on a left click, so the sign-in, sign-out, profile and register work is
 * left to whatever handles that command.
 */
package com.cyverix.app.ui;

import com.cyverix.app.Events;
import com.cyverix.app.UserSettings;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * The header's account corner: who is signed in, with links to sign in and
 * register, or to the user's profile and to sign out.
 */
public class AccountPanel extends JPanel {
    private static final Color  s_text  = new Color (204, 204, 204);
    private static final Font   s_font  = new Font ("Verdana", Font.PLAIN, 11);
    /**
     * Same Verdana 11 face as the plain text but underlined, so links differ from the signed-in
     * label only by the underline and by the white color that link sets.
     */
    private static final Font   s_link  = s_font.deriveFont (
        Collections.singletonMap (TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));

    public AccountPanel() {
        super (new MigLayout ("ins 0 0 0 10, gap 12, align right"));
        setOpaque (false);
        updateState();
    }

    public void updateState() {
        // Clears the previous labels first; without this, each call would add another set beside
        // the old ones.
        removeAll();
        if (UserSettings.isLoggedIn()) {
            JLabel user = new JLabel ("Signed in as " + UserSettings.getUsername());
            user.setFont (s_font);
            user.setForeground (s_text);
            add (user);
            add (link ("My Account", "commandToolsUserProfile"));
            add (link ("Sign Out", "commandToolsSignOut"));
        }
        else {
            add (link ("Sign In", "commandToolsSignIn"));
            add (link ("Register", "commandToolsRegisterUser"));
        }
        // The panel may already be on screen when the labels change, so its layout and painting
        // must be redone.
        revalidate();
        repaint();
    }

    private static JLabel link (String text, final String command) {
        JLabel label = new JLabel (text);
        label.setFont (s_link);
        label.setForeground (Color.WHITE);
        label.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
        label.addMouseListener (new MouseAdapter() {
            public void mouseClicked (MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton (e))
                    Events.postEvent (command);
            }
        });
        return label;
    }
}

// ..end of AccountPanel.java
