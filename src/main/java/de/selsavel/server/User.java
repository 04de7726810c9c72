/*
 * Process-wide holder of the user time zone, read once from the AppConfig key
 * selsavel.usertimezone with Europe/Berlin as the default. It shifts instants between UTC and that
 * zone by the zone's offset in milliseconds.
 */
package de.selsavel.server;

import config.AppConfig;

import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class User {

	private static User instance;

	private TimeZone tz;

	/**
	 * Created on the first call and then reused, so a later change to the config key is not picked
	 * up.
	 */
	public static User get() {
		if (instance == null) {
			instance = new User();
		}
		return instance;
	}

	public User() {
		AppConfig c = AppConfig.get();
		// An unknown zone id makes TimeZone.getTimeZone return GMT, which gives an offset of zero.
		tz = TimeZone.getTimeZone(c.get("selsavel.usertimezone", "Europe/Berlin"));
	}

	private final int getTimezoneOffset(Date toAdjust) {
		return tz.getOffset(toAdjust.getTime());
	}

	/**
	 * The offset is taken at the given instant, so daylight saving applies: in Berlin summer it is
	 * 7,200,000 ms, turning 10:00 UTC into 12:00.
	 */
	public final Date utcToUserTime(Date toAdjust) {
		return new Date(toAdjust.getTime() + getTimezoneOffset(toAdjust));
	}

	public final Date utcToUserTime(DateTime toAdjust) {
		// JodaDate
		return toAdjust.plusMillis(getTimezoneOffset(toAdjust)).toDate();
	}

	private final int getTimezoneOffset(DateTime toAdjust) {
		return getTimezoneOffset(toAdjust.toDate());
	}

	/**
	 * Subtracts the offset looked up at the passed instant; e.g. 12:00 in Berlin summer time gives
	 * 10:00.
	 */
	public Date userTimeToUTC(Date toAdjust) {
		return new Date(toAdjust.getTime() - getTimezoneOffset(toAdjust));
	}
}
