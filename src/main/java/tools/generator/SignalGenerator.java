/*
 * Builds synthetic test signals as collections of sample index and value: single or summed sines,
 * Gaussian or uniform noise, and rectangular pulse trains. Each generator sets the sample count
 * from duration times rate and indexes points from 0. All noise comes from one static generator
 * with a fixed seed, so sequences repeat between runs but depend on how many random values earlier
 * calls consumed.
 */
package tools.generator;

import de.selsavel.server.data.types.DataPoint2DCollection;

import java.util.List;
import java.util.Random;

import javax.measure.Quantity;
import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.Frequency;
import javax.measure.quantity.Time;

import tech.units.indriya.AbstractUnit;
import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

public class SignalGenerator
{
    /**
     * The fixed seed 1 makes runs reproducible. This state is shared by every noise call, so call
     * order changes the values each call gets.
     */
    private static final Random randomizer = new Random(1);

    private SignalGenerator()
    {
        throw new IllegalStateException("Utility class");
    }

    public static DataPoint2DCollection<Long, Double> generateSineSignal(Quantity<Time> duration, Quantity<Frequency> sampleRate, Sine sine)
    {
        // The step between samples is 1 / rate, e.g. 1 ms at 1 kHz. It is only used to compute the
        // time passed to the sine.
        Quantity<Time> timeStep = sampleRate.inverse().asType(Time.class);
        // The count is the raw numeric value of duration times rate in the given units, truncated.
        // 2.5 s at 3 Hz gives 7.5 and then 7 samples. 1000 ms at 1 Hz gives 1000, because the
        // value is expressed in ms times Hz.
        int numberOfSamples = duration.multiply(sampleRate).getValue().intValue();
        DataPoint2DCollection<Long, Double> signal = new DataPoint2DCollection<>();
        for (long t = 0; t < numberOfSamples; t++)
        {
            Double value = sine.getValueAtTime(timeStep.multiply(t)).getValue().doubleValue();
            // The x value is the sample index t, not the elapsed time.
            signal.add(t, value);
        }
        return signal;
    }

    public static DataPoint2DCollection<Long, Double> generateOverlayingSines(Quantity<Time> duration, Quantity<Frequency> sampleRate, List<Sine> curvesToOverlay)
    {
        Quantity<Time> timeStep = sampleRate.inverse().asType(Time.class);
        int numberOfSamples = duration.multiply(sampleRate).getValue().intValue();
        DataPoint2DCollection<Long, Double> signal = new DataPoint2DCollection<>();
        for (long t = 0; t < numberOfSamples; t++)
        {
            // Each sample is the plain sum of all curves at that instant. An empty list yields all
            // zeros.
            double value = 0;
            for (Sine curve : curvesToOverlay)
            {
                value += curve.getValueAtTime(timeStep.multiply(t)).getValue().doubleValue();
            }
            signal.add(t, value);
        }
        return signal;
    }

    public static DataPoint2DCollection<Long, Double> generateGaussianNoise(Quantity<Time> duration, Quantity<Frequency> sampleRate, Quantity<?> mean, double standardDeviation)
    {
        int numberOfSamples = duration.multiply(sampleRate).getValue().intValue();
        DataPoint2DCollection<Long, Double> signal = new DataPoint2DCollection<>();
        for (long t = 0; t < numberOfSamples; t++)
        {
            // Only the numeric value of the mean is used, and its unit is ignored. With standard
            // deviation 0, every sample equals the mean.
            signal.add(t, gaussianRandomValue(mean.getValue().doubleValue(), standardDeviation));
        }
        return signal;
    }

    public static DataPoint2DCollection<Long, Double> generateUniformlyDistributedNoise(Quantity<Time> duration, Quantity<Frequency> sampleRate, Quantity<?> minValue, Quantity<?> maxValue)
    {
        int numberOfSamples = duration.multiply(sampleRate).getValue().intValue();
        DataPoint2DCollection<Long, Double> signal = new DataPoint2DCollection<>();
        for (long t = 0; t < numberOfSamples; t++)
        {
            // nextDouble lies in [0, 1), so each value can equal minValue but never reaches
            // maxValue.
            signal.add(t, randomValueInRange(minValue.getValue().doubleValue(), maxValue.getValue().doubleValue()));
        }
        return signal;
    }

