/*
 * Holds one aggregate KPI result of the metra kind: the base class carries the assignment,
 * configuration set and time window, and this class adds six measured values and a message type.
 * Construct it with that context, then fill the numbers with setValues, which returns this for
 * chaining.
 */
package de.selsavel.server.data.mass.jpa.entities.kpi;

import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.type.MetraMessageType;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
@DiscriminatorValue("metra")
public class MetraAggregateKpiValueSet extends AbstractAggregateKpiValueSet {

    private double xValue;
    private double yValue;
    private double zValue;
    private double vectorValue;
    private double batteryValue;
    private double mainFrequency;

    /**
     * Stored as the constant's position, so reordering or inserting MetraMessageType constants
     * changes how existing rows are read.
     */
    @Enumerated(EnumType.ORDINAL)
    private MetraMessageType messageType;

    /**
     * Used when loading; the values start at 0.0 and messageType at null.
     */
    public MetraAggregateKpiValueSet() {
    }

    /**
     * The six values stay 0.0 until setValues is called.
     */
    public MetraAggregateKpiValueSet(KpiToAssetAssignmentEntity assignment, ConfigurationSet configSet, OffsetDateTime startDateTime, OffsetDateTime endDateTime, MetraMessageType messageType){
        super(assignment, configSet, startDateTime, endDateTime);
        this.messageType = messageType;
    }

    /**
     * mainFrequency comes before batteryValue here, unlike the field order, and both are double,
     * so swapped arguments would not be caught by the compiler.
     */
    public MetraAggregateKpiValueSet setValues(double xValue, double yValue, double zValue, double vectorValue, double mainFrequency, double batteryValue){
        this.xValue = xValue;
        this.yValue = yValue;
        this.zValue = zValue;
        this.vectorValue = vectorValue;
        this.mainFrequency = mainFrequency;
        this.batteryValue = batteryValue;
        return this;
    }

    public double getXValue() {
        return xValue;
    }

    public double getYValue() {
        return yValue;
    }

    public double getZValue() {
        return zValue;
    }

    public double getVectorValue() {
        return vectorValue;
    }

    public double getBatteryValue() {
        return batteryValue;
    }

    public double getMainFrequency() {
        return mainFrequency;
    }

    public MetraMessageType getMessageType() {
        return messageType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        MetraAggregateKpiValueSet that = (MetraAggregateKpiValueSet) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0; for example,
        // two sets with xValue NaN compare equal, which == would not.
        return Double.compare(that.xValue, xValue) == 0 && Double.compare(that.yValue, yValue) == 0 && Double.compare(that.zValue, zValue) == 0 && Double.compare(that.vectorValue, vectorValue) == 0 && Double.compare(that.batteryValue, batteryValue) == 0 && Double.compare(that.mainFrequency, mainFrequency) == 0 && messageType == that.messageType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), xValue, yValue, zValue, vectorValue, batteryValue, mainFrequency, messageType);
    }
}
