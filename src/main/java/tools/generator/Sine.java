/*
 * Models a sine wave with a length amplitude, angular frequency 2πf and an optional phase. It
 * returns the amplitude times sin(phase + omega·t) for any given time. The generator samples it at
 * a fixed time step. The phase is assigned after the delegating constructor runs, which is why
 * that field is not final.
 */
package tools.generator;

import javax.measure.Quantity;
import javax.measure.quantity.Frequency;
import javax.measure.quantity.Length;
import javax.measure.quantity.Time;

public class Sine
{

    private final Quantity<Length> amplitude;
    /**
     * Stores 2π times the given frequency, kept in the frequency's own unit: 1 Hz becomes about
     * 6.283 in Hz.
     */
    private final Quantity<Frequency> omega;
    private double phase;

    public Sine(Quantity<Length> amplitude, Quantity<Frequency> frequency)
    {
        this.amplitude = amplitude;
        // The phase is in radians and is added inside the sine, so π/2 turns the curve into a
        // cosine.
        this.phase = 0;
        this.omega = frequency.multiply(2 * Math.PI);
    }

    public Sine(Quantity<Length> amplitude, Quantity<Frequency> frequency, double phase)
    {
        this(amplitude, frequency);
        this.phase = phase;
    }

    public Quantity<Length> getValueAtTime(Quantity<Time> time)
    {
        // This takes the raw value of omega times time. With Hz and seconds that value is radians:
        // at 1 Hz and t = 0.25 s it is π/2, and sin gives 1, so the full amplitude is returned.
        // With mixed units such as ms, the raw value is scaled.
        double sineFraction = Math.sin(this.phase + this.omega.multiply(time).getValue().doubleValue());
        return amplitude.multiply(sineFraction);
    }

    public Quantity<Frequency> getOmega()
    {
        return omega;
    }

    public double getPhase()
    {
        return phase;
    }

    public Quantity<Length> getAmplitude()
    {
        return amplitude;
    }

    @Override
    public String toString()
    {
        return "Sine{" +
                "amplitude=" + amplitude +
                ", omega=" + omega +
                ", phase=" + phase +
                '}';
    }
}
