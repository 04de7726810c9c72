/*
 * Reads aggregated KPI value sets for one assignment and configuration set from the repository and
 * maps them to DTOs. The ascending and descending helpers forward to streamValuesInInterval. That
 * method picks one of four repository queries from the two inclusive flags and sorts by start
 * time. Newest and oldest lookups take the first row under a start-time sort. Bucketed aggregation
 * turns raw start/end tuples into DTOs and inserts placeholder DTOs where consecutive buckets
 * leave a gap. The only state is the injected repository, so the service holds no data between
 * calls.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.dtos.AbstractAggregateDTO;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.mass.jpa.repositories.AbstractAggregateValueRepository;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Methods to retrieve measurement result data values.
 *
 */
@Service
public class AbstractAggregateValueService {
    
    private final AbstractAggregateValueRepository aggregateRepository;

    @Autowired
    public AbstractAggregateValueService(AbstractAggregateValueRepository aggregateRepository) {
        this.aggregateRepository = aggregateRepository;
    }
    
    public Stream<AbstractAggregateDTO> streamValuesDescendingFromDate(EntityId<KpiToAssetAssignmentEntity> assignmentId,
            EntityId<ConfigurationSet> configSetId,
            Optional<OffsetDateTime> startDateTime,
            Optional<OffsetDateTime> endDateTime,
            int maxResults,
            boolean inclusiveEnd) {
        // The start bound is always inclusive here and the sort is descending; the caller only
        // chooses whether the end bound is inclusive.
        return streamValuesInInterval(assignmentId,
                configSetId,
                startDateTime,
                endDateTime,
                maxResults,
                true,
                inclusiveEnd,
                false);
    }
    
    public Stream<AbstractAggregateDTO> streamValuesAscendingFromDate(EntityId<KpiToAssetAssignmentEntity> assignmentId,
            EntityId<ConfigurationSet> configSetId,
            Optional<OffsetDateTime> startDateTime,
            Optional<OffsetDateTime> endDateTime,
            int maxResults,
            boolean inclusiveStart) {
        // Mirror of the descending helper: the end bound is always inclusive and the sort is
        // ascending, while the caller chooses inclusiveStart.
        return streamValuesInInterval(assignmentId,
                configSetId,
                startDateTime,
                endDateTime,
                maxResults,
                inclusiveStart,
                true,
                true);
    }
    
    public Optional<AbstractAggregateDTO> getNewestValue(EntityId<KpiToAssetAssignmentEntity> assignmentId,
            EntityId<ConfigurationSet> configSetId) {
        // Sorting by start time descending and taking the first match yields the most recent set;
        // the result is empty when no set exists for the pair.
        return aggregateRepository
                .findFirstByAssignmentIdAndConfigSetId(assignmentId.getId(),
                        configSetId.getId(),
                        Sort.sort(AbstractAggregateKpiValueSet.class)
                                .by(AbstractAggregateKpiValueSet::getStartDateTime)
                                .descending())
                .map(this::toDTO);
    }
    
    public Optional<AbstractAggregateDTO> getOldestValue(EntityId<KpiToAssetAssignmentEntity> assignmentId,
            EntityId<ConfigurationSet> configSetId) {
        // Same lookup as getNewestValue but sorted ascending, so the first match is the earliest
        // set by start time.
        return aggregateRepository
                .findFirstByAssignmentIdAndConfigSetId(assignmentId.getId(),
                        configSetId.getId(),
                        Sort.sort(AbstractAggregateKpiValueSet.class)
                                .by(AbstractAggregateKpiValueSet::getStartDateTime)
                                .ascending())
                .map(this::toDTO);
    }
    
