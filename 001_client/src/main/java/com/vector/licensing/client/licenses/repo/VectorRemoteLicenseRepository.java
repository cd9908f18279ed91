/*
 * Carries out license operations for one or more containers, either online against the licensing
 * server over REST or offline through request and receipt files. Online activate, deactivate and
 * reactivate check the context, POST a request built from it, apply the returned content to the
 * local container through CmContainerManager, and then confirm with the server. If that
 * confirmation is rejected, sendConfirmation falls back to repair(). Offline variants only write
 * checksummed context files into a request file. upload() later replays such a file online for one
 * target, and the install-context update() applies a server answer locally and writes a receipt
 * file. Failures are wrapped in RepositoryException tagged with a RepositoryError category.
 */
package com.vector.licensing.client.licenses.repo;

import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.model.LicenseActivationContext;
import com.vector.licensing.client.actions.model.LicenseDeactivationContext;
import com.vector.licensing.client.actions.model.LicenseInstallContext;
import com.vector.licensing.client.actions.model.LicenseOfflineActivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineDeactivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineReactivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineRepairContext;
import com.vector.licensing.client.actions.model.LicenseOfflineUpdateContext;
import com.vector.licensing.client.actions.model.LicenseReactivationContext;
import com.vector.licensing.client.actions.model.LicenseRepairContext;
import com.vector.licensing.client.actions.model.LicenseUpdateContext;
import com.vector.licensing.client.actions.model.LicenseUploadContext;
import com.vector.licensing.client.actions.model.SingleContainerContext;
import com.vector.licensing.client.codemeter.CmContainerManager;
import com.vector.licensing.client.com.files.FileAccess;
import com.vector.licensing.client.com.files.VectorContextFile;
import com.vector.licensing.client.com.rest.RestClient;
import com.vector.licensing.client.com.rest.RestClientException;
import com.vector.licensing.client.model.ContainerUpdateException;
import com.vector.licensing.client.model.ELicenseAction;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.model.impl.BaseLicense;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * License repository that talks to the Vector licensing server via its REST interface.
 */
public class VectorRemoteLicenseRepository extends RestClient implements ILicenseRepository {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Resolved once when the class loads and handed out by the getBase override below.
    */
   private static final String BASE = Endpoints.getBase();

   /**
    * Resolved once at class load. LICENSE_REPO_PATH is extended by plain concatenation with the
    * repository id. The repair and update-info paths are format strings filled with the container
    * serial. The three activation-type paths are format strings filled with the comma-joined
    * license ids. Confirmation and update paths are used unchanged.
    */
   private static final String LICENSE_REPO_PATH = Endpoints.getEndpoint("licenseRepo");
   private static final String ACTIVATION_PATH = Endpoints.getEndpoint("activation");
   private static final String DEACTIVATION_PATH = Endpoints.getEndpoint("deactivation");
   private static final String REACTIVATION_PATH = Endpoints.getEndpoint("reactivation");
   private static final String CONTAINER_REPAIR_PATH = Endpoints.getEndpoint("containerRepair");
   private static final String CONFIRMATION_PATH = Endpoints.getEndpoint("confirmation");
   private static final String UPDATE_PATH = Endpoints.getEndpoint("update");
   private static final String UPDATEINFO_PATH = Endpoints.getEndpoint("updateInfo");


   /**
    * Console stream for user-facing status lines, kept apart from the log output.
    */
   private static final PrintStream output = VectorLicenseClient.getOutputPrinter();


   @Override
   protected String getBase() {
      return BASE;
   }

