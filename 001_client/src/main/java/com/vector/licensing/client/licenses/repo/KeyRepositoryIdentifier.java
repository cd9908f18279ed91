package com.vector.licensing.client.licenses.repo;

/**
 * Identifies a license repository on the license server by its activation key.
 */
public class KeyRepositoryIdentifier implements IRepositoryIdentifier<String> {
	private final String activationKey;

	public KeyRepositoryIdentifier(String activationKey) {
		this.activationKey = activationKey;
	}

	@Override
	public String getId() {
		return activationKey;
	}
}
