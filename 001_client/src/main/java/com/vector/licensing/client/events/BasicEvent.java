/*
 * Base event that gives each instance a sequential id from a counter shared by all events, records
 * its creation time, and links to a source event through srcId, which stays -1 for a root event.
 */
package com.vector.licensing.client.events;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

class BasicEvent implements ILoggableEvent, IEvent {
	
	private static final AtomicLong EVENT_ID_COUNTER = new AtomicLong();
	
	private final long id;
	private long srcId;
	private final LocalDateTime eventDateTime = LocalDateTime.now();

	public BasicEvent() {
		this.id = EVENT_ID_COUNTER.getAndIncrement();
		this.srcId = -1;
	}
	
	protected BasicEvent(IEvent srcEvent) {
		// Chaining here assigns the id before the null check, so a rejected source still uses up a
		// counter value.
		this();
		if (srcEvent == null) {
			throw new IllegalArgumentException("Source event must not be null.");
		}
		this.srcId = srcEvent.getId();
	}
	
	public LocalDateTime getEventDateTime() {
		return eventDateTime;
	}
	
	public long getId() {
		return id;
	}
	
	public long getSrcId() {
		return srcId;
	}

	@Override
	public String toString() {
		return "Event [id=" + getId() + ", srcId=" + getSrcId() + ", eventDateTime="
				+ getEventDateTime().format(DateTimeFormatter.ISO_DATE_TIME) + "]";
	}
}
