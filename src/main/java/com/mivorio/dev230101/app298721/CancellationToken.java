package com.mivorio.dev230101.app298721;

/**
 * Lets one thread stop a load or save that another thread is running.
 */
public interface CancellationToken {
    void cancel();

    boolean isCancelled();
}
