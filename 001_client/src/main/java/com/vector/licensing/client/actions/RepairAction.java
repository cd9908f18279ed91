/*
 * Carries out an online or offline license repair described by a repair event. The constructor
 * takes the event's context, classifies the event type and picks a label for output. run prints a
 * summary, then fires a START follow-up. It calls the repository's repair or repairOffline
 * according to the type, then fires END. IOException, IllegalArgumentException and
 * RepositoryException are turned into an ERROR follow-up plus a logged warning, so run does not
 * propagate them.
 */
package com.vector.licensing.client.actions;

import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.actions.model.LicenseOfflineRepairContext;
import com.vector.licensing.client.actions.model.LicenseRepairContext;
import com.vector.licensing.client.cli.CliUtil;
import com.vector.licensing.client.events.EActionEventType;
import com.vector.licensing.client.events.EEventType;
import com.vector.licensing.client.events.IRepairEvent;
import com.vector.licensing.client.licenses.repo.ILicenseRepository;
import com.vector.licensing.client.licenses.repo.RepositoryException;
import com.vector.licensing.client.manager.events.EventManager;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RepairAction implements IAction {
	private static final Logger LOGGER = LogManager.getLogger();
	private final LicenseRepairContext context;
	private final IRepairEvent srcEvent;
	private final EEventType type;
	private final String messageText;

	public RepairAction(IRepairEvent srcEvent) {
		// Rejected before getContext is called, so a null event fails here with a clear message.
		if (srcEvent == null) {
			throw new IllegalArgumentException("Source event must not be null.");
		}
		this.context = srcEvent.getContext();
		this.srcEvent = srcEvent;
		this.type = EEventType.getEventType(srcEvent);

		// The label appears in the printed summary and every warning; types other than the two
		// repair kinds get "Unknown".
		switch (type) {
			case REPAIR_ONLINE:
				this.messageText = "Repair";
				break;
			case REPAIR_OFFLINE:
				this.messageText = "Offline Repair";
				break;
			default:
				this.messageText = "Unknown";
		}
	}

	@Override
	public void run() {

		final EventManager eventManager = VectorLicenseClient.getEventManager();

		CliUtil.printSummary(messageText, this.context);

		try {
			eventManager.fireEvent(this.srcEvent.followUpWithType(EActionEventType.START));
			final ILicenseRepository repository = VectorLicenseClient.getLicenseRepository();

			// For any other type no repository call is made, yet START and END are still fired.
			if (EEventType.REPAIR_ONLINE.equals(this.type)) {
				repository.repair(context);
			} else if (EEventType.REPAIR_OFFLINE.equals(this.type)) {
				// This branch needs the context to be a LicenseOfflineRepairContext; a
				// ClassCastException is not among the caught exceptions and would leave run
				// without an END or ERROR event.
				repository.repairOffline((LicenseOfflineRepairContext) context);
			}

			// END is fired only when the repository call returned normally; each failure path
			// fires ERROR instead.
			eventManager.fireEvent(this.srcEvent.followUpWithType(EActionEventType.END));
		} catch (final IOException e) {
			eventManager.fireEvent(this.srcEvent.followUpWithType(EActionEventType.ERROR));
			LOGGER.warn(this.messageText + ": Execution failed. Failed to write to file.");
		} catch (final IllegalArgumentException e) {
			eventManager.fireEvent(this.srcEvent.followUpWithType(EActionEventType.ERROR));
			LOGGER.warn(
					this.messageText + ": Execution failed. File already exists but must not be overwritten.");
		} catch (final RepositoryException e) {
			// Only this path logs the exception itself; the other two log a fixed message without
			// the cause.
			eventManager.fireEvent(this.srcEvent.followUpWithType(EActionEventType.ERROR));
			LOGGER.warn("Failed to execute repair operation.", e);
		}
	}
}
