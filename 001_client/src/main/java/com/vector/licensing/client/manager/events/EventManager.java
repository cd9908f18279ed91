package com.vector.licensing.client.manager.events;

import com.vector.licensing.client.actions.model.LicenseActionContext;
import com.vector.licensing.client.events.ILicenseEvent;
import com.vector.licensing.client.events.IRepairEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fires and removes only queue work on the pool and return at once; a listener is registered when
 * its add call returns. Listeners run on worker threads, not on the caller's thread.
 */
public class EventManager {

  /**
   * Up to three tasks run in parallel.
   */
  private static final int THREAD_POOL_SIZE = 3;

  private static class EventManagerThreadFactory implements ThreadFactory {
    private final AtomicLong num = new AtomicLong();

    @Override
    public Thread newThread(final Runnable r) {
      final Thread thread = new Thread(r);
      thread.setName("Event Notifier Worker " + num.getAndIncrement());
      // Daemon workers do not keep the JVM alive, so queued events may be dropped at shutdown.
      thread.setDaemon(true);
      return thread;
    }
  }

  private final ExecutorService eventHandlerThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE,
                                                                                      new EventManagerThreadFactory());

  /**
   * Uses the unbounded handler because ILicenseEvent<?> is not bound to IEvent here.
   */
  private final LicenseEventHandler<ILicenseEvent<?>> licenseActionEventHandler = new LicenseEventHandler<>();
  private final EventHandler<IRepairEvent> repairEventHandler = new EventHandler<>();

  /**
   * Fire the given license event
   *
   * @param event License event to fire
   */
  @SuppressWarnings("PMD.UnnecessaryModifier")
  public void fireEvent(final ILicenseEvent<? extends LicenseActionContext> event) {
    eventHandlerThreadPool.execute(() -> licenseActionEventHandler.fireEvent(event));
  }

  /**
   * Add a license event listener
   *
   * @param l {@link IEventListener} to add
   */
  public void addLicenseActionEventListener(final IEventListener<ILicenseEvent<?>> l) {
    licenseActionEventHandler.addEventListener(l);
  }

  /**
   * Remove a license event listener
   *
   * @param l {@link IEventListener} to remove
   */
  public void removeLicenseActionEventListener(final IEventListener<ILicenseEvent<?>> l) {
    eventHandlerThreadPool.execute(() -> licenseActionEventHandler.removeEventListener(l));
  }

  /**
   * Fire the given repair event
   *
   * @param event Repair event to fire
   */
  @SuppressWarnings("PMD.UnnecessaryModifier")
  public void fireEvent(final IRepairEvent event) {
    eventHandlerThreadPool.execute(() -> repairEventHandler.fireEvent(event));
  }

  /**
   * Add a repair event listener
   *
   * @param l {@link IEventListener} to add
   */
  public void addRepairEventListener(final IEventListener<IRepairEvent> l) {
    repairEventHandler.addEventListener(l);
  }

  /**
   * Remove a repair event listener
   *
   * @param l {@link IEventListener} to remove
   */
  public void removeRepairEventListener(final IEventListener<IRepairEvent> l) {
    eventHandlerThreadPool.execute(() -> repairEventHandler.removeEventListener(l));
  }
}
