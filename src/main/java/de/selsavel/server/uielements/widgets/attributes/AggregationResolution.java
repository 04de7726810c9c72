package de.selsavel.server.uielements.widgets.attributes;

import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

/**
 * Available TimeUnits
 * 
 *
 */
public enum AggregationResolution {
	/**
	 * minutes
	 */
	MINUTES(ChronoUnit.MINUTES, "widget.trendchart.interval.minutes"),
	/**
	 * hours
	 */
	HOURS(ChronoUnit.HOURS, "widget.trendchart.interval.hours"),
	/**
	 * days
	 */
	DAYS(ChronoUnit.DAYS, "widget.trendchart.interval.days");

	private final ChronoUnit interval;
	/**
	 * i18n key
	 */
	private final String i18n;

	/**
	 * Filled once in the static block and keyed by each constant's ChronoUnit, so each unit maps
	 * to exactly one resolution.
	 */
	private static Map<ChronoUnit, AggregationResolution> availableChronoUnits;
	private static AggregationResolution lowestAvailableResolution;
	private static AggregationResolution highestAvailableResolution;

	static {
		// Enum constants are built before this block runs, so values() already returns every
		// constant here.
		availableChronoUnits = new HashMap<>();
		lowestAvailableResolution = highestAvailableResolution = AggregationResolution.MINUTES;
		for (AggregationResolution choice : AggregationResolution.values()) {
			availableChronoUnits.put(choice.getInterval(), choice);
			if (lowestAvailableResolution.getInterval().getDuration().toMillis() < choice.getInterval()
					.getDuration().toMillis()) {
				lowestAvailableResolution = choice;
			}
		}
	}

	AggregationResolution(ChronoUnit interval, String i18n) {
		this.interval = interval;
		this.i18n = i18n;
	}

	/**
	 * 
	 * @return ChronoUnit e.g. minutes, hours, days, ...
	 */
	public ChronoUnit getInterval() {
		return interval;
	}

	/**
	 * 
	 * @return gets i18n key associated with that unit
	 */
	public String getI18n() {
		return i18n;
	}

	/**
	 * 
	 * @param chronoUnit
	 * @return the resolution for a certain time unit
	 */
	public static AggregationResolution getAggregationResolution(ChronoUnit chronoUnit) {
		// Returns null for any ChronoUnit not listed as a constant, such as SECONDS or WEEKS.
		return availableChronoUnits.get(chronoUnit);
	}

	/**
	 * 
	 * @return the lowest available or supported {@link AggregationResolution}
	 */
	public static AggregationResolution getLowestAvailableResolution() {
		return (lowestAvailableResolution);
	}

	/**
	 * 
	 * @return the highest available or supported {@link AggregationResolution}
	 */
	public static AggregationResolution getHighestAvailableResolution() {
		return (highestAvailableResolution);
	}
}
