/*
 * Treats an array of doubles as evenly spaced frequency bins from 0 up to maxFrequency, so bin i
 * sits at i * maxFrequency / size. Every frequency lookup goes through getIndexByFrequency, which
 * rounds to the nearest bin and rejects frequencies outside [0, maxFrequency). Band queries build
 * on it to average, take the peak, slice or feed a Commons Math statistic, and aggregate and
 * truncate derive smaller spectra.
 */
package de.selsavel.server.data.types;

import de.selsavel.connect.messages.SignalMetaData;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.AbstractUnivariateStatistic;

public class Spectrum extends DoubleArrayCollection<Double>
        implements Serializable {

    private static final long serialVersionUID = -5399815754347670681L;
    private double maxFrequency;

    public Spectrum(SignalMetaData meta, double[] data, double fMax) {
        maxFrequency = fMax;
        setMetaData(meta);
        set(data);
    }

    public double getFrequency(int i) {
        // E.g. 512 bins with maxFrequency 256 put bin 10 at 5.0.
        return i * maxFrequency / size();
    }

    @Override
    public GenericDataPoint<Double, Double> get(int i) {
        if (i < 0 || i >= size()) {
            throw new IllegalArgumentException();
        }
        return new SimpleDataPoint<Double, Double>(getFrequency(i),
                getValue(i));
    }

    public int getIndexByFrequency(double d) {
        if (d < 0 || d >= maxFrequency)
            throw new IllegalArgumentException(
                    "Frequency " + d + " is not accepted, maxFrequency is " + maxFrequency);
        // Rounding can give size() for frequencies just below maxFrequency, e.g. 255.9 with 512
        // bins over 256 gives 512, one past the last bin; getMaxIndexInFrequencyBand clamps for
        // this.
        return (int) Math.round(d * (size() / maxFrequency));
    }

    public void setValueAtFrequency(double frequency, double value) {
        data[getIndexByFrequency(frequency)] = value;
    }

    public Double getValueByFrequency(double d) {
        int idx = getIndexByFrequency(d);
        return getValue(idx);
    }

    public double getMaxFrequency() {
        return maxFrequency;
    }

    public double getMeanByFrequency(double fBandMin, double fBandMax) {
        int i = getIndexByFrequency(fBandMin);
        int j = getIndexByFrequency(fBandMax);
        double sum = 0;
        // Both end bins are included, so the divisor is the bin count j - i + 1.
        for (int k = i; k <= j; k++) {
            sum += getValue(k);
        }
        sum /= j - i + 1;
        return sum;
    }

    public double getMaxAmplitudeInFrequencyBand(double fBandMin, double fBandMax) {
        int index = getMaxIndexInFrequencyBand(fBandMin, fBandMax);
        return getValue(index);
    }

    @SuppressWarnings("SameParameterValue")
    public int getMaxIndexInFrequencyBand(double fBandMin, double fBandMax) {
        if (fBandMax < fBandMin) {
            double d = fBandMin;
            fBandMin = fBandMax;
            fBandMax = d;
        }
        if (fBandMin < 0 || fBandMax > maxFrequency)
            throw new IllegalArgumentException("Frequencies not accepted: "+fBandMin+", "+fBandMax);

        int i = getIndexByFrequency(fBandMin);
        int j;
        // Unlike getIndexByFrequency, an upper bound equal to maxFrequency is allowed here and
        // maps to the last bin.
        if (fBandMax < maxFrequency)
            j = Math.min(getIndexByFrequency(fBandMax), size() - 1);
        else
            j = size()-1;
        double max = Double.NEGATIVE_INFINITY;
        int index = -1;
        for (int k = i; k <= j; k++) {
            if (this.getValue(k) > max) {
                max = this.getValue(k);
                index = k;
            }
        }
        // Stays -1 when no bin in range compares greater than negative infinity, e.g. all NaN, or
        // when the rounded start lands past the clamped end.
        return index;
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    public double getMaxFrequencyInFrequencyBand(double fBandMin, double fBandMax) {
        if (fBandMax < fBandMin) {
            double d = fBandMin;
            fBandMin = fBandMax;
            fBandMax = d;
        }
        if (fBandMin < 0 || fBandMax > maxFrequency)
            throw new IllegalArgumentException("Frequencies not accepted");
        int index = getMaxIndexInFrequencyBand(fBandMin, fBandMax);
        return getFrequency(index);
    }

    public double[] getArray(double endFrequency) {
        int idx = getIndexByFrequency(endFrequency);
        // Copies only the bins below the rounded end index.
        return Arrays.copyOf(data, idx);
    }

    public void setMaxFrequency(double maxFrequency) {
        this.maxFrequency = maxFrequency;
    }

    public Spectrum aggregate(double fMax, double resolution) {
        // Output bin i holds the peak of the source band from i*resolution to (i+1)*resolution,
        // capped just below maxFrequency; e.g. fMax 100 and resolution 10 give 10 bins.
        // Neighbouring bands share their boundary bin.
        double[] aggr = new double[(int) (fMax / resolution)];
        for (int i = 0; i < aggr.length; i++) {
            double fEnd = Math.min((i + 1) * resolution, getMaxFrequency() - 1.e-10);
            aggr[i] = getMaxAmplitudeInFrequencyBand(i * resolution, fEnd);
        }
        return new Spectrum(metaData, aggr, fMax);
    }

    public Spectrum truncate(double fMax) {
        // Returns this same instance, not a copy, when fMax exceeds the current range.
        if (fMax > maxFrequency)
            return this;
        double[] aggr = new double[(int) (fMax / maxFrequency * size())];
        // Recomputes fMax as the frequency of the first dropped bin so the bin spacing is kept;
        // e.g. 512 bins over 256 truncated at 100 keep 200 bins, and fMax stays 100.
        fMax = getFrequency(aggr.length);
        for (int i = 0; i < aggr.length; i++) {
            aggr[i] = getValue(i);
        }
        SignalMetaData smd = this.metaData.clone();
        return new Spectrum(smd, aggr, fMax);
    }

    public Spectrum aggregate(double resolution) {
        return aggregate(getMaxFrequency(), resolution);
    }

    public double getStatistic(AbstractUnivariateStatistic stat, double fBandMin, double fBandMax) {
        double[] array = getArray(fBandMin, fBandMax);
        return stat.evaluate(array);
    }

    public double[] getArray(double fBandMin, double fBandMax) {
        int i = getIndexByFrequency(fBandMin);
        int j = getIndexByFrequency(fBandMax);
        // The end bin is excluded here, unlike in getMeanByFrequency.
        return Arrays.copyOfRange(data, i, j);
    }

    public void destroy() {
        data = null;
    }
}
