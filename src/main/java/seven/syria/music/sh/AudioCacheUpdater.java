package seven.syria.music.sh;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 5): compiles only.
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
