package com.vector.licensing.client.events;

import com.vector.licensing.client.actions.model.LicenseActionContext;

/**
 * This package wraps all vLicense SDK specific events for the processing and notifying of asynchronous tasks.
 * This interface defines the general structure for an event that is handled by the vLicense-Manager SDK.
 * @param <T> The specific type of the context
 */
public interface ILicenseEvent<T extends LicenseActionContext> extends IEvent, TrackableEvent<ILicenseEvent<T>> {
	/**
	 * @return The context for which this event is being dispatched.
	 */
	T getContext();
	
	/**
	 * @return The type of the action that was taken within the described and contained event context.
	 */
	EActionEventType getType();
}
