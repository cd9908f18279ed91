package com.vector.licensing.client.actions;

import com.vector.licensing.client.events.EActionEventType;
import com.vector.licensing.client.events.EEventType;
import com.vector.licensing.client.events.ILicenseEvent;
import com.vector.licensing.client.events.IRepairEvent;
import com.vector.licensing.client.manager.events.EventManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs license and repair requests off the event thread on a fixed pool. At most five run at once,
 * and further requests queue.
 */
public class ActionEventHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int THREAD_POOL_SIZE = 5;
	
	private final ExecutorService actionExecutor; 
	
	/**
	 * Creates new Thread factory for the actionExecutor. 
	 */
	private static class ActionThreadFactory implements ThreadFactory {
		private final AtomicLong num;
		public ActionThreadFactory() {
			num = new AtomicLong();
		}
		
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("Action Worker " + num.getAndIncrement());
			// Daemon workers do not keep the JVM alive. Queued or running actions end once all
			// non-daemon threads have finished.
			t.setDaemon(true);
			return t;
		}
	}
	
	/**
	 * Creates a new {@link ActionEventHandler} instance with a thread pool for asynchronous execution. Adds
	 * Listener to the eventManager, listening for {@link ILicenseEvent} and {@link IRepairEvent}. 
	 * @param eventManager Source eventmanager to communicate through.
	 */
	public ActionEventHandler(EventManager eventManager) {
		actionExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ActionThreadFactory());
		
		// Add License event listener for all license actions.
		eventManager.addLicenseActionEventListener(event ->  {
			// Only REQUEST starts work. Follow-ups such as START, END and ERROR, which the actions
			// fire on the same manager, are skipped here.
			if (event.getType() == EActionEventType.REQUEST) {
				// The label is resolved once on the event thread and captured by the task for all
				// three log lines.
				String messageText = EEventType.getEventType(event).getMessagePrefix();
				LOGGER.info("Received " + messageText + " request #" + event.getId());
				actionExecutor.execute(() -> {
					LOGGER.info("Processing " + messageText +" request #" + event.getId());
					new LicenseAction<>(event).run();
					LOGGER.info("Processed " + messageText +" request #" + event.getId());
				});
			}
		});
		// Add repair event listener for repair actions.
		eventManager.addRepairEventListener(event -> {
			if (event.getType() == EActionEventType.REQUEST) { 
				LOGGER.info("Received Repair request #" + event.getId());
				actionExecutor.execute(() -> {
					LOGGER.info("Processing Repair request #" + event.getId());
					new RepairAction(event).run();
					LOGGER.info("Processed Repair request #" + event.getId());
				});
			}
		});
	}
}
