/*
 * Deactivation context for one container; it adds nothing to its parent's target and licenses.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.IContainer;

public class LicenseDeactivationContext extends SingleContainerContext {

	public LicenseDeactivationContext(IContainer target) {
		super(target);
	}
}
