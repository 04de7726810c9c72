/*
 * Holds the gauge's properties and their defaults as public fields, which GaugeComponent reads and
 * writes through getState().
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.JavaScriptComponentState;

/**
 * State object that provides the properties for the GaugeComponent
 */
public class GaugeComponentState extends JavaScriptComponentState {

    /**
     * Starts equal to maxValue; the min/max setters clamp it whenever the bounds change.
     */
    public double value = 200.0;
    public double minValue = 0.0;
    public double maxValue = 200.0;
    public int valuePrecision = 0;
    public int minmaxValuePrecision = 0;
    public String valueDescription = "km/h";
    public String valueSubDescription = "";
    public Boolean centerVertical = true;
    public Boolean centerHorizontal = true;
    public String fontMinMaxColor = "#999";
    public String fontValueColor = "#000000";
    public float trackThickness = 0.1f;
    /**
     * Paired by index with colorSplitValues; splits are rising fractions of the min..max range.
     */
    public Float[] colorSplits = new Float[] { 0.3f, 0.5f, 0.7f };
    public String[] colorSplitValues = new String[] { "#0f0", "#ff0", "#f00" };
    public int colorSplitSteps = 100;
    public int gaugeWidth = 100;
    public int gaugeHeight = 100;
    /**
     * The width and height setters accept only PIXELS or PERCENTAGE.
     */
    public Sizeable.Unit gaugeWidthUnit = Sizeable.Unit.PERCENTAGE;
    public Sizeable.Unit gaugeHeightUnit = Sizeable.Unit.PERCENTAGE;
}
