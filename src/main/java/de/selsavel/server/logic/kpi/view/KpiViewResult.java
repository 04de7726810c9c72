/*
 * Immutable holder that pairs a KPI key with an untyped value and an optional timestamp, as
 * returned by the KPI view streams.
 */
package de.selsavel.server.logic.kpi.view;

import java.time.temporal.Temporal;
import java.util.Objects;

public class KpiViewResult {

	private final String kpi;
	private final Temporal timestamp;
	private final Object result;

	public KpiViewResult(String kpi, Object result) {
		this.kpi = kpi;
		this.result = result;
		// Results built with this constructor report null from getTimestamp.
		timestamp = null;
	}

	public KpiViewResult(String kpi, Object result, Temporal timestamp) {
		this.kpi = kpi;
		this.result = result;
		this.timestamp = timestamp;
	}

	public String getKpi() {
		return kpi;
	}

	public Object getValue() {
		return result;
	}

	/**
	 * Only clazz is checked, and only for null; the cast is erased, so a mismatched type fails
	 * with ClassCastException where the caller uses the value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValueAs(Class<T> clazz) {
		Objects.requireNonNull(clazz);
		return (T) result;
	}
	
	public Temporal getTimestamp() {
		return timestamp;
	}
}
