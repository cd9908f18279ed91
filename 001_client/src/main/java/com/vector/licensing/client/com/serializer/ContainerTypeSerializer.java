/*
 * Jackson serializer that writes a ContainerType as the value returned by its getName method.
 */
package com.vector.licensing.client.com.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.vector.licensing.client.model.ContainerType;

import java.io.IOException;

public class ContainerTypeSerializer extends StdSerializer<ContainerType> {

    protected ContainerTypeSerializer() {
        // The cast selects StdSerializer's Class constructor, since a bare null would match
        // several one-argument overloads.
        super((Class<ContainerType>) null);
    }

    @Override
    public void serialize(ContainerType value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeObject(value.getName());
    }

}
