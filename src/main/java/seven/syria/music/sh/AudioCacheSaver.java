package seven.syria.music.sh;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 5): compiles only.
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
