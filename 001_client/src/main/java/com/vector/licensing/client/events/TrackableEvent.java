package com.vector.licensing.client.events;

/**
 * C is the returned event type, so a follow-up keeps its concrete interface, for example
 * IRepairEvent.
 */
public interface TrackableEvent<C extends IEvent> {
	/**
	 * Creates a new follow-up (child) event with the given event type as derivative from this event.
	 * @param type The type of the message that follows the current event lifecycle of this event. 
	 * @return A new derivative event with the provided event type and containing all relevant information stored in this event.
	 */
	C followUpWithType(EActionEventType type);
}
