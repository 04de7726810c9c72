/*
 * Vaadin converter between the LocalDateTime shown in a field and an OffsetDateTime model value,
 * reading times in the client's zone through DateTools. Null input becomes the current time. Every
 * path returns a value, falling back to server time or UTC when DateTools throws.
 */
package de.selsavel.server.tools;

import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import tools.DateTools;

public class ClientOffsetDateTimeConverter implements Converter<LocalDateTime, OffsetDateTime> {
    @Override
    public Result<OffsetDateTime> convertToModel(final LocalDateTime localDateTime, final ValueContext valueContext) {
        if (localDateTime == null) {
            try {
                return Result.ok(DateTools.clientNow().toOffsetDateTime());
            } catch (final Exception e) {
                return Result.ok(OffsetDateTime.now());
            }
        }
        try {
            return Result.ok(DateTools.asClientTime(localDateTime).toOffsetDateTime());
        } catch (final Exception e) {
            // The fallback treats the local time as UTC, so 10:00 becomes 10:00Z.
            return Result.ok(OffsetDateTime.of(localDateTime, ZoneOffset.UTC));
        }
    }

    @Override
    public LocalDateTime convertToPresentation(final OffsetDateTime offsetDateTime, final ValueContext valueContext) {
        if (offsetDateTime == null) {
            try {
                return DateTools.toClientLocalTime(DateTools.clientNow());
            } catch (final Exception e) {
                return LocalDateTime.now();
            }
        }
        try {
            return DateTools.toClientLocalTime(offsetDateTime);
        } catch (final Exception e) {
            return offsetDateTime.toLocalDateTime();
        }
    }

    /**
     * Both helpers pass a null ValueContext, which the overridden methods never read.
     */
    public LocalDateTime convertToClientsLocalDateTime(final OffsetDateTime offsetDateTime) {
        return convertToPresentation(offsetDateTime, null);
    }

    public OffsetDateTime convertToClientsOffsetDateTime(final LocalDateTime localDateTime) {
        // convertToModel returns Result.ok on every path, so getOrThrow here does not throw.
        return convertToModel(localDateTime, null).getOrThrow(message -> new RuntimeException(message));
    }
}
