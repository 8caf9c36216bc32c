package com.cyverix.app.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Check box drawn as one of two images. It does not toggle itself:
 * the owner listens for clicks and calls setChecked.
 */
public class ImageCheckBox extends JPanel {
    private Image       _checked;
    private Image       _unchecked;
    private boolean     _isChecked      = false;

    public ImageCheckBox (Image checked, Image unchecked) {
        _checked = checked;
        _unchecked = unchecked;
        setOpaque (false);
        setPreferredSize (new Dimension (checked.getWidth (null), checked.getHeight (null)));
    }

    public void setChecked (boolean b) {
        _isChecked = b;
        repaint();
    }

    public boolean getChecked() { return _isChecked; }

    protected void paintComponent (Graphics g) {
        Image im = _isChecked ? _checked : _unchecked;
        g.drawImage (im, (getWidth() - im.getWidth (null)) / 2, (getHeight() - im.getHeight (null)) / 2, null);
    }
}

// ..end of ImageCheckBox.java
