/*
 * Holds the stored attributes of one license in plain mutable fields filled through setters, and
 * derives from them whether the license is active, who owns it and whether it may be activated on
 * a container. The owner, active state and activation checks all branch on licenseBinding:
 * user-bound licenses are compared by user name, all other bindings (including null) by device
 * name. The activation checks build on each other: the container-aware isAllowedToActivate starts
 * from the container-free one, and requiredActivationAllowed throws a NotActivatableException with
 * a localized message instead of returning false. Handle access and transit histories are not
 * available here: withHandle throws and both transit getters return empty collections.
 */
package com.vector.licensing.client.model.impl;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.LicenseBinding;
import com.vector.licensing.client.model.NotActivatableException;
import com.vector.licensing.client.model.Version;
import com.vector.licensing.client.util.OSUtil;
import com.wibu.CodeMeter.CodeMeter;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.function.Consumer;

public class BaseLicense implements ILicense {
    private long vectorLicenseId;
    private long licenseId;

    private long productCode;
    private long quantity;
    private long noOfCommitter;
    private long nameListId;

    /**
     * The getters of these String fields map null to "", and the methods below rely on that by
     * calling isEmpty and equals on them without null checks.
     */
    private String text;
    private String productFamily;
    private String containerId;
    private String userName;
    private String deviceName;
    private String oldProductCode;
    private String scope;
    private Version minVersion;
    private Version maxVersion;

    private LocalDateTime expirationDate;
    private LocalDateTime finalExpirationDate;
    private LocalDateTime borrowedUntilDate;

    /**
     * licenseModel is read back through getLicenseRestriction, not through a getter of its own
     * name.
     */
    private String licenseModel;
    private String licenseType;
    private LicenseBinding licenseBinding;

    private int reactivationPeriod;
    private int agbPeriod;
    private int agbCounter;

    private boolean replacesLicenseId;
    private boolean activatable;
    private boolean eula;
    private boolean migration;
    private boolean perpetual;
    private boolean reactivateable;

    private boolean activatableInVM;
    private boolean activatableOnDongle;
    private boolean activatableOnPC;
    private boolean activatableOnVNI;

    private boolean borrowable= false;


    @Override
    public long getLicenseId() {
        return this.licenseId;
    }

    @Override
    public void setLicenseId(long licenseId) {
        this.licenseId = licenseId;
    }