    /**
     * Returns the result values for a given assignment within a timespan, at most maxResults of them.
     * Returned values will be sorted by start time according to the parameter isAscending.
     * 
     * @param optStartDateTime The start time of the interval. If empty, the interval is open at the start.
     * @param optEndDateTime The end time of the interval. If empty, the interval is open at the end.
     * @param inclusiveStart If true, will include all entries with startDateTime same as the interval start.
     * @param inclusiveEnd If true, will include all entries with startDateTime same as the interval end.
     */
    public Stream<AbstractAggregateDTO> streamValuesInInterval(EntityId<KpiToAssetAssignmentEntity> assignmentId, 
            EntityId<ConfigurationSet> configSetId, 
            Optional<OffsetDateTime> optStartDateTime,
            Optional<OffsetDateTime> optEndDateTime, 
            int maxResults,
            boolean inclusiveStart,
            boolean inclusiveEnd,
            boolean isAscending) {
        Objects.requireNonNull(assignmentId);
        Objects.requireNonNull(configSetId);

        // An empty Optional becomes null, which the javadoc above documents as an open end of the
        // interval.
        OffsetDateTime start = optStartDateTime.orElse(null);
        OffsetDateTime end = optEndDateTime.orElse(null);
        Sort.TypedSort<OffsetDateTime> sortByStartTime = Sort.sort(AbstractAggregateKpiValueSet.class).by(AbstractAggregateKpiValueSet::getStartDateTime);
        Sort sort = isAscending ? sortByStartTime.ascending() : sortByStartTime.descending();
        // Each combination of the two flags maps to its own query; for example, inclusiveStart
        // true and inclusiveEnd false selects StartInclEndExcl. PageRequest.of(0, maxResults,
        // sort) fetches only the first page, and Spring rejects a maxResults below 1.
        if(inclusiveStart && inclusiveEnd) {
            return aggregateRepository
                    .streamValuesInIntervalStartInclEndIncl(assignmentId.getId(), configSetId.getId(), start, end, PageRequest.of(0, maxResults, sort))
                    .map(this::toDTO);
        } else if(inclusiveStart) {
            return aggregateRepository
                    .streamValuesInIntervalStartInclEndExcl(assignmentId.getId(), configSetId.getId(), start, end, PageRequest.of(0, maxResults, sort))
                    .map(this::toDTO);
        } else if(inclusiveEnd) {
            return aggregateRepository
                    .streamValuesInIntervalStartExclEndIncl(assignmentId.getId(), configSetId.getId(), start, end, PageRequest.of(0, maxResults, sort))
                    .map(this::toDTO);
        } else {
            return aggregateRepository
                    .streamValuesInIntervalStartExclEndExcl(assignmentId.getId(), configSetId.getId(), start, end, PageRequest.of(0, maxResults, sort))
                    .map(this::toDTO);
        }
    }
    
    public long getCountInInterval(EntityId<KpiToAssetAssignmentEntity> assignmentId, 
            EntityId<ConfigurationSet> configSetId, 
            Optional<OffsetDateTime> optStartDateTime,
            Optional<OffsetDateTime> optEndDateTime) {
        OffsetDateTime start = optStartDateTime.orElse(null);
        OffsetDateTime end = optEndDateTime.orElse(null);
        // Unlike the streaming method, ids are not checked up front, so a null id fails at getId()
        // with a NullPointerException.
        return aggregateRepository.countValuesInInterval(assignmentId.getId(), configSetId.getId(), start, end);
    }
    
    public Optional<AbstractAggregateDTO> getAggregatedValueForInterval(EntityId<KpiToAssetAssignmentEntity> assignmentId, 
            EntityId<ConfigurationSet> configSetId, 
            Optional<OffsetDateTime> optStartDateTime,
            Optional<OffsetDateTime> optEndDateTime) {
        OffsetDateTime start = optStartDateTime.orElse(null);
        OffsetDateTime end = optEndDateTime.orElse(null);
        
        // The repository result holds one row, and that row is itself a tuple of start and end. A
        // null first column is treated as no values in the interval.
        Object[] aggregateTuple = (Object[]) aggregateRepository.getAggregatedValueForInterval(assignmentId.getId(), configSetId.getId(), start, end)[0];
        if(aggregateTuple[0] == null) {
            return Optional.empty();
        }
        return Optional.of(createDTOfromDBTuple(aggregateTuple, assignmentId, configSetId));
    }
    
