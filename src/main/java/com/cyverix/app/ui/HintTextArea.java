package com.cyverix.app.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;

/**
 * Text area that paints a hint while it is empty and not focused (the hint
 * is never part of the document), and completes what the user types from a
 * list of strings. Completion works on the text after the last comma and
 * inserts the rest of the first match, selected, so typing on replaces it.
 */
public class HintTextArea extends JTextArea {
    private String          _hint               = "";
    private Color           _hintForeground     = Color.GRAY;
    private Color           _hintBackground;
    private List<String>    _autocomplete       = new ArrayList<String>();

    public HintTextArea (int rows, int columns) {
        super (rows, columns);
        addFocusListener (new FocusAdapter() {
            public void focusGained (FocusEvent e) { repaint(); }
            public void focusLost (FocusEvent e) { repaint(); }
        });
    }

    public void setHint (String hint) { _hint = hint; repaint(); }
    public void setHintForeground (Color color) { _hintForeground = color; repaint(); }
    public void setHintBackground (Color color) { _hintBackground = color; repaint(); }

    public void addToAutocompleteStrings (List<String> strings) {
        if (strings != null)
            _autocomplete.addAll (strings);
    }

    protected void processKeyEvent (KeyEvent e) {
        super.processKeyEvent (e);
        // ..the typed character is in the document now..
        if (e.getID() == KeyEvent.KEY_TYPED && !Character.isISOControl (e.getKeyChar()))
            complete();
    }

    private void complete() {
        String text = getText();
        if (getCaretPosition() != text.length())
            return;
        String token = text.substring (text.lastIndexOf (',') + 1).replaceFirst ("^\\s+", "");
        if (token.length() == 0)
            return;
        for (String s : _autocomplete) {
            if (s.length() > token.length() && s.regionMatches (true, 0, token, 0, token.length())) {
                append (s.substring (token.length()));
                select (text.length(), getDocument().getLength());
                return;
            }
        }
    }

    protected void paintComponent (Graphics g) {
        if (getDocument().getLength() > 0 || isFocusOwner()) {
            super.paintComponent (g);
            return;
        }
        g.setColor (_hintBackground != null ? _hintBackground : getBackground());
        g.fillRect (0, 0, getWidth(), getHeight());
        // ..draw the hint the way the desktop draws text..
        Map<?, ?> hints = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty ("awt.font.desktophints");
        if (hints != null)
            ((Graphics2D) g).addRenderingHints (hints);
        g.setColor (_hintForeground);
        g.setFont (getFont());

        // ..word-wrap the hint while another line fits..
        FontMetrics fm = g.getFontMetrics();
        Insets in = getInsets();
        int width = getWidth() - in.left - in.right;
        int y = in.top + fm.getAscent();
        String line = "";
        for (String word : _hint.split (" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && fm.stringWidth (next) > width
                    && y + fm.getHeight() + fm.getDescent() <= getHeight() - in.bottom) {
                g.drawString (line, in.left, y);
                y += fm.getHeight();
                line = word;
            }
            else
                line = next;
        }
        g.drawString (line, in.left, y);
    }
}

// ..end of HintTextArea.java
