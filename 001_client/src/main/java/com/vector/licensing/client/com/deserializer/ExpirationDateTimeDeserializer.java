/*
 * Reads an expiration timestamp from JSON and returns the last second of its calendar day as a
 * LocalDateTime. Only string tokens in ISO offset date-time form are parsed; other tokens and
 * unparseable text yield null instead of an error.
 */
package com.vector.licensing.client.com.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class ExpirationDateTimeDeserializer extends StdDeserializer<LocalDateTime> {

    private static final long serialVersionUID = -8633771061958216558L;

    public ExpirationDateTimeDeserializer() {
        this(null);
    }

    protected ExpirationDateTimeDeserializer(final Class<?> vc) {
        super(vc);
    }

    @Override
    public LocalDateTime deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        final JsonToken token = p.getCurrentToken();

        if (token == JsonToken.VALUE_STRING) {
            final String dateTime = p.getValueAsString();

            if (dateTime != null) {
                final DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
                try {
                    final ZonedDateTime parsed = ZonedDateTime.parse(dateTime, formatter);
                    // The day is taken in the string's own offset, not converted to the local
                    // zone, and the time is forced to 23:59:59, so a value ending in T10:00+01:00
                    // becomes that same day at 23:59:59.
                    return LocalDateTime.of(parsed.getYear(), parsed.getMonth(), parsed.getDayOfMonth(), 23, 59, 59);
                } catch (final DateTimeParseException e) {
                    return null;
                }
            }
        }

        return null;
    }
}
