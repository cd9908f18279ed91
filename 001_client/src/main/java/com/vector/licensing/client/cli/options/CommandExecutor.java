package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.manager.events.IEventListener;

/**
 * Helper class that enables blocking and waking up execution.
 */
abstract class CommandExecutor<T> implements IEventListener<T>
{
    public CommandExecutor()
    {
    }

    /**
     * Holds the monitor while waiting. Wakes on wakeUp or spuriously, so callers must re-check
     * their condition.
     */
    protected synchronized void block() throws InterruptedException
    {
        wait();
    }

    /**
     * notify wakes only one thread, and only one already waiting in block.
     */
    protected synchronized void wakeUp()
    {
        notify();
    }
}
