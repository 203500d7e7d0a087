/*
 * Wraps a service in a binder for clients in the same process. getService reads through a weak
 * reference and returns null once the service has been collected.
 */
package rene.descartes.quotes.dubapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; a bound client reaches the service through
 * serviceRef. The reference is weak so a held binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }

    public S getService() {
        return serviceRef.get();
    }
}