   /**
    * One GET-style list fetch. A transport failure and a failure reported by the server both
    * surface as CONNECTION_ERROR, so callers cannot tell them apart by category.
    */
   @Override
   public Collection<ILicense> getLicensesFromRepository(KeyRepositoryIdentifier repoId)
         throws RepositoryException {
      try {
         final VectorLicenseServerContentResponse<List<BaseLicense>> serverResponse
               = fetchList(LICENSE_REPO_PATH + repoId.getId(),
               VectorLicenseServerContentResponse.class, BaseLicense.class);

         // Both checks must pass: a response flagged successful but carrying a non-zero error code
         // is still rejected.
         if (!serverResponse.isSuccess() || serverResponse.getErrorCode() != 0) {
            throw new RepositoryException("Request to server failed.", RepositoryError.CONNECTION_ERROR);
         }

         final List<BaseLicense> content = serverResponse.getContent();
         // Copies the content into a fresh ArrayList, so callers that modify the result do not
         // touch the response object.
         return new ArrayList<>(content);

      } catch (RestClientException e) {
         throw new RepositoryException("Request to server failed.", e, RepositoryError.CONNECTION_ERROR);
      }
   }

   /**
    * Order is fixed: validate, fill ids, send, apply the returned update to the container, then
    * confirm. A RepositoryException thrown by the confirmation or by a triggered repair passes
    * through unchanged, because only ContainerUpdateException and RestClientException are caught
    * here.
    */
   @Override
   public VectorLicenseServerActivationResponse activate(LicenseActivationContext context)
         throws RepositoryException {
      try {
         // Rejects an empty selection before any network traffic happens.
         if (context.noLicensesSpecified()) {
            LOGGER.warn("Tried to activate licenses without specifying them.");
            throw new RepositoryException("No license to activate specified.", RepositoryError.INSUFFICIENT_CONTEXT);
         }

         // Must run before the request is built, because the request body is created from this
         // same context object.
         context.resolveMissingWibuIds();

         final VectorLicenseServerActivationResponse response = createAndSendRequest(context, ELicenseAction.ACTIVATE);

         applyAndConfirmResponse(context.getTarget(), response, ELicenseAction.ACTIVATE);
         return response;
      } catch (ContainerUpdateException e) {
         throw new RepositoryException("Activation failed: " + e.getMessage(), e, RepositoryError.ACTIVATION_ERROR);
      } catch (RestClientException e) {
         throw new RepositoryException("Activation failed: " + e.getMessage(), e, RepositoryError.CONNECTION_ERROR);
      }
   }

   /**
    * Same flow as activate, except that no missing ids are resolved before sending.
    */
   @Override
   public VectorLicenseServerActivationResponse deactivate(LicenseDeactivationContext context)
         throws RepositoryException {
      try {
         if (context.noLicensesSpecified()) {
            LOGGER.warn("Tried to deactivate licenses without specifying them.");
            throw new RepositoryException("No license to deactivate specified.", RepositoryError.INSUFFICIENT_CONTEXT);
         }

         VectorLicenseServerActivationResponse response = createAndSendRequest(context, ELicenseAction.DEACTIVATE);
         applyAndConfirmResponse(context.getTarget(), response, ELicenseAction.DEACTIVATE);
         return response;
      } catch (ContainerUpdateException e) {
         throw new RepositoryException("Deactivation failed: " + e.getMessage(), e, RepositoryError.DEACTIVATION_ERROR);
      } catch (RestClientException e) {
         throw new RepositoryException("Deactivation failed: " + e.getMessage(), e, RepositoryError.CONNECTION_ERROR);
      }
   }

   /**
    * Same flow as deactivate. Local apply failures map to REACTIVATION_ERROR here, but a
    * server-side rejection inside applyAndConfirmResponse gets the category chosen there.
    */
   @Override
   public VectorLicenseServerActivationResponse reactivate(LicenseReactivationContext context)
         throws RepositoryException {
      try {
         if (context.noLicensesSpecified()) {
            LOGGER.warn("Tried to reactivate licenses without specifying them.");
            throw new RepositoryException("No license to reactivate specified.", RepositoryError.INSUFFICIENT_CONTEXT);
         }

         VectorLicenseServerActivationResponse response = createAndSendRequest(context, ELicenseAction.REACTIVATE);
         applyAndConfirmResponse(context.getTarget(), response, ELicenseAction.REACTIVATE);
         return response;
      } catch (ContainerUpdateException e) {
         throw new RepositoryException("Reactivation failed: " + e.getMessage(), e, RepositoryError.REACTIVATION_ERROR);
      } catch (RestClientException e) {
         throw new RepositoryException("Reactivation failed: " + e.getMessage(), e, RepositoryError.CONNECTION_ERROR);
      }
   }

