package seven.syria.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the current one: that
 * file's map, from cacheMaps or else read from the file, gets EXTRA_PATH for EXTRA_KEY, the
 * downloaded flag and status DOWNLOADED, and is written back. SAVED, or ERROR, is broadcast with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioCacheSaver.showNotification(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("seven.syria.music.sh.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
