package de.selsavel.server.data.services;

import de.selsavel.server.data.dtos.AbstractAggregateDTO;
import de.selsavel.server.data.dtos.IDSAggregateDTO;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.mass.jpa.repositories.KpiToAssetAssignmentRepository;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Ranks IDS aggregates by their maximum value: the higher the maximum, the worse the aggregate.
 * Preferred over the default service, which ranks nothing.
 */
@Service
@Primary
public class IDSAggregateComparatorService implements AggregateComparatorService {

	private final KpiToAssetAssignmentRepository assignmentRepository;

	public IDSAggregateComparatorService(KpiToAssetAssignmentRepository assignmentRepository) {
		this.assignmentRepository = assignmentRepository;
	}

	@Override
	public int compareAggregates(final CachedWorstValue value1, final CachedWorstValue value2) {
		// Ascending by maximum, so a positive result means value1 is worse. Example: 7.0 against
		// 3.0 gives a positive result. Double.compare puts NaN above every number.
		return Double.compare(value1.getMaxValue(), value2.getMaxValue());
	}

	/**
	 * Aggregates without IDS values rank below every IDS aggregate.
	 */
	@Override
	public double getWorstValue(final AbstractAggregateDTO aggregateDTO) {
		if (aggregateDTO instanceof IDSAggregateDTO) {
			return ((IDSAggregateDTO) aggregateDTO).getMaxValue();
		}
		// Two non-IDS aggregates compare as equal, since Double.compare of two negative infinities
		// is zero.
		return Double.NEGATIVE_INFINITY;
	}

	/**
	 * The KPI, its latest ranges and the asset name come from the aggregate's assignment.
	 */
	@Override
	public CachedWorstValue getCacheableValueSet(final AbstractAggregateDTO aggregateDTO) {
		// An assignment id with no stored entity throws, so every cached value refers to an
		// existing assignment.
		final KpiToAssetAssignmentEntity assignment = assignmentRepository.findById(aggregateDTO.getAssignmentId())
				.orElseThrow(IllegalArgumentException::new);
		return new CachedWorstValue(assignment.getKpi().getId(), assignment.getLatestRanges(),
				getWorstValue(aggregateDTO), assignment.getAsset().getDefaultName());
	}
}
