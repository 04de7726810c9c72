/*
 * Answers chart questions about the aggregated KPI values of one KPI-to-asset assignment and
 * configuration set. Each public method narrows the realm DAO held by the base service to the
 * aggregate KPI DAO, then either passes a count through or streams values and reduces them. The
 * main method picks the smallest time unit, from minutes up to months, that is at least as long as
 * the interval needed for about maxValues chart points. That interval is scaled down when the
 * stored values are sparser than the unit's grid. The other methods check a count against a
 * threshold, find the end time of the peak value, and count values.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.kpi.AbstractAggregateKpiDao;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

public class ChartAggregationService extends AbstractEntityService {

    /**
     * Protected, so only subclasses or code in this package create instances; the realm DAO
     * becomes the base service's realmDAO, which every method narrows with as().
     */
    protected ChartAggregationService(AbstractRealmDAO<?> realmDAO) {
        super(realmDAO);
    }

    /**
     * Returns the aggregation time interval matching the given criterion. However, the resolution is
     * automatically compensated for intervals with lower actual values than theoretically possible.
     *
     * @param assignmentEntity  the KPI to asset assignment.
     * @param configurationSet  the configuration set.
     * @param optStartTime      the start time (optional).
     * @param optEndTime        the end time (optional).
     * @param maxValues         the maximum number of values.
     *
     * @return the aggregation interval.
     */
    public ChronoUnit getAggregationIntervalApproximation(KpiToAssetAssignmentEntity assignmentEntity,
                                                          ConfigurationSet configurationSet,
                                                          Optional<OffsetDateTime> optStartTime,
                                                          Optional<OffsetDateTime> optEndTime,
                                                          long maxValues) {
        AbstractAggregateKpiDao abstractAggregateKpiDao = realmDAO.as(AbstractAggregateKpiDao.class);

        // A missing start falls back to the start time of the oldest stored value; if nothing is
        // stored, it stays null.
        OffsetDateTime startTimeValue = optStartTime.orElseGet(() ->
                abstractAggregateKpiDao.getOldestValue(assignmentEntity, configurationSet)
                        .map(AbstractAggregateKpiValueSet::getStartDateTime)
                        .orElse(null));
        // A missing end falls back to the start time, not the end time, of the newest stored
        // value, so the newest value's own span is left out of the range.
        OffsetDateTime endTimeValue = optEndTime.orElseGet(() ->
                abstractAggregateKpiDao.getNewestValue(assignmentEntity, configurationSet)
                        .map(AbstractAggregateKpiValueSet::getStartDateTime)
                        .orElse(null));
        // With no stored values to bound the range, minutes is returned without looking at
        // maxValues or the count.
        if (startTimeValue == null || endTimeValue ==  null) {
            return ChronoUnit.MINUTES;
        }
        if (endTimeValue.isBefore(startTimeValue)) {
            throw new IllegalArgumentException("End time can't be before start time!");
        }

        // The span in milliseconds divided by maxValues gives the interval length that would yield
        // maxValues points; floorDiv throws ArithmeticException when maxValues is zero.
        long durationMillis = Duration.between(startTimeValue, endTimeValue).toMillis();
        long optimalAggregationIntervalMillis = Math.floorDiv(durationMillis, maxValues);
        // The count is taken with the caller's optionals, not with the fallback times worked out
        // above.
        final long count = abstractAggregateKpiDao.getCountInInterval(assignmentEntity, configurationSet, optStartTime,
                optEndTime);

        // Units are tried from finest to coarsest and the first one long enough wins; MONTHS uses
        // the estimated month length. Example: 10 days (864,000,000 ms) and maxValues 100 give
        // 8,640,000 ms; with 50 stored values, MINUTES has 14,400 slots, so the factor is
        // 50/14,400 and the adjusted length is 30,000 ms, which is at most 60,000, so MINUTES is
        // returned instead of DAYS.
        return Stream.of(ChronoUnit.MINUTES, ChronoUnit.HOURS, ChronoUnit.DAYS, ChronoUnit.MONTHS)
                .filter(temporal -> {
                    // The actual count divided by how many slots of this unit fit into the range;
                    // below 1 means fewer values than slots. A zero range gives infinity or NaN
                    // here, and both lead to an adjusted length of 0.
                    double compensationFactor = count / ((double) durationMillis / temporal.getDuration().toMillis());
                    // The factor is capped at 1, so dense data never stretches the interval beyond
                    // the optimal one.
                    long adjustedMin = Math.round(optimalAggregationIntervalMillis * Math.min(1.0d, compensationFactor));

                    // If the adjusted length exceeds even a month, no unit passes and
                    // IllegalArgumentException is thrown.
                    return adjustedMin <= temporal.getDuration().toMillis();
                }).findFirst().orElseThrow(IllegalArgumentException::new);
    }

    /**
     * Streams the values aggregated at the given resolution with no practical limit and counts all
     * of them; it also returns true when the count equals the threshold.
     */
    public boolean isAggregatedCountBelowThreshold(KpiToAssetAssignmentEntity assignment,
                                                   ConfigurationSet configuration,
                                                   ChronoUnit aggregationResolution,
                                                   Optional<OffsetDateTime> startTime,
                                                   Optional<OffsetDateTime> endTime,
                                                   long countThreshold) {
        AbstractAggregateKpiDao abstractAggregateKpiDao = realmDAO.as(AbstractAggregateKpiDao.class);
        return abstractAggregateKpiDao.streamAggregatedValuesInIntervals(assignment, configuration, startTime,
                endTime, aggregationResolution, Integer.MAX_VALUE, false).count() <= countThreshold;
    }

    /**
     * Returns the end time of the value set with the largest max value, or an empty Optional for
     * an empty range; every streamed set must be an IDSAggregateKpiValueSet, or the cast throws
     * ClassCastException.
     */
    public Optional<OffsetDateTime> getEndTimeOfHighestMaxValueInInterval(KpiToAssetAssignmentEntity assignment,
                                                                          ConfigurationSet configSet,
                                                                          Optional<OffsetDateTime> startDateTime,
                                                                          Optional<OffsetDateTime> endDateTime) {
        AbstractAggregateKpiDao abstractAggregateKpiDao = realmDAO.as(AbstractAggregateKpiDao.class);
        Stream<AbstractAggregateKpiValueSet> values = abstractAggregateKpiDao.streamValuesInInterval(assignment, configSet,
                startDateTime, endDateTime, Integer.MAX_VALUE, true, true, true);
        return values.max(Comparator.comparing(set -> ((IDSAggregateKpiValueSet) set).getMaxValue()))
                .map(AbstractAggregateKpiValueSet::getEndDateTime);
    }

    /**
     * Passes the bounds to the DAO count unchanged.
     */
    public long getCountInInterval(KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet,
                                   Optional<OffsetDateTime> optStartDateTime, Optional<OffsetDateTime> optEndDateTime) {
        AbstractAggregateKpiDao abstractAggregateKpiDao = realmDAO.as(AbstractAggregateKpiDao.class);
        return abstractAggregateKpiDao.getCountInInterval(assignmentEntity, configSet, optStartDateTime, optEndDateTime);
    }
}
