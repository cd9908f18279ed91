/*
 * Checks that a listener throwing inside fireEvent leaves both event handlers usable: the
 * exception reaches the caller, and a later add or remove call still returns.
 */
package com.vector.licensing.client.manager.events;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.vector.licensing.client.events.IRepairEvent;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class EventHandlerTest {

    @Test
    void listenerThatThrowsDoesNotBlockLaterRegistrations() {
        EventHandler<IRepairEvent> repairHandler = new EventHandler<>();
        repairHandler.addEventListener(event -> {
            throw new IllegalStateException("listener failed");
        });
        assertThrows(IllegalStateException.class, () -> repairHandler.fireEvent(null));
        // assertTimeoutPreemptively runs the call on another thread. If the failed fire had left
        // the handler blocked, the call would hang and the test would fail after five seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> repairHandler.addEventListener(event -> { }));

        LicenseEventHandler<Object> licenseHandler = new LicenseEventHandler<>();
        licenseHandler.addEventListener(event -> {
            throw new IllegalStateException("listener failed");
        });
        assertThrows(IllegalStateException.class, () -> licenseHandler.fireEvent(null));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> licenseHandler.removeEventListener(event -> { }));
    }
}
