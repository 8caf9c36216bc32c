// Stands in for the FOBS (omnividea) Java2D video renderer that VideoFrame compiles against.
// It draws the last 32-bit RGB frame given to process(Buffer), scaled to the panel, with the overlay widgets on top.
package com.omnividea.media.renderer.video;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashSet;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.renderer.VideoRenderer;
import javax.swing.JPanel;

import com.cyverix.media.Widget;

public class Java2DRenderer extends JPanel implements VideoRenderer {
	private final HashSet<Widget> _ui = new HashSet<Widget>();
	private final Format[] _formats = new Format[] {
		new RGBFormat(null, Format.NOT_SPECIFIED, Format.intArray, Format.NOT_SPECIFIED,
				32, 0xFF0000, 0xFF00, 0xFF)
	};
	private RGBFormat _format;
	private volatile BufferedImage _frame;
	private volatile Object _interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;

	public Java2DRenderer() {
		setBackground(java.awt.Color.BLACK);
	}

	public HashSet<Widget> getUIMap() {
		return _ui;
	}

	public void repaintUI() {
		repaint();
	}

	public void setInterpolationValue(Object value) {
		_interpolation = value;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		BufferedImage frame = _frame;
		if (frame != null) {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, _interpolation);
			g2.drawImage(frame, 0, 0, getWidth(), getHeight(), null);
		}
		synchronized (_ui) {
			for (Widget w : _ui) {
				g2.drawImage(w.get(), w.x(), w.y(), null);
			}
		}
	}

	// VideoRenderer

	public Component getComponent() {
		return this;
	}

	public boolean setComponent(Component c) {
		return false;
	}

	// Renderer

	public Format[] getSupportedInputFormats() {
		return _formats;
	}

	public Format setInputFormat(Format format) {
		if (!(format instanceof RGBFormat) || !format.matches(_formats[0])) {
			return null;
		}
		_format = (RGBFormat) format;
		return format;
	}

	public void start() {
	}

	public void stop() {
	}

	public int process(Buffer buffer) {
		if (buffer.isDiscard() || !(buffer.getData() instanceof int[]) || _format == null
				|| _format.getSize() == null) {
			return BUFFER_PROCESSED_OK;
		}
		int w = _format.getSize().width;
		int h = _format.getSize().height;
		int stride = _format.getLineStride() > 0 ? _format.getLineStride() : w;
		BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		frame.setRGB(0, 0, w, h, (int[]) buffer.getData(), buffer.getOffset(), stride);
		_frame = frame;
		repaint();
		return BUFFER_PROCESSED_OK;
	}

	// PlugIn

	@Override
	public String getName() {
		return "Java2D Renderer";
	}

	public void open() {
	}

	public void close() {
		_frame = null;
	}

	public void reset() {
	}

	// Controls

	public Object[] getControls() {
		return new Object[0];
	}

	public Object getControl(String type) {
		return null;
	}
}
