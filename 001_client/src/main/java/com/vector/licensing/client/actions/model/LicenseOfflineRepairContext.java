package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.IContainer;

import java.io.File;
import java.io.IOException;

public class LicenseOfflineRepairContext extends LicenseRepairContext {

	private String path;
	private boolean overwrite;

	public LicenseOfflineRepairContext(IContainer target, String outputPath, boolean overwrite) {
		super(target);
		this.path = outputPath;
		this.overwrite = overwrite;
	}

	/**
	 * With a null or empty path, the first call creates a temp file and keeps its path; overwrite
	 * is set for it.
	 */
	public String getOutputPath() throws IOException {
		// check for empty path parameter
		if (path == null || path.isEmpty()) {
			File tempFile = File.createTempFile(getTarget().getSerial(), "_Repair_Request.vlc");
			path = tempFile.getAbsolutePath();
			// overwrite is set to true for temporary file
			overwrite = true;
		}

		return this.path;
	}

	public boolean isOverwrite() {
		return overwrite;
	}
}
