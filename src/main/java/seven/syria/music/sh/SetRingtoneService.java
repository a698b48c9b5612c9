package seven.syria.music.sh;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 6): compiles only.
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