    public static DataPoint2DCollection<Long, Double> generateConstantPulseSignal(Quantity<Time> duration,
                                                                                 int numberOfSamplesPerPeriod,
                                                                                 PulseSignal<?> pulseSignal)
    {
        // Every period is laid out as all low samples first, then all high ones. Samples per
        // period are fixed by the caller and do not depend on any sample rate.
        int numberOfLows = getNumberOfLows(numberOfSamplesPerPeriod, pulseSignal.getHighLowRatio());
        // Whole periods only: 1.25 s at 10 Hz gives 12 periods, so the signal holds 12 times
        // numberOfSamplesPerPeriod points.
        int numberOfPeriods = duration.multiply(pulseSignal.getFrequency()).getValue().intValue();
        DataPoint2DCollection<Long, Double> signal = new DataPoint2DCollection<>();

        for (long period = 0; period < numberOfPeriods; period++)
        {
            for (int i = 0; i < numberOfLows; i++)
            {
                // The long cast keeps period times samples per period from overflowing int on long
                // signals.
                signal.add((long) numberOfSamplesPerPeriod * period + i, pulseSignal.getLowValue().getValue().doubleValue());
            }
            for (int i = numberOfLows; i < numberOfSamplesPerPeriod; i++)
            {
                signal.add((long) numberOfSamplesPerPeriod * period + i, pulseSignal.getHighValue().getValue().doubleValue());
            }
        }
        return signal;
    }

    // This method can be used to generate a model610d dataset
    public static DataPoint2DCollection<Long, Double> generateModel610dSignal(Quantity<Time> duration)
    {
        Quantity<Dimensionless> lowValue = Quantities.getQuantity(0, AbstractUnit.ONE);
        Quantity<Dimensionless> highValue = Quantities.getQuantity(1, AbstractUnit.ONE);
        // The arguments put 0 in the high slot and 1 in the low slot. Each 200-sample period is
        // therefore 50 samples of 1 followed by 150 samples of 0, repeated 10 times per second of
        // duration.
        DataPoint2DCollection<Long, Double> signal = generateConstantPulseSignal(duration, 200, new PulseSignal<>(lowValue, highValue, 3, Quantities.getQuantity(10, Units.HERTZ)));

        DataPoint2DCollection<Long, Double> result = new DataPoint2DCollection<>();
        for (long time = 0; time < signal.size(); time++)
        {
            // Positions 52 and 197 of every period fall in the zero section and are forced to 1,
            // adding two single-sample spikes per period.
            if (time % 200 == 52 || time % 200 == 197) { result.add(time, highValue.getValue().doubleValue()); }
            else
            {
                // All other points copy the pulse value at the same index, so the result has
                // exactly as many points as the pulse signal.
                result.add(time, signal.get((int) time).getValue());
            }
        }
        return result;
    }

    private static double randomValueInRange(double minValue, double maxValue)
    {
        return minValue + (maxValue - minValue) * randomizer.nextDouble();
    }

    private static double gaussianRandomValue(double mean, double standardDeviation)
    {
        return randomizer.nextGaussian() * standardDeviation + mean;
    }

    public static int getNumberOfLows(int numberOfSamplesPerPeriod, double ratio)
    {
        // The count of low samples is samples / (1 + ratio): 200 / (1 + 3) = 50.0 passes. 200 / (1
        // + 2) = 66.67 has a fraction and throws. The value is cast to float before the fractional
        // check.
        float numberOfLows = (float) (numberOfSamplesPerPeriod / (1 + ratio));
        if (numberOfLows % 1 != 0)
        {
            throw new IllegalArgumentException("The number of low values is not an integer: " + numberOfLows);
        }
        return (int) numberOfLows;
    }

}
