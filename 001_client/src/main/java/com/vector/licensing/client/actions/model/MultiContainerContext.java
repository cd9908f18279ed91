/*
 * Context for an action on several containers at once; it rejects an empty target collection.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.IContainer;

import java.util.Collection;

public class MultiContainerContext extends LicenseActionContext {

	private final Collection<IContainer> targets;

	/**
	 * A null collection fails with NullPointerException at isEmpty. The collection is kept by
	 * reference, not copied.
	 */
	public MultiContainerContext(Collection<IContainer> targets) {
		if (targets.isEmpty()) {
			throw new IllegalArgumentException("Target must not be empty.");
		}
		this.targets = targets;
	}

	/**
	 * Target containers for this action.
	 * 
	 * @return target containers.
	 */
	public Collection<IContainer> getTarget() {
		return targets;
	}
}
