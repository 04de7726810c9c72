package de.selsavel.server.uielements.widgets.attributes;

import java.time.Duration;

/**
 * Configurable aggregation interval
 * 
 */
public enum AggregationInterval {
	/**
	 * last 24 hours
	 */
	LAST24HOURS(Duration.ofHours(24), "widget.trendchart.length.last24Hours", AggregationResolution.MINUTES),
	/**
	 * last 7 days
	 */
	LAST7DAYS(Duration.ofDays(7), "widget.trendchart.length.last7Days", AggregationResolution.HOURS),
	/**
	 * last 30 days
	 */
	LAST30DAYS(Duration.ofDays(30), "widget.trendchart.length.last30Days", AggregationResolution.DAYS),
	/**
	 * full range
	 */
	FULL(null, "widget.trendchart.length.full", AggregationResolution.DAYS),
	/**
	 * user selected range
	 */
	CUSTOM(null, "widget.trendchart.length.custom", null);

	/**
	 * Null for FULL and CUSTOM, so callers must handle a missing duration.
	 */
	private final Duration duration;
	private final String i18n;
	/**
	 * Null for CUSTOM, where the user picks the range and no default resolution applies.
	 */
	private final AggregationResolution defaultResolution;

	AggregationInterval(Duration duration, String i18n, AggregationResolution defaultResolution) {
		this.duration = duration;
		this.i18n = i18n;
		this.defaultResolution = defaultResolution;
	}

	/**
	 * 
	 * @return duration (if available) for a certain aggregation interval
	 */
	public Duration getDuration() {
		// Returns null for FULL and CUSTOM.
		return duration;
	}

	/**
	 * 
	 * @return i18n key for this aggregation interval
	 */
	public String getI18n() {
		return i18n;
	}

	/**
	 * 
	 * @return default {@link AggregationResolution} for a certain {@link AggregationInterval}. E.g. 24h should be
	 *         minutes, 7days should be hours, ...
	 */
	public AggregationResolution getDefaultResolution() {
		return defaultResolution;
	}
}
