package seven.syria.music.sh;

// SKELETON (issue 5): compiles only.
public class CacheItem
{
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    String fileName = "";

    static CacheItem empty() { return new CacheItem(); }
}
