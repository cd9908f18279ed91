/*
 * Classifies an event into an action category by testing the runtime type of the context it
 * carries, and gives each category a message prefix that its online and offline variants share.
 * getEventType handles license events and repair events; any other event, a null context or an
 * unmatched context type yields UNKNOWN.
 */
package com.vector.licensing.client.events;

import com.vector.licensing.client.actions.model.LicenseActionContext;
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

public enum EEventType {
	ACTIVATE_ONLINE("activation"),
	ACTIVATE_OFFLINE("activation"),
	DEACTIVATE_ONLINE("deactivation"),
	DEACTIVATE_OFFLINE("deactivation"),
	REACTIVATE_ONLINE("reactivation"),
	REACTIVATE_OFFLINE("reactivation"),
	INSTALL("install"),
	REPAIR_ONLINE("repair"),
	REPAIR_OFFLINE("repair"),
	UPDATE_ONLINE("update"),
	UPDATE_OFFLINE("update"),
	UPLOAD("upload"),
	UNKNOWN("unknown");
	
	/**
	 * The prefix does not tell variants apart: ACTIVATE_ONLINE and ACTIVATE_OFFLINE both yield
	 * "activation".
	 */
	private final String messagePrefix;
	
	private EEventType(String messagePrefix) {
		this.messagePrefix = messagePrefix;
	}
	
	public String getMessagePrefix() {
		return this.messagePrefix;
	}
	
	public static EEventType getEventType(IEvent event) {
		// A null context makes this branch fail, so the event is then tested as a repair event and
		// otherwise falls through to UNKNOWN.
		if (event instanceof ILicenseEvent && ((ILicenseEvent) event).getContext() != null) {
			LicenseActionContext context = ((ILicenseEvent) event).getContext();
			// Check for the contexts that we offer
			if (context instanceof LicenseOfflineActivationContext) {
				return EEventType.ACTIVATE_OFFLINE;
			} else if (context instanceof LicenseActivationContext) {
				return EEventType.ACTIVATE_ONLINE;
			} else if (context instanceof LicenseOfflineDeactivationContext) {
				return EEventType.DEACTIVATE_OFFLINE;
			} else if (context instanceof LicenseDeactivationContext) {
				return EEventType.DEACTIVATE_ONLINE;
			} else if (context instanceof LicenseOfflineReactivationContext) {
				return EEventType.REACTIVATE_OFFLINE;
			} else if (context instanceof LicenseReactivationContext) {
				return EEventType.REACTIVATE_ONLINE;
			} else if (context instanceof LicenseInstallContext) {
				return EEventType.INSTALL;
			} else if (context instanceof LicenseUploadContext) {
				return EEventType.UPLOAD;
			} else if (context instanceof LicenseOfflineUpdateContext) {
			    return EEventType.UPDATE_OFFLINE;
			} else if (context instanceof LicenseUpdateContext) {
                return EEventType.UPDATE_ONLINE;
			}
		} else if (event instanceof IRepairEvent && ((IRepairEvent) event).getContext() != null) {
			LicenseActionContext context = ((IRepairEvent) event).getContext();
			// The same order applies here: offline repair is tested before plain repair, so the
			// more specific type wins.
			if (context instanceof LicenseOfflineRepairContext) {
				return EEventType.REPAIR_OFFLINE;
			} else if (context instanceof LicenseRepairContext) {
				return EEventType.REPAIR_ONLINE;
			}
		}
		// A license event whose non-null context matched none of the types above lands here
		// directly, without the repair checks.
		return EEventType.UNKNOWN;
	}
}
