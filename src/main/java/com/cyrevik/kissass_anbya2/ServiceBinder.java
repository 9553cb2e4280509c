/*
 * Wraps a service in a binder so a bound client can reach the service object directly; the
 * reference is weak, so it never keeps the service alive.
 */
package com.cyrevik.kissass_anbya2;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns: it hands the service itself to the client. */
public class ServiceBinder<T> extends Binder {

    /**
     * The client must check get() for null, since it returns null once the service has been
     * garbage-collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
