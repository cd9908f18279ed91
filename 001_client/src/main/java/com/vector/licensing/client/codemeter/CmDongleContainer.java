package com.vector.licensing.client.codemeter;

import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.util.OSUtil;
import com.wibu.CodeMeter.CodeMeter;

/**
 * CodeMeter representation of a dongle.
 *
 */
public class CmDongleContainer extends CmContainer {

    public CmDongleContainer(final CodeMeter.CMBOXINFO boxInfo, final String server) {
        super(boxInfo, server);
    }

    @Override
    public String getName() {
        // Display name joins device name and serial, e.g. "HOST (2-1234567)".
        return String.format("%s (%s)", this.getDeviceName(), this.getSerial());
    }

    @Override
    public String toString() {
        return "CmDongleContainer [serialNumber=" + this.getSerialNumber() + ", boxMask=" + this.getBoxMask()
            + ", version()=" + this.getVersion() + "]";
    }

    @Override
    public String getSerial() {
        return String.format("%d-%d", this.getBoxMask(), this.getSerialNumber());
    }

    @Override
    public ContainerType getType() {
        return ContainerType.DONGLE;
    }

    @Override
    public boolean isVirtualMachine() {
        return false;
    }

    @Override
    public String getDeviceName() {
        String tmpDeviceName = super.getDeviceName();
        // A dongle plugged into this machine takes the upper-cased host name, as a local container does.
        if ((tmpDeviceName == null) || tmpDeviceName.isEmpty()) {
            tmpDeviceName = OSUtil.getHostname().toUpperCase();
            super.setDeviceName(tmpDeviceName);
        }
        return tmpDeviceName;
    }
}
