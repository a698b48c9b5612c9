package seven.syria.music.sh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the reference yields null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
