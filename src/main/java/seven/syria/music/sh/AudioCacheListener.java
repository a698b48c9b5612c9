package seven.syria.music.sh;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients for the tracks of its current cache map, keyed by
 * track URI.
 */
interface AudioCacheListener
{
    boolean delete(String key);

    boolean download(String key);

    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String key);

    String getFilePath(String key);

    boolean isCached(String key);

    boolean isTracked(String key);

    void setFlag(String key, boolean flag);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);
}
