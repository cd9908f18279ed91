/*
 * Abstract model of a CodeMeter box, identified by box mask and serial number and optionally
 * reached through a server name. Each operation opens a short-lived CmHandle with cmAccess2 inside
 * try-with-resources, so the handle is closed when the block ends. Licenses are read lazily from
 * the box contents: only entries with the configured firm code and product codes of at least 10000
 * are kept, and they are added to the base container's collection. Updates are applied through the
 * firm-item handle, and error messages are built from CodeMeter's last-error state. Equality and
 * hashing use box mask, version, serial number and both key ids, but not the public keys or the
 * server.
 */
package com.vector.licensing.client.codemeter;

import com.vector.licensing.client.Constants;
import com.vector.licensing.client.Messages;
import com.vector.licensing.client.model.ContainerUpdateException;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.Version;
import com.vector.licensing.client.model.impl.BaseContainer;
import com.vector.licensing.client.util.StringUtil;
import com.wibu.CodeMeter.CodeMeter;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data object representing a Wibu container.
 */
public abstract class CmContainer extends BaseContainer {
   private static final Logger LOGGER = LogManager.getLogger();

   private final int boxMask;
   private final byte[] boxPublicKey;
   private final byte[] serialPublicKey;
   private final int userKeyId;
   private final int boxKeyId;
   /**
    * A null or empty server means the box is accessed locally; isRemoteContainer and getDeviceName
    * both rely on this.
    */
   private final String server;

   /**
    * Constructs a new container.
    * 
    * @param cmBoxInfo
    *           the CodeMeter box info
    * @param server
    *           the name of the server to which the container is connected
    */
   public CmContainer(CodeMeter.CMBOXINFO cmBoxInfo, String server) {
      if (cmBoxInfo == null) {
         throw new IllegalArgumentException("Box info is null.");
      }
      // Serial number and version are stored in the base class; the remaining box-info fields are
      // kept here.
      setSerialNumber(cmBoxInfo.serialNumber);
      setVersion(new Version(cmBoxInfo.majorVersion, cmBoxInfo.minorVersion));
      this.boxMask = cmBoxInfo.boxMask;
      this.boxPublicKey = cmBoxInfo.boxPublicKey;
      this.serialPublicKey = cmBoxInfo.serialPublicKey;
      this.userKeyId = cmBoxInfo.userKeyId;
      this.boxKeyId = cmBoxInfo.boxKeyId;
      this.server = server;
   }

   @Override
   public Collection<ILicense> getLicenses(boolean force) {
      Collection<ILicense> currentLicenses = super.getLicenses(force);
      // The box is queried only when the base class holds no licenses yet or a refresh is forced,
      // so repeated unforced calls do not touch the box.
      if (currentLicenses.isEmpty() || force) {
         fetchLicenses();
      }
      return currentLicenses;
   }

   void fetchLicenses() {
      // Starts with room for a single entry; the private overload grows the array to the count the
      // library reports.
      fetchLicenses(1);
   }

   /**
    * Create a handle using the firm item method.
    *
    * @return the handle
    * @throws NoSuchElementException
    *            if handle acquisition failed
    */
   protected synchronized CmHandle acquireFirmItemHandle() throws NoSuchElementException {
      return acquireHandle(Constants.FIRMCODE);
   }

   /**
    * Create a handle using the box method
    *
    * @return the handle
    * @throws NoSuchElementException
    *            if handle acquisition failed
    */
   protected synchronized CmHandle acquireBoxHandle() throws NoSuchElementException {

      // A firm code of 0 makes acquireHandle leave out the firm code and its control bit.
      return acquireHandle(0);
   }

   /**
    * Aquires the Wibu container handle for the given firm code. A firm code of {@code 0} leads to the box method
    * while any other firm code use the firm item acquire method.
    * 
    * @param firmCode
    *           the firm code to identify the application or {@code 0} to use the box method
    * @return the handle
    * @throws NoSuchElementException
    *            if handle acquisition failed
    */
   private synchronized CmHandle acquireHandle(long firmCode) throws NoSuchElementException {
      CodeMeter.CMACCESS2 cmAcc = new CodeMeter.CMACCESS2();
      // The control value starts at 65536; bit 0x100000 is added below only together with a
      // nonzero firm code.
      cmAcc.ctrl = 65536L;

      cmAcc.boxMask = getBoxMask();
      cmAcc.serialNumber = getSerialNumber();
      if (firmCode != 0) {
         cmAcc.firmCode = firmCode;
         cmAcc.ctrl |= 0x100000L;
      }
      cmAcc.productCode = 0;
      cmAcc.servername = server;
      // cmAccess2 returns 0 on failure, and that case becomes the NoSuchElementException below.
      long handle = CodeMeter.cmAccess2(2L, cmAcc);
      if (0 != handle) {
         LOGGER.debug("Container handle " + handle + " acquired");
         return new CmHandle(handle);
      }
      throw new NoSuchElementException("Handle aquisition failed.");
   }

