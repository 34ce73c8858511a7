/*
 * Volatile flag, so a cancel on one thread is seen by others; it never resets.
 */
package com.ixlerel.dev257677.app807177;

public class CancelSignalImpl implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
