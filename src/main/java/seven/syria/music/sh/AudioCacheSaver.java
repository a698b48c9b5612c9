package seven.syria.music.sh;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that file in the app's
 * files directory, and broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon; this shows the
     * cache's notification for it, in the channel that AudioCacheService creates.
     */
    static void showNotification(Service service)
    {
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.app_name)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        showNotification(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("seven.syria.music.sh.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
