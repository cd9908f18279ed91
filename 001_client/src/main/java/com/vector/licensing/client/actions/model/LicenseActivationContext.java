/*
 * Activation context for one container that also carries the key repository identifier used to
 * fill in missing license IDs.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.licenses.repo.KeyRepositoryIdentifier;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.util.LicenseUtil;

public class LicenseActivationContext extends SingleContainerContext {

	private final KeyRepositoryIdentifier repoKey;

	public LicenseActivationContext(IContainer target, KeyRepositoryIdentifier repoKey) {
		super(target);
		if (repoKey == null) {
			throw new IllegalArgumentException("Repo key must not be null.");
		}
		this.repoKey = repoKey;
	}

    public KeyRepositoryIdentifier getRepoKey() {
        return repoKey;
    }

	/**
	 * Each license whose ID is zero or negative gets an ID from LicenseUtil.resolveWibuID with
	 * this context's repo key. Licenses are changed in place, and licenses with positive IDs keep
	 * theirs.
	 */
	public void resolveMissingWibuIds() {
		getLicenses().stream()
				.filter(l -> l.getLicenseId() <= 0)
				.forEach(l -> {
					long wibuId = LicenseUtil.resolveWibuID(repoKey, l);
					l.setLicenseId(wibuId);
				});
	}
}
