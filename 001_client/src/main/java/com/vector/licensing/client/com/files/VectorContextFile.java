package com.vector.licensing.client.com.files;

import com.vector.licensing.client.actions.model.LicenseOfflineActivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineDeactivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineReactivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineRepairContext;
import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.model.EActivationType;
import com.vector.licensing.client.model.ELicenseAction;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.LicenseScopeType;
import com.vector.licensing.client.util.OSUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * This class represents a context file.
 */
public class VectorContextFile {
    // Version of the context file as a String value.
    private static final String FILE_VERSION = "5.2.2";
    // The performed action.
    private final ELicenseAction action;
    // The list of license IDs.
    private final Collection<Long> licenseIds;
    // The list of Vector license IDs.
    private final Collection<Long> vLicenseIds;

    // Buffer that varies depending on the action.
    private final String buffer;
    // The user name under which this is running.
    private final String userName;
    // The device name of the running device.
    private final String deviceName;
    // The external firmcode.
    private final long firmcode;

    /**
     * Comment is not part of the checksum, so changing it does not invalidate the file.
     */
    private String comment;

    // Validation against alterations.
    private String checkSum;

    // The serial value of the Container.
    private final String containerSerial;

    // Container ticket.
    private String ticket;

    // Activation function
    private final EActivationType activationType;
    private final String activationArguments;
    // License Scope
    private final LicenseScopeType licenseType;
    // Type of the container.
    private final ContainerType containerType;
    // Version number of this context file.
    private final String fileVersion = FILE_VERSION;

    private Collection<Long> licenseBits;

    private Collection<Long> licenseBitNames;

    private final String vlurepFile;

    private Collection<Long> bitsToDelete;

    // True for a virtual machine.
    private final boolean isVirtualMachine;

    // This field is part of the checksum calculation.
    private final String migrationId;

    // Total number of activated licenses of the container.
    private final int activatedLicenseCount;

    // The name of the Container.
    private final String displayName;

    // Container license names bits
    private final String licenses;

    // Container delete progress file path.
    private final String deleteFile;

    /**
     * Default constructor for VectorContextFile
     */
    private VectorContextFile() {
        // The buffer is "" rather than null because stringEncode64 calls getBytes on its input and
        // would throw on null.
        this("",
                ContainerType.LOCAL,
                ELicenseAction.UNKNOWN,
                "",
                Collections.emptyList(),
                Collections.emptyList(),
                "",
                "",
                "",
                0,
                0,
                false);
    }

    //##############################################################
    //
    //     Constructors for many container and activation types
    //

    /**
     * Constructor, taking a context from deactivation and additional information.
     *
     * @param context The context object, containing all necessary data.
     */
    public VectorContextFile(LicenseOfflineDeactivationContext context) {
        this(context.getTarget(), ELicenseAction.DEACTIVATE, context.getLicenseIds(), context.getVectorLicenseIds());
    }

    /**
     * Constructor, taking a context from reactivation and additional information.
     *
     * @param context The context object, containing all necessary data.
     */
    public VectorContextFile(LicenseOfflineReactivationContext context) {
        this(context.getTarget(), ELicenseAction.REACTIVATE, context.getLicenseIds(), context.getVectorLicenseIds());
    }

    /**
     * Constructor, taking a context from activation and additional information.
     *
     * @param context The context object, containing all necessary data.
     */
    public VectorContextFile(LicenseOfflineActivationContext context) {
        this(context.getTarget(), ELicenseAction.ACTIVATE, Collections.emptyList(), context.getVectorLicenseIds());

        // The main constructor has already set ticket to null, so it must be assigned here, after
        // delegation. Because ticket is hashed, setCheckSum has to run after this line.
        this.ticket = context.getRepoKey().getId();
    }

    /**
     * Constructor, taking a context from repair and additional information.
     *
     * @param context The context object, containing all necessary data.
     */
    public VectorContextFile(LicenseOfflineRepairContext context) {
        this(context.getTarget(), ELicenseAction.REPAIR, context.getLicenseIds(), Collections.emptyList());
    }

    /**
     * Constructor for receipt, when no context was provided when creating a receipt
     * request. The context file is created from the container data and given information.
     *
     * @param container  The container to use to create the request.
     * @param licenseIds The list of licenseIds.
     */
    public VectorContextFile(IContainer container, Collection<Long> licenseIds) {
        this(container, ELicenseAction.RECEIPT, licenseIds, Collections.emptyList());
    }

