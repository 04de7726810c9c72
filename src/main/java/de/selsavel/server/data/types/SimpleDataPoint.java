/*
 * Stores one index/value pair as a mutable point, with a non-null index required only at
 * construction. Equality has two modes: when both values are Numbers, equals(Object) defers to the
 * precision-based equals and compares values alone within 1e-6; otherwise index and value are each
 * compared with equals. The nested subclasses fix common type pairs and send precision equality
 * straight to compareNumericDataPoints.
 */
package de.selsavel.server.data.types;

import java.io.Serializable;
import java.util.Date;

public class SimpleDataPoint<I extends Serializable, V extends Serializable>
        implements GenericDataPoint<I, V> {

    private static final long serialVersionUID = -5607108916897897045L;
    private I index; // index/x-axis
    private V value; // value/y-axis

    /* Helper classes for common use cases */
    public static class DateDouble
            extends SimpleDataPoint<Date, Double> {


        private static final long serialVersionUID = 653752616171056529L;

        public DateDouble(Date index, Double value) {
            super(index, value);
        }
        @Override
        public boolean equals(GenericDataPoint<?,?> dp2, double precision) {
            return compareNumericDataPoints(this, dp2, precision);
        }
    }
    public static class LongDouble extends SimpleDataPoint<Long, Double> {
        private static final long serialVersionUID = -7462963438359533258L;
        public LongDouble(Long index, Double value) {
            super(index, value);
        }
        @Override
        public boolean equals(GenericDataPoint<?,?> dp2, double precision) {
            return compareNumericDataPoints(this, dp2, precision);
        }
    }

    public static class LongNumber extends SimpleDataPoint<Long, Number> {

        private static final long serialVersionUID = 232082318050245722L;
        public LongNumber(Long index, Number value) {
            super(index, value);
        }
        @Override
        public boolean equals(GenericDataPoint<?,?> dp2, double precision){
            return compareNumericDataPoints(this, dp2, precision);
        }
    }

    public static class DoubleDouble extends SimpleDataPoint<Double, Double> {
        private static final long serialVersionUID = 8167765617984885153L;

        public DoubleDouble(double index, double value){
            super(index, value);
        }
        @Override
        public boolean equals(GenericDataPoint<?,?> dp2, double precision){
            return compareNumericDataPoints(this, dp2, precision);
        }
    }

    public SimpleDataPoint(I index, V value) {
        // Only the constructor rejects a null index; setIndex and set assign whatever they are
        // given, which is why equals still handles a null index.
        if (index == null)
            throw new IllegalArgumentException();
        this.index = index;
        this.value = value;
    }

    @Override
    public I getIndex() {
        return index;
    }

    @Override
    public V getValue() {
        return value;
    }

    public void setIndex(I index) {
        this.index = index;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GenericDataPoint [index=" + index + ", value=" + value + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines both index and value with the usual 31-multiplier scheme, with null counting as
        // 0.
        result = prime * result + ((index == null) ? 0 : index.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof GenericDataPoint<?, ?>))
            return false;
        GenericDataPoint<?,?> other = (GenericDataPoint<?,?>) obj;
        // Numeric values take this branch before the index is looked at, so points with different
        // indexes but values within 1e-6 compare equal, e.g. 1.0 and 1.0000005.
        if (obj instanceof GenericDataPoint
                && this.value instanceof Number && other.getValue() instanceof Number)
        {
            return equals(other, 1e-6);
        }
        if (index == null) {
            if (other.getIndex() != null)
                return false;
        } else if (!index.equals(other.getIndex()))
            return false;
        if (value == null) {
            if (other.getValue() != null)
                return false;
        } else if (!value.equals(other.getValue()))
            return false;
        return true;
    }

    /**
     * Overwrites both fields in place; SerializedAdcCollection's iterator uses this to refill its
     * single shared point on each step.
     */
    public void set(I i, V v) {
        this.index = i;
        this.value = v;
    }

    public static boolean compareNumericDataPoints(
            GenericDataPoint<?, ? extends Number> dp1,
            GenericDataPoint<?, ?> dp2,
            double precision)
    {
        // A non-numeric or null value in dp2 makes the points unequal; otherwise the test is
        // strict, so a difference exactly equal to precision counts as unequal.
        if (!(dp2.getValue() instanceof Number))
            return false;
        return Math.abs(dp1.getValue().doubleValue()
                - ((Number)dp2.getValue()).doubleValue()) < precision
                ;
    }

    @Override
    public boolean equals(GenericDataPoint<?, ?> dp2, double precision) {
        // Generic points only support numeric comparison; a non-Number or null value throws
        // UnsupportedOperationException instead of falling back to equals(Object).
        if (getValue() instanceof Number) {
            return compareNumericDataPoints((GenericDataPoint<?, ? extends Number>) (GenericDataPoint<?, ?>) this, dp2, precision);
        }
        throw new UnsupportedOperationException();
    }
}
