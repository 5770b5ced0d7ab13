package com.daltalix.bestcoverjfla;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in the same process take the service
 * itself from serviceRef. The reference is weak, so a connection that outlives the service does
 * not keep the destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected, so clients must check the result
        // before using it.
        serviceRef = new WeakReference<>(service);
    }
}
