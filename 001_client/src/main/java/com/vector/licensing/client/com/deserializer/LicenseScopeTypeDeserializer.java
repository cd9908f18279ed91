/*
 * Jackson deserializer that maps the string form of a JSON value to a LicenseScopeType through
 * LicenseScopeType.byName.
 */
package com.vector.licensing.client.com.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.vector.licensing.client.model.LicenseScopeType;

import java.io.IOException;

/**
 * <p>
 * Custom deserializer for license scope type.
 * </p>
 *
 */
public class LicenseScopeTypeDeserializer extends StdDeserializer<LicenseScopeType> {

    protected LicenseScopeTypeDeserializer() {
        // The cast selects the Class overload of the StdDeserializer constructor, which a bare
        // null would leave ambiguous.
        super((Class<?>) null);
    }

    @Override
    public LicenseScopeType deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        return LicenseScopeType.byName(p.getValueAsString());
    }

}
