package view;

import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.pow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Axis {
	final String title, unit;
	final Color color;
	final JCheckBox autoCheck;
	final JPanel panel;
	final JTextField minField, maxField;
	final Parameters parameter;
	final double[] values;
	
	// may be set by updateTicks
	double[] ticks;	
        BasicStroke stroke = basic2;
        
    /**
     * Toggling autoCheck or pressing Enter in a field only repaints. The new range is read on the
     * next updateTicks call.
     */
    private ActionListener listener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			panel.repaint();
		}
    };
    static public final BasicStroke basic1 = new BasicStroke(1), basic2 = new BasicStroke(2),
			basic3 = new BasicStroke(3);
    static public final BasicStroke dashed1, dashed2, dashed3;
    static {
    	float[] dash = { 10f, 10f }; // 10 pixels dash, 10 pixels gap
    	dashed1 = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0);
    	dashed2 = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0);
    	dashed3 = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0);
    }
    
    Axis(String title, String unit, Parameters parameter, double[] values, Color color, JPanel panel) {
    	this.panel = panel;
    	this.parameter = parameter;
    	this.title = title;
    	this.unit = unit;
    	this.values = values;
    	this.color = color;
    	autoCheck = new JCheckBox("auto", true);
    	autoCheck.addActionListener(listener);
    	panel.add(autoCheck);
    	minField = new JTextField("0.0", 7);	
    	minField.setHorizontalAlignment(JTextField.RIGHT);    	
    	minField.addActionListener(listener);
    	panel.add(minField);
    	maxField = new JTextField("1.0", 7);
    	maxField.setHorizontalAlignment(JTextField.RIGHT);
    	maxField.addActionListener(listener);
    	panel.add(maxField);
    }
	/**
	 * Copies only the widget state. ticks is left as it is.
	 */
	final void copyFrom(Axis a) {
		autoCheck.setSelected(a.autoCheck.isSelected());
		minField.setText(a.minField.getText());
		maxField.setText(a.maxField.getText());
	}
            
    final int preferredWidth() {
    	int w = 0;
    	// A unit of "1" is treated as dimensionless and adds no width.
    	if(this.unit != null && !this.unit.equals("1")) {
    		// 3 pixels for each character of the unit string	
    		w += this.unit.length() * 3;
    	}
    	// width of the min text field plus the room for the unit
    	return w + minField.getPreferredSize().width;
	}
        
    /**
     * - read min and max values from the text fields, if autoscale is not used
     * - compute ticks according to the given height
     * - writes min and max to the corresponding text fields
     * @param firstIndex first index of the values taken into account
     * @param lastIndex last index (inclusive) of the values taken into account
     * @param height available height in pixels
     */
    final void updateTicks(int firstIndex, int lastIndex, int height) {
		double min, max;
		if (this.autoCheck.isSelected()) {
			this.minField.setEditable(false);
			this.maxField.setEditable(false);
			{
				double[] d = this.values;
				int a, b;
				// Scans only firstIndex..lastIndex inclusive, so both must be valid indices into
				// values. NaN entries after the first are skipped.
				for (min = d[a = firstIndex], b = lastIndex, a += 1; a <= b; a++)
					if (!Double.isNaN(d[a]) && d[a] < min)
						min = d[a];
			}
			{
				double[] d = this.values;
				int a, b;
				for (max = d[a = firstIndex], b = lastIndex, a += 1; a <= b; a++)
					if (!Double.isNaN(d[a]) && d[a] > max)
						max = d[a];
			}
			// Aims at about one grid interval per 50 pixels. For example, height 400 gives 8 guide
			// intervals.
			this.ticks = computeTicks(min, max, height / 50, GridModes.FLEXIBLE);
		} else {
			this.minField.setEditable(true);
			this.maxField.setEditable(true);
			// A parse error yields -1, which the clamp below turns into 0.
			min = parseValue(this.minField.getText());
			max = parseValue(this.maxField.getText());
			if (min < 0)
				min = 0;
			// With min 0 this gives max 0, and computeTicks then returns the fixed grid {0,
			// 1e-12}.
			if (max < min)
				max = 2 * min; // prevent max < min
			this.ticks = computeTicks(min, max, height / 50, GridModes.FIX);
		}
		// Both fields always show the outer ticks, so in auto mode they display the rounded range,
		// not the raw data extremes.
		this.minField.setText(GenericTimebasedChartPanel.numberFormat.format(ticks[0]));
		this.maxField.setText(GenericTimebasedChartPanel.numberFormat.format(ticks[ticks.length - 1]));
	}       
        
	static public final Map ParamSides; 
	static {
		ParamSides = new TreeMap();
		ParamSides.put(Parameters.h, Sides.Left);
		ParamSides.put(Parameters.f, Sides.Left);
		ParamSides.put(Parameters.w, Sides.Left);
		ParamSides.put(Parameters.F, Sides.Right);
		ParamSides.put(Parameters.N, Sides.Right);
		ParamSides.put(Parameters.Q, Sides.Right);
		ParamSides.put(Parameters.A, Sides.Right);
		ParamSides.put(Parameters.hd, Sides.Left);
		ParamSides.put(Parameters.phid, Sides.Left);
		ParamSides.put(Parameters.Phid, Sides.Right);
		ParamSides.put(Parameters.R, Sides.Right);
		ParamSides.put(Parameters.MTTF, Sides.Left);
		ParamSides.put(Parameters.MTTFd, Sides.Left);
		ParamSides.put(Parameters.lambda_eff, Sides.Left);
		ParamSides.put(Parameters.lambda_effd, Sides.Left);
		ParamSides.put(Parameters.DEFAULT, Sides.Left);
	}
	
	/**
     * parse a string as double value
     * @param s string to be parsed
     * @return value read, or negative value in case of parsing error
     */
    static double parseValue(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException ex) {
        	return -1.;
        }
    }
    
	/** compute grid for given [min,max] range
     * @param min range lower bound
     * @param max range upper bound
     * @param guideTicks approximate number of grid intervals
     * @param mode with FIX the outer ticks are set to min and max
     * @return the tick values
     */
    static double[] computeTicks(double min, double max, int guideTicks, GridModes mode) {
        // A maximum at or near zero gives a fixed two-tick grid, whatever min is.
        if(max < 1e-12)         
            return new double[] {0.0, 1e-12};
        double l;
        if(max - min > 1e-9 * max) {
            l = Math.log10((max - min) / guideTicks);
        } else {
            // A range negligible against max (e.g. rounding noise of a constant) counts as zero width.
            // For a zero-width range the step comes from three decades below max. For example, max
            // 5 gives l = -3.001, pp = 0.999, base 10, step 0.001.
            l = Math.log10(max);
            l = Math.floor(l) - 3.001;
        }

        // fractional part of the decade selects the step base
        double pp = l - floor(l);
        double base = 10.0;
        if(pp < Math.log10(2)) 
            base = 2.0;
        else if(pp < Math.log10(5)) 
            base = 5.0;
        double step = base * pow(10.0, floor(l));
        // The 1e-12 tolerances stop a value already on a step from being pushed one step further
        // out by rounding.
        double bot = floor(min / step + 1e-12) * step;
        double top = ceil(max / step - 1e-12) * step;
        // Widen by one step on each side so a range that falls on a single tick still gets a
        // non-empty grid.
        if(bot == top) {
            bot -= step;
            top += step;
        }
        int len = (int) ceil((top - bot - 1e-12) / step) + 1;
        if(len < 2) 
        	len = 2;
        double grid[] = new double[len];
        for(int i = 0; i < len; i++) 
            grid[i] = bot + i * step;
        // Only the outer ticks move to the exact bounds. The inner ticks keep their step, so the
        // first and last intervals can be shorter.
        if(mode == GridModes.FIX && max > min) {
            grid[0] = min;
            grid[grid.length - 1] = max;
        }
    
        return grid;
    }

}
