/*
 * Context for an action on exactly one container. A null target is rejected at construction, so
 * getTarget never returns null.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.IContainer;

public class SingleContainerContext extends LicenseActionContext {

	private final IContainer target;
	public SingleContainerContext(IContainer target) {
		if (target == null) {
			throw new IllegalArgumentException("Target must not be null.");
		}
		this.target = target;
	}

	/**
	 * Target container for this action.
	 * @return target container.
	 */
	public IContainer getTarget() {
		return target;
	}
}
