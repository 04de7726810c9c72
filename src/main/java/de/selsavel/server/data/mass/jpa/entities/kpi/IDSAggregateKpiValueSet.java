package de.selsavel.server.data.mass.jpa.entities.kpi;

import de.selsavel.server.data.dtos.IDSAggregateDTO;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;

import java.time.OffsetDateTime;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Aggregated characteristic values of an IDS (VLX) tool over one interval: minimum, maximum and
 * mean, plus how often and how long (in milliseconds) the warning and error limits were exceeded.
 */
@Entity
@DiscriminatorValue("ids")
public class IDSAggregateKpiValueSet extends AbstractAggregateKpiValueSet {

    /**
     * The values stay 0 until setValues is called.
     */
    private double minValue;
    private double maxValue;
    private double meanValue;
    private int counterWarn;
    private int counterError;
    /**
     * Durations are longs in milliseconds because an int would overflow after 2,147,483,647 ms,
     * about 24.8 days.
     */
    private long durationWarn;
    private long durationError;

    /**
     * For JPA only.
     */
    public IDSAggregateKpiValueSet() {
    }

    /**
     * The measured values are added afterwards, as in new IDSAggregateKpiValueSet(assignment,
     * configSet, start, end).setValues(...).
     */
    public IDSAggregateKpiValueSet(KpiToAssetAssignmentEntity assignment, ConfigurationSet configSet, OffsetDateTime startDateTime, OffsetDateTime endDateTime) {
        super(assignment, configSet, startDateTime, endDateTime);
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public IDSAggregateKpiValueSet setValues(double minValue, double maxValue, double meanValue, int counterWarn, int counterError, long durationWarn, long durationError) {
        // No check that minValue <= meanValue <= maxValue or that counts and durations are
        // non-negative; the values are stored as given.
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.meanValue = meanValue;
        this.counterWarn = counterWarn;
        this.counterError = counterError;
        this.durationWarn = durationWarn;
        this.durationError = durationError;
        return this;
    }

    /**
     * The covariant return type lets callers on this type use the IDS fields without a cast. The
     * DTO carries the key fields and all seven values.
     */
    @Override
    public IDSAggregateDTO toDTO() {
        return new IDSAggregateDTO(assignment.getId(), configSet.getId(), startDateTime, endDateTime, minValue,
                maxValue, meanValue, counterWarn, counterError, durationWarn, durationError);
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMeanValue() {
        return meanValue;
    }

    public int getCounterWarn() {
        return counterWarn;
    }

    public int getCounterError() {
        return counterError;
    }

    /**
     * Milliseconds above the warning limit.
     */
    public long getDurationWarn() {
        return durationWarn;
    }

    /**
     * Milliseconds above the error limit.
     */
    public long getDurationError() {
        return durationError;
    }
}
