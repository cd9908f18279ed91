/*
 * Represents a license container known only from stored data rather than from a live device. The
 * type, serial, device name and virtual-machine flag come from the constructor, and the firmcode
 * is always Constants.FIRMCODE. The Base64-encoded context buffer is decoded once and is what
 * serializeAsString returns. Updating, hashing and equality comparison throw
 * UnsupportedOperationException.
 */
package com.vector.licensing.client.offline;

import com.vector.licensing.client.Constants;
import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.model.impl.BaseContainer;

import java.util.Base64;

public class OfflineContainer extends BaseContainer {

    final ContainerType containerType;
    private final String contextBuffer;
    private final boolean isVirtualMachine;

    public OfflineContainer(ContainerType containerType,
                            String serial,
                            String deviceName,
                            boolean isVirtualMachine,
                            String contextBuffer) {
        this.setSerial(serial);
        this.setDeviceName(deviceName);
        this.setFirmcode(Constants.FIRMCODE);
        this.containerType = containerType;
        Base64.Decoder decoder = Base64.getDecoder();
        // Uses the platform default charset both ways; invalid Base64 makes the constructor throw
        // IllegalArgumentException.
        this.contextBuffer = new String(decoder.decode(contextBuffer.getBytes()));
        this.isVirtualMachine = isVirtualMachine;
    }

    @Override
    public String getName() {
        return getDeviceName();
    }

    @Override
    public String serializeAsString() {
        return contextBuffer;
    }


    @Override
    public void update(String updateSequence) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContainerType getType() {
        return containerType;
    }

    @Override
    public boolean isVirtualMachine() {
        return isVirtualMachine;
    }

    @Override
    public int hashCode() {
        // Because this throws, instances cannot be used as keys in hash-based collections or
        // compared with equals.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj) {
        throw new UnsupportedOperationException();
    }
}
