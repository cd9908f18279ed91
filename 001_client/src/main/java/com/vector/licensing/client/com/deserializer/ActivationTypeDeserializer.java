/*
 * Jackson deserializer that turns the string form of a JSON value into an EActivationType by
 * passing it to EActivationType.getActivationType.
 */
package com.vector.licensing.client.com.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.vector.licensing.client.model.EActivationType;

import java.io.IOException;

/**
 * <p>
 * Custom deserializer for activation type.
 * </p>
 *
 */
public class ActivationTypeDeserializer extends StdDeserializer<EActivationType> {

    private static final long serialVersionUID = 83244599895274007L;

    /**
     * Jackson creates deserializers named by class through a public no-argument constructor; this
     * one passes a null value class to the base.
     */
    public ActivationTypeDeserializer() {
        this(null);
    }

    protected ActivationTypeDeserializer(final Class<EActivationType> t) {
        super(t);
    }

    @Override
    public EActivationType deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        return EActivationType.getActivationType(p.getValueAsString());
    }
}
