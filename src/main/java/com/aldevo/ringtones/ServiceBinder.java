package com.aldevo.ringtones;

import android.os.Binder;

/**
 * The binder a bound client gets from a service, holding that service.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * the binder keeps the service reachable for as long as a client holds it
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
