/*
 * Shows a single line of text that is measured from the font's string bounds and painted with a
 * line-break measurer. Text wider than the panel is cut at a break position, optionally followed
 * by three dots, and can be right-aligned. The preferred size is measured once and cached until
 * setText clears it, and painting uses the current width, so the same text can be cut differently
 * after a resize.
 */
package com.cyverix.app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class TextPanel extends JPanel {
    String _text;
    /**
     * Cached preferred size. Null means it must be measured again, which setText forces.
     */
    Dimension           _size;
    boolean             _ellipsis       = false;
    boolean             _right          = false;

    public TextPanel () {
        this ("");
    }

    public TextPanel (String text) {
        // This one-pixel empty border supplies the insets that both measuring and painting
        // subtract.
        setBorder (new EmptyBorder (1, 1, 1, 1));
        _text = (text == null) ? "" : text;
    }

    public TextPanel (String text, Color bgr, Color fgr) {
        this (text);
        setBackground (bgr);
        setForeground (fgr);
    }

    public TextPanel (String text, Color bgr, Color fgr, Font font) {
        this (text, bgr, fgr);
        setFont (font);
    }

    public void setText (String s) {
        _text = (s == null) ? "" : s;
        // ..force preferred size to be recomputed..
        _size = null;
        repaint();
    }

    public String getText() { return _text; }
    public void setEllipsis (boolean b) { _ellipsis = b; }
    public void setRightAligned (boolean b) { _right = b; }
    public Dimension getMinimumSize() { return new Dimension (0, 0); }
    public Dimension getMaximumSize() { return new Dimension (Integer.MAX_VALUE, Integer.MAX_VALUE); }
    public Dimension getPreferredSize() {
        Dimension d = new Dimension (0, 0);
        if (_size == null) {
            Graphics2D  g = (Graphics2D) getGraphics();
            // When there is no graphics context, for instance before the panel is displayable, a
            // zero size is returned and nothing is cached, so the next call measures again.
            if (g == null)
                return d;
            try {
                Insets insets = getInsets();
                if (insets == null)
                    return d;
                Font font = g.getFont();
                if (font == null)
                    return d;
                Rectangle2D r = font.getStringBounds (_text, g.getFontRenderContext());
                if (r == null)
                    return d;
                // Bounds are rounded up and padded by the insets. With the default border, string
                // bounds of 42.3 by 14.0 give 45 by 16.
                _size = new Dimension (
                    (int) Math.ceil (r.getWidth()) + insets.left + insets.right,
                    (int) Math.ceil (r.getHeight()) + insets.top + insets.bottom
                );
            }
            finally {
                // The context came from getGraphics, so it is disposed on every path, including
                // the early zero-size returns.
                g.dispose();
            }
        }
        return _size;
    }

    protected void paintComponent (Graphics gr) {
        Graphics2D          g = (Graphics2D) gr;

        Rectangle           bounds = getBounds();
        Rectangle           box = new Rectangle (0, 0, bounds.width, bounds.height);
        Insets              insets = getInsets();

        g.setColor (getBackground());
        g.fill (box);
        g.setColor (getForeground());
        // Empty text leaves only the background fill.
        if (_text.length() <= 0)
            return;

        AttributedString as = new AttributedString (_text);
        as.addAttribute (TextAttribute.BACKGROUND, getBackground());
        as.addAttribute (TextAttribute.FOREGROUND, getForeground());
        as.addAttribute (TextAttribute.FONT, getFont());

        LineBreakMeasurer   breaker = new LineBreakMeasurer (as.getIterator(), g.getFontRenderContext());

        TextLayout ell = null;
        // Width left for the text after the insets and, with ellipsis on, after the width of the
        // three dots, so the dots still fit behind a cut-off line.
        float availWidth = getWidth() - insets.left - insets.right;
        if (_ellipsis) {
            ell = new TextLayout ("...", getFont(), g.getFontRenderContext());
            availWidth -= ell.getVisibleAdvance();
        }
        if (availWidth < 0) availWidth = 0;
        // Only the first layout the measurer yields is drawn. It holds the leading run of text
        // that fits availWidth, so longer text is cut at a break position rather than wrapped to
        // more lines.
        TextLayout layout = breaker.nextLayout (availWidth);

        // Compute pen position..
        float y = insets.top + layout.getAscent();
        // The pen starts at the left inset, and right alignment adds the remaining gap. With width
        // 100 and one-pixel insets, availWidth is 98, so a 40-pixel line starts at 1 + 58 = 59.
        float x = insets.left;

        // ..right-align unless the text is cut off and shown with an ellipsis..
        if (_right && (!_ellipsis || layout.getCharacterCount() == _text.length()))
            x += (int) Math.max (0, availWidth - layout.getVisibleAdvance());

        layout.draw (g, x, y);

        // Uses advance rather than visible advance, so the dots follow any trailing whitespace of
        // the cut-off line.
        x += layout.getAdvance();
        // The dots appear only when the first layout did not hold the whole text.
        if (_ellipsis && layout.getCharacterCount() < _text.length())
            ell.draw (g, x, y);
    }
}

// ..end of TextPanel.java
