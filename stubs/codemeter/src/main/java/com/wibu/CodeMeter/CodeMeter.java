/*
 * Stand-in for the CodeMeter runtime and its Java API. It is not the vendor's library: it holds only
 * the members the project calls and computes every answer from a plain-text state file (see State).
 */
package com.wibu.CodeMeter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CodeMeter {

   /** Access description for cmAccess2. */
   public static class CMACCESS2 {
      public long ctrl;
      public int boxMask;
      public long serialNumber;
      public long firmCode;
      public long productCode;
      public long productItemReference;
      public String servername = "";
   }

   /** Identification of a box. */
   public static class CMBOXINFO {
      public short majorVersion;
      public short minorVersion;
      public int boxMask;
      public long serialNumber;
      public byte[] boxPublicKey = new byte[0];
      public byte[] serialPublicKey = new byte[0];
      public int userKeyId;
      public int boxKeyId;
   }

   /** One licence entry of a box. */
   public static class CMBOXENTRY2 {
      public long firmCode;
      public long productCode;
      public long productItemRef;
      public CMTIME expirationTime = new CMTIME();
      public CMTIME maintenancePeriodStart = new CMTIME();
      public CMTIME maintenancePeriodEnd = new CMTIME();
   }

   /** One data item of an entry; the low 16 bits of ctrl give its type, the bits above its extended type. */
   public static class CMENTRYDATA {
      public long ctrl;
      public byte[] data = new byte[0];
   }

   public static class CMNAMEDUSER {
      public byte[] mabPlaintext = new byte[0];
   }

   public static class CMBOXSTATUS {
      public boolean isCmAct;
      public boolean isVirtualMachine;
   }

   public static class CMLTREQUEST {
      public long firmCode;
   }

   public static class CMLTTRANSFER {
      public long ctrl;
      public long unitsToTransfer;
      public CMTIME borrowExpirationTime = new CMTIME();
      public int pioHistory;
   }

   /** Transfer record of a licence: operation 2 borrow (push), 3 return; status 0 in transit, 1 confirmed. */
   public static class CMLTHISTORY {
      public int musIndex;
      public long mulLicenseQuantity;
      public int musBoxMask;
      public long mulSerialNumber;
      public long mulOperation;
      public long mulStatus;
      public CMTIME mcmBorrowExpirationTime = new CMTIME();
   }

   /** A point in time, UTC, counted in seconds since 2000-01-01. */
   public static class CMTIME {
      static final LocalDateTime EPOCH_2000 = LocalDateTime.of(2000, 1, 1, 0, 0);

      public short year;
      public short month;
      public short day;
      public short hours;
      public short minutes;
      public short seconds;
      public long secondsSince01_01_2000;

      public void recalculateTimeInSeconds() {
         LocalDateTime time = LocalDateTime.of(year, month, day, hours, minutes, seconds);
         secondsSince01_01_2000 = time.toEpochSecond(ZoneOffset.UTC) - EPOCH_2000.toEpochSecond(ZoneOffset.UTC);
      }

      public Date toJavaDate() {
         return new Date((secondsSince01_01_2000 + EPOCH_2000.toEpochSecond(ZoneOffset.UTC)) * 1000L);
      }

      static CMTIME of(long secondsSince2000) {
         CMTIME time = new CMTIME();
         LocalDateTime t = EPOCH_2000.plusSeconds(secondsSince2000);
         time.year = (short) t.getYear();
         time.month = (short) t.getMonthValue();
         time.day = (short) t.getDayOfMonth();
         time.hours = (short) t.getHour();
         time.minutes = (short) t.getMinute();
         time.seconds = (short) t.getSecond();
         time.secondsSince01_01_2000 = secondsSince2000;
         return time;
      }
   }

   // ---------------------------------------------------------------- handles and boxes

   public static long cmAccess2(long accessMethod, CMACCESS2 access) {
      return State.get().access(accessMethod, access);
   }

   public static boolean cmRelease(long handle) {
      return State.get().release(handle);
   }

   public static int cmGetServers(long ctrl, StringBuffer servers) {
      List<String> names = State.get().servers();
      servers.append(String.join("|", names));
      return names.size();
   }

   /** Port 0: all boxes, 1: dongles, 4: CmAct boxes. Returns the count; fills as many as fit. */
   public static int cmGetBoxes(long handle, long port, CMBOXINFO[] boxes) {
      List<State.Box> found = State.get().boxes(handle, port);
      if (found == null) {
         return 0;
      }
      for (int i = 0; i < boxes.length && i < found.size(); i++) {
         boxes[i] = found.get(i).info();
      }
      return found.size();
   }

   public static int cmGetBoxContents2(long handle, long ctrl, long firmCode, CMBOXINFO box, CMBOXENTRY2[] entries) {
      List<State.Entry> found = State.get().entries(handle, box, firmCode);
      if (found == null) {
         return 0;
      }
      for (int i = 0; i < entries.length && i < found.size(); i++) {
         entries[i] = found.get(i).boxEntry();
      }
      return found.size();
   }

   /** Flag 4: entry data of an entry handle. */
   public static int cmGetInfo(long handle, long flags, CMENTRYDATA[] data) {
      State.Entry entry = State.get().entry(handle);
      if (entry == null) {
         return 0;
      }
      List<CMENTRYDATA> items = new ArrayList<>();
      items.add(entryData(0x20L, entry.prot.getBytes(StandardCharsets.ISO_8859_1)));
      items.add(entryData(0x40L, entry.ext0));
      items.add(entryData(0xFA0040L, entry.ext250.getBytes(StandardCharsets.UTF_8)));
      items.add(entryData(0x400L, entry.text.getBytes(StandardCharsets.UTF_16LE)));
      items.add(entryData(0x1000L, ByteBuffer.allocate(8).putLong(entry.quantity).array()));
      if (entry.borrowable) {
         items.add(entryData(0x4000L, new byte[0]));
      }
      if (entry.borrowedUntil != 0) {
         items.add(entryData(0x2000L, ByteBuffer.allocate(8).putLong(entry.borrowedUntil).array()));
      }
      for (int i = 0; i < data.length && i < items.size(); i++) {
         data[i] = items.get(i);
      }
      return items.size();
   }

   private static CMENTRYDATA entryData(long ctrl, byte[] bytes) {
      CMENTRYDATA d = new CMENTRYDATA();
      d.ctrl = ctrl;
      d.data = bytes;
      return d;
   }

   /** Flag 64: named user of an entry handle; false when the entry has none. */
   public static boolean cmGetInfo(long handle, long flags, CMNAMEDUSER namedUser) {
      State.Entry entry = State.get().entry(handle);
      if (entry == null || entry.user.isEmpty()) {
         return false;
      }
      namedUser.mabPlaintext = entry.user.getBytes(StandardCharsets.UTF_8);
      return true;
   }

   /** Flag 16: status of the box of a handle; on a system handle the machine's virtual machine flag. */
   public static boolean cmGetInfo(long handle, long flags, CMBOXSTATUS status) {
      return State.get().status(handle, status);
   }

   /** Flag 128: transfer history of an entry handle. */
   public static int cmGetInfo(long handle, long flags, CMLTHISTORY[] history) {
      State.Entry entry = State.get().entry(handle);
      if (entry == null) {
         return 0;
      }
      for (int i = 0; i < history.length && i < entry.history.size(); i++) {
         history[i] = entry.history.get(i).toHistory();
      }
      return entry.history.size();
   }

   public static int cmGetRemoteContextBuffer(long handle, long ctrl, long[] firmCodes, StringBuffer context) {
      String snapshot = State.get().context(handle, firmCodes);
      if (snapshot == null) {
         return 0;
      }
      context.append(snapshot);
      return snapshot.length();
   }

   /** Mode 2 applies an update to the box of the handle; mode 1 on a system handle applies a licence information file. */
   public static boolean cmSetRemoteUpdateBuffer(long handle, long ctrl, String update) {
      return State.get().applyUpdate(handle, ctrl, update);
   }

   /** Waits up to one second; nonzero when the state changed meanwhile. */
   public static int cmCheckEvents(long events) {
      return State.get().waitForChange(1000L) ? 1 : 0;
   }

   // ---------------------------------------------------------------- errors

   public static int cmGetLastErrorCode() {
      return State.lastError;
   }

   public static void cmSetLastErrorCode(int error) {
      State.lastError = error;
   }

   public static String cmGetLastErrorText() {
      return State.errorText(State.lastError);
   }

   // ---------------------------------------------------------------- licence transfer

   public static byte[] CmLtCreateContext(long handle, long operation, CMLTREQUEST request, byte[] extra) {
      return State.get().createContext(handle, operation);
   }

   public static byte[] CmLtDoTransfer(long sourceHandle, long operation, CMLTTRANSFER transfer, byte[] context) {
      return State.get().doTransfer(sourceHandle, operation, transfer, context);
   }

   public static boolean CmLtImportUpdate(long targetHandle, long operation, byte[] update) {
      return State.get().importUpdate(targetHandle, operation, update);
   }

   public static byte[] CmLtCreateReceipt(long boxHandle, long operation, CMLTREQUEST receipt) {
      return State.get().createReceipt(boxHandle);
   }

   public static boolean CmLtConfirmTransfer(long licenseHandle, long operation, byte[] receipt) {
      return State.get().confirm(licenseHandle, operation, receipt);
   }

   /** Mode 1 on a licence handle removes an expired or returned borrowed copy; mode 8 on a box handle empties a CmAct box. */
   public static boolean CmLtCleanup(long handle, long mode) {
      return State.get().cleanup(handle, mode);
   }
}
