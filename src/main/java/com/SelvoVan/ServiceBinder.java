package com.SelvoVan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder of a service. It holds the service only weakly, so a client that keeps the
 * binder does not keep a destroyed service alive; get() then yields null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
