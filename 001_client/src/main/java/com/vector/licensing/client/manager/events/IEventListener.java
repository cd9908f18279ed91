package com.vector.licensing.client.manager.events;

/**
 * Called on a pool worker thread, possibly at the same time as other calls.
 */
public interface IEventListener<C> {

  /**
   * Send a new event
   *
   * @param event the new event
   */
  void newEvent(C event);
}
