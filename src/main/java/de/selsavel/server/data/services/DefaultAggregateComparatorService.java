/*
 * Compares aggregate worst values by default, registered as a Spring service only when no bean of
 * type AggregateComparatorService exists.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.dtos.AbstractAggregateDTO;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnMissingBean(type = "AggregateComparatorService")
public class DefaultAggregateComparatorService implements AggregateComparatorService {

    @Override
    public int compareAggregates(final CachedWorstValue value1, final CachedWorstValue value2) {
        // Orders by maximum value, so a higher maximum counts as larger; Double.compare places NaN
        // above every other value.
        return Double.compare(value1.getMaxValue(), value2.getMaxValue());
    }

    @Override
    public double getWorstValue(final AbstractAggregateDTO aggregateDTO) {
        return 0;
    }

    @Override
    public CachedWorstValue getCacheableValueSet(final AbstractAggregateDTO aggregateDTO) {
        return null;
    }
}
