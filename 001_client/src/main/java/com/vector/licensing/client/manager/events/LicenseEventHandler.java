/*
 * Holds listeners for events of any type, since E has no bound. fireEvent calls every registered
 * listener in insertion order on the caller's thread. Firing holds the read lock, so fires may
 * overlap. Adding and removing hold the write lock, so they cannot change the list during a
 * delivery.
 */
package com.vector.licensing.client.manager.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class LicenseEventHandler<E> {

  private static final Logger LOGGER = LogManager.getLogger();

  private final Collection<IEventListener<E>> eventListeners = new ArrayList<>();
  /**
   * Read lock for iterating eventListeners, write lock for changing it.
   */
  private final ReadWriteLock eventLock = new ReentrantReadWriteLock();

  @SuppressWarnings("unused")
  public LicenseEventHandler() {}

  /**
   * Fire the given event
   *
   * @param event Event to fire
   */
  public void fireEvent(final E event) {
    LOGGER.debug("Event fired: " + event);
    eventLock.readLock().lock();
    try {
      // If a listener throws, later listeners miss this event and the exception reaches the
      // caller.
      for (final IEventListener<E> l : eventListeners) {
        l.newEvent(event);
      }
    } finally {
      eventLock.readLock().unlock();
    }
  }

  /**
   * Add an event listener
   *
   * @param l {@link IEventListener} to add
   */
  public void addEventListener(IEventListener<E> l) {
    // Null is skipped without error. The same listener may be added more than once and will then
    // be called once per entry.
    if (l != null) {
      eventLock.writeLock().lock();
      try {
        eventListeners.add(l);
      } finally {
        eventLock.writeLock().unlock();
      }
      LOGGER.debug("Added event listener: " + l);
    }
  }

  /**
   * Remove an event listener
   *
   * @param l {@link IEventListener} to remove
   */
  public void removeEventListener(IEventListener<E> l) {
    if (l != null) {
      eventLock.writeLock().lock();
      try {
        // Removes one matching entry by equals; does nothing if l is not registered.
        eventListeners.remove(l);
      } finally {
        eventLock.writeLock().unlock();
      }
      LOGGER.debug("Removed event listener: " + l);
    }
  }
}
