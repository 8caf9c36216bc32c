package com.cyverix.app.ui;

import com.cyverix.app.Events;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Button drawn from two images over a fill color: the normal image, and the
 * highlight image while the mouse is over it. A left click posts the command,
 * unless the command is "".
 */
public class ImageButton extends JPanel {
    private Image       _normal;
    private Image       _highlight;
    private Image       _image;
    private Color       _color;

    public ImageButton (Image normal, Image highlight, Color background, final String command) {
        _normal = normal;
        _highlight = highlight;
        _image = normal;
        _color = background;
        Dimension d = new Dimension (normal.getWidth (null), normal.getHeight (null));
        setPreferredSize (d);
        setMinimumSize (d);
        addMouseListener (new MouseAdapter() {
            public void mouseEntered (MouseEvent e) { hilight (true); }
            public void mouseExited (MouseEvent e) { hilight (false); }
            public void mouseClicked (MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton (e) && command.length() > 0)
                    Events.postEvent (command);
            }
        });
    }

    public void hilight (boolean on) {
        _image = on ? _highlight : _normal;
        repaint();
    }

    public void setColor (Color color) { _color = color; repaint(); }

    protected void paintComponent (Graphics g) {
        g.setColor (_color);
        g.fillRect (0, 0, getWidth(), getHeight());
        g.drawImage (_image, 0, (getHeight() - _image.getHeight (null)) / 2, null);
    }
}

// ..end of ImageButton.java
