/*
 * Checked exception for repository operations. It carries a RepositoryError category, set at
 * construction and read through getType, alongside the message and an optional cause.
 */
package com.vector.licensing.client.licenses.repo;

public class RepositoryException extends Exception {
	private static final long serialVersionUID = 9022064070420581860L;

	private final RepositoryError type;
	
	public RepositoryException(String msg, RepositoryError type) {
		super(msg);
		this.type = type;
	}
	
	public RepositoryException(String msg, Throwable cause, RepositoryError type) {
		super(msg, cause);
		this.type = type;
	}
	
	public RepositoryError getType() {
		return type;
	}
}