   /**
    * Example: with size 1 and a box holding three entries, res is 3, so the method calls itself
    * with size 3; then res equals size and all three entries are examined. If the handle is
    * invalid, res stays 0 and only "No entries" is logged.
    */
   private void fetchLicenses(int size) {

      CodeMeter.CMBOXENTRY2[] cmBoxEntries2 = new CodeMeter.CMBOXENTRY2[size];
      int res = 0;
      try (CmHandle handle = acquireFirmItemHandle()) {
         if (handle.isValid()) {
            res = CodeMeter.cmGetBoxContents2(handle.get(), 3L, getFirmcode(), createBoxInfo(), cmBoxEntries2);
         }

         if (res != 0) {
            if (res != size) {
               LOGGER.debug("License array too small. Used size of " + size + " but got " + res + ". Trying again with increased size.");
               fetchLicenses(res);
            } else {
               for (CodeMeter.CMBOXENTRY2 cmBoxEntry : cmBoxEntries2) {
                  // Entries from other firm codes, and entries with product codes below 10000, are
                  // ignored.
                  if (cmBoxEntry.firmCode == Constants.FIRMCODE && cmBoxEntry.productCode >= 10000) {
                     try {
                        CmLicense cmLicense = new CmLicense(this, cmBoxEntry);
                        addLicense(cmLicense);
                        LOGGER.debug("License on container " + getName() + " found: " + cmLicense);
                     } catch (RemoteAccessFailedException e) {
                        LOGGER.debug(MessageFormat.format("Skipping license {0,number,#}, remote access not possible", cmBoxEntry.productCode));
                     } catch (Exception e) {
                        LOGGER.warn("Failed to instantiate license object.", e);
                     }
                  }
               }
            }
         } else {
            LOGGER.debug("No entries found on " + this);
         }
      }
   }

   @Override
   public void update(String updateFile) throws ContainerUpdateException {
      // Newlines are normalized once, and the same text is both applied and attached to any
      // ContainerUpdateException.
      String nlNormalizedUpdateFile = StringUtil.normalizeNl(updateFile);
      UpdateResult result;
      try (CmHandle handle = acquireFirmItemHandle()) {
         if (!handle.isValid()) {
            throw new ContainerUpdateException("Applying update failed: " + formatCmError(), this, nlNormalizedUpdateFile);
         }
         // The handle is closed before the result is checked, so failures are reported after
         // release.
         result = handle.applyUpdate(nlNormalizedUpdateFile, 2L);
      }

      if (!result.isSuccess()) {
         final List<Integer> errors = result.getErrors();
         throw new ContainerUpdateException("Applying update failed: " + formatCmErrorList(errors), this, nlNormalizedUpdateFile);
      }
   }

   /**
    * No codes falls back to the library's last error, and one code gives one line. Several codes
    * give a header line followed by one line per code; for example, two codes produce three lines
    * joined with StringUtil.NL.
    */
   private static String formatCmErrorList(List<Integer> errors) {
      if (errors.isEmpty()) {
         return formatCmError();
      }
      if (errors.size() == 1) {
         return formatCmError(errors.get(0));
      }

      final List<String> errorMessages = Stream.concat(Stream.of(Messages.getString("error.codemeter.updateMultipleErrors")),
                                                       errors.stream().map(CmContainer::formatCmError))
                                               .collect(Collectors.toList());

      return String.join(StringUtil.NL, errorMessages);
   }

   private static String formatCmError() {
      return formatCmError(CodeMeter.cmGetLastErrorCode(),
                           CodeMeter.cmGetLastErrorText());
   }

   private static String formatCmError(int error) {
      // The last-error code is set temporarily to get the text for an arbitrary code, then
      // restored, so later cmGetLastErrorCode calls still see the previous error.
      final int oldError = CodeMeter.cmGetLastErrorCode();

      CodeMeter.cmSetLastErrorCode(error);
      final String errorText = CodeMeter.cmGetLastErrorText();

      CodeMeter.cmSetLastErrorCode(oldError);
      return formatCmError(error, errorText);
   }

   private static String formatCmError(int error, String errorText) {
      // Produces text such as "code - message".
      return MessageFormat.format("{0} - {1}", error, errorText);
   }

