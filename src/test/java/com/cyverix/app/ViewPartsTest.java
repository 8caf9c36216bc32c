package com.cyverix.app;

import static org.junit.Assert.assertEquals;

import com.cyverix.app.ui.ImagePanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Parts of the views: the country lookup behind the location fields, and the image panel. */
public class ViewPartsTest {

	@Test
	public void findsTheUnitedKingdomByCodeAndByName() {
		// Looked up both ways, code to name and name to code.
		assertEquals("United Kingdom", Lookup.getCountryName("uk"));
		assertEquals("uk", Lookup.getCountryCode("United Kingdom"));
	}

	// a scaled image twice the panel's width: its right half shows at the panel's right edge
	@Test
	public void scaledImagePanelShrinksAWideImageToItsWidth() {
		BufferedImage image = new BufferedImage(200, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 100, 10);
		g.setColor(Color.blue);
		g.fillRect(100, 0, 100, 10);
		g.dispose();
		ImagePanel panel = new ImagePanel(image, Color.black);
		panel.setScaled(true);
		panel.setSize(100, 10);

		BufferedImage shown = new BufferedImage(100, 10, BufferedImage.TYPE_INT_RGB);
		g = shown.createGraphics();
		g.setClip(0, 0, 100, 10);
		panel.paint(g);
		g.dispose();
		// Scaled to 100 wide, the blue half covers x 50 to 99; x 90 falls in it.
		assertEquals(Color.blue.getRGB(), shown.getRGB(90, 5));
	}
}
