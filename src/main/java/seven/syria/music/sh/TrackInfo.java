package seven.syria.music.sh;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track info dialog shows; a missing tag is null.
 */
final class TrackInfo
{
    String artist;
    String album;
    String year;

    TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
