/*
 * A clickable image with normal and highlighted variants for windowed and fullscreen modes. Mouse
 * enter and exit set the highlight flag and call repaint. Both repaint and click do nothing here
 * and are meant for subclasses. get chooses the image by the highlight and fullscreen flags. Hit
 * testing uses the default image's size at the position last set by setFullscreen.
 */
package com.cyverix.media;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public class Widget {
    BufferedImage _d, _h, _fs_d, _fs_h;
    Point _p;
    boolean _hi;            // ..true if mouse enter/exit is hiliting widget
    boolean _full;          // ..true if widget is fullscreen

    public Widget (int x, int y, BufferedImage d, BufferedImage h, BufferedImage fs_d, BufferedImage fs_h) {
        assert d != null;
        assert fs_d != null;

        _d = d;
        // A missing highlight image falls back to the default, so highlighting then shows no
        // visible change.
        _h = h == null ? d : h;
        _fs_d = fs_d;
        _fs_h = fs_h == null ? fs_d : fs_h;
        _p = new Point (x, y);
    }

    public void click (MouseEvent e) {
        // Override
    }

    public void repaint() {
        // Override
    }

    public void mouseEnter() {
        _hi = true;
        repaint();
    }

    public void mouseExit() {
        _hi = false;
        repaint();
    }

    public BufferedImage get() {
        return _hi ? hiliteImage() : defaultImage();
    }

    public int x() { return _p.x; }
    public int y() { return _p.y; }
    /**
     * Returns the live Point, so changing it moves the widget.
     */
    public Point p() { return _p; }

    public void setFullscreen (boolean b, int x, int y) {
        _p.x = x;
        _p.y = y;
        _full = b;
    }

    public boolean contains (int x, int y) {
        BufferedImage d = defaultImage();

        // Bounds are half-open. A 32x16 image at (10,20) covers x 10..41 and y 20..35, so x = 42
        // misses.
        return
            x >= _p.x && x < _p.x + d.getWidth() &&
            y >= _p.y && y < _p.y + d.getHeight();
    }

    public BufferedImage defaultImage() {
        return _full ? _fs_d : _d;
    }

    public BufferedImage hiliteImage() {
        return _full ? _fs_h : _h;
    }

    public BufferedImage d() { return _d; }
    public BufferedImage h() { return _h; }
    public BufferedImage fs_d() { return _fs_d; }
    public BufferedImage fs_h() { return _fs_h; }
}

// ..end of Widget.java
