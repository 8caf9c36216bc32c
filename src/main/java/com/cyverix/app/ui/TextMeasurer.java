/*
 * Lays out, in one font, as much of a string as fits on a single line of the given width,
 * optionally keeping room for a trailing ellipsis.
 */
package com.cyverix.app.ui;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

public class TextMeasurer {
    public static TextLayout fit (String text, Font f, Graphics2D g, float width, boolean ellipsis) {
        // Null or empty text becomes one space, because an AttributedString over empty text
        // rejects the font attribute.
        if (text == null || text.length() == 0)
            text = " ";
        AttributedString attributedString = new AttributedString (text);
        attributedString.addAttribute (TextAttribute.FONT, f);
        LineBreakMeasurer lbm = new LineBreakMeasurer (attributedString.getIterator(), g.getFontRenderContext());
        // ..adjust text to fit..
        float w = width;

        // The advance of "..." in the same font is subtracted, so the returned line leaves space
        // to draw the ellipsis after it.
        if (ellipsis)
            w -= new TextLayout ("...", f, g.getFontRenderContext()).getVisibleAdvance();
        return lbm.nextLayout (w);
    }
}

// ..end of TextMeasurer.java
