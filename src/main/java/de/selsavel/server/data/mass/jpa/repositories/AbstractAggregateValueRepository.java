/*
 * Spring Data repository that reads aggregate KPI value sets of one assignment and one
 * configuration set, filtered by a time interval. The four streaming queries differ only in
 * whether each interval bound is inclusive or exclusive, and each lets a null bound switch that
 * side of the filter off. Further queries give the time span covered, a row count and the first
 * set under a caller-chosen sort, while custom methods come from
 * AbstractAggregateValueRepositoryCustom.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.repositories.custom.AbstractAggregateValueRepositoryCustom;

import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AbstractAggregateValueRepository extends JpaRepository<AbstractAggregateKpiValueSet, Long>,
                                                          AbstractAggregateValueRepositoryCustom {


    /**
     * Both bounds inclusive: the set's start must be at or after start and its end at or before
     * end, so with start 10:00 and end 11:00 a set from 10:00 to 11:00 is returned. Casting each
     * parameter to timestamp types the null check, so passing null for start or end drops that
     * bound.
     */
    @Query("select valueSet from AbstractAggregateKpiValueSet valueSet " +
            "where valueSet.assignment.id = :assignmentId and " +
            "valueSet.configSet.id = :configSetId and " +
            "(cast(:start as timestamp) is null or valueSet.startDateTime >= cast(:start as timestamp)) and " +
            "(cast(:end as timestamp) is null or valueSet.endDateTime <= cast(:end as timestamp))")
    Stream<AbstractAggregateKpiValueSet> streamValuesInIntervalStartInclEndIncl(
            @Param("assignmentId") final Long assignmentId,
            @Param("configSetId") final Long configSetId,
            @Param("start") final OffsetDateTime start,
            @Param("end") final OffsetDateTime end,
            Pageable pageable);

    /**
     * Start inclusive, end exclusive: the 10:00 to 11:00 set from the example above is left out
     * when end is 11:00, because its end is not strictly before it.
     */
    @Query("select valueSet from AbstractAggregateKpiValueSet valueSet " +
            "where valueSet.assignment.id = :assignmentId and " +
            "valueSet.configSet.id = :configSetId and " +
            "(cast(:start as timestamp) is null or valueSet.startDateTime >= cast(:start as timestamp)) and " +
            "(cast(:end as timestamp) is null or valueSet.endDateTime < cast(:end as timestamp))")
     Stream<AbstractAggregateKpiValueSet> streamValuesInIntervalStartInclEndExcl(
            @Param("assignmentId") final Long assignmentId,
            @Param("configSetId") final Long configSetId,
            @Param("start") final OffsetDateTime start,
            @Param("end") final OffsetDateTime end,
            Pageable pageable);

    /**
     * Start exclusive, end inclusive: a set starting exactly at start is left out.
     */
    @Query("select valueSet from AbstractAggregateKpiValueSet valueSet " +
            "where valueSet.assignment.id = :assignmentId and " +
            "valueSet.configSet.id = :configSetId and " +
            "(cast(:start as timestamp) is null or valueSet.startDateTime > cast(:start as timestamp)) and " +
            "(cast(:end as timestamp) is null or valueSet.endDateTime <= cast(:end as timestamp))")
    Stream<AbstractAggregateKpiValueSet> streamValuesInIntervalStartExclEndIncl(
            @Param("assignmentId") final Long assignmentId,
            @Param("configSetId") final Long configSetId,
            @Param("start") final OffsetDateTime start,
            @Param("end") final OffsetDateTime end,
            Pageable pageable);

    /**
     * Both bounds strict; the pageable argument limits and orders the stream, as in the other
     * three.
     */
    @Query("select valueSet from AbstractAggregateKpiValueSet valueSet " +
            "where valueSet.assignment.id = :assignmentId and " +
            "valueSet.configSet.id = :configSetId and " +
            "(cast(:start as timestamp) is null or valueSet.startDateTime > cast(:start as timestamp)) and " +
            "(cast(:end as timestamp) is null or valueSet.endDateTime < cast(:end as timestamp))")
    Stream<AbstractAggregateKpiValueSet> streamValuesInIntervalStartExclEndExcl(
            @Param("assignmentId") final Long assignmentId,
            @Param("configSetId") final Long configSetId,
            @Param("start") final OffsetDateTime start,
            @Param("end") final OffsetDateTime end,
            Pageable pageable);

    /**
     * Earliest start and latest end among sets strictly inside the interval, with the same strict
     * bounds as the query above; when no set matches, both aggregates are null.
     */
    @Query("select min(valueSet.startDateTime), max(valueSet.endDateTime) from AbstractAggregateKpiValueSet valueSet " +
            "where valueSet.assignment.id = :assignmentId and " +
            "valueSet.configSet.id = :configSetId and " +
            "(cast(:start as timestamp) is null or valueSet.startDateTime > cast(:start as timestamp)) and " +
            "(cast(:end as timestamp) is null or valueSet.endDateTime < cast(:end as timestamp))")
    Object[] getAggregatedValueForInterval(
            @Param("assignmentId") final Long assignmentId,
            @Param("configSetId") final Long configSetId,
            @Param("start") final OffsetDateTime start,
            @Param("end") final OffsetDateTime end);

    /**
     * Counts with inclusive bounds, so it matches what streamValuesInIntervalStartInclEndIncl
     * returns for the same arguments without paging.
     */
    @Query("select count(valueSet) from AbstractAggregateKpiValueSet valueSet " +
            "where valueSet.assignment.id = :assignmentId and " +
            "valueSet.configSet.id = :configSetId and " +
            "(cast(:start as timestamp) is null or valueSet.startDateTime >= cast(:start as timestamp)) and " +
            "(cast(:end as timestamp) is null or valueSet.endDateTime <= cast(:end as timestamp)) ")
    long countValuesInInterval(
            @Param("assignmentId") final Long assignmentId,
            @Param("configSetId") final Long configSetId,
            @Param("start") final OffsetDateTime start,
            @Param("end") final OffsetDateTime end);




    /**
     * Derived query; the sort decides which set comes first, for example descending by start gives
     * the latest one, and an empty Optional means no set exists.
     */
    Optional<AbstractAggregateKpiValueSet> findFirstByAssignmentIdAndConfigSetId(final Long assignmentId, final Long configSetId,
                                                                               Sort sort);

}
