package de.selsavel.server.data.types;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * A time range from one instant to another, as selected in charts and the measurement calendar.
 */
public class Timespan implements Serializable {

	private static final long serialVersionUID = 2954374112601283675L;

	private final DateTime from;

	private final DateTime to;

	/**
	 * The dates are taken in the default time zone.
	 */
	public Timespan(Date from, Date to) {
		// Null is rejected before conversion, because Joda's DateTime(Object) treats null as the
		// current time.
		this(new DateTime(Objects.requireNonNull(from)), new DateTime(Objects.requireNonNull(to)));
	}

	/**
	 * The order of from and to is not checked, and either one may be later.
	 */
	public Timespan(DateTime from, DateTime to) {
		this.from = Objects.requireNonNull(from);
		this.to = Objects.requireNonNull(to);
	}

	public DateTime getFrom() {
		return from;
	}

	public DateTime getTo() {
		return to;
	}

	/**
	 * The calendar day of the start, in the time zone the start carries.
	 */
	public LocalDate fromToLocalDate() {
		return toLocalDate(from);
	}

	/**
	 * The calendar day of the end, in the time zone the end carries.
	 */
	public LocalDate toToLocalDate() {
		return toLocalDate(to);
	}

	private static LocalDate toLocalDate(DateTime dateTime) {
		// Only the date fields are read, in the DateTime's own zone, so one instant in two zones
		// can give two different days.
		return LocalDate.of(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth());
	}
}
