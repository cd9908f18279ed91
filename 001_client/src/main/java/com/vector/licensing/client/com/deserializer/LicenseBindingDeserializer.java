/*
 * Jackson deserializer that maps the string form of a JSON value to a LicenseBinding through
 * LicenseBinding.byName.
 */
package com.vector.licensing.client.com.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.vector.licensing.client.model.LicenseBinding;

import java.io.IOException;

/**
 * <p>
 * Custom deserializer for license binding.
 * </p>
 *
 */
public class LicenseBindingDeserializer extends StdDeserializer<LicenseBinding> {

    protected LicenseBindingDeserializer() {
        // The cast selects the Class overload of the StdDeserializer constructor, which a bare
        // null would leave ambiguous; no value class is recorded.
        super((Class<?>) null);
    }

    @Override
    public LicenseBinding deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        final String valueAsString = p.getValueAsString();
        final LicenseBinding result = LicenseBinding.byName(valueAsString);
        return result;
    }

}
