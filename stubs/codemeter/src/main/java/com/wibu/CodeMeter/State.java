/*
 * Stand-in for the CodeMeter runtime: the boxes, licence entries and transfers it would hold, kept in a
 * plain-text file (system property codemeter.state, else environment variable CODEMETER_STATE). The file
 * is read again when it changed and written back after every change. Syntax, one item a line:
 *
 *   box server=NAME mask=3 serial=1234567 version=6.90 kind=cmact|dongle vm=no
 *   entry firm=6000166 product=10001 pir=1 quantity=1 expiry=2030-12-31T23:59:59 mstart=300 mend=600
 *         text="Product" prot="..." ext0=0000002A ext250="..." user="" borrowable=yes
 *         borrowedUntil=2026-01-31T23:59:59 source=SERVER/3-1234567
 *   history index=1 operation=2 mask=3 serial=1234567 quantity=1 until=... status=0
 *
 * An entry belongs to the box above it, a history line to the entry above it. An empty server is this
 * machine. Updates use the same syntax: a box line naming the target box, then its entries.
 */
package com.wibu.CodeMeter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class State {

   static final int ERROR_HANDLE = 201;
   static final int ERROR_SERVER = 202;
   static final int ERROR_BOX = 203;
   static final int ERROR_ENTRY = 204;
   static final int ERROR_UNITS = 205;
   static final int ERROR_UPDATE = 206;
   static final int ERROR_CONTEXT = 207;
   static final int ERROR_CONFIRM = 208;
   static final int ERROR_CLEANUP = 209;

   private static final Map<Integer, String> ERROR_TEXTS = Map.of(
         ERROR_HANDLE, "Invalid handle",
         ERROR_SERVER, "Server not reachable",
         ERROR_BOX, "No matching box found",
         ERROR_ENTRY, "No matching licence entry found",
         ERROR_UNITS, "Not enough units or not borrowable",
         ERROR_UPDATE, "Update cannot be applied",
         ERROR_CONTEXT, "Invalid transfer context",
         ERROR_CONFIRM, "Nothing to confirm",
         ERROR_CLEANUP, "Nothing to clean up");

   private static final Pattern PAIR = Pattern.compile("(\\w+)=(\"(?:[^\"\\\\]|\\\\.)*\"|\\S*)");
   private static final State INSTANCE = new State();

   static volatile int lastError;

   static class Box {
      String server = "";
      int mask;
      long serial;
      short major;
      short minor;
      boolean cmAct;
      boolean vm;
      final List<Entry> entries = new ArrayList<>();

      CodeMeter.CMBOXINFO info() {
         CodeMeter.CMBOXINFO info = new CodeMeter.CMBOXINFO();
         info.boxMask = mask;
         info.serialNumber = serial;
         info.majorVersion = major;
         info.minorVersion = minor;
         return info;
      }

      String id() {
         return server + "/" + mask + "-" + serial;
      }

      String line() {
         return "box server=" + quote(server) + " mask=" + mask + " serial=" + serial + " version=" + major + "."
               + String.format("%02d", minor) + " kind=" + (cmAct ? "cmact" : "dongle") + " vm=" + (vm ? "yes" : "no");
      }
   }

   static class Entry {
      long firm;
      long product;
      long pir;
      long quantity;
      long expiry;
      long mstart;
      long mend;
      String text = "";
      String prot = "";
      byte[] ext0 = new byte[0];
      String ext250 = "";
      String user = "";
      boolean borrowable;
      long borrowedUntil;
      String source = "";
      final List<History> history = new ArrayList<>();

      CodeMeter.CMBOXENTRY2 boxEntry() {
         CodeMeter.CMBOXENTRY2 e = new CodeMeter.CMBOXENTRY2();
         e.firmCode = firm;
         e.productCode = product;
         e.productItemRef = pir;
         e.expirationTime = CodeMeter.CMTIME.of(expiry);
         e.maintenancePeriodStart.secondsSince01_01_2000 = mstart;
         e.maintenancePeriodEnd.secondsSince01_01_2000 = mend;
         return e;
      }

      String line() {
         StringBuilder b = new StringBuilder("entry firm=" + firm + " product=" + product + " pir=" + pir + " quantity="
               + quantity + " expiry=" + time(expiry) + " mstart=" + mstart + " mend=" + mend + " text=" + quote(text)
               + " prot=" + quote(prot) + " ext0=" + hex(ext0) + " ext250=" + quote(ext250) + " user=" + quote(user)
               + " borrowable=" + (borrowable ? "yes" : "no"));
         if (borrowedUntil != 0) {
            b.append(" borrowedUntil=").append(time(borrowedUntil)).append(" source=").append(quote(source));
         }
         for (History h : history) {
            b.append("\nhistory index=").append(h.index).append(" operation=").append(h.operation).append(" mask=")
                  .append(h.mask).append(" serial=").append(h.serial).append(" quantity=").append(h.quantity)
                  .append(" until=").append(time(h.until)).append(" status=").append(h.status);
         }
         return b.toString();
      }

      Entry copy() {
         Entry c = new Entry();
         c.firm = firm;
         c.product = product;
         c.pir = pir;
         c.quantity = quantity;
         c.expiry = expiry;
         c.mstart = mstart;
         c.mend = mend;
         c.text = text;
         c.prot = prot;
         c.ext0 = ext0;
         c.ext250 = ext250;
         c.user = user;
         return c;
      }
   }

   static class History {
      int index;
      long operation;
      int mask;
      long serial;
      long quantity;
      long until;
      long status;

      CodeMeter.CMLTHISTORY toHistory() {
         CodeMeter.CMLTHISTORY h = new CodeMeter.CMLTHISTORY();
         h.musIndex = index;
         h.mulOperation = operation;
         h.musBoxMask = mask;
         h.mulSerialNumber = serial;
         h.mulLicenseQuantity = quantity;
         h.mulStatus = status;
         h.mcmBorrowExpirationTime = CodeMeter.CMTIME.of(until);
         return h;
      }
   }

   /** What a handle stands for: a system (no serial), a box, or an entry of a box (product code set). */
   private static class Handle {
      String server;
      boolean system;
      int mask;
      long serial;
      long firm;
      long product;
      long pir;
   }

   private final List<Box> boxes = new ArrayList<>();
   private final Map<Long, Handle> handles = new HashMap<>();
   private long nextHandle = 1000;
   private long loadedStamp = -1;
   private Path loadedFile;
   private long changes;

   static State get() {
      synchronized (INSTANCE) {
         INSTANCE.reloadIfChanged();
      }
      return INSTANCE;
   }

   static String errorText(int error) {
      return error == 0 ? "No error" : ERROR_TEXTS.getOrDefault(error, "Error " + error);
   }

   private static long fail(int error) {
      lastError = error;
      return 0;
   }

   // ---------------------------------------------------------------- file

   private static Path file() {
      String path = System.getProperty("codemeter.state", System.getenv("CODEMETER_STATE"));
      return path == null || path.isEmpty() ? null : Paths.get(path);
   }

   private long stamp(Path file) {
      try {
         return file != null && Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() ^ Files.size(file) : 0;
      } catch (IOException e) {
         return 0;
      }
   }

   private void reloadIfChanged() {
      Path file = file();
      long stamp = stamp(file);
      if (stamp == loadedStamp && Objects.equals(file, loadedFile)) {
         return;
      }
      List<Box> loaded = new ArrayList<>();
      if (stamp != 0) {
         try {
            loaded = parse(Files.readAllLines(file, StandardCharsets.UTF_8), true);
         } catch (IOException | RuntimeException e) {
            // tried again on the next call
            lastError = ERROR_UPDATE;
            return;
         }
      }
      loadedFile = file;
      boxes.clear();
      boxes.addAll(loaded);
      if (loadedStamp != -1) {
         changes++;
      }
      loadedStamp = stamp;
      notifyAll();
   }

   private void save() {
      changes++;
      notifyAll();
      Path file = file();
      if (file == null) {
         return;
      }
      StringBuilder text = new StringBuilder("# CodeMeter stand-in state\n");
      for (Box box : boxes) {
         text.append(box.line()).append('\n');
         for (Entry entry : box.entries) {
            text.append(entry.line()).append('\n');
         }
      }
      try {
         if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
         }
         Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
         loadedStamp = stamp(file);
      } catch (IOException e) {
         throw new IllegalStateException("Cannot write CodeMeter state " + file, e);
      }
   }

   private static List<Box> parse(List<String> lines, boolean needSerial) {
      List<Box> result = new ArrayList<>();
      Box box = null;
      Entry entry = null;
      for (String raw : lines) {
         String line = raw.trim();
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         String kind = line.split("\\s+", 2)[0];
         Map<String, String> v = pairs(line);
         if ("box".equals(kind)) {
            box = new Box();
            box.server = v.getOrDefault("server", "");
            box.mask = Integer.parseInt(v.getOrDefault("mask", "0"));
            box.serial = Long.parseLong(v.getOrDefault("serial", "0"));
            String[] version = v.getOrDefault("version", "1.0").split("\\.");
            box.major = Short.parseShort(version[0]);
            box.minor = version.length > 1 ? Short.parseShort(version[1]) : 0;
            box.cmAct = "cmact".equals(v.get("kind"));
            box.vm = "yes".equals(v.get("vm"));
            if (needSerial && box.serial == 0) {
               throw new IllegalArgumentException("box without serial: " + line);
            }
            result.add(box);
            entry = null;
         } else if ("entry".equals(kind) && box != null) {
            entry = new Entry();
            entry.firm = Long.parseLong(v.getOrDefault("firm", "0"));
            entry.product = Long.parseLong(v.getOrDefault("product", "0"));
            entry.pir = Long.parseLong(v.getOrDefault("pir", "0"));
            entry.quantity = Long.parseLong(v.getOrDefault("quantity", "1"));
            entry.expiry = seconds(v.get("expiry"));
            entry.mstart = Long.parseLong(v.getOrDefault("mstart", "0"));
            entry.mend = Long.parseLong(v.getOrDefault("mend", "0"));
            entry.text = v.getOrDefault("text", "");
            entry.prot = v.getOrDefault("prot", "");
            entry.ext0 = unhex(v.getOrDefault("ext0", ""));
            entry.ext250 = v.getOrDefault("ext250", "");
            entry.user = v.getOrDefault("user", "");
            entry.borrowable = "yes".equals(v.get("borrowable"));
            entry.borrowedUntil = seconds(v.get("borrowedUntil"));
            entry.source = v.getOrDefault("source", "");
            box.entries.add(entry);
         } else if ("history".equals(kind) && entry != null) {
            History h = new History();
            h.index = Integer.parseInt(v.getOrDefault("index", "1"));
            h.operation = Long.parseLong(v.getOrDefault("operation", "2"));
            h.mask = Integer.parseInt(v.getOrDefault("mask", "0"));
            h.serial = Long.parseLong(v.getOrDefault("serial", "0"));
            h.quantity = Long.parseLong(v.getOrDefault("quantity", "1"));
            h.until = seconds(v.get("until"));
            h.status = Long.parseLong(v.getOrDefault("status", "0"));
            entry.history.add(h);
         } else {
            throw new IllegalArgumentException("unexpected line: " + line);
         }
      }
      return result;
   }

   private static Map<String, String> pairs(String line) {
      Map<String, String> values = new LinkedHashMap<>();
      Matcher m = PAIR.matcher(line);
      while (m.find()) {
         String value = m.group(2);
         if (value.startsWith("\"")) {
            value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
         }
         values.put(m.group(1), value);
      }
      return values;
   }

   private static String quote(String s) {
      return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
   }

   private static String hex(byte[] bytes) {
      StringBuilder b = new StringBuilder();
      for (byte x : bytes) {
         b.append(String.format("%02X", x));
      }
      return b.toString();
   }

   private static byte[] unhex(String s) {
      byte[] bytes = new byte[s.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
         bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
      }
      return bytes;
   }

   private static long seconds(String iso) {
      if (iso == null || iso.isEmpty()) {
         return 0;
      }
      return LocalDateTime.parse(iso).toEpochSecond(ZoneOffset.UTC) - CodeMeter.CMTIME.EPOCH_2000.toEpochSecond(ZoneOffset.UTC);
   }

   private static String time(long seconds) {
      return seconds == 0 ? "" : CodeMeter.CMTIME.EPOCH_2000.plusSeconds(seconds).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
   }

   private static long now() {
      return LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC) - CodeMeter.CMTIME.EPOCH_2000.toEpochSecond(ZoneOffset.UTC);
   }

   // ---------------------------------------------------------------- handles

   synchronized long access(long method, CodeMeter.CMACCESS2 access) {
      String name = access.servername == null ? "" : access.servername;
      String server = method == 0 ? "" : name;
      if (method == 1 && !servers().contains(name)) {
         return fail(ERROR_SERVER);
      }
      Handle h = new Handle();
      h.server = server;
      h.system = (access.ctrl & 0x80000L) != 0 || access.serialNumber == 0;
      h.mask = access.boxMask;
      h.serial = access.serialNumber;
      h.firm = access.firmCode;
      h.product = access.productCode;
      h.pir = access.productItemReference;
      if (!h.system) {
         Box box = box(server, h.mask, h.serial);
         if (box == null) {
            return fail(ERROR_BOX);
         }
         if (h.product != 0 && entry(box, h) == null) {
            return fail(ERROR_ENTRY);
         }
      }
      long id = nextHandle++;
      handles.put(id, h);
      return id;
   }

   synchronized boolean release(long handle) {
      if (handles.remove(handle) == null) {
         lastError = ERROR_HANDLE;
         return false;
      }
      return true;
   }

   synchronized List<String> servers() {
      Set<String> names = new LinkedHashSet<>();
      for (Box box : boxes) {
         if (!box.server.isEmpty()) {
            names.add(box.server);
         }
      }
      return new ArrayList<>(names);
   }

   private Box box(String server, int mask, long serial) {
      for (Box box : boxes) {
         if (box.server.equals(server) && box.mask == mask && box.serial == serial) {
            return box;
         }
      }
      return null;
   }

   private static Entry entry(Box box, Handle h) {
      for (Entry e : box.entries) {
         if ((h.firm == 0 || e.firm == h.firm) && e.product == h.product && (h.pir == 0 || e.pir == h.pir)) {
            return e;
         }
      }
      return null;
   }

   private Box boxOf(long handle) {
      Handle h = handles.get(handle);
      if (h == null) {
         fail(ERROR_HANDLE);
         return null;
      }
      Box box = h.system ? null : box(h.server, h.mask, h.serial);
      if (box == null) {
         fail(ERROR_BOX);
      }
      return box;
   }

   synchronized Entry entry(long handle) {
      Handle h = handles.get(handle);
      Box box = boxOf(handle);
      if (box == null) {
         return null;
      }
      Entry e = h.product == 0 ? null : entry(box, h);
      if (e == null) {
         fail(ERROR_ENTRY);
      }
      return e;
   }

   synchronized List<Box> boxes(long handle, long port) {
      Handle h = handles.get(handle);
      if (h == null) {
         fail(ERROR_HANDLE);
         return null;
      }
      return boxes.stream()
            .filter(b -> b.server.equals(h.server))
            .filter(b -> port == 0 || (port == 1 && !b.cmAct) || (port == 4 && b.cmAct))
            .collect(Collectors.toList());
   }

   synchronized List<Entry> entries(long handle, CodeMeter.CMBOXINFO info, long firmCode) {
      Handle h = handles.get(handle);
      if (h == null) {
         fail(ERROR_HANDLE);
         return null;
      }
      Box box = box(h.server, info.boxMask, info.serialNumber);
      if (box == null) {
         fail(ERROR_BOX);
         return null;
      }
      return box.entries.stream().filter(e -> firmCode == 0 || e.firm == firmCode).collect(Collectors.toList());
   }

   synchronized boolean status(long handle, CodeMeter.CMBOXSTATUS status) {
      Handle h = handles.get(handle);
      if (h == null) {
         fail(ERROR_HANDLE);
         return false;
      }
      if (h.system) {
         status.isVirtualMachine = boxes.stream().anyMatch(b -> b.server.isEmpty() && b.vm);
         return true;
      }
      Box box = boxOf(handle);
      if (box == null) {
         return false;
      }
      status.isCmAct = box.cmAct;
      status.isVirtualMachine = box.vm;
      return true;
   }

   synchronized String context(long handle, long[] firmCodes) {
      Box box = boxOf(handle);
      if (box == null) {
         return null;
      }
      StringBuilder b = new StringBuilder(box.line()).append('\n');
      for (Entry e : box.entries) {
         for (long firm : firmCodes) {
            if (firm == e.firm) {
               b.append(e.line()).append('\n');
            }
         }
      }
      return b.toString();
   }

   synchronized boolean applyUpdate(long handle, long mode, String update) {
      Handle h = handles.get(handle);
      List<Box> parsed;
      try {
         parsed = parse(List.of(update.split("\n")), false);
      } catch (RuntimeException e) {
         return fail(ERROR_UPDATE) != 0;
      }
      if (h == null || parsed.size() != 1) {
         return fail(h == null ? ERROR_HANDLE : ERROR_UPDATE) != 0;
      }
      Box source = parsed.get(0);
      if (mode == 1 && h.system) {
         // licence information file: a new CmAct box on this machine
         source.server = "";
         source.cmAct = true;
         source.serial = 1 + boxes.stream().filter(b -> b.server.isEmpty() && b.mask == source.mask)
               .mapToLong(b -> b.serial).max().orElse(1000000L);
         boxes.add(source);
         save();
         return true;
      }
      Box box = boxOf(handle);
      if (box == null || mode != 2 || source.mask != box.mask || source.serial != box.serial) {
         return fail(ERROR_UPDATE) != 0;
      }
      for (Entry e : source.entries) {
         box.entries.removeIf(old -> old.pir == e.pir && old.firm == e.firm && old.borrowedUntil == 0);
         box.entries.add(e);
      }
      save();
      return true;
   }

   // ---------------------------------------------------------------- licence transfer

   synchronized byte[] createContext(long handle, long operation) {
      Box box = boxOf(handle);
      if (box == null) {
         return new byte[0];
      }
      String context = "context operation=" + operation + " box=" + quote(box.id());
      if (operation == 3) {
         Entry copy = entry(handle);
         if (copy == null || copy.borrowedUntil == 0 || copy.quantity == 0) {
            lastError = ERROR_CONTEXT;
            return new byte[0];
         }
         context += " pir=" + copy.pir + " source=" + quote(copy.source);
      }
      return context.getBytes(StandardCharsets.UTF_8);
   }

   private Box boxById(String id) {
      for (Box box : boxes) {
         if (box.id().equals(id)) {
            return box;
         }
      }
      return null;
   }

   private static Entry copyIn(Box box, long pir, String source) {
      for (Entry e : box.entries) {
         if (e.borrowedUntil != 0 && e.pir == pir && e.source.equals(source)) {
            return e;
         }
      }
      return null;
   }

   synchronized byte[] doTransfer(long sourceHandle, long operation, CodeMeter.CMLTTRANSFER transfer, byte[] context) {
      Box serverBox = boxOf(sourceHandle);
      Entry licence = entry(sourceHandle);
      Map<String, String> ctx = pairs(new String(context, StandardCharsets.UTF_8));
      Box target = boxById(ctx.getOrDefault("box", ""));
      if (licence == null || target == null || !String.valueOf(operation).equals(ctx.get("operation"))) {
         lastError = licence == null ? lastError : ERROR_CONTEXT;
         return new byte[0];
      }
      String source = serverBox.id();
      History record = null;
      for (History h : licence.history) {
         if (transfer.pioHistory != 0 && h.index == transfer.pioHistory && h.operation == operation && h.status == 0) {
            record = h;
         }
      }
      if (transfer.pioHistory != 0 && record == null) {
         lastError = ERROR_CONTEXT;
         return new byte[0];
      }
      Entry copy = copyIn(target, licence.pir, source);
      if (operation == 2) {
         if (record == null) {
            if (copy != null || !licence.borrowable || licence.quantity < transfer.unitsToTransfer) {
               lastError = ERROR_UNITS;
               return new byte[0];
            }
            licence.quantity -= transfer.unitsToTransfer;
            record = newRecord(licence, operation, target, transfer.unitsToTransfer,
                  transfer.borrowExpirationTime.secondsSince01_01_2000);
            save();
         } else if (copy != null) {
            // already imported: nothing left to transfer
            return new byte[0];
         }
         Entry borrowed = licence.copy();
         borrowed.quantity = record.quantity;
         borrowed.borrowedUntil = record.until;
         borrowed.source = source;
         return ("box mask=" + target.mask + " serial=" + target.serial + "\n" + borrowed.line())
               .getBytes(StandardCharsets.UTF_8);
      }
      if (copy == null || !source.equals(ctx.get("source"))) {
         lastError = ERROR_CONTEXT;
         return new byte[0];
      }
      if (record == null) {
         newRecord(licence, operation, target, copy.quantity, copy.borrowedUntil);
         save();
      }
      return ("return box=" + quote(target.id()) + " pir=" + copy.pir + " source=" + quote(source))
            .getBytes(StandardCharsets.UTF_8);
   }

   private static History newRecord(Entry licence, long operation, Box target, long quantity, long until) {
      History h = new History();
      h.index = 1 + licence.history.stream().mapToInt(x -> x.index).max().orElse(0);
      h.operation = operation;
      h.mask = target.mask;
      h.serial = target.serial;
      h.quantity = quantity;
      h.until = until;
      licence.history.add(h);
      return h;
   }

   synchronized boolean importUpdate(long targetHandle, long operation, byte[] update) {
      Box box = boxOf(targetHandle);
      String text = new String(update, StandardCharsets.UTF_8);
      if (box == null) {
         return false;
      }
      if (operation == 2) {
         List<Box> parsed = parse(List.of(text.split("\n")), false);
         Box source = parsed.get(0);
         if (source.mask != box.mask || source.serial != box.serial) {
            return fail(ERROR_UPDATE) != 0;
         }
         box.entries.addAll(source.entries);
      } else {
         Map<String, String> v = pairs(text);
         Entry copy = copyIn(box, Long.parseLong(v.getOrDefault("pir", "0")), v.getOrDefault("source", ""));
         if (!box.id().equals(v.get("box")) || copy == null) {
            return fail(ERROR_UPDATE) != 0;
         }
         // the returned copy stays without units until its cleanup (a dongle drops it on the confirmation)
         copy.quantity = 0;
      }
      save();
      return true;
   }

   synchronized byte[] createReceipt(long boxHandle) {
      Box box = boxOf(boxHandle);
      if (box == null) {
         return new byte[0];
      }
      String holds = box.entries.stream().filter(e -> e.borrowedUntil != 0 && e.quantity > 0)
            .map(e -> e.pir + "@" + e.source).collect(Collectors.joining(","));
      return ("receipt box=" + quote(box.id()) + " holds=" + quote(holds)).getBytes(StandardCharsets.UTF_8);
   }

   synchronized boolean confirm(long licenseHandle, long operation, byte[] receipt) {
      Box serverBox = boxOf(licenseHandle);
      Entry licence = entry(licenseHandle);
      Map<String, String> v = pairs(new String(receipt, StandardCharsets.UTF_8));
      Box target = boxById(v.getOrDefault("box", ""));
      if (licence == null || target == null) {
         return fail(ERROR_CONFIRM) != 0;
      }
      boolean holds = List.of(v.getOrDefault("holds", "").split(",")).contains(licence.pir + "@" + serverBox.id());
      boolean confirmed = false;
      for (History h : new ArrayList<>(licence.history)) {
         if (h.operation != operation || h.status != 0 || h.mask != target.mask || h.serial != target.serial) {
            continue;
         }
         if (operation == 2 && holds) {
            h.status = 1;
            confirmed = true;
         } else if (operation == 3 && !holds) {
            licence.quantity += h.quantity;
            licence.history.removeIf(x -> x.mask == h.mask && x.serial == h.serial);
            if (!target.cmAct) {
               target.entries.removeIf(e -> e.quantity == 0 && e == copyIn(target, licence.pir, serverBox.id()));
            }
            confirmed = true;
         }
      }
      if (!confirmed) {
         return fail(ERROR_CONFIRM) != 0;
      }
      save();
      return true;
   }

   synchronized boolean cleanup(long handle, long mode) {
      Handle h = handles.get(handle);
      Box box = boxOf(handle);
      if (box == null) {
         return false;
      }
      if (mode == 8) {
         if (!box.cmAct || !box.server.isEmpty()) {
            return fail(ERROR_CLEANUP) != 0;
         }
         box.entries.clear();
         save();
         return true;
      }
      Entry copy = entry(box, h);
      if (copy == null) {
         // nothing left of the borrowed licence
         return true;
      }
      if (copy.borrowedUntil == 0 || (copy.quantity > 0 && copy.borrowedUntil > now())) {
         return fail(ERROR_CLEANUP) != 0;
      }
      box.entries.remove(copy);
      // a unit still out goes back to the licence it was borrowed from
      Box sourceBox = boxById(copy.source);
      if (sourceBox != null) {
         for (Entry licence : sourceBox.entries) {
            if (licence.pir == copy.pir && licence.borrowedUntil == 0) {
               licence.quantity += licence.history.stream().filter(x -> x.operation == 2 && x.mask == box.mask
                     && x.serial == box.serial).mapToLong(x -> x.quantity).sum();
               licence.history.removeIf(x -> x.mask == box.mask && x.serial == box.serial);
            }
         }
      }
      save();
      return true;
   }

   /** Waits until the state changes (in this process or in its file) or the time is up. */
   boolean waitForChange(long millis) {
      synchronized (this) {
         long seen = changes;
         long end = System.currentTimeMillis() + millis;
         try {
            while (changes == seen) {
               long left = end - System.currentTimeMillis();
               if (left <= 0) {
                  return false;
               }
               wait(Math.min(left, 100L));
               reloadIfChanged();
            }
            return true;
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
         }
      }
   }
}
