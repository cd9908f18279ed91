package com.vector.licensing.client.cli.options;

import com.vector.licensing.client.manager.events.IEventListener;

/**
 * Helper class that enables blocking and waking up execution.
 */
abstract class CommandExecutor<T> implements IEventListener<T>
{
    private boolean wokenUp;

    public CommandExecutor()
    {
    }

    /**
     * Waits until wakeUp has been called, also when it was called before block.
     */
    protected synchronized void block() throws InterruptedException
    {
        while (!wokenUp)
        {
            wait();
        }
        wokenUp = false;
    }

    /**
     * Ends the current or the next block.
     */
    protected synchronized void wakeUp()
    {
        wokenUp = true;
        notifyAll();
    }
}
