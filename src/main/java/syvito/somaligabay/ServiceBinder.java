/*
 * Binder that exposes a service to bound clients through serviceRef, a weak reference whose get()
 * turns null once the service has been collected.
 */
package syvito.somaligabay;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to their clients. It holds the service only
 * weakly, so a client that keeps the binder does not keep a destroyed service alive; callers
 * therefore check get() for null.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
