/*
 * Runs one license action synchronously. It fires a REQUEST event for the given context, listens
 * to license action events and blocks the caller until an END or ERROR event for that request
 * arrives. It prints one line each for start, end and failure.
 */
package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.actions.model.LicenseActionContext;
import com.vector.licensing.client.events.EActionEventType;
import com.vector.licensing.client.events.EEventType;
import com.vector.licensing.client.events.ILicenseEvent;
import com.vector.licensing.client.events.LicenseEvent;
import com.vector.licensing.client.manager.events.EventManager;
import com.vector.licensing.client.manager.events.IEventListener;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseCommandExecutor extends CommandExecutor<ILicenseEvent<?>> implements IEventListener<ILicenseEvent<?>> {

	private static final Logger LOGGER = LogManager.getLogger();
	
	private final EventManager eventManager;
	private final PrintStream output;
	
	/**
	 * Id of the request event; events with any other source id are ignored.
	 */
	private long trackingId;

	public LicenseCommandExecutor(EventManager eventManager, PrintStream output) {
		this.eventManager = eventManager;
		this.output = output;
	}

	void executeLicenseAction(LicenseActionContext context) {
		LicenseEvent<LicenseActionContext> requestEvent = new LicenseEvent<>(context, EActionEventType.REQUEST);
		trackingId = requestEvent.getId();
		// Registered before firing so that no event answering this request is missed.
		eventManager.addLicenseActionEventListener(this);
		eventManager.fireEvent(requestEvent);
		
		// wait for the action to finish...
		try {
			block();
		} catch (InterruptedException e) {
			LOGGER.warn("Thread got interrupted.", e);
			throw new RuntimeException(e);
		}
	}

	public void newEvent(ILicenseEvent<?> event) {
		if ( event.getSrcId() == trackingId ) {
			EEventType eventType = EEventType.getEventType(event);
			// Message keys are this prefix plus .start, .fin or .fail, matching START, END and
			// ERROR.
			String messagePrefix = eventType.getMessagePrefix();
			switch (event.getType()) {
				case START :
					output.println(Messages.getString(messagePrefix + ".start"));
					break;
				case END :
					output.println(Messages.getString(messagePrefix + ".fin"));
					// END and ERROR both unregister this listener and release the thread waiting
					// in block.
					eventManager.removeLicenseActionEventListener(this);
					this.wakeUp();
					break;
				case ERROR :
					output.println(Messages.getString(messagePrefix + ".fail"));
					eventManager.removeLicenseActionEventListener(this);
					this.wakeUp();
					break;
				default :
					break;
			}
		}
	}
	
	
}
