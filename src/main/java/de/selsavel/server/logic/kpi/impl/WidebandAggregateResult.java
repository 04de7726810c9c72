/*
 * Serializable holder of wideband aggregate figures, all NaN until set. setMeanValue and
 * getMeanValue share the rmsValue field. Setters return this for chaining, and min and absMax have
 * no setter, so only same-package code can change them.
 */
package de.selsavel.server.logic.kpi.impl;

import java.io.Serializable;

public class WidebandAggregateResult implements Serializable {

    private static final long serialVersionUID = -6555060583672746402L;

    double rmsValue = Double.NaN;
    double max = Double.NaN;
    double min = Double.NaN;
    double absMax = Double.NaN;

    public WidebandAggregateResult setMax(double max) {
        this.max = max;
        return this;
    }

    public WidebandAggregateResult setMeanValue(double meanValue) {
        this.rmsValue = meanValue;
        return this;
    }

    public double getMax() {
        return max;
    }

    public double getMeanValue() {
        return rmsValue;
    }

    public double getMin() {
        return min;
    }

    public double getAbsMax() {
        return absMax;
    }

}