   /**
    * Makes no network call: the context is wrapped as a single context file and written as a
    * request file to the given path.
    */
   @Override
   public boolean activateOffline(LicenseOfflineActivationContext context)
         throws IllegalArgumentException, IOException {
      return finalizeRequestFile(new VectorContextFile(context), context.getPath(), context.isOverwrite());
   }

   @Override
   public boolean deactivateOffline(LicenseOfflineDeactivationContext context)
         throws IllegalArgumentException, IOException {
      return finalizeRequestFile(new VectorContextFile(context), context.getPath(), context.isOverwrite());
   }

   @Override
   public boolean reactivateOffline(LicenseOfflineReactivationContext context)
         throws IllegalArgumentException, IOException {
      return finalizeRequestFile(new VectorContextFile(context), context.getPath(), context.isOverwrite());
   }

   /**
    * Wraps one context file in a one-element list so that every offline writer shares the same
    * path below.
    */
   private boolean finalizeRequestFile(VectorContextFile vectorContextFile,
         String path, boolean overwrite) throws IOException {
      return finalizeRequestFile(Collections.singletonList(vectorContextFile), path, overwrite);
   }

   private boolean finalizeRequestFile(Collection<VectorContextFile> contextFiles,
         String path, boolean overwrite) throws IOException {
      // Each file gets its checksum set in place before it is packed, so the caller's
      // VectorContextFile objects are modified.
      contextFiles.forEach(VectorContextFile::setCheckSum);

      final VectorLicenseServerOfflineRequest requestFile = new VectorLicenseServerOfflineRequest();
      requestFile.setContextFiles(contextFiles);

      // The returned boolean is whatever FileAccess.writeRequestFile reports. The overwrite flag
      // is passed through untouched.
      return FileAccess.writeRequestFile(requestFile, path, overwrite);
   }

   /**
    * Replays an offline request file for one target and collects any server answers into a
    * response file. The loop dispatches on each file's action. RECEIPT sends a confirmation and
    * returns at once. UPDATE and REPAIR go to their own endpoints. Every other action goes through
    * createAndSendRequest, which accepts only ACTIVATE, DEACTIVATE and REACTIVATE.
    */
   @Override
   public boolean upload(LicenseUploadContext context)
         throws RepositoryException, IllegalArgumentException, IOException {
      final VectorLicenseServerOfflineRequest responseFile = new VectorLicenseServerOfflineRequest();
      final IContainer target = context.getTarget();

      for (VectorContextFile contextFile : context.getUploadFile().getContextFiles()) {
         // The serial check runs per file, so context files handled before a mismatching one have
         // already been sent to the server when this exception is thrown.
         if (!isContextForTarget(contextFile, target)) {
            throw new RepositoryException("Upload failed. UploadFile contains several targets.",
                  null, RepositoryError.UPDATE_ERROR);
         }

         final ELicenseAction action = contextFile.getLicenseAction();

         VectorContextFile receipt;
         // Returning here skips any remaining context files and never writes a response file.
         if (ELicenseAction.RECEIPT.equals(action)) {
            uploadReceipt(target);
            return true;
         } else if (ELicenseAction.UPDATE.equals(action)) {
            receipt = uploadUpdateContext(target, contextFile);
         } else if (ELicenseAction.REPAIR.equals(action)) {
            receipt = uploadRepairContext(target, contextFile);
         } else {
            // An action outside the three supported ones makes createAndSendRequest throw a
            // RestClientException, which surfaces as a CONNECTION_ERROR "Upload failed."
            receipt = uploadActivationContext(context, target, contextFile);
         }

         // A null receipt means the server had nothing further to send, so no entry is added for
         // that file.
         if (receipt != null) {
            responseFile.addContextFile(receipt);
         }
      }

      // The response file is written only when a non-empty path is set and the context-file list
      // is non-null. Otherwise the upload still reports true.
      if (context.getResponseFilePath() != null && !context.getResponseFilePath().isEmpty()
            && responseFile.getContextFiles() != null) {
         return FileAccess.writeRequestFile(responseFile, context.getResponseFilePath(), context.isOverwrite());
      }
      return true;
   }

