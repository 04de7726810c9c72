/*
 * Converts between a field's LocalDateTime and a ZonedDateTime model value. Local values are read
 * as client-zone times through DateTools, and null becomes the current time. Any DateTools
 * exception falls back to the server-zone current time or to UTC.
 */
package de.selsavel.server.tools;

import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import tools.DateTools;

public class ClientTimeConverter implements Converter<LocalDateTime, ZonedDateTime> {

    @Override
    public Result<ZonedDateTime> convertToModel(final LocalDateTime localDateTime, final ValueContext valueContext) {
        if (localDateTime == null) {
            try {
                return Result.ok(DateTools.clientNow());
            } catch (final Exception e) {
                return Result.ok(ZonedDateTime.now());
            }
        }

        try {
            return Result.ok(DateTools.asClientTime(localDateTime));
        } catch (final Exception e) {
            // UTC has no gaps or overlaps, so the null preferred offset never matters; 10:00
            // becomes 10:00 UTC.
            return Result.ok(ZonedDateTime.ofLocal(localDateTime, ZoneId.of("UTC"), null));
        }
    }

    @Override
    public LocalDateTime convertToPresentation(final ZonedDateTime zonedDateTime, final ValueContext valueContext) {
        if (zonedDateTime == null) {
            try {
                return DateTools.toClientLocalTime(DateTools.clientNow());
            } catch (final Exception e) {
                return LocalDateTime.now();
            }
        }
        // On failure the zoned value's own local fields are returned unconverted, so 10:00+02:00
        // gives 10:00.
        try {
            return DateTools.toClientLocalTime(zonedDateTime);
        } catch (final Exception e) {
            return zonedDateTime.toLocalDateTime();
        }
    }

    public LocalDateTime convertToClientsLocalDateTime(final ZonedDateTime zonedDateTime) {
        return convertToPresentation(zonedDateTime, null);
    }

    public ZonedDateTime convertToClientsZonedDateTime(final LocalDateTime localDateTime) {
        // Every branch of convertToModel yields Result.ok, so the RuntimeException is not raised
        // from here.
        return convertToModel(localDateTime, null).getOrThrow(message -> new RuntimeException(message));
    }
}
