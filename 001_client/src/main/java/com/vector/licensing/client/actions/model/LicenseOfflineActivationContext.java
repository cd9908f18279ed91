/*
 * Offline activation context that supplies a request file path, creating a temporary file when
 * none was given.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.licenses.repo.KeyRepositoryIdentifier;
import com.vector.licensing.client.model.IContainer;

import java.io.File;
import java.io.IOException;

public class LicenseOfflineActivationContext extends LicenseActivationContext {

	private String path;
	private boolean overwrite;

	public LicenseOfflineActivationContext(IContainer target, KeyRepositoryIdentifier repoKey, String path, boolean overwrite) {
		super(target, repoKey);
		this.overwrite = overwrite;
		this.path = path;
	}

	/**
	 * With a null or empty path, the first call creates an empty file in the default temp
	 * directory, named with the target serial and ending in _Activation_Request.vlc. It keeps that
	 * path for later calls and sets overwrite.
	 */
	public String getPath() throws IOException {
		// check for empty path parameter
		if (path == null || path.isEmpty()) {
			File tempFile = File.createTempFile(getTarget().getSerial(), "_Activation_Request.vlc");
			path = tempFile.getAbsolutePath();

			// overwrite is set to true for temporary file
			overwrite = true;
		}
		return path;
	}

	/**
	 * For a temp file this turns true only once getPath has run, so call getPath first.
	 */
	public boolean isOverwrite() {
		return overwrite;
	}
}
