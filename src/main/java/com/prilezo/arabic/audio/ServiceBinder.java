package com.prilezo.arabic.audio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client a weak reference to the service, so the binder does not
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
