/*
 * Checks that a wakeUp made before block is remembered, so block returns at once instead of
 * waiting; the timeout fails the test if it waits.
 */
package com.vector.licensing.client.cli.options;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class CommandExecutorTest {

    @Test
    void wakeUpBeforeBlockIsNotLost() {
        CommandExecutor<Object> executor = new CommandExecutor<Object>() {
            @Override
            public void newEvent(Object event) {
            }
        };
        executor.wakeUp();
        assertTimeoutPreemptively(Duration.ofSeconds(5), executor::block);
    }
}
