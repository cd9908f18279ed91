/*
 * Identity of an event: its own id and its source event's id.
 */
package com.vector.licensing.client.events;

public interface IEvent {
	long getId();
	long getSrcId();
}
