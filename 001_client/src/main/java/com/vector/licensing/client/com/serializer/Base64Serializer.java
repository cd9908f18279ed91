/*
 * Jackson serializer that turns a text into the Base64 form of its UTF-8 bytes.
 */
package com.vector.licensing.client.com.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Writes the text as a Base64 encoded JSON string of its UTF-8 bytes.
 */
public class Base64Serializer extends StdSerializer<String> {

    private static final long serialVersionUID = -5482617339077230186L;

    public Base64Serializer() {
        this(null);
    }

    protected Base64Serializer(Class<String> t) {
        super(t);
    }

    @Override
    public void serialize(final String value, final JsonGenerator gen, final SerializerProvider provider)
        throws IOException {
        // Jackson writes null values itself without calling this, so value is non-null here; "hi"
        // becomes "aGk=".
        gen.writeString(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
    }

}
