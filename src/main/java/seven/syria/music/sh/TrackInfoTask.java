package seven.syria.music.sh;

import android.os.AsyncTask;

/**
 * Looks up a track's details off the main thread. Tags that are read go to infoListener, a lookup
 * that reads nothing runs failure, and a cancelled one tells listener.onCancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object>
{
    final TrackInfoListener listener;
    InfoListener infoListener;
    Runnable failure;

    TrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (result instanceof TrackInfo)
            infoListener.onTrackInfo((TrackInfo)result);
        else
            failure.run();
    }

    @Override
    protected void onCancelled()
    {
        listener.onCancelled();
    }
}
