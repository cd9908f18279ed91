package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.IContainer;

import java.io.File;
import java.io.IOException;

public class LicenseOfflineDeactivationContext extends LicenseDeactivationContext {

	private String path;
	private boolean overwrite;

	public LicenseOfflineDeactivationContext(IContainer target, String path, boolean overwrite) {
		super(target);
		this.overwrite = overwrite;
		this.path = path;
	}
	
	/**
	 * With a null or empty path, the first call creates a temp file and keeps its path for later
	 * calls; overwrite is set for it.
	 */
	public String getPath() throws IOException {
		// check for empty path parameter
		if (path == null || path.isEmpty()) {
			File tempFile = File.createTempFile(getTarget().getSerial(), "_Deactivation_Request.vlc");

			path = tempFile.getAbsolutePath();
			// overwrite is set to true for temporary file
			overwrite = true;
		}

		return path;
	}

    public boolean isOverwrite() {
        return overwrite;
    }
}