   @Override
   public String serializeAsString() {
      // Local box access to build a remote context for this container
      final com.wibu.cm.CodeMeter.CMACCESS2 cmAcc = new com.wibu.cm.CodeMeter.CMACCESS2();
      cmAcc.ctrl |= 0x10100L;
      cmAcc.boxMask = (short) getBoxMask();
      cmAcc.serialNumber = getSerialNumber();

      cmAcc.firmCode = 0;
      cmAcc.productCode = 0;

      long handle = com.wibu.cm.CodeMeter.cmAccess2(0L, cmAcc);
      try {
         final StringBuffer remoteContext = new StringBuffer();

         // context creation for this container's firm code only
         int result = com.wibu.cm.CodeMeter.cmGetRemoteContextBuffer(handle, 0L, new long[] { getFirmcode() }, remoteContext);
         if (result == 0) {
            LOGGER.warn("Failed to create context of container " + this);
            LOGGER.warn("Error (" + com.wibu.cm.CodeMeter.cmGetLastErrorCode() + "): " + com.wibu.cm.CodeMeter.cmGetLastErrorText());
            return "";
         }

         return remoteContext.toString();
      } finally {
         com.wibu.cm.CodeMeter.cmRelease(handle);
      }
   }

   /**
    * Only serial number and box mask are set, which selects this box for cmGetBoxContents2.
    */
   private CodeMeter.CMBOXINFO createBoxInfo() {
      CodeMeter.CMBOXINFO boxInfo = new CodeMeter.CMBOXINFO();
      boxInfo.serialNumber = getSerialNumber();
      boxInfo.boxMask = getBoxMask();
      return boxInfo;
   }

   @Override
   public long getFirmcode() {
      return Constants.FIRMCODE;
   }

   /**
    * The Wibu USER key id.
    *
    * @return the user key
    */
   public int getUserKeyId() {
      return userKeyId;
   }

   /**
    * The Wibu SERIALNO public key.
    * 
    * @return the serial key
    */
   public byte[] getSerialPublicKey() {
      return serialPublicKey;
   }

   /**
    * The Wibu BOX public key.
    * 
    * @return the box key
    */
   public byte[] getBoxPublicKey() {
      return boxPublicKey;
   }

   /**
    * The Wibu box mask.
    *
    * @return the box mask
    */
   public int getBoxMask() {
      return boxMask;
   }

   /**
    * The Wibu BOXKEY key id.
    * 
    * @return the box key
    */
   public int getBoxKeyId() {
      return boxKeyId;
   }

   @Override
   public String toString() {
      return "CmContainer [boxMask=" + getBoxMask() + ", serialNumber=" + getSerialNumber() + ", version=" + getVersion() + ", userKeyId="
            + getUserKeyId() + ", boxKeyId=" + getBoxKeyId() + ", serialPublicKey=" + Arrays.toString(getSerialPublicKey()) + ", boxPublicKey="
            + Arrays.toString(getBoxPublicKey()) + "]";
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + getBoxMask();
      result = prime * result + getVersion().hashCode();
      result = prime * result + (int) (getSerialNumber() ^ (getSerialNumber() >>> 32));
      result = prime * result + getUserKeyId();
      result = prime * result + getBoxKeyId();
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // Compares the exact runtime class, so two subclasses with identical box data are not equal.
      if (getClass() != obj.getClass()) {
         return false;
      }
      CmContainer other = (CmContainer) obj;
      if (getBoxMask() != other.getBoxMask()) {
         return false;
      }
      if (!getVersion().equals(other.getVersion())) {
         return false;
      }
      if (getSerialNumber() != other.getSerialNumber()) {
         return false;
      }
      if (getUserKeyId() != other.getUserKeyId()) {
         return false;
      }
      if (getBoxKeyId() != other.getBoxKeyId()) {
         return false;
      }
      return true;
   }

   /**
    * @return the name of the server to which the container is connected
    */
   public String getServer() {
      return server;
   }

   boolean isRemoteContainer() {
      return server != null && !server.isEmpty();
   }

   @Override
   public String getDeviceName() {
      // A custom name from the base class wins, then the server name; a local container without a
      // custom name yields null.
      final String customName = super.getDeviceName();
      if (customName != null) {
         return customName;
      }
      if (server != null && !server.isEmpty()) {
         return server;
      }

      return null;
   }

   @Override
   public void withHandle(Consumer<Long> consumer) {
      try (final CmHandle handle = acquireFirmItemHandle()) {
         final long handleLong = handle.get();

         if (handleLong == 0) {
            LOGGER.error(MessageFormat.format(Messages.getString("error.containerHandleMissing"), getDeviceName()));
         } else {
            consumer.accept(handleLong);
         }
      }
   }

   @Override
   public void withBoxHandle(Consumer<Long> consumer) {
      try (final CmHandle handle = acquireBoxHandle()) {
         final long handleLong = handle.get();

         if (handleLong == 0) {
            LOGGER.error(MessageFormat.format(Messages.getString("error.containerHandleMissing"), getDeviceName()));
         } else {
            consumer.accept(handleLong);
         }
      }
   }
}
