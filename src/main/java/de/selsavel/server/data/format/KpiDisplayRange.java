/*
 * Result of the display range computation: normalized split positions plus the real minimum and
 * maximum they are relative to.
 */
package de.selsavel.server.data.format;

public class KpiDisplayRange {
	private Float[] normalizedRangeSplits;
	private double minRange;
	private double maxRange;

	public KpiDisplayRange(Float[] normalizedRangeSplits, double minRange, double maxRange) {
		super();
		this.normalizedRangeSplits = normalizedRangeSplits;
		// Equal bounds are accepted; the array is stored and returned as the same reference, not
		// copied.
		if (minRange > maxRange) {
			throw new IllegalArgumentException("Minimum cannot be greater than maximum");
		}
		this.minRange = minRange;
		this.maxRange = maxRange;
	}

	public Float[] getNormalizedRangeSplits() {
		return normalizedRangeSplits;
	}

	public double getMinimumRange() {
		return minRange;
	}

	public double getMaximumRange() {
		return maxRange;
	}
}