   /**
    * Calls equals on the target serial, so a context file with a null serial simply counts as a
    * mismatch.
    */
   private boolean isContextForTarget(VectorContextFile contextFile, IContainer target) {
      final String contextSerialValue = contextFile.getContainerSerial();
      final String targetSerialValue = target.getSerial();
      return targetSerialValue.equals(contextSerialValue);
   }

   /**
    * The request is built from the whole upload context, while the action comes from the
    * individual context file.
    */
   private VectorContextFile uploadActivationContext(LicenseUploadContext context,
         IContainer target, VectorContextFile contextFile)
         throws RepositoryException {
      final ELicenseAction action = contextFile.getLicenseAction();
      final VectorLicenseServerActivationResponse response;
      try {
         response = createAndSendRequest(context, action);
      } catch (RestClientException e) {
         throw new RepositoryException("Upload failed.", e, RepositoryError.CONNECTION_ERROR);
      }

      // Here success is judged only by whether content came back. The server's code and message
      // are logged before failing.
      if (response.getContent() == null || response.getContent().isEmpty()) {
         LOGGER.error(String.format("Upload failed: Error %d: \"%s\"",
               response.getErrorCode(), response.getMessage()));

         throw new RepositoryException("Upload failed. Server Response was empty.", RepositoryError.UPLOAD_ERROR);
      }

      // The receipt pairs the target and the original context file with the server content, and is
      // checksummed so it can be written straight into the response file.
      final VectorContextFile receipt = new VectorContextFile(target, contextFile, response.getContent());
      receipt.setCheckSum();
      return receipt;
   }

   /**
    * Posts the target's state to the repair endpoint for its serial. A server rejection becomes
    * UPLOAD_ERROR, and a transport failure becomes CONNECTION_ERROR.
    */
   private VectorContextFile uploadRepairContext(IContainer target,
         VectorContextFile contextFile) throws RepositoryException {
      final VectorLicenseServerLicenseRequest requestBody = new VectorLicenseServerLicenseRequest(target);

      final VectorLicenseServerRepairResponse response;
      try {
         // String.format fills the format specifiers in the configured repair path with the
         // container serial.
         final String repairPath = String.format(CONTAINER_REPAIR_PATH, target.getSerial());
         response = sendPostRequest(repairPath, requestBody, VectorLicenseServerRepairResponse.class);
      } catch (RestClientException e) {
         throw new RepositoryException("Upload failed.", e, RepositoryError.CONNECTION_ERROR);
      }

      if (!response.isSuccess()) {
         throw new RepositoryException("Upload failed: " + response.getErrorCode() + " - " + response.getMessage(),
               RepositoryError.UPLOAD_ERROR);
      }

      // Unlike repair(), an empty repair response here counts as finished rather than as an error.
      if (response.getContent() == null || response.getContent().isEmpty()) {
         LOGGER.info("Container repair completed.");
         output.println("Container repair completed. No further steps required.");
         return null;
      }

      final VectorContextFile receipt = new VectorContextFile(target, contextFile, response.getContent());
      receipt.setCheckSum();
      return receipt;
   }

