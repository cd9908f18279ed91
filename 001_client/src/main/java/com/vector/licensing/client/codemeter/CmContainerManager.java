/*
 * Discovers CodeMeter containers: at construction it lists dongles and local containers through a
 * system handle and keeps them in two sets. Network containers are not cached; each call reads the
 * server list again and opens handles on every server and box. A local container can be created
 * from a bundled license information file, with a separate file for virtual machines, and the
 * local set is refilled the first time getLocalContainers is called with create set while it is
 * empty. Discovery errors are logged and leave the affected set empty or partly filled. Serial
 * lookups search dongles before local containers.
 */
package com.vector.licensing.client.codemeter;

import com.vector.licensing.client.Constants;
import com.vector.licensing.client.manager.container.IContainerManager;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.util.FileUtil;
import com.wibu.CodeMeter.CodeMeter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Manager implementation able to collect any kind of CodeMeter container, i.e. conventional hardware containers
 * (dongles) or local containers (soft dongles).
 */
public class CmContainerManager implements IContainerManager {
   private static final Logger LOGGER = LogManager.getLogger();

   private final Set<CmDongleContainer> dongles;
   private final Set<CmLocalContainer> localContainers;

   /**
    * Discovery runs only here, so the two sets do not change afterwards, except when
    * getLocalContainers adds a created local container.
    */
   public CmContainerManager() {
      dongles = fetchConnectedDongles();
      localContainers = fetchConnectedLocalContainers();
   }

   private Set<CmDongleContainer> fetchConnectedDongles() {
      Set<CmDongleContainer> fetchedDongles = new HashSet<>();
      try (CmHandle systemHandle = acquireHandle()) {
         // Dongles are listed on port 1 and local containers on port 4, and the container objects
         // are given an empty server name, which marks them as local. If an exception is thrown,
         // the dongles added before it are still returned.
         fetchConnectedContainers(1L, systemHandle, 1, dongle -> {
            CmDongleContainer cmDongle = new CmDongleContainer(dongle, "");
            fetchedDongles.add(cmDongle);
            LOGGER.debug("Found Container " + cmDongle.getName());
         });
      } catch (NoSuchElementException e) {
         LOGGER.debug("No connected dongles found.");
      } catch (Exception e) {
         LOGGER.debug("No connected dongles found.", e);
      }
      return fetchedDongles;
   }

   private Set<CmLocalContainer> fetchConnectedLocalContainers() {

      Set<CmLocalContainer> fetchedLocals = new HashSet<>();
      try (CmHandle systemHandle = acquireHandle()) {
         fetchConnectedContainers(4L, systemHandle, 1, lc -> {
            CmLocalContainer cmLocal = new CmLocalContainer(lc, "");
            fetchedLocals.add(cmLocal);
            LOGGER.debug("Found Container " + cmLocal.getName());
         });
      } catch (NoSuchElementException e) {
         LOGGER.debug("No connected local containers found.");
      } catch (Exception e) {
         LOGGER.debug("No connected local containers found.", e);
      }
      return fetchedLocals;
   }

   /**
    * Creates the local container by applying the bundled license information file.
    */
   public void createLocalContainer() {
      try (CmHandle systemHandle = acquireSystemHandle()) {
         String resource;
         // The system handle's virtual-machine check chooses which bundled file is applied. If the
         // resource is null, nothing is applied and nothing is logged.
         if (systemHandle.isVirtualMachine()) {
            resource = FileUtil.getResourceFile("vm.WibuCmLIF");
         } else {
            resource = FileUtil.getResourceFile("local.WibuCmLIF");
         }

         if (resource != null) {
            // A failed update is logged at error level, and the CodeMeter error code and text are
            // logged only at debug level.
            UpdateResult result = systemHandle.applyUpdate(resource, 1L);
            if (!result.isSuccess()) {
               int error = CodeMeter.cmGetLastErrorCode();
               String errorText = CodeMeter.cmGetLastErrorText();
               LOGGER.error("Failed to create local container");
               LOGGER.debug("Wibu error: " + error + " with message: " + errorText);
            }
         }
      } catch (NoSuchElementException e) {
         LOGGER.error("Failed to acquire system handle.");
      } catch (Exception e) {
         // Also catches exceptions raised while the system handle is closed at the end of the try.
         LOGGER.error("Failed to release system handle.", e);
      }
   }

