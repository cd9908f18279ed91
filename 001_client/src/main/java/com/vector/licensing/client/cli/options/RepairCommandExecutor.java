package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.actions.model.LicenseRepairContext;
import com.vector.licensing.client.events.EActionEventType;
import com.vector.licensing.client.events.IRepairEvent;
import com.vector.licensing.client.events.RepairEvent;
import com.vector.licensing.client.manager.events.EventManager;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Will be called from the {@code --repair} option if a license repair operation
 * is requested. The license repair is asynchronous, so this executor blocks
 * until the repair has terminated.
 * <p>
 * The executor is registered as repair event listener, so it is notified
 * whenever a {@link RepairEvent} is emitted.
 */
public class RepairCommandExecutor extends CommandExecutor<IRepairEvent> {

	/**
	 * The logger available to all instances of this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The event manager used for listening for events that are emitted while
	 * the repair process is running.
	 */
	private final EventManager eventManager;

	/**
	 * The output stream used for printing the user-visible CLI output.
	 */
	private final PrintStream output;

	/**
	 * The ID of the constructed {@link RepairEvent} instance. Used for filtering
	 * incoming events from the {@link EventManager}.
	 */
	private long repairTrackingId;

	/**
	 * Creates a new executor for handling repairs.
	 *
	 * @param eventManager
	 *            the event manager used for managing repair events
	 * @param output
	 *            the output stream that is to be used for printing CLI output
	 */
	public RepairCommandExecutor(EventManager eventManager, PrintStream output) {
		this.eventManager = eventManager;
		this.output = output;
	}

	/**
	 * Starts the repair process for the given context.
	 *
	 * @param context
	 * 				the context how to repair the target
	 */
	void repairTarget(LicenseRepairContext context) {

		final RepairEvent repairEvent = new RepairEvent(context, EActionEventType.REQUEST);
		// The ID is stored before the listener is added, so events arriving at once can already be
		// matched.
		repairTrackingId = repairEvent.getId();

		// The listener is registered before firing, so a START delivered during fireEvent is not
		// missed.
		eventManager.addRepairEventListener(this);
		eventManager.fireEvent(repairEvent);

		try {
			// Waits until newEvent calls wakeUp on END or ERROR.
			block();
		} catch (final InterruptedException e) {
			LOGGER.warn("Thread got interrupted.", e);
			// Rethrown unchecked; the catches in the repair command do not handle it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints the progress of the tracked repair and stops waiting once it has
	 * ended or failed.
	 */
	@Override
	public void newEvent(IRepairEvent event) {

		// Events of other repairs are ignored.
		if (event.getSrcId() == repairTrackingId) {
			switch (event.getType()) {
			case START:
				output.println(Messages.getString("repair.start"));
				break;
			case END:
				output.println(Messages.getString("repair.fin"));
				// The listener is removed before waking the waiting thread, so no later events are
				// printed.
				eventManager.removeRepairEventListener(this);
				wakeUp();
				break;
			case ERROR:
				output.println(Messages.getString("repair.fail"));
				eventManager.removeRepairEventListener(this);
				wakeUp();
				break;
			default:
				break;
			}
		}
	}
}
