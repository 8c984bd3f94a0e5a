/*
 * Wraps a local service in a Binder. serviceRef.get() returns null once the service has been
 * garbage collected, so clients must check it.
 */
package com.mivorio.dev27966.app200513;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: the service itself, which a client in the same
 * process reads back through serviceRef. The reference is weak, so a binder that a client keeps
 * doesn't keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
