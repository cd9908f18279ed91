/*
 * Builds a license from one CodeMeter entry: the constructor copies the plain entry fields, then
 * opens an entry handle through withHandle and lets readEntry read the data list, protected data,
 * named user and transfer history. The handle lives only for that call, while the transit lists
 * filled there stay as the object's state. Construction fails when the entry cannot be opened or
 * its protected data fails the checks.
 */
package com.vector.licensing.client.codemeter;

import com.vector.licensing.client.model.LicenseBinding;
import com.vector.licensing.client.model.Version;
import com.vector.licensing.client.model.impl.BaseLicense;
import com.wibu.CodeMeter.CodeMeter;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/**
 * A license read from a CodeMeter entry. The protected data holds the license flags as ASCII digits:
 * byte 2 the perpetual flag, byte 16 the license type and byte 33 the license restriction.
 */
public class CmLicense extends BaseLicense {

   /**
    * Seconds from the Unix epoch to the start of CodeMeter's time base; adding it to a
    * secondsSince01_01_2000 value gives an epoch second.
    */
   private static final long SECONDS_TO_2000 = LocalDateTime.of(2000, 1, 1, 0, 0).toEpochSecond(ZoneOffset.UTC);

   private final CmContainer container;
   private final CodeMeter.CMBOXENTRY2 boxEntry;
   /**
    * Unconfirmed transfers of this entry, filled once by readEntry; the getters hand out these
    * lists themselves.
    */
   private final List<CodeMeter.CMLTHISTORY> inPushTransit = new ArrayList<>();
   private final List<CodeMeter.CMLTHISTORY> inReturnTransit = new ArrayList<>();

   /**
    * Reads the entry's data from CodeMeter.
    *
    * @throws InvalidVlalFormatException
    *            if the protected data is too short or holds an unknown type or restriction
    * @throws RemoteAccessFailedException
    *            if the entry cannot be accessed
    */
   public CmLicense(CmContainer container, CodeMeter.CMBOXENTRY2 boxEntry) {
      this.container = container;
      this.boxEntry = boxEntry;
      setProductCode(boxEntry.productCode);
      setLicenseId(boxEntry.productItemRef);
      // A name list belongs to the product item of the license.
      setNameListId(boxEntry.productItemRef);
      setExpirationDate(toDateTime(boxEntry.expirationTime));
      setMinVersion(toVersion(boxEntry.maintenancePeriodStart.secondsSince01_01_2000));
      setMaxVersion(toVersion(boxEntry.maintenancePeriodEnd.secondsSince01_01_2000));
      // Runs last because withHandle builds its request from the container and entry set above; a
      // failure here aborts construction.
      withHandle(this::readEntry);
   }

   private void readEntry(long handle) {
      // Starts empty so an entry without protected data fails the length check below instead of
      // dereferencing null.
      byte[] protData = new byte[0];
      for (CodeMeter.CMENTRYDATA entryData : readList(CodeMeter.CMENTRYDATA[]::new, list -> CodeMeter.cmGetInfo(handle, 4L, list))) {
         // The low 16 bits of ctrl select the kind of data; kinds for which fromId gives null are
         // skipped.
         LicenseEntryType type = LicenseEntryType.fromId(entryData.ctrl & 0xFFFF);
         if (type == null) {
            continue;
         }
         switch (type) {
            case PROTECTED_DATA:
               protData = entryData.data;
               break;
            case EXTENDED_PROTECTED_DATA:
               // Only extended data whose bits above the low 16 are all zero sets the id; any
               // other is ignored.
               if ((entryData.ctrl >> 16) == 0) {
                  setVectorLicenseId(toLong(entryData.data));
               }
               break;
            case TEXT:
               setText(new String(entryData.data, StandardCharsets.UTF_16LE));
               break;
            case LICENSE_QUANTITY:
               setQuantity(toLong(entryData.data));
               break;
            case BORROW_SERVER:
               setBorrowable(true);
               break;
            case BORROW_CLIENT:
               // Stored like CMTIME, as seconds since the CodeMeter time base; expiry is judged
               // against the current UTC time.
               LocalDateTime borrowedUntil = LocalDateTime.ofEpochSecond(toLong(entryData.data) + SECONDS_TO_2000, 0, ZoneOffset.UTC);
               setBorrowedUntilDate(borrowedUntil);
               setBorrowExpired(borrowedUntil.isBefore(LocalDateTime.now(ZoneOffset.UTC)));
               break;
            default:
               break;
         }
      }

      // Byte 33 is the last one read, so at least 34 bytes are needed; fewer would throw
      // ArrayIndexOutOfBoundsException below.
      if (protData.length < 34) {
         throw new InvalidVlalFormatException("Protected data too short: " + protData.length + " bytes");
      }
      LicenseType licenseType = LicenseType.fromId(protData[16]);
      LicenseRestriction restriction = LicenseRestriction.fromId(protData[33]);
      if (licenseType == LicenseType.UNKNOWN || restriction == LicenseRestriction.UNKNOWN) {
         throw new InvalidVlalFormatException("Unknown license type or restriction in protected data");
      }
      setPerpetual(protData[2] == '1');
      setLicenseType(licenseType.toString());
      setLicenseModel(restriction.toString());

      // Named-user types bind to a user read from the named-user info, and if that query fails the
      // user name stays unset; every other type binds to the container's device name.
      if (licenseType == LicenseType.NAMED_USER_DEVICE || licenseType == LicenseType.NAMED_USER_NETWORK) {
         setLicenseBinding(LicenseBinding.USER);
         CodeMeter.CMNAMEDUSER namedUser = new CodeMeter.CMNAMEDUSER();
         if (CodeMeter.cmGetInfo(handle, 64L, namedUser)) {
            setUserName(new String(namedUser.mabPlaintext, StandardCharsets.UTF_8));
         }
      } else {
         setLicenseBinding(LicenseBinding.DEVICE);
         setDeviceName(container.getDeviceName());
      }

      // Only records with status 0 are kept, operation 2 as pending pushes and 3 as pending
      // returns; all others are dropped.
      for (CodeMeter.CMLTHISTORY history : readList(CodeMeter.CMLTHISTORY[]::new, list -> CodeMeter.cmGetInfo(handle, 128L, list))) {
         // status 0: the transfer is not confirmed yet
         if (history.mulStatus == 0 && history.mulOperation == 2L) {
            inPushTransit.add(history);
         } else if (history.mulStatus == 0 && history.mulOperation == 3L) {
            inReturnTransit.add(history);
         }
      }
      setBorrowRepairRequired(!inPushTransit.isEmpty() || !inReturnTransit.isEmpty());
   }

