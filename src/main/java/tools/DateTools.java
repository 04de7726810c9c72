/*
 * Formats and converts date-time values for the current Vaadin client. Patterns come from the
 * private enum, chosen by the language of the current UI's locale. Conversions use the time zone
 * or offset the browser reported on the current Page, so most methods need a UI or Page bound to
 * the calling thread. Values that carry a zone or offset are shifted to the client zone before
 * formatting, while local values are formatted unchanged.
 */
package tools;

import com.vaadin.server.Page;
import com.vaadin.ui.UI;

import de.selsavel.server.tools.Common;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTools {
	
	private static final Logger logger = LoggerFactory.getLogger(DateTools.class);

	public static String getDatePattern() {
		return DateTimePatterns.fromLocale(getLocale()).getDatePattern();
	}

	public static String getTimePattern() {
		return DateTimePatterns.fromLocale(getLocale()).getTimePattern();
	}

	public static String getShortDateTimePattern() {
		return DateTimePatterns.fromLocale(getLocale()).getShortDateTimePattern();
	}

	public static String getLongDateTimePattern() {
		return DateTimePatterns.fromLocale(getLocale()).getLongDateTimePattern();
	}

	/**
	 * A new formatter is built on each call, so the locale of whichever UI is current at call time
	 * is applied.
	 */
	public static DateTimeFormatter getFormat(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).withLocale(getLocale());
	}

	public static DateTimeFormatter getDateFormat() {
		return DateTimeFormatter.ofPattern(getDatePattern()).withLocale(getLocale());
	}

	public static DateTimeFormatter getTimeFormat() {
		return DateTimeFormatter.ofPattern(getTimePattern()).withLocale(getLocale());
	}

	public static DateTimeFormatter getShortDateTimeFormat() {
		return DateTimeFormatter.ofPattern(getShortDateTimePattern()).withLocale(getLocale());
	}

	public static DateTimeFormatter getLongDateTimeFormat() {
		return DateTimeFormatter.ofPattern(getLongDateTimePattern()).withLocale(getLocale());
	}

	public static String getClientLongDateTime() {

		// The browser's reported current date is used rather than the server clock, then placed in
		// the browser's zone before formatting.
		Date clientDate = Page.getCurrent().getWebBrowser().getCurrentDate();

		String clientTimeZone = Page.getCurrent().getWebBrowser().getTimeZoneId();

		ZonedDateTime clientDateTime = ZonedDateTime.ofInstant(clientDate.toInstant(), ZoneId.of(clientTimeZone));
		return getLongDateTimeFormat().format(clientDateTime);

	}

	public static String getClientShortDateTime() {

		Date clientDate = Page.getCurrent().getWebBrowser().getCurrentDate();

		String clientTimeZone = Page.getCurrent().getWebBrowser().getTimeZoneId();

		ZonedDateTime clientDateTime = ZonedDateTime.ofInstant(clientDate.toInstant(), ZoneId.of(clientTimeZone));
		return getShortDateTimeFormat().format(clientDateTime);
	}

	public static String formatClientShortTime(Temporal dt) {
		if (dt == null) {
			return "";
		}

		// Only ZonedDateTime and OffsetDateTime carry an instant to shift; a LocalDateTime or
		// LocalTime is formatted exactly as given.
		if (dt instanceof ZonedDateTime || dt instanceof OffsetDateTime) {
			dt = toClientTime(dt);
		}

		return getTimeFormat().format(dt);
	}

	public static String formatClientDateTime(Temporal dt, String pattern) {
		if (dt == null) {
			return "";
		}

		if (dt instanceof ZonedDateTime || dt instanceof OffsetDateTime) {
			dt = toClientTime(dt);
		}

		return getFormat(pattern).format(dt);
	}

	public static String formatClientShortDateTime(Temporal dt) {
		if (dt == null) {
			return "";
		}

		if (dt instanceof ZonedDateTime || dt instanceof OffsetDateTime) {
			dt = toClientTime(dt);
		}

		return getShortDateTimeFormat().format(dt);
	}

	public static String formatClientLongDateTime(Temporal dt) {
		if (dt == null) {
			return "";
		}

		if (dt instanceof ZonedDateTime || dt instanceof OffsetDateTime) {
			dt = toClientTime(dt);
		}

		return getLongDateTimeFormat().format(dt);
	}

	protected static Locale getLocale() {
		return UI.getCurrent().getLocale();
	}

	public static ZonedDateTime toClientTime(Temporal zdt) {
		Objects.requireNonNull(zdt);
		String clientTZ = Page.getCurrent().getWebBrowser().getTimeZoneId();
		// ZonedDateTime.from accepts only temporals with a zone or offset, so passing a
		// LocalDateTime throws DateTimeException.
		return ZonedDateTime.from(zdt).withZoneSameInstant(ZoneId.of(clientTZ));
    }

	/**
	 * Get the client time zone id, as reported by the browser.
	 */
	public static String getClientTimeZoneId() {
		return Page.getCurrent().getWebBrowser().getTimeZoneId();
	}
	
	/**
	 * The time zone offset (in milli seconds!) of the user, as reported by the browser.
	 */
	public static int getClientTimeZoneOffset() {
		return Page.getCurrent().getWebBrowser().getTimezoneOffset();
	}
	
	/**
	 * the {@link ZoneId} of the user's time zone, as reported by the browser.
	 */
	public static ZoneId getClientTimeZone() {
		return ZoneId.of(getClientTimeZoneId());
	}
	
	public static LocalDateTime toClientLocalTime(ZonedDateTime zoned) {
		Objects.requireNonNull(zoned);
		return zoned.withZoneSameInstant(getClientTimeZone()).toLocalDateTime();
	}
	
	public static LocalDateTime toClientLocalTime(OffsetDateTime offsetTime) {
		Objects.requireNonNull(offsetTime);
		
		// the client returns the TimeZone offset in milliseconds which has to be converted to seconds to be accepted by ZoneOffset
		ZoneOffset offsetSecs = ZoneOffset.ofTotalSeconds(getClientTimeZoneOffset()/1000);
		// Example: a reported offset of 3600000 ms becomes 3600 s, so an instant at 10:00Z turns
		// into local 11:00.
		return offsetTime.withOffsetSameInstant(offsetSecs).toLocalDateTime();
	}
	
	public static ZonedDateTime asClientTime(LocalDateTime value) {
		// Attaches the client zone without shifting the clock time, so 08:00 stays 08:00 in that
		// zone; in a daylight-saving gap ZonedDateTime.of moves the time forward.
		return ZonedDateTime.of(value, getClientTimeZone());
	}
	
	public static LocalDateTime offsetDateTimeToClientLocalDateTime(OffsetDateTime value) {
		// The zone's rules are applied at the value's own instant, so each value gets the offset
		// valid at that moment.
		return LocalDateTime.ofInstant(value.toInstant(), getClientTimeZone());
	}
	
	/**
	 * Example: for a Europe/Berlin client, 12:00 UTC becomes 14:00 when today is in summer and
	 * 13:00 in winter, because today's date decides the offset.
	 */
	public static LocalTime utcLocalTimeToClientTime(LocalTime utcTime) {
		// utcTime is in UTC but LocalTime doesn't contain any reference to timezones
		// we need to make it concrete by combining this with today's date
		return ZonedDateTime.of(LocalDateTime.of(LocalDate.now(), utcTime), Common.UTC_ZONE)
				// because it's in UTC, we now need to shift it into the user specified time zone
				.withZoneSameInstant(getClientTimeZone())
				.toLocalTime();
	}
	
	public static LocalTime clientTimeToUtcLocalTime(LocalTime clientTime) {
		// Reverse of utcLocalTimeToClientTime, also anchored to today's date: a Berlin client's
		// 14:00 on a summer day gives 12:00 UTC.
		return utcZoneFromClientTime(LocalDateTime.of(LocalDate.now(), clientTime)).toLocalTime();
	}
	
	public static ZonedDateTime utcZoneFromClientTime(LocalDateTime value) {
		return asClientTime(value).withZoneSameInstant(Common.UTC_ZONE);
	}
	
	public static OffsetDateTime utcOffsetFromClientTime(LocalDateTime time) {
		return utcZoneFromClientTime(time).toOffsetDateTime();
	}

	public static ZonedDateTime clientNow() {
		return ZonedDateTime.now(getClientTimeZone());
	}

	public static String toHighcharts(String javaDatePattern) {

		// Plain case-sensitive text replacement in this order, so MM (month) and mm (minute) stay
		// distinct: dd.MM.yy HH:mm becomes %d.%m.%y %H:%M, and hh:mm a becomes %I:%M %p. Any
		// letter a, even in literal text, becomes %p.
		return javaDatePattern.replace("dd", "%d").replace("MM", "%m").replace("yy", "%y").replace("HH", "%H").replace("hh", "%I").replace("mm", "%M").replace("ss", "%S").replace("a", "%p");
	}
	
	public static Temporal stringToDateTime(String date) {
		if (date == null || date.isBlank()) {
			return null;
		}
		
		// Formats are tried in turn. ISO text with a zone or offset gives a ZonedDateTime, ISO
		// text without one gives a LocalDateTime, and the JDBC timestamp form with a space
		// separator also gives a LocalDateTime.
		try {
			return ZonedDateTime.parse(date);
		} catch (DateTimeParseException e) {
			try {
				return LocalDateTime.parse(date);
			} catch (DateTimeParseException e1) {
				try {
					return Timestamp.valueOf(date).toLocalDateTime();
				} catch (IllegalArgumentException e2) {
					// Only the first parse error is logged, and the method then returns null just
					// as it does for blank input.
					logger.error("couldn't parse date", e);
				}
			}
		}
		
		return null;
	}

	private enum DateTimePatterns {
		/**
		 * DE uses 24-hour time; US uses 12-hour time with an AM/PM marker.
		 */
		DE(Locale.GERMANY, "dd.MM.yy", "HH:mm", "dd.MM.yy HH:mm", "dd.MM.yy HH:mm:ss"), US(Locale.US, "yy-MM-dd", "hh:mm a", "yy-MM-dd hh:mm a", "yy-MM-dd hh:mm:ss a");

		private final Locale locale;
		private final String datePattern;
		private final String timePattern;
		private final String shortDateTimePattern;
		private final String longDateTimePattern;

		DateTimePatterns(Locale locale, String datePattern, String timePattern, String shortDateTimePattern, String longDateTimePattern) {
			this.locale = locale;
			this.datePattern = datePattern;
			this.timePattern = timePattern;
			this.shortDateTimePattern = shortDateTimePattern;
			this.longDateTimePattern = longDateTimePattern;
		}

		public static DateTimePatterns fromLocale(Locale locale) {
			// Matches on language only, so any German locale such as de_AT gets the DE patterns,
			// and every language without an entry falls back to US.
			return Stream.of(values()).filter(pattern -> pattern.locale.getLanguage().equals(locale.getLanguage())).findAny().orElse(US);
		}

		public String getDatePattern() {
			return datePattern;
		}

		public String getTimePattern() {
			return timePattern;
		}

		public String getShortDateTimePattern() {
			return shortDateTimePattern;
		}

		public String getLongDateTimePattern() {
			return longDateTimePattern;
		}
	}

}
