/*
 * Jackson deserializer that builds a Version from a JSON string through Version.of. Any other
 * token, or text that Version.of rejects with IllegalArgumentException, yields null instead of
 * failing the read.
 */
package com.vector.licensing.client.com.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.vector.licensing.client.model.Version;

import java.io.IOException;

/**
 * Custom deserializer for the Version type.
 *
 */
public class VersionDeserializer extends StdDeserializer<Version> {

    private static final long serialVersionUID = -3316429383686673173L;

    /**
     * Jackson creates deserializers named by class through a public no-argument constructor; this
     * one passes a null value class.
     */
    public VersionDeserializer() {
        this(null);
    }

    protected VersionDeserializer(final Class<?> vc) {
        super(vc);
    }

    @Override
    public Version deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        final JsonToken token = p.getCurrentToken();

        if (token == JsonToken.VALUE_STRING) {
            final String versionString = p.getValueAsString();
            try {
                return Version.of(versionString);
            } catch (final IllegalArgumentException e) {
                return null;
            }
        }

        return null;
    }
}