   /**
    * The first call with an empty array reports the count; repeated until the count fits.
    */
   private static <T> T[] readList(IntFunction<T[]> arrayCreator, ToIntFunction<T[]> query) {
      // Example: the first call gets an empty array and the answer is 3; the second allocates 3
      // slots, the answer stays 3 and the loop ends. A changed count means another round, and 0
      // ends at once with an empty array.
      int count = 0;
      T[] list;
      do {
         list = arrayCreator.apply(count);
         count = query.applyAsInt(list);
      } while (list.length != count);
      return list;
   }

   /**
    * Reads the bytes big-endian: {0x30, 0x44} gives 0x3044 = 12356. Beyond eight bytes the first
    * ones are shifted out, and an empty array gives 0.
    */
   private static long toLong(byte[] data) {
      long value = 0;
      for (byte b : data) {
         value = value << 8 | (b & 0xFF);
      }
      return value;
   }

   private static LocalDateTime toDateTime(CodeMeter.CMTIME time) {
      // No expiration time is set for the entry.
      if (time.secondsSince01_01_2000 == 0) {
         return null;
      }
      return LocalDateTime.ofEpochSecond(time.secondsSince01_01_2000 + SECONDS_TO_2000, 0, ZoneOffset.UTC);
   }

   /**
    * With the maintenance bounds 600 and 1020 this gives 10.0 and 17.0.
    */
   private static Version toVersion(long value) {
      // The value is split by 60, so 185 gives version 3.5.
      return new Version((short) (value / 60L), (short) (value % 60L));
   }

   /**
    * Hands an entry handle to the consumer and releases it afterwards.
    *
    * @throws RemoteAccessFailedException
    *            if the entry cannot be accessed
    */
   @Override
   public void withHandle(Consumer<Long> consumer) {
      CodeMeter.CMACCESS2 cmAcc = new CodeMeter.CMACCESS2();
      cmAcc.ctrl = 0x10100L;
      cmAcc.boxMask = container.getBoxMask();
      cmAcc.serialNumber = container.getSerialNumber();
      cmAcc.firmCode = boxEntry.firmCode;
      cmAcc.productCode = boxEntry.productCode;
      cmAcc.productItemReference = boxEntry.productItemRef;
      cmAcc.servername = container.getServer();
      // The handle is released even when the consumer throws; a zero handle is invalid and close
      // leaves it alone.
      try (CmHandle handle = new CmHandle(CodeMeter.cmAccess2(2L, cmAcc))) {
         if (!handle.isValid()) {
            throw new RemoteAccessFailedException();
         }
         consumer.accept(handle.get());
      }
   }

   @Override
   public Collection<CodeMeter.CMLTHISTORY> getInPushTransit() {
      return inPushTransit;
   }

   @Override
   public Collection<CodeMeter.CMLTHISTORY> getInReturnTransit() {
      return inReturnTransit;
   }

   @Override
   public String toString() {
      return "CmLicense [productCode=" + getProductCode() + ", licenseId=" + getLicenseId() + ", vectorLicenseId="
            + getVectorLicenseId() + ", text=" + getText() + "]";
   }
}
