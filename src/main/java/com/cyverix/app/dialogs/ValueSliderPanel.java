/*
 * Pairs a slider and a number spinner over one integer range beside a title label, and keeps them
 * in step. The panel listens to both controls, and stateChanged copies whichever one moved into
 * the other. The (min, max) constructors set the range, start the spinner at the middle and pick
 * the slider labels. setValue writes both controls, and setEnabled passes the state on to all
 * three children.
 */
package com.cyverix.app.dialogs;

import com.cyverix.util.Platform;

import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ValueSliderPanel extends JPanel implements ChangeListener
{
	private JLabel title;
    public JSlider slider;
    private JSpinner spinner;
    
    /**
     * Minimum width of the title column: 120 pixels, or 150 on macOS.
     */
    public static Integer getLabelWidth()
    {
        Integer labelWidth = 120;
        if (Platform.isMac())
        {
            labelWidth = 150;
        }
        return labelWidth;
    }
    
    public ValueSliderPanel()
    {
        Integer labelWidth = getLabelWidth();
        Integer valueWidth = 40;
    	String  panelInsets  = "insets 2";

    	// On macOS the spinner column widens from 40 to 55 pixels and the panel insets drop from 2
    	// to 0.
    	if (Platform.isMac())
        {
            valueWidth = 55;
        	panelInsets = "insets 0";
        }

    	setLayout(new MigLayout(panelInsets, "[]push[][]", ""));

        // label
        title = new JLabel("");
        add(title, "cell 0 0, wmin " + labelWidth.toString() + ",aligny top");

        // Spinner
        spinner = new JSpinner();
        add(spinner, "cell 1 0, wmin " + valueWidth.toString() + ",aligny top");
        spinner.addChangeListener(this);
        
        // Slider
        slider = new JSlider();
        slider.setPaintLabels(true);
        slider.setPaintTicks(true);
        slider.addChangeListener(this);
        add(slider, "cell 2 0, w 200:240");
    }

    public ValueSliderPanel(int min, int max)
    {
        this();
        slider.setMinimum(min);
        slider.setMaximum(max);
        // The spinner starts at min plus half the span, using integer division: for 1..4 that is 1
        // + 3/2 = 2.
        SpinnerNumberModel model = new SpinnerNumberModel(min + (max - min) / 2, min, max, 1);
        spinner.setModel(model);
        Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
        labels.put(new Integer(min), new JLabel(String.valueOf(min)));
        labels.put(new Integer(max), new JLabel(String.valueOf(max)));
        // Spans of 10 or less get a middle label, a tick at every integer and snapping, so 0..10
        // shows 0, 5 and 10. Wider spans keep only the end labels and set no major tick spacing.
        if (max - min <= 10)
        {
            int mid = min + (max - min) / 2;
            labels.put(new Integer(mid), new JLabel(String.valueOf(mid)));
            slider.setMajorTickSpacing(1);
            slider.setSnapToTicks(true);
        }
        slider.setLabelTable(labels);
        slider.setPaintLabels(true);
        slider.setPaintTicks(true);
    }

    public ValueSliderPanel(String titleString, int min, int max)
    {
        this(min, max);
        setTitle(titleString);
    }

    public String getTitle()
    {
        return title.getText();
    }

    public void setTitle(String value)
    {
        title.setText(value);
    }
    
    public void setIcon(Icon icon)
    {
    	title.setIcon(icon);
        title.setHorizontalTextPosition(SwingConstants.RIGHT);
    }
    
    
    public void setDisabledIcon(Icon icon)
    {
    	title.setDisabledIcon(icon);
    }
    
    
    /**
     * Swing does not pass a container's enabled state on to its children, so each child is set
     * here.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        title.setEnabled(enabled);
        slider.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }
    
    public void setValue(Integer val)
    {
        slider.setValue(val);
        spinner.setValue(val);
    }

	/**
	 * The branch is chosen by the exact runtime class name of the source, so a subclass of JSlider
	 * or JSpinner matches neither branch.
	 */
	@Override
	public void stateChanged(ChangeEvent event)
	{
		String type = event.getSource().getClass().getName();
		if (type == "javax.swing.JSlider")
		{
			JSlider sl = (JSlider)event.getSource();
			spinner.setValue(sl.getValue());
		}
		
		else if (type == "javax.swing.JSpinner")
		{
			JSpinner sp = (JSpinner)event.getSource();
			// The spinner value is converted to an int through its text form, so a value that is
			// not a whole number throws NumberFormatException.
			slider.setValue(Integer.parseInt(sp.getValue().toString()));
		}	
	}
}
