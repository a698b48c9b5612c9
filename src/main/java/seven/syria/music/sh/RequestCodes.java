package seven.syria.music.sh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code each call, so PendingIntents that differ only in extras stay apart.
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    static int next()
    {
        return last.incrementAndGet();
    }
}
