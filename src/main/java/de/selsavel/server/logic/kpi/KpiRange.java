/*
 * Pairs a severity of OK, MILD or SEVERE with a range given as a low and a high limit.
 */
package de.selsavel.server.logic.kpi;

import java.util.Arrays;
import java.util.Objects;

public class KpiRange {

	public static class RangeDefinition {
		private double[] vals;

		public RangeDefinition() {
		}

		public RangeDefinition(double[] vals) {
			this.vals = vals;
		}

		public double[] getVals() {
			return vals;
		}

		/**
		 * Accepts only an array of exactly two values and stores a copy, so later changes to the
		 * caller's array leave the range unchanged; the array constructor stores its argument as
		 * given, without these checks.
		 */
		public void setVals(double[] vals) {
			Objects.requireNonNull(vals);
			if (vals.length != 2) {
				throw new IllegalArgumentException();
			}
			this.vals = Arrays.copyOf(vals, 2);
		}
	}

	public enum KpiRangeSeverity {
		OK, MILD, SEVERE
	}

	private RangeDefinition range;
	private KpiRangeSeverity severity;

	public RangeDefinition getRange() {
		return range;
	}

	public KpiRangeSeverity getSeverity() {
		return severity;
	}

	/**
	 * Creates the range definition on first use, then replaces its two values; low and high are
	 * stored in the order given.
	 */
	public void setRange(double low, double high) {
		if (range == null) {
			range = new RangeDefinition();
		}
		range.setVals(new double[] { low, high });
	}

	public KpiRange() {
		// pass
	}

	public KpiRange(KpiRangeSeverity severity, double low, double high) {
		this.severity = severity;
		this.range = new RangeDefinition();
		range.setVals(new double[] { low, high });
	}

}
