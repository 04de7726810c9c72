/*
 * Holds one cached result of CachedWorstKpiValueSetAggregator: the KPI id, the optional latest
 * ranges, the maximum value and the asset name. All fields are final, and equality and hashing
 * cover all four of them.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;

import java.util.Objects;
import java.util.Optional;

/**
 * Currently the service {@link CachedWorstKpiValueSetAggregator} precomputes the value an {@link AggregateValue} has in the best/worst case.
 */  
public class CachedWorstValue {
	
	private final long kpiId;
	private final Optional<KpiRangesEntity> latestRanges;
	private final double maxValue;
	private final String assetName;

	public CachedWorstValue(long kpiId, Optional<KpiRangesEntity> latestRanges, double maxValue, String assetName) {
		this.kpiId = kpiId;
		this.latestRanges = latestRanges;
		this.maxValue = maxValue;
		this.assetName = assetName;
	}

	public long getKpiId() {
		return kpiId;
	}

	public Optional<KpiRangesEntity> getLatestRanges() {
		return latestRanges;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public String getAssetName() {
		return assetName;
	}

	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CachedWorstValue that = (CachedWorstValue) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// the boxed Double that hashCode uses.
		return kpiId == that.kpiId &&
			Double.compare(that.maxValue, maxValue) == 0 &&
			Objects.equals(latestRanges, that.latestRanges) &&
			Objects.equals(assetName, that.assetName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kpiId, latestRanges, maxValue, assetName);
	}

	@Override
	public String toString() {
		return "CachedWorstValue [kpiId=" + kpiId + ", latestRanges=" + latestRanges + ", maxValue=" + maxValue
				+ ", assetName=" + assetName + "]";
	}
}
