/*
 * Only stores the object given to its constructor; a client casts the IBinder from onBind to
 * ServiceBinder and calls getService.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.os.Binder;

/**
 * Returned by onBind, so that a caller in this process can reach the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
