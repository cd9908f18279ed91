/*
 * Keeps the listeners for one event type and hands each fired event to all of them in the order
 * they were added, on the thread that fires. A read-write lock guards the list. Fires take the
 * read lock, so several can deliver at once. Adds and removes take the write lock, so they wait
 * until running deliveries finish.
 */
package com.vector.licensing.client.manager.events;

import com.vector.licensing.client.events.IEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EventHandler<E extends IEvent> {

  private static final Logger LOGGER = LogManager.getLogger();

  private final Collection<IEventListener<E>> eventListeners = new ArrayList<>();
  /**
   * Guards eventListeners, since a plain ArrayList must not be changed while another thread
   * iterates it.
   */
  private final ReadWriteLock eventLock = new ReentrantReadWriteLock();

  @SuppressWarnings("unused")
  public EventHandler() {}

  /**
   * Fire the given event
   *
   * @param event Event to fire
   */
  public void fireEvent(final E event) {
    LOGGER.debug("Event fired: " + event);
    eventLock.readLock().lock();
    try {
      // A listener that throws stops delivery to the listeners after it; the finally block still
      // releases the read lock.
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
    // A null listener is ignored. Duplicates are not checked, so a listener added twice gets each
    // event twice.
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
        // Removes only the first entry equal to l, so a listener added twice stays registered
        // once.
        eventListeners.remove(l);
      } finally {
        eventLock.writeLock().unlock();
      }
      LOGGER.debug("Removed event listener: " + l);
    }
  }
}
