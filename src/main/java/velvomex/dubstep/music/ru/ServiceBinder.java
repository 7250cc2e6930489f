package velvomex.dubstep.music.ru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder that a local service hands to its clients: they get the service itself from
 * {@link #reference}. It holds the service weakly, so a bound client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> reference;

    public ServiceBinder(S service) {
        this.reference = new WeakReference<>(service);
    }
}
