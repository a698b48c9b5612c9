package seven.syria.music.sh;

import android.os.AsyncTask;

// SKELETON (issue 4): compiles only.
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object>
{
    final TrackInfoListener listener;
    TrackInfoTask(TrackInfoListener listener) { this.listener = listener; }
}
