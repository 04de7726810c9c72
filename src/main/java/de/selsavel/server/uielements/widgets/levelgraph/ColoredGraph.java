/*
 * Holds one plot for the level graph: its values, plot and label colors, value range, initial
 * range, name, unit and two display flags. Every constructor chains down to the nine-argument one,
 * which checks for nulls, empty colors and the order of the bounds. The variants without initial
 * bounds copy min and max into them, and the single-color variants use the label color as the plot
 * color too. Afterwards, the setters only check for null colors or values. The class is
 * Serializable, which lets the level graph deep-copy it with SerializationUtils.clone.
 */
package de.selsavel.server.uielements.widgets.levelgraph;

import java.io.Serializable;
import java.util.Objects;

/**
 * Data class for the {@link LevelGraphComponent}. Access color, plot values and more through this class
 */
public class ColoredGraph implements Serializable{

    private String plotColor;
    private String labelColor;
    private double[] values;
    private double min;
    private double max;
    private double initialMinValue;
    private double initialMaxValue;
    private String name;
    private String unit;
    private boolean isLabelEnabled = true;
    private boolean showOnYAxis = true;

	/**
	 * Passes min and max a second time as the initial bounds, and the next constructor reuses
	 * labelColor as the plot color.
	 */
	public ColoredGraph(double[] values, String labelColor, double min, double max, String name, String unit) {
		this(values, labelColor, min, max, min, max, name, unit);
	}

	public ColoredGraph(double[] values, String labelColor, double min, double max, double initialMinValue, double initialMaxValue, String name, String unit) {
		this(values, labelColor, labelColor, min, max, initialMinValue, initialMaxValue, name, unit);
	}
	
    /**
     * The two flags are assigned after delegating, so they override the field defaults of true.
     */
    public ColoredGraph(double[] values, String plotColor, String labelColor, double min, double max, String name,
			String unit, boolean isLabelEnabled, boolean showOnYAxis) {

    	this(values, plotColor, labelColor, min, max, min, max, name,unit);

    	this.isLabelEnabled = isLabelEnabled;
    	this.showOnYAxis = showOnYAxis;
	}

	public ColoredGraph(double[] values, String plotColor, String labelColor, double min, double max, double initialMinValue, double initialMaxValue, String name, String unit) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(unit);
    	Objects.requireNonNull(plotColor);
    	Objects.requireNonNull(labelColor);
    	// The null checks run first, so a null color throws NullPointerException and an empty one
    	// throws IllegalArgumentException.
    	if(plotColor.equals("") || labelColor.equals("")) {
    		throw new IllegalArgumentException("color cant be empty!");
    	}
        this.name = name;
        this.unit = unit;
        // The array is kept by reference, and setValues rejects null.
        setValues(values);
        setPlotColor(plotColor);
        setLabelColor(labelColor);
        // Equal bounds pass, so min 5 with max 5 is accepted. A NaN bound also passes, because
        // every comparison with NaN is false.
        if(min > max) {
            throw new IllegalArgumentException("min has to be smaller than max");
        }
        this.min = min;
        this.max = max;
        // a zero bound counts as unset and is not checked
        if(initialMinValue > initialMaxValue && initialMinValue != 0 && initialMaxValue != 0) {
            throw new IllegalArgumentException("Invalid min max values!");
        }
        this.initialMinValue = initialMinValue;
        this.initialMaxValue = initialMaxValue;
    }


    public String getPlotColor() {
        return plotColor;
    }

    /**
     * Set the color of this graph
     * @param color The color string. For e.g. black would be 'black' or if you need a more sophisticated, for example 'rgba(40,40,00,1)'
     */
    public void setPlotColor(String color) {
        Objects.requireNonNull(color);
        this.plotColor = color;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }

    /**
     * Returns the stored array itself, so writing into it changes the graph's values.
     */
    public double[] getValues() {
    	return values;
	}
    
    public void setValues(double[] values) {
        Objects.requireNonNull(values);
    	this.values = values;
	}

    public double getMax() {
        return max;
    }

    /**
     * Neither bound setter re-checks min <= max, so callers must keep that order themselves.
     */
    public void setMax(double max) {
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getInitialMinValue() {
        return initialMinValue;
    }

    public void setInitialMinValue(double initialMinValue) {
        this.initialMinValue = initialMinValue;
    }

    public double getInitialMaxValue() {
        return initialMaxValue;
    }

    public void setInitialMaxValue(double initialMaxValue) {
        this.initialMaxValue = initialMaxValue;
    }

    public boolean getIsLabelEnabled() {
        return isLabelEnabled;
    }

    public void setIsLabelEnabled(boolean labelEnabled) {
        isLabelEnabled = labelEnabled;
    }

	public boolean getShowOnYAxis() {
		return showOnYAxis;
	}

	public void setShowOnYAxis(boolean showOnYAxis) {
		this.showOnYAxis = showOnYAxis;
	}
}
