/*
 * Reads the metadata tags of one bundled track in the background, returning a TrackInfo built from
 * a MediaMetadataRetriever, or null when the track can't be read.
 */
package seven.syria.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track; the descriptor is closed when done.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    AssetTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length pick the track out of the
            // packed asset file.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable source makes setDataSource throw, and null stands for no tags.
            return null;
        } finally {
            try {
                // This runs after TrackInfo is built, so its tags must be read in that
                // constructor, before the retriever is released.
                retriever.release();
                fds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