   /**
    * Uses PUT on the fixed update path. The container is identified only through the request body,
    * not through the URL.
    */
   private VectorContextFile uploadUpdateContext(IContainer target,
         VectorContextFile contextFile) throws RepositoryException {
      final VectorLicenseServerLicenseRequest requestBody = new VectorLicenseServerLicenseRequest(target);

      final VectorLicenseServerUpdateResponse response;
      try {
         response = sendPutRequest(UPDATE_PATH, requestBody, VectorLicenseServerUpdateResponse.class);
      } catch (RestClientException e) {
         throw new RepositoryException("Upload failed.", e, RepositoryError.CONNECTION_ERROR);
      }

      if (!response.isSuccess()) {
         throw new RepositoryException("Upload failed: " + response.getErrorCode() + " - " + response.getMessage(),
               RepositoryError.UPLOAD_ERROR);
      }

      // Empty content means no license changed. Returning null tells upload() to add no receipt
      // for this file.
      if (response.getContent() == null || response.getContent().isEmpty()) {
         LOGGER.info("No licenses needed to be updated.");
         output.println("No licenses needed to be updated. No further steps required.");
         return null;
      }

      final VectorContextFile receipt = new VectorContextFile(target, contextFile, response.getContent());
      receipt.setCheckSum();
      return receipt;
   }

   /**
    * Passing autoRepair true means a rejected receipt confirmation triggers an online repair of
    * the target instead of failing immediately.
    */
   private void uploadReceipt(IContainer target)
         throws RepositoryException {
      sendConfirmation(target, true);
   }

   /**
    * The server's message selects the action. "UPDATE" applies the returned sequence and confirms.
    * "CONFIRM" only reports that nothing was needed. Any other message returns silently. A
    * transport failure maps to CONNECTION_ERROR, and every other failure maps to REPAIR_ERROR.
    */
   @Override
   public void repair(LicenseRepairContext context) throws RepositoryException {
      try {
         final IContainer container = context.getTarget();

         LOGGER.info("Trying to repair: " + container);

         final VectorLicenseServerLicenseRequest requestBody = new VectorLicenseServerLicenseRequest(container);
         final VectorLicenseServerRepairResponse response = sendPostRequest(
               String.format(CONTAINER_REPAIR_PATH, container.getSerial()),
               requestBody,
               VectorLicenseServerRepairResponse.class);

         if (!response.isSuccess()) {
            throw new RepositoryException("Repair request failed: "
                  + response.getErrorCode() + " - " + response.getMessage(),
                  RepositoryError.REPAIR_ERROR);
         }

         LOGGER.info("Repair request reception successful");

         // Switching on a String throws NullPointerException if the message is null.
         switch (response.getMessage()) {
            case "UPDATE":
               LOGGER.debug("Received update command");
               if (!response.getContent().isEmpty()) {
                  applyUpdateSequence(container, response.getContent());
                  // autoRepair false here stops the cycle. If this confirmation fails, a
                  // CONFIRMATION_ERROR is thrown instead of calling repair() again. So a failed
                  // confirmation from activate leads to at most one repair round.
                  sendConfirmation(container, false);
                  output.println("Update for container " + container.getSerial() + " done.");
               } else {
                  LOGGER.debug("Empty repair task set. Nothing to do.");
                  // Thrown inside the try so that the catch below turns it into REPAIR_ERROR.
                  throw new ContainerUpdateException("Container could not be repaired, "
                        + "as the content of the Repair Response was empty even though it was the response was valid.",
                        container, null);
               }
               break;
            case "CONFIRM":
               LOGGER.debug("Received confirm command");
               LOGGER.info("No repair needed to be done.");
               output.println("No repair needed to be done.");
               break; // response signals that no repair was necessary
            default:
               break; // no action required
         }
      } catch (ContainerUpdateException e) {
         throw new RepositoryException("Repair operation failed: " + e.getMessage(), e, RepositoryError.REPAIR_ERROR);
      } catch (RestClientException e) {
         throw new RepositoryException("Repair operation failed: " + e.getMessage(), e, RepositoryError.CONNECTION_ERROR);
      }
   }

