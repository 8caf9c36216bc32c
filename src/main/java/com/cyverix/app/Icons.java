package com.cyverix.app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

// The program's images: images/<name>.png next to this class, loaded once and shared.
public final class Icons {
	private static final Map<String, Image> s_images = new HashMap<String, Image>();

	private Icons() {
	}

	// The shared image: draw it, do not change it (asBufferedImage gives a copy).
	public static Image getImage(String name) {
		if (name == null) {
			return null;
		}
		synchronized (s_images) {
			Image image = s_images.get(name);
			if (image == null) {
				image = load(name);
				s_images.put(name, image);
			}
			return image;
		}
	}

	public static ImageIcon getImageIcon(String name) {
		if (name == null) {
			return null;
		}
		return new ImageIcon(getImage(name));
	}

	// A new ARGB copy of the image.
	public static BufferedImage asBufferedImage(Image img) {
		return asScaledImage(img, img.getWidth(null), img.getHeight(null));
	}

	// A new ARGB image of w x h, the image stretched to fill it.
	public static BufferedImage asScaledImage(Image img, int w, int h) {
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return result;
	}

	// Multiplies the hue (0), saturation (1) or brightness (2) of every pixel by factor, in place.
	public static void adjustHSB(BufferedImage img, float factor, int component) {
		float[] hsb = new float[3];
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y);
				Color.RGBtoHSB((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, hsb);
				hsb[component] = Math.min(1f, Math.max(0f, hsb[component] * factor));
				int rgb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
				img.setRGB(x, y, (argb & 0xff000000) | (rgb & 0x00ffffff));
			}
		}
	}

	private static Image load(String name) {
		InputStream in = Icons.class.getResourceAsStream("images/" + name + ".png");
		if (in == null) {
			throw new MissingResourceException("no image " + name, Icons.class.getName(), name);
		}
		try {
			try {
				return ImageIO.read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new MissingResourceException("bad image " + name + ": " + e, Icons.class.getName(), name);
		}
	}
}
