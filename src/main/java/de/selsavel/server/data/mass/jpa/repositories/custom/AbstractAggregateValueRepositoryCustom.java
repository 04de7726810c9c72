package de.selsavel.server.data.mass.jpa.repositories.custom;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.Vector;

/**
 * Custom repository query that groups aggregate value sets into calendar buckets of a chosen
 * ChronoUnit.
 */
public interface AbstractAggregateValueRepositoryCustom {

    /**
     * Calculate aggregation of the values.
     *
     * @param assignmentId            assignment id
     * @param configSetId             config set id
     * @param optStartDateTime        start date time
     * @param optEndDateTime          end date time
     * @param aggregationInterval     chrono unit of the aggregation interval
     * @param maxResults              maximum number of results to be returned
     * @param ascendingOrder          if the result is sorted ascending
     * @return vector where each entry contains [startDate, endDate]
     */
    Vector<Object[]> streamAggregatedValuesInInterval(Long assignmentId, Long configSetId,
                                                      Optional<OffsetDateTime> optStartDateTime,
                                                      Optional<OffsetDateTime> optEndDateTime,
                                                      ChronoUnit aggregationInterval,
                                                      int maxResults,
                                                      boolean ascendingOrder);

}