    @Override
    public long getQuantity() {
        return this.quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    @Override
    public void withHandle(Consumer<Long> consumer) {
        // This type has no CodeMeter handle, so the consumer is never called and every call
        // throws.
        throw new IllegalArgumentException("Handle is only available for CodeMeter licenses");
    }

    @Override
    public boolean isActive() {
        // The user check runs before the date check, so a user-bound license for another user is
        // inactive even with a future expiration date; the perpetual flag is not consulted.
        LocalDateTime expDate = this.getExpirationDate();

        // user bound licenses are only active for the currently logged-in user
        if (LicenseBinding.USER.equals(licenseBinding) && !OSUtil.getUsername().equals(userName)) {
            return false;
        }

        if (expDate == null) {
            return false;
        }

        // The comparison is strict, so an expiration date equal to the current instant already
        // counts as expired.
        return expDate.isAfter(LocalDateTime.now());
    }

    @Override
    public boolean isBorrowed() {
        // Only the presence of a date counts here; a borrowed-until date in the past still reports
        // borrowed, and the borrowExpired flag is separate.
        return this.getBorrowedUntilDate()!=null;
    }

    @Override
    public String getOwner() {
        // For example, a device-bound license with device name "PC1" and container id "3-42"
        // yields "PC1 (3-42)"; with no container id it yields "PC1", and with no device name it
        // yields "" even if a container id is set.
        String owner;
        if (LicenseBinding.USER.equals(this.licenseBinding)) {
            owner = this.getUserName();
        } else {
            String carrierName = this.getDeviceName();
            String containerId = this.getContainerId();
            if (carrierName.isEmpty()) {
                owner = "";
            } else {
                // The field is non-null here because getDeviceName returned a non-empty value just
                // above.
                owner = this.deviceName + (containerId.isEmpty() ? "" : " (" + containerId + ")");
            }
        }
        return owner;
    }

    @Override
    public long getProductCode() {
        return productCode;
    }

    public void setProductCode(long productCode) {
        this.productCode = productCode;
    }

    @Override
    public Version getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(Version minVersion) {
        this.minVersion = minVersion;
    }

    @Override
    public Version getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(Version maxVersion) {
        this.maxVersion = maxVersion;
    }

    @Override
    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public LocalDateTime getFinalExpirationDate() {
        return finalExpirationDate;
    }

    public void setFinalExpirationDate(LocalDateTime finalExpirationDate) {
        this.finalExpirationDate = finalExpirationDate;
    }

    @Override
    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public LocalDateTime getBorrowedUntilDate() {
        return borrowedUntilDate;
    }

    public void setBorrowedUntilDate(LocalDateTime borrowedUntilDate) {
        this.borrowedUntilDate = borrowedUntilDate;
    }

    @Override
    public long getVectorLicenseId() {
        return vectorLicenseId;
    }

    public void setVectorLicenseId(long vectorLicenseId) {
        this.vectorLicenseId = vectorLicenseId;
    }

    @Override
    public String getLicenseRestriction() {
        return licenseModel;
    }

    public void setLicenseModel(String licenseModel) {
        this.licenseModel = licenseModel;
    }

    @Override
    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    @Override
    public LicenseBinding getLicenseBinding() {
        return licenseBinding;
    }

    public void setLicenseBinding(LicenseBinding licenseBinding) {
        this.licenseBinding = licenseBinding;
    }

    public String getProductFamily() {
        return productFamily == null ? "" : productFamily;
    }

    public void setProductFamily(String productFamily) {
        this.productFamily = productFamily;
    }

    public String getContainerId() {
        return containerId == null ? "" : containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    @Override
    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    @Override
    public long getNameListId() {
        return nameListId;
    }

    public void setNameListId(long nameListId) {
        this.nameListId = nameListId;
    }

    public String getDeviceName() {
        return deviceName == null ? "" : deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getOldProductCode() {
        return oldProductCode == null ? "" : oldProductCode;
    }

    public void setOldProductCode(String oldProductCode) {
        this.oldProductCode = oldProductCode;
    }

    @Override
    public int getReactivationPeriod() {
        return reactivationPeriod;
    }

    public void setReactivationPeriod(int reactivationPeriod) {
        this.reactivationPeriod = reactivationPeriod;
    }

    public int getAgbPeriod() {
        return agbPeriod;
    }

    public void setAgbPeriod(int agbPeriod) {
        this.agbPeriod = agbPeriod;
    }

    public int getAgbCounter() {
        return agbCounter;
    }

    public void setAgbCounter(int agbCounter) {
        this.agbCounter = agbCounter;
    }

    public boolean isReplacesLicenseId() {
        return replacesLicenseId;
    }

    public void setReplacesLicenseId(boolean replacesLicenseId) {
        this.replacesLicenseId = replacesLicenseId;
    }

    @Override
    public boolean isActivatable() {
        return activatable;
    }

    public void setActivatable(boolean activatable) {
        this.activatable = activatable;
    }

    public boolean isEula() {
        return eula;
    }

    public void setEula(boolean eula) {
        this.eula = eula;
    }

    @Override
    public boolean isMigration() {
        return migration;
    }

    public void setMigration(boolean migration) {
        this.migration = migration;
    }

    @Override
    public boolean isPerpetual() {
        return perpetual;
    }

    public void setPerpetual(boolean perpetual) {
        this.perpetual = perpetual;
    }

    @Override
    public boolean isReactivateable() {
        return reactivateable;
    }

    public void setReactivateable(boolean reactivateable) {
        this.reactivateable = reactivateable;
    }

    @Override
    public boolean isActivatableInVM() {
        return activatableInVM;
    }

    @Override
    public boolean isActivatableOnDongle() {
        return activatableOnDongle;
    }

    @Override
    public boolean isActivatableOnPC() {
        return activatableOnPC;
    }

    @Override
    public boolean isActivatableOnVNI() {
        return activatableOnVNI;
    }

    public void setBorrowable(boolean borrowable) {
        this.borrowable = borrowable;
    }

    @Override
    public boolean isBorrowable() {
        return borrowable;
    }


    /**
     * Checks whether this license may be activated without regard to a specific container.
     *
     * @return true if the license is activatable and, for user bound licenses, a user is
     *         assigned, or, for other licenses, no device is assigned yet
     */
    @Override
    public boolean isAllowedToActivate() {
        boolean allowed;
        if (isActivatable()) {
            // user specific licenses need a user assigned during activation
            if (LicenseBinding.USER.equals(licenseBinding)) {
                // A user-bound license is freely activatable only once a user is assigned; a null
                // binding takes the else branch and is handled as device-bound.
                allowed = !this.getUserName().isEmpty();
            } else {
                // Device-bound licenses pass here only while unassigned; once a device is
                // assigned, only the container-aware overload can still allow activation.
                allowed = this.getDeviceName().isEmpty();
            }
        } else {
            allowed = false;
        }

        return allowed;
    }

    @Override
    public boolean isAllowedToActivate(IContainer container) {
        // Falls back to the assigned device: with deviceName "LAB-PC", a container whose device
        // name is "LAB-PC" is allowed and any other name is refused.
        boolean allowed = isAllowedToActivate();
        if (allowed) {
            return allowed;
        }

        // The null check only guards the fallback path; a license that passes the container-free
        // check returns true even for a null container.
        if (container == null || this.getDeviceName().isEmpty() || !isActivatable()) {
            return false;
        }

        return this.getDeviceName().equals(container.getDeviceName());
    }

    @Override
    public void requiredActivationAllowed(IContainer container) {
        // The checks run in this order and the first failure throws, each message formatted with
        // vectorLicenseId; the container must be non-null because getType is always called on it.
        if (!isActivatable()) {
            throw new NotActivatableException(String.format(Messages.getString("license.notActivatable"), vectorLicenseId));
        }

        // user specific licenses need a user assigned during activation
        if (LicenseBinding.USER.equals(licenseBinding)) {
            if (getUserName().isEmpty()) {
                throw new NotActivatableException(String.format(Messages.getString("license.notAssigned"), vectorLicenseId));
            }
        } else {
            String carrier = getDeviceName();
            // An empty carrier means the license is not yet bound to a device, so any container
            // passes this step.
            if (!carrier.isEmpty() && !carrier.equals(container.getDeviceName())) {
                throw new NotActivatableException(String.format(Messages.getString("license.assignedWrongCarrier"), vectorLicenseId));
            }
        }

        // Local containers are split into virtual machines and physical PCs, dongles need their
        // own flag, and any other container type skips the carrier check entirely.
        switch (container.getType()) {
            case LOCAL:
                if (container.isVirtualMachine()) {
                    if (!isActivatableInVM()) {
                        // This message format also receives the container's display name as its
                        // second argument.
                        throw new NotActivatableException(String.format(Messages.getString("license.notActivatableCarrier"), vectorLicenseId, container.getDisplayName()));
                    }
                } else {
                    if (!isActivatableOnPC()) {
                        throw new NotActivatableException(String.format(Messages.getString("license.notActivatableCarrier"), vectorLicenseId, container.getDisplayName()));
                    }
                }
                break;
            case DONGLE:
                if (!isActivatableOnDongle()) {
                    throw new NotActivatableException(String.format(Messages.getString("license.notActivatableCarrier"), vectorLicenseId, container.getDisplayName()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public long getNoOfCommitter() {
        return this.noOfCommitter;
    }

    public void setNoOfCommitter(long noOfCommitter) {
        this.noOfCommitter = noOfCommitter;
    }

    @Override
    public String getScope() {
        return scope == null ? "" : scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public boolean isAssignedToDevice(IContainer container) {

        // Equality is checked against getOwner, which appends " (containerId)" when a container id
        // is set; with device name "PC1" and no container id, it matches a container whose device
        // name is "PC1". The container is only dereferenced for device-bound licenses, because &&
        // short-circuits.
        return LicenseBinding.DEVICE.equals(this.getLicenseBinding()) &&
                Objects.equals(this.getOwner(), container.getDeviceName());

    }

    /**
     * Set independently of borrowedUntilDate, so isBorrowed and isBorrowExpired can disagree.
     */
    private boolean borrowExpired = false;

    @Override
    public boolean isBorrowExpired(){ return borrowExpired; }

    public void setBorrowExpired(boolean borrowExpired){ this.borrowExpired = borrowExpired; }

    private boolean borrowRepairRequired = false;

    @Override
    public boolean isBorrowRepairRequired(){ return borrowRepairRequired; }

    public void setBorrowRepairRequired(boolean borrowRepairRequired){
        this.borrowRepairRequired = borrowRepairRequired;
    }

    @Override
    public Collection<CodeMeter.CMLTHISTORY> getInPushTransit() {
        // This license type keeps no transit history, so both transit getters return the shared
        // immutable empty list.
        return Collections.emptyList();
    }

    @Override
    public Collection<CodeMeter.CMLTHISTORY> getInReturnTransit() {
        return Collections.emptyList();
    }
}