    public Stream<AbstractAggregateDTO> streamAggregatedValuesInIntervals(EntityId<KpiToAssetAssignmentEntity> assignmentId, 
            EntityId<ConfigurationSet> configSetId, 
            Optional<OffsetDateTime> optStartDateTime,
            Optional<OffsetDateTime> optEndDateTime, 
            ChronoUnit aggregationInterval,
            int maxResults,
            boolean isAscending) {
        Objects.requireNonNull(assignmentId);
        Objects.requireNonNull(configSetId);
        
        // Each raw row carries its bucket start at index 0 and its end at index 1, and the rows
        // feed the gap check below.
        Vector<Object[]> rawResults = aggregateRepository
                .streamAggregatedValuesInInterval(assignmentId.getId(), configSetId.getId(), optStartDateTime, optEndDateTime, aggregationInterval, maxResults, isAscending);
        ArrayList<AbstractAggregateDTO> results = new ArrayList<>();
        if(rawResults != null && !rawResults.isEmpty()) {
            // The first row is added without any gap check because it has no predecessor.
            results.add(createDTOfromDBTuple(rawResults.firstElement(), assignmentId, configSetId));
            for(int i = 1; i < rawResults.size(); i++) {
                OffsetDateTime currentRawResultStartTime = (OffsetDateTime)rawResults.get(i)[0];
                OffsetDateTime predecessorRawResultEndTime = (OffsetDateTime)rawResults.get(i-1)[1];
                // check the time delta between this and the last time interval, and add an empty entry if necessary
                Duration distance = Duration.between(predecessorRawResultEndTime, currentRawResultStartTime);
                // A gap longer than one aggregationInterval unit gets a placeholder covering its
                // middle half. For example, with HOURS, a predecessor ending at 10:00 and a row
                // starting at 14:00 give a 4h distance and a 1h shift, so the placeholder spans
                // 11:00–13:00. Placeholders can make the returned count exceed maxResults.
                if(distance.compareTo(aggregationInterval.getDuration()) > 0) {
                    Duration shiftDistance = distance.dividedBy(4);
                    results.add(createEmptyDTOFromTuple(new Object[] {predecessorRawResultEndTime.plus(shiftDistance), currentRawResultStartTime.minus(shiftDistance)}, assignmentId, configSetId));
                }
                results.add(createDTOfromDBTuple(rawResults.get(i), assignmentId, configSetId));
            }
        }
        return results.stream();
    }
    
    public AbstractAggregateDTO getDTO(EntityId<AbstractAggregateKpiValueSet> setId) {
        Objects.requireNonNull(setId);
        // An id with no stored set raises IllegalArgumentException rather than returning empty.
        AbstractAggregateKpiValueSet aggregate = aggregateRepository.findById(setId.getId()).orElseThrow(IllegalArgumentException::new);
        return toDTO(aggregate);
    }
    
    /**
     * Protected hooks so subclasses can change how entities and tuples become DTOs; by default the
     * entity builds its own DTO.
     */
    protected AbstractAggregateDTO toDTO(AbstractAggregateKpiValueSet set) {
        return set.toDTO();
    }
    
    protected AbstractAggregateDTO createDTOfromDBTuple(Object[] tuple, 
            EntityId<KpiToAssetAssignmentEntity> assignmentId, 
            EntityId<ConfigurationSet> configSetId) {
        // The tuple must hold OffsetDateTime values at index 0 (start) and index 1 (end); any
        // other type fails the cast.
        return new AbstractAggregateDTO(assignmentId.getId(), configSetId.getId(), (OffsetDateTime)tuple[0], (OffsetDateTime)tuple[1]);
    }
    
    protected AbstractAggregateDTO createEmptyDTOFromTuple(Object[] tuple, 
            EntityId<KpiToAssetAssignmentEntity> assignmentId, 
            EntityId<ConfigurationSet> configSetId) {
        // By default a gap placeholder is built exactly like a real tuple DTO, so only an override
        // can tell them apart.
        return createDTOfromDBTuple(tuple, assignmentId, configSetId);
    }

}
