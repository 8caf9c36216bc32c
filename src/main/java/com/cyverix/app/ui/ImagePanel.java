/*
 * Paints an optional image over a solid fill color. Each paint fills the clip area with the color
 * and then either centers the image at its natural size or stretches it horizontally to the
 * panel's width. The image and the color can be replaced at run time, and each replacement
 * requests a repaint.
 */
package com.cyverix.app.ui;

import com.cyverix.app.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Simple panel to display an image. If the image is null, the panel
 * simply fills itself with its fill color and draws nothing else.
 */
public class ImagePanel extends JPanel {
    // ..protected
    protected Color      _color;

    // ..private
    private BufferedImage   _image;
    /**
     * Default fill color for the one-argument constructor: white with zero alpha.
     */
    private static final Color   s_transparent   = new Color (255, 255, 255, 0);
    private boolean         _scaleImage         = false;

    public ImagePanel (Image im) {
        this (im, s_transparent);
    }

    public ImagePanel (Image im, Color color) {
        _color = color;
        if (im != null) {
            _image = Icons.asBufferedImage (im);
            int w = _image.getWidth(), h = _image.getHeight();
            // The image's own size becomes the minimum size. A null image leaves both the image
            // and the minimum size unset.
            setMinimumSize (new Dimension (w, h));
        }
    }

    public void setImage (BufferedImage im) {
        _image = im;
        repaint();
    }

    public void setScaled (boolean b) {
        // Takes effect at the next repaint, because no repaint is requested here.
        _scaleImage = b;
    }

    public BufferedImage getImage() { return _image; }
    public void setColor(Color color) { _color = color; repaint(); }
    protected void paintComponent (Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor (_color);
        g2.fill (g2.getClipBounds());
        Rectangle r = getBounds();
        if (_image != null) {
            if (_scaleImage) {
                // Scales x only, by panel width over image width. A 100-pixel-wide image in a
                // 250-pixel panel gets factor 2.5, keeps its height and is drawn from the top-left
                // corner.
                AffineTransform t = AffineTransform.getScaleInstance (r.width / (double) _image.getWidth(), 1);
                g2.drawImage (_image, new AffineTransformOp (t, g2.getRenderingHints()), 0, 0);
            }
            else {
                // Centering offsets, so a 100x50 image in a 300x200 panel lands at (100, 75). An
                // image larger than the panel gets negative offsets, so about equal parts are cut
                // off on each side.
                int     ax = (r.width - _image.getWidth()) / 2;
                int     ay = (r.height - _image.getHeight()) / 2;
                g2.drawImage (_image, new AffineTransformOp (new AffineTransform(), g2.getRenderingHints()), ax, ay);
            }
        }
    }
}

// ..end of ImagePanel.java
