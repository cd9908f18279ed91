package com.vector.licensing.client.codemeter;

import com.vector.licensing.client.model.ContainerType;
import com.wibu.CodeMeter.CodeMeter;

/**
 * CodeMeter representation of a dongle. Name, serial and device name are formed as for a local container.
 *
 */
public class CmDongleContainer extends CmLocalContainer {

    public CmDongleContainer(final CodeMeter.CMBOXINFO boxInfo, final String server) {
        super(boxInfo, server);
    }

    @Override
    public String toString() {
        return "CmDongleContainer [serialNumber=" + this.getSerialNumber() + ", boxMask=" + this.getBoxMask()
            + ", version()=" + this.getVersion() + "]";
    }

    @Override
    public ContainerType getType() {
        return ContainerType.DONGLE;
    }

    @Override
    public boolean isVirtualMachine() {
        return false;
    }
}
