package seven.syria.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON (issue 3): compiles only; the player is written in issue 3.
public class AudioService extends Service
{
    public enum State { Preparing, Playing, Paused, Stopped }

    int startPosition;
    private Playlist playlist;
    private State state = State.Stopped;

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setAutoResume(boolean autoResume) { }
    State getState() { return state; }
    boolean isPlaying() { return state == State.Playing; }
    boolean isPaused() { return state == State.Paused; }
    boolean isStopped() { return state == State.Stopped; }
    boolean isStreaming() { return false; }
    boolean isTrackLoaded() { return false; }
    AudioItem getCurrentItem() { return null; }
    String getNowPlayingTitle() { return ""; }
    int getDuration() { return -1; }
    int getCurrentPosition() { return -1; }
    void seekTo(int position) { }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    String getPlayAction() { return "seven.syria.music.sh.audio.action.PLAY"; }
    String getPauseAction() { return "seven.syria.music.sh.audio.action.PAUSE"; }
    String getStopAction() { return "seven.syria.music.sh.audio.action.STOP"; }
    String getPreviousAction() { return "seven.syria.music.sh.audio.action.PREVIOUS"; }
    String getNextAction() { return "seven.syria.music.sh.audio.action.NEXT"; }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
}