    /**
     * Constructor for receipt, when an old context was provided when creating the request.
     * Action, container type and license ids are taken from <code>requestContext</code>. Additional
     * data is saved like user name, etc.
     *
     * @param container      The container to use to create the request.
     * @param requestContext The old saved context information.
     * @param responseBuffer The data received from SPS to be saved into the new context.
     */
    public VectorContextFile(IContainer container, VectorContextFile requestContext, String responseBuffer) {
        // The response buffer is Base64-encoded again here. getDecodedBuffer returns it as given,
        // not the old context's buffer. The action and both id lists come from the old context. An
        // old ACTIVATE context has empty id lists, so activationArguments becomes an empty string.
        this(container.getSerial(),
                requestContext.getContainerType(),
                requestContext.getLicenseAction(),
                responseBuffer,
                requestContext.getLicenseIds(),
                requestContext.getVLicenseIds(),
                OSUtil.getUsername(),
                container.getDeviceName(),
                container.getDisplayName(),
                container.getFirmcode(),
                container.getLicenses().size(),
                container.isVirtualMachine());
    }

    /**
     * Convenience constructor - derives parameters like licenseIds and vLicenseIds directly from provided
     * container.
     *
     * @param container The container to use to create the request.
     * @param action    The action to perform.
     */
    public VectorContextFile(IContainer container, ELicenseAction action) {
        // Both id lists follow the order of container.getLicenses(). The checksum joins them in
        // that order, so reordering changes the hash.
        this(container, action, getLicenseIdList(container), getVectorLicenseIdList(container));
    }

    /**
     * Gets all license ids of the provided container as a list.
     *
     * @param container The container to retrieve the license ids from.
     * @return A collection of all license ids contained in the container.
     */
    private static Collection<Long> getLicenseIdList(IContainer container) {
        return container.getLicenses()
                .stream()
                .map(ILicense::getLicenseId)
                .collect(Collectors.toList());
    }

    /**
     * Gets all vector license ids of the provided container as a list.
     *
     * @param container The container to retrieve the vector license ids from.
     * @return A collection of all vector license ids contained in the container.
     */
    private static Collection<Long> getVectorLicenseIdList(IContainer container) {
        return container.getLicenses()
                .stream()
                .map(ILicense::getVectorLicenseId)
                .collect(Collectors.toList());
    }

    //################################################################
    //
    //     Generic Constructor
    //
    //

    /**
     * Generic constructor.
     *
     * @param container        The Container to include into the file.
     * @param action           The performed action. See {@link ELicenseAction}
     * @param licenseIds       List of licenseIds. See {@link #licenseIds}
     * @param vectorLicenseIds List of vLicenseIds. See {@link #vLicenseIds}
     */
    private VectorContextFile(IContainer container,
                              ELicenseAction action,
                              Collection<Long> licenseIds,
                              Collection<Long> vectorLicenseIds) {

        this(container.getSerial(),
                container.getType(),
                action,
                container.serializeAsString(),
                licenseIds,
                vectorLicenseIds,
                OSUtil.getUsername(),
                container.getDeviceName(),
                container.getDisplayName(),
                container.getFirmcode(),
                container.getLicenses().size(),
                container.isVirtualMachine());
    }

