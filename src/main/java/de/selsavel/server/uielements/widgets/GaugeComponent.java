package de.selsavel.server.uielements.widgets;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractJavaScriptComponent;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scripts are loaded in this order, so later files may use what earlier ones define.
 */
@JavaScript({"color_util.js", "gauge_renderer.js", "gauge_connector.js"})
public class GaugeComponent extends AbstractJavaScriptComponent {

    public static final String UNIT_PIXEL = "pixel";
    public static final String UNIT_PERCENTAGE = "percentage";

    private static final long serialVersionUID = 6107346312442871988L;

    // Shared by all instances and incremented without synchronization; ids are unique only while
    // gauges are created from one thread at a time.
    private static int globalGaugeId = 0;
    // Taken once at construction, so getId() returns the same string for the whole life of the
    // instance.
    private final int gaugeId = globalGaugeId++;

    private static final Logger logger = LoggerFactory.getLogger(GaugeComponent.class);

    // The id is copied into the shared state so the client script can locate the element by the
    // same string getId() returns.
    public GaugeComponent() {
        //Assign the id to the shared state instance
        getState().id = getId();
    }

    /**
     * Gets the gauge's current value
     *
     * Note: This method returns the value from the server side state.
     *
     * @return The gauge's current value
     */
    public double getValue() {
        return getState().value;
    }

    /**
     * Set the gauge to a specific value
     * @param value The gauge's current value, should be within min and max
     */
    public void setValue(double value) {
        // Before attach there is no client to call; the state write below carries the value when
        // the component is first sent.
        if (isAttached()) {
            callFunction("setValue", value);
        }
        getState().value = value;
    }

    /**
     * Set the thickness for the gauge
     * @param thickness a thickness value between 0.0 and 1.0
     */
    public void setTrackThickness(float thickness) {
        if (thickness < 0.0) {
            throw new IllegalArgumentException("Thickness cannot be negative");
        }

        if (thickness > 1.0) {
            throw new IllegalArgumentException("Thickness must be less or equal 1.0 (100%)");
        }

        if (isAttached()) {
            callFunction("setTrackThickness", thickness);
        }
        getState().trackThickness = thickness;
    }

    /**
     * Set the min and max value. The current value will be set to the
     * new min or max value if the current value would be outside the new
     * min/max value range.
     * @param min
     * @param max
     */
    public void setMinMax(double min, double max) {
        // Equal min and max are accepted; only an inverted range is rejected.
        if (min > max) {
            throw new IllegalArgumentException("Min must be less than max");
        }
        if (isAttached()) {
            callFunction("setMinMax", min, max);
        }
        getState().minValue = min;
        getState().maxValue = max;
        // Clamping goes through setValue so an attached client is told about the new value too.
        // Example: range 0..200 with value 150, then setMinMax(0, 100) leaves value 100.
        if (getValue() < getMin()) {
            setValue(getMin());
        } else
        if (getValue() > getMax()) {
            setValue(getMax());
        }
    }

    /**
     * Get the gauge's low display value
     * @return The gauge's low display value
     */
    public double getMin() {
        return getState().minValue;
    }

    /**
     * Set the gauge's low display value
     * @param min Low display value, must be less than the max value
     */
    public void setMin(double min) {
        // This and setMax call each other only when the range would invert; after setMax(min) the
        // max equals min, so setMax does not call back and the recursion ends after one step.
        if (min > getMax()) {
            // Raise the maximum to the new minimum so that min never exceeds max
            setMax(min);
        }
        if (isAttached()) {
            callFunction("setMin", min);
        }
        getState().minValue = min;
        // Only the lower bound is checked here because max was raised above or already was at
        // least min.
        if (getValue() < min) {
            setValue(min);
        }
    }

    /**
     * Gets the gauge's high display value
     * @return The gauge's high display value
     */
    public double getMax() {
        return getState().maxValue;
    }

