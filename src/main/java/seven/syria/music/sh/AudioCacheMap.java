package seven.syria.music.sh;

// SKELETON (issue 5): compiles only.
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    boolean contains(String key) { return false; }
    boolean isCached(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.NONE; }
    String getPath(String key) { return ""; }
    void setPath(String key, String path) { }
    String createPath(String key) { return ""; }
    String getDirectory() { return ""; }
    void setFlag(String key, boolean flag) { }
    void setStatus(String key, CacheItem.CacheStatus status) { }
    void setProgress(String key, int progress) { }
    void mergeFrom(AudioCacheMap other) { }
}
