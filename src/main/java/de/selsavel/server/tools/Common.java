package de.selsavel.server.tools;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Shared time helpers: the server keeps every stored date in UTC.
 */
public final class Common {

	/**
	 * The zone of all stored dates.
	 */
	public static final ZoneOffset UTC_ZONE = ZoneOffset.UTC;

	private Common() {
		// Throwing also stops reflective instantiation, not only plain construction.
		throw new IllegalStateException("static util class");
	}

	/**
	 * The current time in UTC, cut to microseconds, the precision the database columns keep, so a
	 * value reads back equal to what was stored.
	 */
	public static OffsetDateTime utcNow() {
		return OffsetDateTime.now(UTC_ZONE).truncatedTo(ChronoUnit.MICROS);
	}

	/**
	 * The same instant as a JDBC timestamp; null stays null.
	 */
	public static Timestamp asTimestamp(OffsetDateTime dateTime) {
		// Only the instant is kept, so 12:00+02:00 gives the same Timestamp as 10:00Z.
		return dateTime == null ? null : Timestamp.from(dateTime.toInstant());
	}

	/**
	 * The instant of a JDBC timestamp in the UTC zone; null stays null.
	 */
	public static ZonedDateTime timestampAsZonedUtc(Timestamp timestamp) {
		// The result always carries the UTC offset, whatever the JVM default zone is.
		return timestamp == null ? null : timestamp.toInstant().atZone(UTC_ZONE);
	}
}
