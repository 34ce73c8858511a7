/*
 * A Binder that holds only a weak reference to its service, so the binder alone never keeps the
 * service alive.
 */
package com.ixlerel.dev257677.app807177;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
