/*
 * Jackson deserializer that maps the string form of a JSON value to a ContainerType through
 * ContainerType.byName.
 */
package com.vector.licensing.client.com.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.vector.licensing.client.model.ContainerType;

import java.io.IOException;

/**
 * <p>
 * Custom deserializer for container type.
 * </p>
 *
 */
public class ContainerTypeDeserializer extends StdDeserializer<ContainerType> {

    protected ContainerTypeDeserializer() {
        // The cast selects the Class overload of the StdDeserializer constructor, which a bare
        // null would leave ambiguous; no value class is recorded.
        super((Class<?>) null);
    }

    @Override
    public ContainerType deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        return ContainerType.byName(p.getValueAsString());
    }
}
