package seven.syria.music.sh;

/**
 * One entry of an AudioCacheMap: the status of its track, whether its file was downloaded, the
 * file's name in the cache directory and a saved playback position.
 */
public class CacheItem
{
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    String fileName = "";
    int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.status = status;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