   /**
    * Example: if size is 1 and two boxes are attached, res is 2, so the method calls itself with
    * size 2 and then passes both entries to the consumer. A result of zero or less only logs and
    * passes nothing on.
    */
   private void fetchConnectedContainers(long port, CmHandle handle, int size, Consumer<CodeMeter.CMBOXINFO> boxInfoCreator) {
      CodeMeter.CMBOXINFO[] boxInfo = new CodeMeter.CMBOXINFO[size];
      int res = CodeMeter.cmGetBoxes(handle.get(), port, boxInfo);
      if (res > 0) {
         if (res != size) {
            LOGGER.debug("Container array too small. Used size of " + size + " but got " + res + ". Trying again with increased size.");
            fetchConnectedContainers(port, handle, res, boxInfoCreator);
         } else {
            for (CodeMeter.CMBOXINFO b : boxInfo) {
               boxInfoCreator.accept(b);
            }
         }
      } else {
         LOGGER.debug("No dongles connected");
      }
   }

   private static CmHandle acquireHandle() throws NoSuchElementException {
      CodeMeter.CMACCESS2 cmAcc = new CodeMeter.CMACCESS2();
      // Bit 0x100 is set on top of the default control value, and access method 0 is used.
      cmAcc.ctrl |= 0x100L;
      long handle = CodeMeter.cmAccess2(0L, cmAcc);
      if (0 != handle) {
         LOGGER.debug("Handle " + handle + " acquired");
         return new CmHandle(handle);
      }
      throw new NoSuchElementException("Handle acquisition failed.");
   }

   private static CmHandle acquireSystemHandle() throws NoSuchElementException {
      return acquireServerSystemHandle("");
   }
   
   private static CmHandle acquireServerSystemHandle(String server) throws NoSuchElementException {
      CodeMeter.CMACCESS2 cmAcc = new CodeMeter.CMACCESS2();
      cmAcc.ctrl |= 0x80100L;

      cmAcc.firmCode = 0;
      cmAcc.productCode = 0;
      final long method;
      // A non-empty server selects access method 1 with that server name; null or empty uses
      // method 0 without a server name.
      if (server != null && !server.isEmpty()) {
         method = 1L;
         cmAcc.servername = server;
      } else {
         method = 0L;
      }
      long handle = CodeMeter.cmAccess2(method, cmAcc);
      if (0 != handle) {
         LOGGER.debug("System handle " + handle + " acquired");
         return new CmHandle(handle);
      }
      throw new NoSuchElementException("System handle acquisition failed.");
   }
   
   /**
    * Firm-item access (method 2), using the configured firm code, box mask and serial number,
    * opens one specific box on the given server.
    */
   private static CmHandle acquireFirmItemHandle(String server, int boxMask, long serialNumber) throws NoSuchElementException {
      CodeMeter.CMACCESS2 cmAcc = new CodeMeter.CMACCESS2();
      cmAcc.ctrl |= 0x100000L;

      cmAcc.firmCode = Constants.FIRMCODE;
      cmAcc.productCode = 0;
      cmAcc.servername = server;
      cmAcc.boxMask = boxMask;
      cmAcc.serialNumber = serialNumber;
      
      long handle = CodeMeter.cmAccess2(2L, cmAcc);
      if (0 != handle) {
         LOGGER.debug("System handle " + handle + " acquired");
         return new CmHandle(handle);
      }
      throw new NoSuchElementException("System handle acquisition failed.");
   }

   @Override
   public Collection<IContainer> getAllContainers() {
      // A new mutable list is built on every call, with dongles first and then local containers.
      Collection<IContainer> localCmContainers = new ArrayList<>();
      localCmContainers.addAll(dongles);
      localCmContainers.addAll(localContainers);
      return localCmContainers;
   }

   @Override
   public Collection<IContainer> getDongleContainers() {
      // Returns a read-only view of the set, not a copy.
      return Collections.unmodifiableSet(dongles);
   }

