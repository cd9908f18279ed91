/*
 * Contract for a store that carries out each license action on its context: reading the licenses
 * of a key repository, and online or offline activation, deactivation, reactivation, repair,
 * update, install and upload. Online activate, deactivate and reactivate return the server's
 * activation response and signal failure through RepositoryException. The offline variants,
 * install and upload return a boolean and may throw IOException.
 */
package com.vector.licensing.client.licenses.repo;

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
import com.vector.licensing.client.model.ILicense;

import java.io.IOException;
import java.util.Collection;

public interface ILicenseRepository {
	/**
	 * Retrieves a collection of licenses that meet the requirements of the filter.
	 * @param filter Identifies the key repository to read from.
	 * @return A collection of licenses that contains all persistent licenses that matches the license filter.
	 */
	Collection<ILicense> getLicensesFromRepository(KeyRepositoryIdentifier filter) throws RepositoryException;
	VectorLicenseServerActivationResponse activate(LicenseActivationContext currentContext) throws RepositoryException;
	VectorLicenseServerActivationResponse deactivate(LicenseDeactivationContext currentContext) throws RepositoryException;
	VectorLicenseServerActivationResponse reactivate(LicenseReactivationContext currentContext) throws RepositoryException;
    /**
     * The offline methods declare IllegalArgumentException and IOException instead of
     * RepositoryException.
     */
    boolean activateOffline(LicenseOfflineActivationContext currentContext) throws IllegalArgumentException, IOException;
    boolean deactivateOffline(LicenseOfflineDeactivationContext currentContext) throws IllegalArgumentException, IOException;
    boolean reactivateOffline(LicenseOfflineReactivationContext currentContext) throws IllegalArgumentException, IOException;
    /**
     * Online repair and update return nothing, so success is shown only by the absence of a
     * RepositoryException.
     */
    void repair(LicenseRepairContext currentContext) throws RepositoryException;
	boolean repairOffline(LicenseOfflineRepairContext currentContext) throws IOException;
	void update(LicenseUpdateContext currentContext) throws RepositoryException,IllegalArgumentException;
	boolean updateOffline(LicenseOfflineUpdateContext currentContext) throws IllegalArgumentException, IOException;
	/**
	 * This update overload is chosen by an install context rather than an update context; it
	 * returns a boolean and can also fail with IOException.
	 */
	boolean update(LicenseInstallContext currentContext) throws RepositoryException, IllegalArgumentException, IOException;
	boolean upload(LicenseUploadContext currentContext) throws RepositoryException, IllegalArgumentException, IOException;
}
