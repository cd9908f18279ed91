package com.vector.licensing.client.model.impl;

import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * Base of every container: serial, serial number, device name, firm code, version and the licenses
 * held. Subclasses with CodeMeter access override the handle methods.
 */
public abstract class BaseContainer implements IContainer {
    private String serial;
    private long serialNumber;
    private String deviceName;
    private long firmcode;
    private Version version;

    private final Collection<ILicense> licenses = new ArrayList<>();

    /**
     * Returns the live collection, so callers may remove licenses from it. A forced call empties it
     * first, so a subclass that refetches does not add the same license twice.
     */
    @Override
    public Collection<ILicense> getLicenses(boolean force) {
        if (force) {
            licenses.clear();
        }
        return licenses;
    }

    @Override
    public Collection<ILicense> getLicenses() {
        return getLicenses(false);
    }

    @Override
    public void addLicense(ILicense license) {
        licenses.add(license);
    }

    @Override
    public boolean contains(ILicense license) {
        return licenses.contains(license);
    }

    @Override
    public void withHandle(Consumer<Long> consumer) {
        throw new IllegalArgumentException("Handle is only available for CodeMeter containers");
    }

    @Override
    public void withBoxHandle(Consumer<Long> consumer) {
        throw new IllegalArgumentException("Handle is only available for CodeMeter containers");
    }

    @Override
    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public long getFirmcode() {
        return firmcode;
    }

    public void setFirmcode(long firmcode) {
        this.firmcode = firmcode;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Used in log lines. Object.toString would call hashCode, which OfflineContainer refuses.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " [serial=" + getSerial() + ", deviceName=" + getDeviceName() + "]";
    }
}
