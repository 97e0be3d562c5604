/*
 * Wraps a service in a weak reference so that a bound client can call the service directly.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return: a bound screen reaches the service
 * through serviceRef. The reference is weak, so a binder kept by a client doesn't keep a
 * destroyed service.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check the result
     * before use.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
