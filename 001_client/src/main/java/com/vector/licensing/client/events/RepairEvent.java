/*
 * Repair counterpart of LicenseEvent: it holds a non-null repair context and a non-null action
 * type. followUpWithType creates a child RepairEvent with the same context whose srcId is this
 * event's id.
 */
package com.vector.licensing.client.events;

import com.vector.licensing.client.actions.model.LicenseRepairContext;

import java.time.format.DateTimeFormatter;

public class RepairEvent extends BasicEvent implements IRepairEvent{

	private LicenseRepairContext context;
	private EActionEventType type;
	
	public RepairEvent(LicenseRepairContext context, EActionEventType type) {
		init(context, type);
	}

	public RepairEvent(IEvent srcEvent, LicenseRepairContext context, EActionEventType type) {
		super(srcEvent);
		init(context, type);
	}
	/**
	 * Rejects null arguments with a message naming the missing one; in these messages the context
	 * is called a container.
	 */
	private void init(LicenseRepairContext context, EActionEventType type) {
		if (context == null || type == null) {
			String message;
			if (context == null && type == null) {
				message = "Neither container nor event type may be null.";
			} else if (context == null) {
				message = "Container must not be null.";
			} else {
				message = "Event type must not be null.";
			}
			throw new IllegalArgumentException(message);
		}
		this.context = context;
		this.type = type;
	}
	@Override
	public LicenseRepairContext getContext() {
		return context;
	}

	@Override
	public EActionEventType getType() {
		return type;
	}

	@Override
	public IRepairEvent followUpWithType(EActionEventType type) {
		return new RepairEvent(this,getContext(),type);
	}

	@Override
	public String toString() {
		// Unlike LicenseEvent, the text leaves out the context class.
		return "RepairEvent [id=" + getId() + ", srcId=" + getSrcId() + ", eventDateTime="
				+ getEventDateTime().format(DateTimeFormatter.ISO_DATE_TIME) + ", type=" + getType() + "]";
	}

}
