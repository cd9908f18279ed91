/*
 * Categories carried by RepositoryException, from connection and address problems to per-action
 * failures and missing context.
 */
package com.vector.licensing.client.licenses.repo;

public enum RepositoryError {
	CONNECTION_ERROR,
	INVALID_WEB_ADDR,
	
	ACTIVATION_ERROR,
	DEACTIVATION_ERROR,
	REACTIVATION_ERROR,
	UPDATE_ERROR,
	UPLOAD_ERROR,
	REPAIR_ERROR,
	
	CONFIRMATION_ERROR,

	INSUFFICIENT_CONTEXT,
	OFFLINE_ERROR;
}