    /**
     * Sets the gauge's high display value
     * @param max
     */
    public void setMax(double max) {
        // Mirrors setMin: after setMin(max) the min equals max, so setMin does not call setMax
        // again.
        if (max < getMin()) {
            // Lower the minimum to the new maximum so that max never falls below min
            setMin(max);
        }
        if (isAttached()) {
            callFunction("setMax", max);
        }
        getState().maxValue = max;
        if (getValue() > max) {
            setValue(max);
        }
    }

    /**
     * Gets the color used for gauge's min/max text display
     * @return the min/max text color
     */
    public String getFontMinMaxColor() {
        return getState().fontMinMaxColor;
    }

    /**
     * Set the color used for gauge's min/max text display
     * @param color The minmax text color in HTML hex notation (like #f00 for red)
     */
    public void setFontMinMaxColor(String color) {
        if (color == null) {
            throw new NullPointerException("Color cannot be null");
        }

        if (color.isEmpty()) {
            throw new IllegalArgumentException("Color cannot be empty");
        }

        // Unlike most setters this calls the client function without checking isAttached().
        callFunction("setFontMinMaxColor", color);
        getState().fontMinMaxColor = color;
    }

    /**
     * Sets the color used for the gauge's value text display
     * @param color The value color in HTML hex notation (like #f00 for red)
     */
    public void setFontValueColor(String color) {
        if (color == null) {
            throw new NullPointerException("Color cannot be null");
        }

        if (color.isEmpty()) {
            throw new IllegalArgumentException("Color cannot be empty");
        }

        // Called without an isAttached() check, as in setFontMinMaxColor.
        callFunction("setFontValueColor", color);
        getState().fontValueColor = color;
    }

    /**
     * Gets the description text displayed at gauge's value
     * @return The value description
     */
    public String getValueDescription() {
        return getState().valueDescription;
    }

    /**
     * Sets the description text displayed at gauge's value
     * @param description The value description, must not be NULL - use an empty string is no description should be displayed
     */
    public void setValueDescription(String description) {
        // An empty string is accepted and means no description is displayed.
        if (description == null) {
            throw new NullPointerException("Description cannot be null");
        }

        // Called without an isAttached() check.
        callFunction("setValueDescription", description);
        getState().valueDescription = description;
    }

    /**
     * Gets the sub description text displayed with the gauge's value
     * @return valueSubDescription
     */
    public String getValueSubDescription() {
        return getState().valueSubDescription;
    }

    public void setValueSubDescription(String subDescription) {
        Objects.requireNonNull(subDescription, "The value sub description cannot be null");
        // Called without an isAttached() check.
        callFunction("setValueSubDescription", subDescription);
        getState().valueSubDescription = subDescription;
    }

    /**
     * Vertically center the gauge's text
     * @param center
     */
    public void setCenterVertical(Boolean center) {
        if (isAttached()) {
            callFunction("setCenterVertical", center);
        }
        getState().centerVertical = center;
    }

    /**
     * Horizontally center the gauge's text
     * @param center
     */
    public void setCenterHorizontal(Boolean center) {
        if (isAttached()) {
            callFunction("setCenterHorizontal", center);
        }
        getState().centerHorizontal = center;
    }

    /**
     * Returns true if the gauge's text is automatically centered
     * @return
     */
    public Boolean isCenteredVertical() {
        return getState().centerVertical;
    }

    /**
     * Returns true if the gauge's text is automatically centered
     * @return
     */
    public Boolean isCenteredHorizontal() {
        return getState().centerHorizontal;
    }

    /**
     * Determine the number of displayed digits for the value
     * @return the number of digits
     */
    public int getValuePrecision() {
        return getState().valuePrecision;
    }

    /**
     * Set the number of displayed digits for the value
     * @param precision Number of precision digits, must be positive or zero
     */
    public void setValuePrecision(int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException("Precision cannot be negative");
        }