   /**
    * Two requests are made. A POST to the update-info path for the serial asks which licenses
    * changed. Only if that list is non-empty does updateContainer PUT for the actual update. An
    * unsuccessful info response ends the method without output or exception.
    */
   @Override
   public void update(LicenseUpdateContext context) throws RepositoryException {
      try {
         final IContainer container = context.getTarget();

         LOGGER.info("Checking for license update for container: " + container.getDisplayName());

         final VectorLicenseServerUpdateInfoRequest updateInfoRequest = new VectorLicenseServerUpdateInfoRequest(container);

         final String updateInfoPath = String.format(UPDATEINFO_PATH, container.getSerial());
         final VectorLicenseServerUpdateInfoResponse updateInfoResponse = sendPostRequest(updateInfoPath,
               updateInfoRequest, VectorLicenseServerUpdateInfoResponse.class);

         if (updateInfoResponse.isSuccess()) {
            final Collection<Long> updatedLicenses = updateInfoResponse.getUpdatedLicenses();
            if (updatedLicenses.isEmpty()) {
               LOGGER.info("Update task done. No updates were required.");
               output.println("No licenses needed to be updated.");
            } else {
               // RepositoryExceptions from updateContainer keep their own category, because only
               // RestClientException is caught here.
               updateContainer(container);
            }
         }
      } catch (RestClientException e) {
         // Unlike the other online operations, a transport failure of the info request is reported
         // as UPDATE_ERROR.
         throw new RepositoryException("Update operation failed.", e, RepositoryError.UPDATE_ERROR);
      }
   }


   /**
    * Checks server success first, then non-empty content. Both failures are raised as
    * ContainerUpdateException and re-wrapped as UPDATE_ERROR. After the update is applied, it
    * confirms with autoRepair false, so a rejected confirmation is an error rather than a repair
    * trigger.
    */
   private void updateContainer(IContainer container) throws RepositoryException {
      try {
         LOGGER.info("Trying to update: " + container.getDisplayName());

         final VectorLicenseServerLicenseRequest updateRequest = new VectorLicenseServerLicenseRequest(container);

         final VectorLicenseServerUpdateResponse updateResponse = sendPutRequest(UPDATE_PATH,
               updateRequest, VectorLicenseServerUpdateResponse.class);

         if (!updateResponse.isSuccess()) {
            LOGGER.error("Update failed for container " + container.getDisplayName());
            throw new ContainerUpdateException("Container could not be updated. "
                  + "Error message received from server: " + updateResponse.getMessage(),
                  container, null);
         }

         LOGGER.info("Update request successful");

         if (updateResponse.getContent().isEmpty()) {
            LOGGER.error("No update received for container " + container.getDisplayName());
            throw new ContainerUpdateException("Container could not be updated, "
                  + "as the content of the Update Response was empty.",
                  container, null);
         }

         // The content is handed to the container object as it came back, without the Base64
         // fallback decoding that applyUpdateSequence performs.
         container.update(updateResponse.getContent());
         sendConfirmation(container, false);
      } catch (ContainerUpdateException e) {
         throw new RepositoryException("Update operation failed: " + e.getMessage(), e, RepositoryError.UPDATE_ERROR);
      } catch (RestClientException e) {
         throw new RepositoryException("Update operation failed: " + e.getMessage(), e, RepositoryError.CONNECTION_ERROR);
      }
   }

   @Override
   public boolean updateOffline(LicenseOfflineUpdateContext context)
         throws IllegalArgumentException, IOException {
      // One UPDATE context file per target container. All of them go into a single request file,
      // so one file can cover several containers.
      final List<VectorContextFile> contextFiles = context.getTarget().stream()
            .map(c -> new VectorContextFile(c, ELicenseAction.UPDATE))
            .collect(Collectors.toList());

      return finalizeRequestFile(contextFiles, context.getOutputPath(), context.isOverwrite());
   }

