/*
 * Jackson serializer that writes an ELicenseAction as the value returned by its getName method, in
 * place of Jackson's default enum output.
 */
package com.vector.licensing.client.com.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.vector.licensing.client.model.ELicenseAction;

import java.io.IOException;

public class LicenseActionSerializer extends StdSerializer<ELicenseAction> {

    private static final long serialVersionUID = 4872884547906378290L;

    /**
     * The public no-argument constructor lets Jackson create the serializer by reflection, with
     * the handled type left null.
     */
    public LicenseActionSerializer() {
        this(null);
    }

    protected LicenseActionSerializer(Class<ELicenseAction> t) {
        super(t);
    }

    @Override
    public void serialize(final ELicenseAction value, final JsonGenerator gen, final SerializerProvider provider)
        throws IOException {
        gen.writeObject(value.getName());
    }

}
