package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.IContainer;

import java.io.File;
import java.io.IOException;

public class LicenseOfflineRepairContext extends LicenseRepairContext {

	private String path;
	private final boolean overwrite;

	public LicenseOfflineRepairContext(IContainer target, String outputPath, boolean overwrite) {
		super(target);
		this.path = outputPath;
		this.overwrite = overwrite;
	}

	/**
	 * With a null or empty path, the first call creates a temp file and keeps its path; overwrite
	 * stays as given.
	 */
	public String getOutputPath() throws IOException {
		// check for empty path parameter
		if (path == null || path.isEmpty()) {
			File tempFile = File.createTempFile(getTarget().getSerial(), "_Activation_Request.vlc");
			path = tempFile.getAbsolutePath();
		}

		return this.path;
	}

	public boolean isOverwrite() {
		return overwrite;
	}
}
