/*
 * Install context for one container that carries an offline request object, the upload and receipt
 * file paths, and an overwrite flag.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.licenses.repo.VectorLicenseServerOfflineRequest;
import com.vector.licensing.client.model.IContainer;

public class LicenseInstallContext extends SingleContainerContext {

	private final VectorLicenseServerOfflineRequest updateFile;
	private final String uploadFilePath;
	private final String receiptFilePath;
	private final boolean overwrite;

	/**
	 * Only the target is checked, by the parent constructor. The request object and both paths are
	 * stored as given, so a null passed in is returned by the getters as null.
	 */
	public LicenseInstallContext(
			IContainer target,
			VectorLicenseServerOfflineRequest updateFile,
			String uploadFilePath,
			String receiptFilePath,
			boolean overwrite) {
		super(target);
		this.updateFile = updateFile;
		this.uploadFilePath = uploadFilePath;
		this.receiptFilePath = receiptFilePath;
		this.overwrite = overwrite;
	}

	public String getReceiptFilePath() {
		return receiptFilePath;
	}

	public String getUploadFilePath() {
		return uploadFilePath;
	}

	public VectorLicenseServerOfflineRequest getUpdateFile() {
		return updateFile;
	}

	public boolean isOverwrite() {
		return overwrite;
	}
}
