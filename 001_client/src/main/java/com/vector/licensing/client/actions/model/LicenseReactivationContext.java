/*
 * Reactivation context for one container; it adds nothing to its parent's target and licenses.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.IContainer;

public class LicenseReactivationContext extends SingleContainerContext {

	public LicenseReactivationContext(IContainer target) {
		super(target);
	}
}
