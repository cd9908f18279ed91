package com.vector.licensing.client.codemeter;

import com.wibu.CodeMeter.CodeMeter;

/**
 * Wraps a CodeMeter handle and releases it on close, so it can be used in try-with-resources.
 */
public class CmHandle implements AutoCloseable {

   private final long handle;

   public CmHandle(long handle) {
      this.handle = handle;
   }

   public long get() {
      return handle;
   }

   public boolean isValid() {
      return handle != 0;
   }

   /**
    * Reads the box status of this handle; on a system handle it tells whether this machine is virtual.
    */
   public boolean isVirtualMachine() {
      CodeMeter.CMBOXSTATUS boxStatus = new CodeMeter.CMBOXSTATUS();
      return CodeMeter.cmGetInfo(handle, 16L, boxStatus) && boxStatus.isVirtualMachine;
   }

   /**
    * Applies an update to the box of this handle (mode 2) or a license information file on a system
    * handle (mode 1). A failure carries CodeMeter's last error.
    */
   public UpdateResult applyUpdate(String update, long mode) {
      if (CodeMeter.cmSetRemoteUpdateBuffer(handle, mode, update)) {
         return UpdateResult.success();
      }
      UpdateResult result = UpdateResult.error();
      result.getErrors().add(CodeMeter.cmGetLastErrorCode());
      return result;
   }

   @Override
   public void close() {
      if (isValid()) {
         CodeMeter.cmRelease(handle);
      }
   }
}
