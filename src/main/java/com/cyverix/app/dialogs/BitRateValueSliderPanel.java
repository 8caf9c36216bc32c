/*
 * Pairs a title label with a three-stop slider for choosing a bit-rate level. Callers read the
 * public slider directly: 0 means Medium, 1 High and 2 Max. The label can carry enabled and
 * disabled icons. setEnabled keeps the panel, label and slider in the same state.
 */
package com.cyverix.app.dialogs;

import com.cyverix.util.Platform;

import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class BitRateValueSliderPanel extends JPanel
	{
	private JLabel	title;
	public JSlider	slider;

	public BitRateValueSliderPanel()
		{
		super(new MigLayout("", "[][fill]", "[fill]"));
		// Minimum width of the label column: 120, or 150 on Mac.
		Integer width = 120;
		if (Platform.isMac())
			{
			width = 150;
			}
		title = new JLabel();
		slider = new JSlider();
		add(title, "cell 0 0, wmin " + width.toString() + ", aligny top");
		add(slider, "cell 1 0,width 200");
		slider.setMinimum(0);
		slider.setMaximum(2);
		// The label table maps each integer stop to its caption. With tick spacing 1 and snapping,
		// a drag always settles on 0, 1 or 2.
		Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		labels.put(new Integer(0), new JLabel("Medium"));
		labels.put(new Integer(1), new JLabel("High"));
		labels.put(new Integer(2), new JLabel("Max"));
		slider.setMajorTickSpacing(1);
		slider.setSnapToTicks(true);
		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		}

	public BitRateValueSliderPanel(String title)
		{
		// Runs the no-argument constructor first, so the label exists before its text is set.
		this();
		setTitle(title);
		}

	public String getTitle()
		{
		return title.getText();
		}

	public void setTitle(String text)
		{
		title.setText(text);
		}

	public void setIcon(Icon icon)
		{
		title.setIcon(icon);
		// Places the text to the right of the icon.
		title.setHorizontalTextPosition(SwingConstants.RIGHT);
		}

	public void setDisabledIcon(Icon icon)
		{
		title.setDisabledIcon(icon);
		}

	/**
	 * Disabling a JPanel does not reach its children, so the label and slider are switched
	 * explicitly.
	 */
	public void setEnabled(boolean e)
		{
		super.setEnabled(e);
		title.setEnabled(e);
		slider.setEnabled(e);
		}
	}