    /**
     * The most generic constructor.
     * It will be called in all other constructors.
     *
     * @param containerSerial         The Container serial number.
     * @param containerType           The Container type using the enumerator {@link ContainerType}.
     * @param licenseAction           The performed action using the enumerator {@link ELicenseAction}.
     * @param buffer                  The buffer to store additional data like response, etc.
     * @param licenseIds              The list of license IDs of the containing licenses.
     * @param vectorLicenseIds        The list of Vector license IDs of the containing licenses.
     * @param userName                The user name, that creates the context file.
     * @param deviceName              The computer name, where the context file is created on.
     * @param displayName             The name of the container.
     * @param firmcode                The firmcode stored within the Container memory.
     * @param activeLicenseCount      The number of licenses stored into the Container.
     * @param isVirtualMachineLicense True, if for a VM.
     */
    private VectorContextFile(String containerSerial,
                              ContainerType containerType,
                              ELicenseAction licenseAction,
                              String buffer,
                              Collection<Long> licenseIds,
                              Collection<Long> vectorLicenseIds,
                              String userName,
                              String deviceName,
                              String displayName,
                              long firmcode,
                              int activeLicenseCount,
                              boolean isVirtualMachineLicense) {
        // Every other constructor ends here, so each instance gets these defaults. After this
        // runs, ticket is the only field a constructor can still change.
        this.action = licenseAction;
        this.containerSerial = containerSerial;
        this.containerType = containerType;
        this.firmcode = firmcode;
        // The buffer is always stored Base64-encoded. getBuffer returns the encoded form and
        // getDecodedBuffer the plain text.
        this.buffer = stringEncode64(buffer);
        this.userName = userName;
        this.deviceName = deviceName;
        this.displayName = displayName;

        // For activation, the Vector license ids move into activationArguments as a
        // comma-separated list. For example, [12, 34] becomes "12,34". Both id fields are then
        // left empty, so they add nothing to the checksum.
        if (ELicenseAction.ACTIVATE.equals(licenseAction)) {
            this.activationArguments = vectorLicenseIds.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(","));
            this.activationType = EActivationType.VECTOR_LICENSE_ID;
            this.licenseIds = Collections.emptyList();
            this.vLicenseIds = Collections.emptyList();
            this.licenseType = LicenseScopeType.UNDEFINED;
        } else {
            this.activationArguments = null;
            this.activationType = EActivationType.UNDEFINED;
            this.licenseIds = licenseIds;
            this.vLicenseIds = vectorLicenseIds;
            this.licenseType = LicenseScopeType.DEVICE_LOCKED;
        }
        this.ticket = null;
        this.vlurepFile = null;
        this.isVirtualMachine = isVirtualMachineLicense;
        this.migrationId = null;
        this.activatedLicenseCount = activeLicenseCount;
        this.licenses = null;
        this.deleteFile = null;
    }


    //###################################################################
    //
    //    Util functionalities
    //

    private String stringEncode64(String input) {
        Base64.Encoder base64Encoder = Base64.getEncoder();
        return new String(base64Encoder.encode(input.getBytes()));
    }

    /**
     * Decodes a Base64 String to a String.
     *
     * @param input A String in Base64 format.
     * @return A decoded String or <code>null</code> if something went wrong.
     */
    private String stringDecode64(String input) {
        Base64.Decoder base64Decoder = Base64.getDecoder();
        try {
            return new String(base64Decoder.decode(input.getBytes()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * This method calculates the SHA-512 hash of the given context and returns it as a hex String.
     *
     * @return Returns the SHA-512 hash of the given context as upper case hex String.
     */
    private String calculateCheckSum() {
        // Unused by the hash below; bitsToDelete does not take part.
        String bitsToDeleteString = "";

        // Calculate a value to include into the hash.
        String values = action.getName()
                + getEmptyIfNull(buffer)
                + isVirtualMachine
                + getEmptyIfNull(containerSerial)
                + deviceName
                + licenseIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(";"))
                + ((int) firmcode)
                + getEmptyIfNull(ticket)
                + getEmptyIfNull(userName)
                + getEmptyIfNull(getFileVersion())
                + getEmptyIfNull(vlurepFile)
                + getEmptyIfNull(migrationId)
                + getEmptyIfNull(deleteFile)
                + vLicenseIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(";"));

        byte[] shaHash;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // The string is hashed as UTF-8 bytes, so the result does not depend on the platform
            // charset.
            shaHash = md.digest(values.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed calculate hash.", e);
        }

        // Convert the hash as byte[] into a hex formatted String.
        StringBuilder result = new StringBuilder();
        // SHA-512 gives 64 bytes. %02X prints each as two upper-case hex digits, negative bytes
        // included, for 128 characters in all.
        for (byte b : shaHash) {
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }

    private String getEmptyIfNull(String input) {
        return input != null ? input : "";
    }

    //###################################################################
    //
    //    Getter and setter
    //


    public String getTicket() {
        return ticket;
    }

    /**
     * Call this only after all hashed fields, including ticket, hold their final values. Later
     * changes to them are not reflected.
     */
    public void setCheckSum() {
        checkSum = calculateCheckSum();
    }

    /**
     * Compares the checksum field with a newly created hash of the remaining data.
     * If these are the same, the data is considered as valid, else not.
     *
     * @return <code>true</code> if the file seems to be unaltered.
     */
    public boolean isCheckSumValid() {
        // A file whose checksum was never set is always treated as invalid.
        if (checkSum == null) {
            return false;
        }

        return checkSum.equals(calculateCheckSum());
    }

    public String getContainerSerial() {
        return containerSerial;
    }

    public String getBuffer() {
        return buffer;
    }

    public String getDecodedBuffer() {
        // Returns null when the stored buffer is not valid Base64.
        return stringDecode64(buffer);
    }

    public boolean isBufferValid() {
        // Decodes the whole buffer just to test it; the decoded text is discarded.
        return stringDecode64(buffer) != null;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public String getUserName() {
        return userName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isVirtualMachine() {
        return isVirtualMachine;
    }

    public Collection<Long> getLicenseIds() {
        return licenseIds;
    }

    public Collection<Long> getVLicenseIds() {
        return vLicenseIds;
    }

    public ELicenseAction getLicenseAction() {
        return action;
    }

    public String getActivationArguments() {
        return activationArguments;
    }

    public long getFirmcode() {
        return firmcode;
    }

    public String getComment() {
        return comment;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public EActivationType getActivationType() {
        return activationType;
    }

    public LicenseScopeType getLicenseType() {
        return licenseType;
    }

    /**
     * This value is part of the checksum, so changing FILE_VERSION changes every checksum this
     * class computes.
     */
    public String getFileVersion() {
        return fileVersion;
    }

    public String getVlurepFile() {
        return vlurepFile;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public int getActivatedLicenseCount() {
        return activatedLicenseCount;
    }

    public String getLicenses() {
        return licenses;
    }
}
