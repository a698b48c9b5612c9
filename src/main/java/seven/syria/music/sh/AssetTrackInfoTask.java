package seven.syria.music.sh;

import android.content.res.AssetFileDescriptor;

// SKELETON (issue 4): compiles only.
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    AssetTrackInfoTask(TrackInfoListener listener) { super(listener); }
    @Override protected Object doInBackground(AssetFileDescriptor... fds) { return null; }
}
