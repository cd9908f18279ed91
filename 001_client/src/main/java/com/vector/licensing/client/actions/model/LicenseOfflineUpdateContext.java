/*
 * Update context for several containers whose output path falls back to a temporary file named
 * after all target serials.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.IContainer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

public class LicenseOfflineUpdateContext extends MultiContainerContext {

	private String path;
	private boolean overwrite;

	public LicenseOfflineUpdateContext(Collection<IContainer> targets, String outputPath, boolean overwrite) {
		super(targets);
		this.path = outputPath;
		this.overwrite = overwrite;
	}

	/**
	 * Serials are joined with underscores, so targets A12 and B34 give the prefix A12_B34 and a
	 * file ending in _Update_Request.vlc. The path is kept for later calls and overwrite is set.
	 * For a temp file, isOverwrite therefore turns true only after this call.
	 */
	public String getOutputPath() throws IOException {
		// check for empty path parameter
		if (path == null || path.isEmpty()) {
			String containerSerials = getTarget().stream().map(IContainer::getSerial).collect(Collectors.joining("_"));
			File tempFile = File.createTempFile(containerSerials, "_Update_Request.vlc");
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
