/*
 * Jackson deserializer that maps the string form of a JSON value to an ELicenseAction through
 * ELicenseAction.getLicenseAction.
 */
package com.vector.licensing.client.com.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.vector.licensing.client.model.ELicenseAction;

import java.io.IOException;

/**
 * <p>
 * Custom deserializer for license action.
 * </p>
 *
 */
public class LicenseActionDeserializer extends StdDeserializer<ELicenseAction> {

    private static final long serialVersionUID = 4872884547906378290L;

    /**
     * Jackson creates deserializers named by class through a public no-argument constructor; this
     * one passes a null value class to the base.
     */
    public LicenseActionDeserializer() {
        this(null);
    }

    protected LicenseActionDeserializer(final Class<ELicenseAction> t) {
        super(t);
    }

    @Override
    public ELicenseAction deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        // For tokens without a string form this can be null, and the lookup receives it as is.
        final String valueAsString = p.getValueAsString();
        final ELicenseAction result = ELicenseAction.getLicenseAction(valueAsString);
        return result;
    }
}
