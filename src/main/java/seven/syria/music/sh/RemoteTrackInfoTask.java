package seven.syria.music.sh;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL; the retriever reads only as much of the file as it needs.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String>
{
    RemoteTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
