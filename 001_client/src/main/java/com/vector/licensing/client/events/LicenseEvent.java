/*
 * License event that pairs a non-null action context with a non-null action type. followUpWithType
 * derives a child event that reuses the same context and records this event's id as its srcId, so
 * the events of one request's lifecycle can be linked by id.
 */
package com.vector.licensing.client.events;

import com.vector.licensing.client.actions.model.LicenseActionContext;

import java.time.format.DateTimeFormatter;

public class LicenseEvent<T extends LicenseActionContext> extends BasicEvent implements ILicenseEvent<T> {
	private T context;
	private EActionEventType type;
	
	public LicenseEvent(T context, EActionEventType type) {
		init(context, type);
	}
	
	public LicenseEvent(IEvent srcEvent, T context, EActionEventType type) {
		super(srcEvent);
		init(context, type);
	}

	/**
	 * The message names whichever argument is null. This runs after the superclass constructor, so
	 * an id has already been assigned when it throws.
	 */
	private void init(T context, EActionEventType type) {
		if (context == null || type == null) {
			String message;
			if (context == null && type == null) {
				message = "Neither context nor event type may be null.";
			} else if (context == null) {
				message = "Context must not be null.";
			} else {
				message = "Event type must not be null.";
			}
			throw new IllegalArgumentException(message);
		}
		this.context = context;
		this.type = type;
	}
	
	@Override
	public T getContext() {
		return context;
	}
	
	@Override
	public EActionEventType getType() {
		return type;
	}

	@Override
	public LicenseEvent<T> followUpWithType(EActionEventType type) {
		return new LicenseEvent<>(this, getContext(), type);
	}

	@Override
	public String toString() {
		return "LicenseEvent<" + context.getClass() + "> [id=" + getId() + ", srcId=" + getSrcId() + ", eventDateTime="
				+ getEventDateTime().format(DateTimeFormatter.ISO_DATE_TIME) + ", type=" + getType() + "]";
	}
}
