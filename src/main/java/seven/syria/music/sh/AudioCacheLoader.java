package seven.syria.music.sh;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 5): compiles only.
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
