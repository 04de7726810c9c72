/*
 * Units for event cycles, each pairing a key string with the matching java.time ChronoUnit from
 * YEARS down to SECONDS.
 */
package de.selsavel.server.types;

import java.time.temporal.ChronoUnit;

public enum EventCycleUnit {
    YEAR("eventcycle.year", ChronoUnit.YEARS),
    MONTH("eventcycle.month", ChronoUnit.MONTHS),
    WEEK("eventcycle.week", ChronoUnit.WEEKS),
    DAY("eventcycle.day", ChronoUnit.DAYS),
    HOUR("eventcycle.hour", ChronoUnit.HOURS),
    MINUTE("eventcycle.minute", ChronoUnit.MINUTES),
    SECOND("eventcycle.second", ChronoUnit.SECONDS);

    private final String key;
    private final ChronoUnit chronoUnit;

    EventCycleUnit(String key, ChronoUnit chronoUnit) {
        this.key = key;
        this.chronoUnit = chronoUnit;
    }

    public String getKey() {
        return key;
    }

    /**
     * ChronoUnit treats MONTHS and YEARS as estimated durations, while WEEKS and shorter units are
     * treated as exact durations.
     */
    public ChronoUnit getChronoUnit() {
        return chronoUnit;
    }
}
