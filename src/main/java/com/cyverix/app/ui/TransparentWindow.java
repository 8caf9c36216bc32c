/*
 * Shows an image at 75% opacity in a plain window by faking transparency. A screen capture taken
 * once, at construction, serves as the backdrop. Each paint copies the part of it under the window
 * into an off-screen ARGB buffer, blends the image over that, then draws the buffer to the window.
 * The backdrop is never retaken, so later changes behind the window do not show through.
 */
package com.cyverix.app.ui;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JWindow;

public class TransparentWindow extends JWindow {
    private Image           screen;
    private BufferedImage   buffer;
    private BufferedImage   image;
    private Graphics2D      g2d;

    public TransparentWindow (BufferedImage image, int x, int y) {
        this.image = image;
        try {
            Robot robot = new Robot();
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // The screen is captured before setVisible, so the capture does not contain this
            // window.
            screen = robot.createScreenCapture (new Rectangle (0, 0, d.width, d.height));
        }
        catch (AWTException e) { throw new Error (e); }

        setBounds (x, y, image.getWidth(), image.getHeight());
        setVisible (true);

        // The buffer matches the image size, which is also the window size set above.
        buffer = new BufferedImage (image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        g2d = (Graphics2D) buffer.getGraphics();
    }

    /**
     * Frees the off-screen buffer and its graphics after the native window; paint must not run
     * after this, since g2d is then null.
     */
    public void dispose() {
        super.dispose();
        if (g2d != null) {
            g2d.dispose();
            g2d = null;
        }
        if (buffer != null) {
            buffer.flush();
            buffer = null;
        }
    }

    public void paint (Graphics g) {
        Graphics2D          g2 = (Graphics2D) g;
        // The source rectangle is the window's own screen bounds, so the copied backdrop lines up
        // with what lies behind it.
        g2d.drawImage (screen,
            0, 0, getWidth(), getHeight(),
            getX(), getY(), getX() + getWidth(), getY() + getHeight(),
            null
        );

        Composite c = g2.getComposite();
        g2d.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER, 0.75f));
        g2d.drawImage (image, 0, 0, null);
        g2d.setComposite (c);

        g2.drawImage (buffer, 0, 0, null);
    }

    public void update (Graphics g) { paint (g); }
}

// ..end of TransparentWindow.java
