package com.mivorio.dev230101.app298721;

import android.os.Binder;

/**
 * Binder for clients in this process: it hands out the bound service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
