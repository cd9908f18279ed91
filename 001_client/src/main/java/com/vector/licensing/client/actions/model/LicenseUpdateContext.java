/*
 * Update context for one container; it adds no state to its parent.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.IContainer;

public class LicenseUpdateContext extends SingleContainerContext {
	
	public LicenseUpdateContext(IContainer target) {
		super(target);
	}
}
