package com.vector.licensing.client.events;

import com.vector.licensing.client.actions.model.LicenseRepairContext;

/**
 * This package wraps all vLicense SDK specific events for the processing and notifying of asynchronous tasks.
 * This interface defines the general structure for an event that is handled by the vLicense-Manager SDK.
 * Use it for repair.
 */
public interface IRepairEvent extends IEvent, TrackableEvent<IRepairEvent> {
	
	/**
	 * @return The repair context for which this event is being dispatched.
	 */
	LicenseRepairContext getContext();
	
	/**
	 * @return The type of the action that was taken within the described and contained event context.
	 */
	EActionEventType getType();
}
