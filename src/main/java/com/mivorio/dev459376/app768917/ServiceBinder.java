package com.mivorio.dev459376.app768917;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; the bound screen takes the service from serviceRef. */
public class ServiceBinder<T> extends Binder {
    /** Weak, so a binder still held by a connection does not keep a destroyed service. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
