/*
 * Immutable description of a rectangular pulse: two levels of any one quantity type, a repetition
 * frequency, and a ratio that sets how each period is split between the levels. The generator
 * reads these values to build the sample sequence.
 */
package tools.generator;

import javax.measure.Quantity;
import javax.measure.quantity.Frequency;

public class PulseSignal<V extends Quantity<V>>
{

    private final Quantity<V> highValue;
    private final Quantity<V> lowValue;
    /**
     * Used by the generator as high-to-low sample count. With a ratio of 3, 200 samples per period
     * split into 50 low and 150 high.
     */
    private final double highLowRatio;
    private final Quantity<Frequency> frequency;

    public PulseSignal(Quantity<V> highValue, Quantity<V> lowValue, double highLowRatio, Quantity<Frequency> frequency)
    {

        this.highValue = highValue;
        this.lowValue = lowValue;
        // Only exactly 0 is rejected; negative or fractional ratios pass this check.
        if (highLowRatio == 0) throw new IllegalArgumentException("The highLowRatio must not be 0");
        this.highLowRatio = highLowRatio;
        this.frequency = frequency;

    }

    public Quantity<V> getHighValue()
    {
        return highValue;
    }

    public Quantity<V> getLowValue()
    {
        return lowValue;
    }

    public double getHighLowRatio()
    {
        return highLowRatio;
    }

    public Quantity<Frequency> getFrequency()
    {
        return frequency;
    }
}
