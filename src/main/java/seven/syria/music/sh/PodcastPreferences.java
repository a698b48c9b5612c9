package seven.syria.music.sh;

import android.content.Context;

final class PodcastPreferences
{
    /**
     * The playback mode saved under "PLAYBACK_MODE" in the app's "PodcastPreferences", STREAM when
     * none is saved.
     */
    static PlaybackMode getPlaybackMode(Context context)
    {
        String mode = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }
}
