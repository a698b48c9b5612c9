/*
 * Told a cache entry's key with each new status it takes.
 */
package seven.syria.music.sh;

interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