   @Override
   public Collection<IContainer> getLocalContainers(boolean create) {

      // Creation is attempted only when no local container is known and the caller asks for one;
      // the newly discovered containers are added to the existing set.
      if (localContainers.isEmpty() && create) {
         createLocalContainer();
         localContainers.addAll(fetchConnectedLocalContainers());
      }
      return Collections.unmodifiableSet(localContainers);
   }

   @Override
   public Collection<IContainer> getNetworkContainers() {
      final long ctrl = 80L;
      final StringBuffer resultBuffer = new StringBuffer();

      final int result = CodeMeter.cmGetServers(ctrl, resultBuffer);
      // A count of zero or less yields an empty list; otherwise the buffer is split on '|'. For
      // example, "a|b" queries servers a and b in turn.
      if (result <= 0) {
         return Collections.emptyList();
      }

      final String[] servers = resultBuffer.toString().split("\\|");
      return Stream.of(servers)
                   .flatMap(this::streamNetworkContainers)
                   .collect(Collectors.toList());
   }

   @Override
   public Collection<IContainer> getNetworkContainers(String server) {
      return streamNetworkContainers(server).collect(Collectors.toList());
   }
   
   private Stream<IContainer> streamNetworkContainers(String server) {
      try (CmHandle systemHandle = acquireServerSystemHandle(server)) {
         // The first call, with an empty array, only obtains the box count, and the second call
         // fills an array of that size. If the two counts differ, the server contributes nothing.
         final int numBoxes = CodeMeter.cmGetBoxes(systemHandle.get(), 0L, new CodeMeter.CMBOXINFO[0]);
         if (numBoxes == 0) {
            return Stream.empty();
         }
         
         final CodeMeter.CMBOXINFO[] boxes = new CodeMeter.CMBOXINFO[numBoxes];
         final int result = CodeMeter.cmGetBoxes(systemHandle.get(), 0L, boxes);
         
         if (result != numBoxes) {
            return Stream.empty();
         }
         
         // The stream is evaluated after the system handle has been closed; this works because
         // toCmContainer opens its own handle for each box.
         return Arrays.stream(boxes)
                      .map(boxInfo -> toCmContainer(server, boxInfo))
                      .filter(Optional::isPresent)
                      .map(Optional::get);
      }
   }

   private static Optional<IContainer> toCmContainer(String server, CodeMeter.CMBOXINFO boxInfo) {
      try (final CmHandle handle = acquireFirmItemHandle(server, boxInfo.boxMask, boxInfo.serialNumber)) {
         // Status flag 16 fills a CMBOXSTATUS. If isCmAct is set, a local container is created;
         // otherwise a dongle. A failed status query or a failed acquisition drops the box from
         // the result.
         final CodeMeter.CMBOXSTATUS boxStatus = new CodeMeter.CMBOXSTATUS();
         final boolean result = CodeMeter.cmGetInfo(handle.get(), 16L, boxStatus);
         
         if (!result) {
            return Optional.empty();
         }
         
         if (boxStatus.isCmAct) {
            return Optional.of(new CmLocalContainer(boxInfo, server));
         }
         
         return Optional.of(new CmDongleContainer(boxInfo, server));
      } catch (NoSuchElementException exc) {
         return Optional.empty();
      }
   }

   @Override
   public Optional<IContainer> getContainerBySerial(String serial) {
      // When the same serial exists in both sets, the dongle is returned.
      Optional<IContainer> dongle = getDongleContainerBySerial(serial);
      if (dongle.isPresent()) {
         return dongle;
      }
      return getLocalContainerBySerial(serial);
   }

   @Override
   public Optional<IContainer> getLocalContainerBySerial(String serial) {
      // Returns the first local container whose serial equals the argument exactly.
      return localContainers.stream().filter(c -> c.getSerial().equals(serial)).map(c -> (IContainer) c).findFirst();
   }

   @Override
   public Optional<IContainer> getDongleContainerBySerial(String serial) {
      return dongles.stream().filter(c -> c.getSerial().equals(serial)).map(c -> (IContainer) c).findFirst();
   }

}
