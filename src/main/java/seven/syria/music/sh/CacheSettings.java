package seven.syria.music.sh;

import android.content.Context;

/**
 * The cache's settings. AudioCacheService hands in the application context when it is created;
 * the static helpers of the cache reach the system through it.
 */
final class CacheSettings
{
    static Context context;

    /**
     * The "CACHING_ENABLED" preference of the app's "CacheSettings", true when none is saved.
     */
    static boolean isCachingEnabled()
    {
        return context.getSharedPreferences("CacheSettings", Context.MODE_PRIVATE)
                .getBoolean("CACHING_ENABLED", true);
    }
}
