package com.vector.licensing.client.events;

import java.time.LocalDateTime;

/**
 * This interface defines a base type for all events of the application. 
 * It can be used to mark objects as events.
 *
 */
public interface ILoggableEvent {
    /**
     * @return The time stamp the event was fired, i.e. when it was first created.
     */
    LocalDateTime getEventDateTime();
}
