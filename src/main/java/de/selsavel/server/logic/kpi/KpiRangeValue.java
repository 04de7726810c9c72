/*
 * Pairs a value with the KpiRange it belongs to; both are set only by the constructor.
 */
package de.selsavel.server.logic.kpi;

public class KpiRangeValue<T> {

	private KpiRange range;
	private T value;

	public KpiRangeValue(T value, KpiRange range) {
		this.value = value;
		this.range = range;
	}

	public KpiRange getRange() {
		return range;
	}

	public T getValue() {
		return value;
	}
}
