/*
 * Upload context for one container that carries an offline request object, its file path, a
 * response file path and an overwrite flag. isRequest derives the mode from the response path.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.licenses.repo.VectorLicenseServerOfflineRequest;
import com.vector.licensing.client.model.IContainer;

public class LicenseUploadContext extends SingleContainerContext {

	private final VectorLicenseServerOfflineRequest uploadFile;
	private final String uploadFilePath;
	private final String responseFilePath;
	private final boolean overwrite;

	/**
	 * Only the target is checked, by the parent constructor. The other arguments are stored
	 * unchanged.
	 */
	public LicenseUploadContext(
			IContainer target,
			VectorLicenseServerOfflineRequest uploadFile,
			String uploadFilePath,
			String responseFilePath,
			boolean overwrite) {
		super(target);
		this.uploadFile = uploadFile;
		this.uploadFilePath = uploadFilePath;
		this.responseFilePath = responseFilePath;
		this.overwrite = overwrite;
	}

	public String getResponseFilePath() {
		return responseFilePath;
	}

	public String getUploadFilePath() {
		return uploadFilePath;
	}

	public VectorLicenseServerOfflineRequest getUploadFile() {
		return uploadFile;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	/**
	 * True when a response path is given, as with "resp.vlc". Null or "" gives false. A
	 * whitespace-only path counts as given, because isEmpty is used rather than isBlank.
	 */
	public boolean isRequest() {
		return responseFilePath != null && !responseFilePath.isEmpty();
	}
}