   @Override
   public boolean repairOffline(LicenseOfflineRepairContext context)
         throws IllegalArgumentException, IOException {
      return finalizeRequestFile(new VectorContextFile(context), context.getOutputPath(), context.isOverwrite());
   }

   /**
    * Applies a server answer file offline to one target, then writes a receipt file. Each context
    * file must carry the target's serial and a decodable buffer. If one fails, the updates already
    * applied stay applied, and no receipt file is written, because writing happens only after the
    * loop.
    */
   @Override
   public boolean update(LicenseInstallContext context) throws RepositoryException,
         IllegalArgumentException, IOException {
      final VectorLicenseServerOfflineRequest receiptFile = new VectorLicenseServerOfflineRequest();
      final IContainer target = context.getTarget();

      for (VectorContextFile contextFile : context.getUpdateFile().getContextFiles()) {
         final String deviceSerialValue = contextFile.getContainerSerial();
         if (!target.getSerial().equals(deviceSerialValue)) {
            throw new RepositoryException("Update failed. UpdateFile contains several targets.",
                  null, RepositoryError.UPDATE_ERROR);
         }

         // A null decoded buffer marks the context file as unusable.
         final String buffer = contextFile.getDecodedBuffer();
         if (buffer == null) {
            throw new RepositoryException("Update failed. UpdateFile contains contains invalid update context.",
                  null, RepositoryError.UPDATE_ERROR);
         }

         try {
            // applyUpdateSequence tries Base64 decoding again. If the already-decoded buffer is
            // not valid Base64, it is used as is.
            applyUpdateSequence(target, buffer);
         } catch (ContainerUpdateException e) {
            throw new RepositoryException("Update failed: " + e.getMessage(), e, RepositoryError.UPDATE_ERROR);
         }

         // The receipt records only the target and the license ids the update covered, not the
         // applied content.
         final VectorContextFile receipt = new VectorContextFile(target, contextFile.getLicenseIds());
         receipt.setCheckSum();
         receiptFile.addContextFile(receipt);
      }

      return FileAccess.writeRequestFile(receiptFile, context.getReceiptFilePath(), context.isOverwrite());
   }


   /**
    * Decodes a provided update file if necessary and applies it to a {@link IContainer}.
    *
    * @param container      target for the update
    * @param updateSequence Update file, either raw or base64 encoded.
    * @throws ContainerUpdateException if the target container could not be found.
    */
   private void applyUpdateSequence(IContainer container, String updateSequence)
         throws ContainerUpdateException {
      LOGGER.info("Applying update to target");

      // A new manager looks the container up by serial on every call, so the passed IContainer
      // only supplies the serial, and the update goes to the live container object.
      final CmContainerManager containerManager = new CmContainerManager();
      String updateFile;
      try {
         // Base64.getDecoder throws IllegalArgumentException on input that is not valid Base64,
         // and that exception selects the raw-text fallback. Raw text that happens to be valid
         // Base64, such as four plain letters, would be decoded instead. The decoded bytes are
         // turned into text with the platform default charset.
         updateFile = new String(Base64.getDecoder().decode(updateSequence));
      } catch (IllegalArgumentException e) {
         updateFile = updateSequence;
      }

      // If no container with that serial is present, a ContainerUpdateException is thrown and
      // nothing is applied.
      containerManager.getContainerBySerial(container.getSerial())
            .orElseThrow(() -> new ContainerUpdateException("Container could not be found.", container, null))
            .update(updateFile);

      LOGGER.info("Applied update to target");
   }


