/*
 * Models a CodeMeter container on the local machine from box information and a server string kept
 * by the base container. Its name and serial come from box mask and serial number, and an empty
 * device name falls back to the host name.
 */
package com.vector.licensing.client.codemeter;

import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.util.OSUtil;
import com.wibu.CodeMeter.CodeMeter;

/**
 * CodeMeter representation of LocalContainer.
 *
 */
public class CmLocalContainer extends CmContainer {

    /**
     * Container with send BOX information.
     *
     * @param boxInfo CodeMeter-DTO with box information.
     * @param server String.
     */
    public CmLocalContainer(final CodeMeter.CMBOXINFO boxInfo, final String server) {
        super(boxInfo, server);
    }

    @Override
    public String getName() {
        // Joins the device name, possibly filled from the host name, with the serial, e.g. "HOST
        // (3-1234)".
        return String.format("%s (%s)", this.getDeviceName(), this.getSerial());
    }

    @Override
    public String toString() {
        return "CmLocalContainer [serialNumber=" + this.getSerialNumber() + ", boxMask=" + this.getBoxMask()
            + ", version()=" + this.getVersion() + "]";
    }

    @Override
    public String getSerial() {
        // A box mask of 3 and serial number 1234 give "3-1234".
        return String.format("%d-%d", this.getBoxMask(), this.getSerialNumber());
    }

    @Override
    public ContainerType getType() {
        return ContainerType.LOCAL;
    }

    @Override
    public boolean isVirtualMachine() {
        // The handle is closed as soon as the check returns.
        try (CmHandle handle = acquireFirmItemHandle()) {
            return handle.isVirtualMachine();
        }
    }

    @Override
    public String getDeviceName() {
        String deviceName = super.getDeviceName();
        if ((deviceName == null) || deviceName.isEmpty()) {
            // Null or empty names are replaced and stored through setDeviceName, so later calls
            // skip the host lookup.
            deviceName = OSUtil.getHostname().toUpperCase();
            super.setDeviceName(deviceName);
        }
        return deviceName;
    }
}
