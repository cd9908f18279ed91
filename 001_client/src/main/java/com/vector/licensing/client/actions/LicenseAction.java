package com.vector.licensing.client.actions;

import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.model.LicenseActionContext;
import com.vector.licensing.client.actions.model.LicenseActivationContext;
import com.vector.licensing.client.actions.model.LicenseDeactivationContext;
import com.vector.licensing.client.actions.model.LicenseInstallContext;
import com.vector.licensing.client.actions.model.LicenseOfflineActivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineDeactivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineReactivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineUpdateContext;
import com.vector.licensing.client.actions.model.LicenseReactivationContext;
import com.vector.licensing.client.actions.model.LicenseUpdateContext;
import com.vector.licensing.client.actions.model.LicenseUploadContext;
import com.vector.licensing.client.cli.CliUtil;
import com.vector.licensing.client.events.EActionEventType;
import com.vector.licensing.client.events.EEventType;
import com.vector.licensing.client.events.ILicenseEvent;
import com.vector.licensing.client.licenses.repo.ILicenseRepository;
import com.vector.licensing.client.licenses.repo.RepositoryException;
import com.vector.licensing.client.manager.events.EventManager;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * @param <T> The type of {@link LicenseActionContext}.
 */
public class LicenseAction<T extends LicenseActionContext> implements IAction {

	private static final Logger LOGGER = LogManager.getLogger();
	
	private final T context;
	private final ILicenseEvent<T> srcEvent;
	private final EEventType type;
	private final String messageText;
	
	/**
	 * Creates a new action from the event.
	 * @param event ILicenseEvent to react to.
	 */
	public LicenseAction(ILicenseEvent<T> event) {
		// A null event is rejected here rather than failing later on a worker thread.
		if (event == null) throw new IllegalArgumentException("Source event must not be null.");
		this.context = event.getContext();
		this.srcEvent = event;
		this.type = EEventType.getEventType(event);
		// Label for the summary and log lines. Types not listed get "Unknown", and run then calls
		// no repository method but still fires START and END.
		switch (type) {
		case ACTIVATE_OFFLINE: messageText = "Offline Activation"; break;
		case ACTIVATE_ONLINE:  messageText = "Activation"; break; 
		case DEACTIVATE_OFFLINE: messageText = "Offline Deactivation"; break;
		case DEACTIVATE_ONLINE:  messageText = "Deactivation"; break; 
		case REACTIVATE_OFFLINE: messageText = "Offline Reactivation"; break;
		case REACTIVATE_ONLINE:  messageText = "Reactivation"; break; 
		case INSTALL:  messageText = "Install Update"; break; 
		case UPLOAD: { 
				String message = "Upload";
				// Request and Receipt are told apart only for a LicenseUploadContext; any other
				// context keeps the plain "Upload".
				if (context instanceof LicenseUploadContext) {
					if (((LicenseUploadContext) context).isRequest()) {
						message += " Request";
					} else {
						message += " Receipt";
					}
				}
				messageText = message;
			}
			break;
		case UPDATE_ONLINE:  messageText = "Update"; break; 
		case UPDATE_OFFLINE:  messageText = "Offline Update"; break; 
		default: messageText = "Unknown";
		}
	}
	

	@Override
	public void run() {
		// The summary is printed before the try, so a failure there fires no event. Once START is
		// fired, exactly one END or ERROR follows.
		EventManager eventManager = VectorLicenseClient.getEventManager();
		CliUtil.printSummary(messageText, context);
		try {
			eventManager.fireEvent(srcEvent.followUpWithType(EActionEventType.START));
			ILicenseRepository repository = VectorLicenseClient.getLicenseRepository();
			// Each cast relies on the context type matching the event type. A mismatch throws
			// ClassCastException, which the generic catch below handles with a stack trace.
			if (EEventType.ACTIVATE_ONLINE.equals(type))   { 
				repository.activate((LicenseActivationContext) context);
			} else if (EEventType.DEACTIVATE_ONLINE.equals(type))  { 
				repository.deactivate((LicenseDeactivationContext) context);
			} else if (EEventType.REACTIVATE_ONLINE.equals(type))  { 
				repository.reactivate((LicenseReactivationContext) context);
			} else if (EEventType.ACTIVATE_OFFLINE.equals(type))   { 
				repository.activateOffline((LicenseOfflineActivationContext) context);
			} else if (EEventType.DEACTIVATE_OFFLINE.equals(type))  { 
				repository.deactivateOffline((LicenseOfflineDeactivationContext) context);
			} else if (EEventType.REACTIVATE_OFFLINE.equals(type))  { 
				repository.reactivateOffline((LicenseOfflineReactivationContext) context);
			} else if (EEventType.INSTALL.equals(type))  { 
				// INSTALL and UPDATE_ONLINE both call update; the overload is chosen by the cast
				// context type.
				repository.update((LicenseInstallContext) context);
			} else if (EEventType.UPLOAD.equals(type))  { 
				repository.upload((LicenseUploadContext) context);
			} else if (EEventType.UPDATE_ONLINE.equals(type))  { 
				repository.update((LicenseUpdateContext) context);
			} else if (EEventType.UPDATE_OFFLINE.equals(type))  { 
				repository.updateOffline((LicenseOfflineUpdateContext) context);
			}
			eventManager.fireEvent(srcEvent.followUpWithType(EActionEventType.END));
		} catch (IOException | IllegalArgumentException | RepositoryException e){ 
			// Logged before ERROR wakes the command thread, so the line is out before the JVM ends.
			LOGGER.error(messageText + ": Execution failed: " + e.getMessage());
			eventManager.fireEvent(srcEvent.followUpWithType(EActionEventType.ERROR));
		} catch (Exception e) {
			LOGGER.error(messageText + ": Execution failed.", e);
			eventManager.fireEvent(srcEvent.followUpWithType(EActionEventType.ERROR));
		} 
	}
}
