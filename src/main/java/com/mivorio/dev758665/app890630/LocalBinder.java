/*
 * Holds the service only weakly, so a client must check serviceReference.get() for null once the
 * service may be gone.
 */
package com.mivorio.dev758665.app890630;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service's own instance to the clients in this process.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