   /**
    * Maps the action to its endpoint and POSTs a body built from the full context. Unsupported
    * actions fail as RestClientException before any request, so callers report them as connection
    * errors.
    */
   private VectorLicenseServerActivationResponse createAndSendRequest
         (SingleContainerContext context, ELicenseAction action)
         throws RestClientException {
      final String path;
      switch (action) {
         case ACTIVATE:
            path = ACTIVATION_PATH;
            break;
         case DEACTIVATE:
            path = DEACTIVATION_PATH;
            break;
         case REACTIVATE:
            path = REACTIVATION_PATH;
            break;
         default:
            throw new RestClientException("Not supported license action: '"
                  + action.getName() + "'", "", null);
      }

      // License ids are joined with commas and formatted into the path. For example, ids 12 and 34
      // give "12,34".
      final String licenseIds = context.getLicenseIds().stream()
            .map(String::valueOf).collect(Collectors.joining(","));
      final IContainer target = context.getTarget();
      LOGGER.info("Request " + action.getName() + " for licenses: "
            + licenseIds + " to container " + target);

      final VectorLicenseServerLicenseRequest requestBody = new VectorLicenseServerLicenseRequest(context);

      final VectorLicenseServerActivationResponse response = sendPostRequest(
            String.format(path, licenseIds),
            requestBody,
            VectorLicenseServerActivationResponse.class
      );

      LOGGER.debug(action.getName() + " response received");
      return response;
   }

   /**
    * On success, the returned content is applied as an update sequence, and then a confirmation is
    * sent with autoRepair true. So a rejected confirmation makes sendConfirmation attempt a repair
    * of the target.
    */
   private void applyAndConfirmResponse(IContainer target,
         VectorLicenseServerActivationResponse response,
         ELicenseAction action)
         throws RepositoryException, ContainerUpdateException {
      if (response.isSuccess()) {
         LOGGER.info(action.getName() + " request was successful");
         applyUpdateSequence(target, response.getContent());
         sendConfirmation(target, true);
         LOGGER.info("Finished " + action.getName());
         return;
      }

      // Only ACTIVATE maps to ACTIVATION_ERROR. Every other action, REACTIVATE included, gets
      // DEACTIVATION_ERROR.
      final RepositoryError error = ELicenseAction.ACTIVATE.equals(action) ? RepositoryError.ACTIVATION_ERROR
            : RepositoryError.DEACTIVATION_ERROR;
      throw new RepositoryException(action.getName() + " request failed: "
            + response.getErrorCode() + " - "
            + response.getMessage(),
            error);
   }

   /**
    * POSTs the container state to the confirmation endpoint. The reply is read as an activation
    * response, but only its success flag is used. A rejection either throws CONFIRMATION_ERROR or,
    * with autoRepair, delegates to repair(). Exceptions from that repair pass through, since only
    * RestClientException is caught here.
    */
   private void sendConfirmation(IContainer container, boolean autoRepair)
         throws RepositoryException {
      final VectorLicenseServerLicenseRequest requestBody = new VectorLicenseServerLicenseRequest(container);

      try {
         LOGGER.info("Sending confirmation for container: " + container.getName());
         final VectorLicenseServerResponse response =
               sendPostRequest(CONFIRMATION_PATH, requestBody, VectorLicenseServerActivationResponse.class);

         LOGGER.debug("Received confirmation response for container: " + container.getName());

         if (response.isSuccess()) {
            LOGGER.info("Server confirmed update for container: " + container.getName());
         } else {
            if (!autoRepair) {
               throw new RepositoryException("Confirmation failed.", RepositoryError.CONFIRMATION_ERROR);
            }
            LOGGER.info("Confirmation failed, trying to repair container: " + container.getName());
            // repair() itself confirms with autoRepair false, so this call cannot loop back into
            // another repair.
            this.repair(new LicenseRepairContext(container));
         }
      } catch (RestClientException e) {
         throw new RepositoryException("Confirmation failed.", e, RepositoryError.CONNECTION_ERROR);
      }
   }
}
