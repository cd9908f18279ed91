/*
 * Wraps the CodeMeter license-transfer calls that move licenses between a network license handle
 * and a box handle, in both directions. Each public method delegates to a private helper: the
 * borrow variants pass operation code 2 and the return variants pass 3. A transfer runs in stages:
 * a context is created, an update built from that context is imported, and a receipt is created
 * and confirmed. Every step reports failure as a false result or an empty array rather than an
 * exception.
 */
package com.vector.licensing.client.codemeter;

import com.vector.licensing.client.Constants;
import com.wibu.CodeMeter.CodeMeter;

/**
 * Helper methods for borrowing and returning licenses via the CodeMeter license transfer API.
 */
public class BorrowSupport {

   /**
    * Creates a borrow context
    * 
    * @param containerHandle
    *           handle of box to create a borrow context for
    * @return context
    */
   public byte[] createBorrowContext(long containerHandle) {
      return createContext(containerHandle, 2L);
   }
   
   /**
    * Return counterpart of createBorrowContext, using operation code 3.
    */
   public byte[] createReturnContext(long containerHandle) {
      return createContext(containerHandle, 3L);
   }
   
   /**
    * The request carries only the firm code, and an empty byte array is passed as the extra data
    * argument.
    */
   private byte[] createContext(long containerHandle, long operation) {
      CodeMeter.CMLTREQUEST request = new CodeMeter.CMLTREQUEST();
      request.firmCode = Constants.FIRMCODE;
      return CodeMeter.CmLtCreateContext(containerHandle, operation, request, new byte[0]);
   }
   
   /**
    * The isBDE flag changes the outcome only when the transfer produces no update data.
    */
   public boolean importBorrowUpdate(long networkLicenseHandle, long targetBoxHandle, byte[] context, CodeMeter.CMLTHISTORY historyEntry, boolean isBDE) {
      return importUpdate(networkLicenseHandle, targetBoxHandle, context, historyEntry, isBDE, 2L);
   }
   
   public boolean importReturnUpdate(long networkLicenseHandle, long targetHandle, byte[] context, CodeMeter.CMLTHISTORY historyEntry) {
      return importUpdate(networkLicenseHandle, targetHandle, context, historyEntry, false, 3L);
   }
   
   /**
    * Quantity, borrow expiration time and history index are copied from the history entry into the
    * transfer. The ctrl value 4 is the same for every call.
    */
   private boolean importUpdate(long sourceHandle, long targetHandle, byte[] context, CodeMeter.CMLTHISTORY historyEntry, boolean isBDE, long operation) {
      CodeMeter.CMLTTRANSFER transfer = new CodeMeter.CMLTTRANSFER();
      transfer.ctrl = 4L;
      transfer.unitsToTransfer = historyEntry.mulLicenseQuantity;
      transfer.borrowExpirationTime = historyEntry.mcmBorrowExpirationTime;
      transfer.pioHistory = historyEntry.musIndex;

      byte[] update = CodeMeter.CmLtDoTransfer(sourceHandle, operation, transfer, context);
      // An empty update means there is nothing to import, so CmLtImportUpdate is skipped. This
      // counts as success only when isBDE is set, which is never the case for returns.
      if (update.length == 0) {
         if (isBDE) {
            return true;
         } else {
            return false;
         }
      }
      return CodeMeter.CmLtImportUpdate(targetHandle, operation, update);
   }
   
   public boolean finalizeBorrow(long localBoxHandle, long networkLicenseHandle) {
      return finalize(localBoxHandle, networkLicenseHandle, 2L);
   }
   
   public boolean finalizeReturn(long localBoxHandle, long networkLicenseHandle) {
      return finalize(localBoxHandle, networkLicenseHandle, 3L);
   }
   
   /**
    * The receipt is created on the local box and confirmed on the network license handle. An empty
    * receipt returns false without attempting confirmation.
    */
   private boolean finalize(long localBoxHandle, long networkLicenseHandle, long operation) {
      CodeMeter.CMLTREQUEST receipt = new CodeMeter.CMLTREQUEST();
      byte[] receiptUpdate = CodeMeter.CmLtCreateReceipt(localBoxHandle, operation, receipt);
      if (receiptUpdate.length == 0) {
         return false;
      }
      return CodeMeter.CmLtConfirmTransfer(networkLicenseHandle, operation, receiptUpdate);
   }
   
   /**
    * Cleans up locally borrowed licenses.
    * 
    * @param localLicenseHandle
    *           handle of local container which contains borrowed license.
    * @return whether cleanup successful.
    */
   public boolean cleanupReturn(long localLicenseHandle) {
      // Uses the fixed cleanup flag 1 and returns the library's result unchanged.
      return CodeMeter.CmLtCleanup(localLicenseHandle, 1L);
   }
}
