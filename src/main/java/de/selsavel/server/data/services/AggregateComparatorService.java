package de.selsavel.server.data.services;

import de.selsavel.server.data.dtos.AbstractAggregateDTO;

/**
 * Contract for deriving a worst value from an aggregate and building the cached form that
 * compareAggregates ranks.
 */
public interface AggregateComparatorService {
    
    /**
     * Compares two cached values.
     */
    public int compareAggregates(CachedWorstValue set1, CachedWorstValue set2);

    public double getWorstValue(AbstractAggregateDTO newAggregate);

    public CachedWorstValue getCacheableValueSet(AbstractAggregateDTO newAggregate);


}
