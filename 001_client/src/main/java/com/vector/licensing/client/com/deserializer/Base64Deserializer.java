package com.vector.licensing.client.com.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads a Base64 encoded JSON string and returns the decoded text (UTF-8).
 */
public class Base64Deserializer extends StdDeserializer<String> {

    private static final long serialVersionUID = 2609271315724806563L;

    public Base64Deserializer() {
        this(null);
    }

    protected Base64Deserializer(final Class<String> t) {
        super(t);
    }

    @Override
    public String deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        // Jackson handles JSON null itself; a non-scalar token reaches here as null and gives null.
        final String encoded = p.getValueAsString();
        if (encoded == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