        if (isAttached()) {
            callFunction("setValuePrecision", precision);
        }
        getState().valuePrecision = precision;
    }

    /**
     * Determine the number of displayed digits for the min/max text display
     * @return the number of digits
     */
    public int getMinMaxPrecision() {
        return getState().minmaxValuePrecision;
    }

    /**
     * Sets the number of displayed digits for the min/max text display
     * @param precision Number of precision digits, must be positive or zero
     */
    public void setMinMaxPrecision(int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException("Precision cannot be negative");
        }

        if (isAttached()) {
            callFunction("setMinMaxPrecision", precision);
        }
        getState().minmaxValuePrecision = precision;
    }

    /**
     * Sets the width of the gauge
     * @param units Units cannot be negative
     * @param unit must be Sizeable.Unit.PIXELS or Sizeable.Unit.PERCENTAGE
     */
    public void setGaugeWidth(int units, Sizeable.Unit unit) {
        if (units < 0) {
            throw new IllegalArgumentException("Units cannot be negative");
        }

        // Only these two units are forwarded; the client receives them as the strings UNIT_PIXEL
        // or UNIT_PERCENTAGE, and any other unit throws before the state changes.
        if (unit == Unit.PIXELS) {
            if (isAttached()) {
                callFunction("setGaugeWidth", units, UNIT_PIXEL);
            }
        } else
        if (unit == Unit.PERCENTAGE) {
            if (isAttached()) {
                callFunction("setGaugeWidth", units, UNIT_PERCENTAGE);
            }
        } else {
            throw new IllegalArgumentException("Only pixels and percentage are supported units");
        }

        // Stored as an int, so fractional sizes cannot be expressed.
        getState().gaugeWidth = units;
        getState().gaugeWidthUnit = unit;
    }

    /**
     * Get the gauge's width (relative to it's container width)
     * @return gauge's width in unit's, interpreted with getGaugeWidthUnit
     */
    public int getGaugeWidth() {
        return getState().gaugeWidth;
    }

    /**
     * Returns the value's interpretation for getGaugeWidth
     * @return the unit for the gauge's width, by default percentage
     */
    public Sizeable.Unit getGaugeWidthUnit() {
        return getState().gaugeWidthUnit;
    }

    /**
     * Sets the height of the gauge
     * @param units Units cannot be negative
     * @param unit must be Sizeable.Unit.PIXELS or Sizeable.Unit.PERCENTAGE
     */
    public void setGaugeHeight(int units, Sizeable.Unit unit) {
        if (units < 0) {
            throw new IllegalArgumentException("Units cannot be negative");
        }

        // Same unit rules as setGaugeWidth.
        if (unit == Sizeable.Unit.PIXELS) {
            if (isAttached()) {
                callFunction("setGaugeHeight", units, UNIT_PIXEL);
            }
        } else
        if (unit == Sizeable.Unit.PERCENTAGE) {
            if (isAttached()) {
                callFunction("setGaugeHeight", units, UNIT_PERCENTAGE);
            }
        } else {
            throw new IllegalArgumentException("Only pixels and percentage are supported units");
        }

        getState().gaugeHeight = units;
        getState().gaugeHeightUnit = unit;
    }

    /**
     * Get the gauge's height (relative to it's container height)
     * @return gauge's height in unit's, interpreted with getGaugeHeightUnit
     */
    public int getGaugeHeight() {
        return getState().gaugeHeight;
    }

    /**
     * Returns the value's interpretation for getGaugeHeight
     * @return the unit for the gauge's height, by default percentage
     */
    public Sizeable.Unit getGaugeHeightUnit() {
        return getState().gaugeHeightUnit;
    }

    /**
     * Sets the color split points for a color gradient. Split points must lie between 0.0 and 1.0
     * and be in rising order. 0 denotes the gauge's minimum value and 1 denotes the maximum value.
     * @param splits
     * @param colors
     * @param steps number of steps within each split value, a higher number makes the color transition smoother
     */
    public void setColorGradient(Float[] splits, String[] colors, int steps) {
        // A null splits or colors array fails here with a NullPointerException on length; a null
        // element in splits fails in the range check through unboxing.
        if (splits.length != colors.length) {
            throw new IllegalArgumentException("The size of splits and colors cannot be different");
        }

        if (steps <= 0) {
            throw new IllegalArgumentException("Step size must be positive and greater than zero");
        }

        for (Float split : splits) {
            if (split < 0.0f || split > 1.0f) {
                throw new IllegalArgumentException("Split checkpoints must be in range 0.0..1.0");
            }
        }

        // Equal neighbouring splits pass, which setDiscreteColorGradient relies on to make hard
        // colour edges.
        for (int i = 1; i < splits.length; i++) {
            if (splits[i - 1] > splits[i]) {
                throw new IllegalArgumentException("Splits must be a list of monotonic rising values");
            }
        }

        for (String color : colors) {
            if (color == null) {
                throw new NullPointerException("Color values cannot be null");
            }
        }

        // The gradient is sent to the client as one JSON string; if building it fails the error is
        // only logged and the state below is still updated.
        if (isAttached()) {
            JSONObject jsonColorGradient = new JSONObject();
            try {
                jsonColorGradient.put("colorSplits", splits);
                jsonColorGradient.put("colorSplitValues", colors);
                jsonColorGradient.put("colorSplitSteps", steps);
                callFunction("setColorGradient", jsonColorGradient.toString());
            } catch (JSONException e) {
                logger.error("could not set color gradient to {}/{}/{}", splits, colors, steps, e);
            }
        }

        // The caller's arrays are stored, not copies, so changing them afterwards also changes the
        // state.
        getState().colorSplits = splits;
        getState().colorSplitValues = colors;
        getState().colorSplitSteps = steps;
    }

    /**
     * Sets the color split points for a color gradient without any transition between the split points.
     * Each color is held from its split point up to the next one; the last color is held up to 1.0,
     * which denotes the maximum value.
     * @param splits
     * @param colors
     */
    public void setDiscreteColorGradient(Float[] splits, String[] colors) {
        if (splits.length != colors.length) {
            throw new IllegalArgumentException("The size of splits and colors cannot be different");
        }

        // Each input split becomes a pair of points with the same colour. Example: splits {0.0,
        // 0.5} with colours {A, B} become {0.0, 0.5, 0.5, 1.0} with {A, A, B, B}.
        Float[] discreteSplits = new Float[splits.length * 2];
        String[] discreteColors = new String[colors.length * 2];

        for (int i = 0; i < splits.length; i++) {
            // Extend each split to the next one (the last to 1.0) with the same color
            if (i < splits.length - 1) {
                discreteSplits[i * 2] = splits[i];
                discreteSplits[i * 2 + 1] = splits[i + 1];
            } else {
                discreteSplits[i * 2] = splits[i];
                discreteSplits[i * 2 + 1] = 1.0f;
            }
            discreteColors[i * 2] = colors[i];
            discreteColors[i * 2 + 1] = colors[i];
        }

        // The pairs are equal in colour, so interpolating 100 steps between them still gives flat
        // bands; validation of range and order happens in setColorGradient.
        setColorGradient(discreteSplits, discreteColors, 100);
    }

    /**
     * Returns the gradient's color split values
     * @return Float array with value between 0.0 and 1.0
     */
    public Float[] getColorGradientSplits() {
        return getState().colorSplits;
    }

    /**
     * Returns the gradient's split color values
     * @return String array with color values in HTML #rgb notation
     */
    public String[] getColorGradientSplitColors() {
        return getState().colorSplitValues;
    }

    /**
     * Returns the number of steps used when generating the color gradient
     * @return
     */
    public int getColorGradientSteps() {
        return getState().colorSplitSteps;
    }

    @Override
    public GaugeComponentState getState() {
        return (GaugeComponentState) super.getState();
    }

    /**
     * Returns the div id for this GaugeComponent instance
     * @return the div ID that holds this component
     */
    public String getId() {
        // The prefix plus the per-instance counter keeps ids distinct between gauges on one page.
        return "gauge_component_" + gaugeId;
    }
}
