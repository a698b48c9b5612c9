package seven.syria.music.sh;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 5): compiles only.
public class FileDownloader extends IntentService
{
    public FileDownloader() { super("FileDownloader"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
