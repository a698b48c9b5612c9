package seven.syria.music.sh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of a playlist on a MediaPlayer, bound by the screen for its state
 * and started with the play, pause, stop, previous and next actions. Each change is broadcast
 * locally for the screen's AudioServiceReceiver.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The names are sent in STATE_CHANGED broadcasts and read back with valueOf.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String EXTRA_PREFIX = "seven.syria.music.sh.extra.";
    private static final String BROADCAST_PREFIX = "seven.syria.music.sh.broadcast.";

    /**
     * The running service, for the playlist manager's static hand-over; null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * The position in milliseconds at which the next track that is prepared starts.
     */
    int startPosition;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean trackLoaded;
    private boolean streaming;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Called on the playlist manager's worker thread; the running service takes the playlist on
     * the main thread.
     */
    private static void handOver(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * The playlist that a play request waits for is taken and its track played; a reload of the
     * playlist being played replaces it, pointed at the track that is loaded.
     */
    private void takePlaylist(Playlist loaded)
    {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (loaded.isSameAs(playlist)) {
            for (int i = 0; currentItem != null && i < loaded.size(); ++i) {
                if (AudioItem.same(loaded.getItem(i), currentItem)) {
                    loaded.setCurrentIndex(i);
                    break;
                }
            }
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * Playback is resumed only by a play request, so there is nothing to resume automatically.
     */
    void setAutoResume(boolean autoResume)
    {
    }

    State getState()
    {
        return state;
    }

    boolean isPlaying()
    {
        return state == State.Playing;
    }

    boolean isPaused()
    {
        return state == State.Paused;
    }

    boolean isStopped()
    {
        return state == State.Stopped;
    }

    /**
     * True while the loaded track is played from its URL rather than from the app's assets or
     * the cache.
     */
    boolean isStreaming()
    {
        return streaming;
    }

    /**
     * True once the track is prepared, until it is stopped.
     */
    boolean isTrackLoaded()
    {
        return trackLoaded;
    }

    /**
     * The track that is loaded or being prepared, or null when stopped.
     */
    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The current track's title, or its URI when it has none; empty when stopped.
     */
    String getNowPlayingTitle()
    {
        if (currentItem == null)
            return "";
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    int getDuration()
    {
        return trackLoaded ? player.getDuration() : -1;
    }

    int getCurrentPosition()
    {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position)
    {
        if (trackLoaded) {
            player.seekTo(position);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction()
    {
        return "seven.syria.music.sh.audio.action.PLAY";
    }

    String getPauseAction()
    {
        return "seven.syria.music.sh.audio.action.PAUSE";
    }

    String getStopAction()
    {
        return "seven.syria.music.sh.audio.action.STOP";
    }

    String getPreviousAction()
    {
        return "seven.syria.music.sh.audio.action.PREVIOUS";
    }

    String getNextAction()
    {
        return "seven.syria.music.sh.audio.action.NEXT";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * A play request that names a playlist this service does not hold first loads it through the
     * request's PLAYLIST_LOAD_INTENT; the track is played once the manager hands it over.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlist_id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlist_id != null && (playlist == null || !playlist_id.equals(playlist.id))) {
                pendingPlaylistId = playlist_id;
                pendingTrackIndex = index;
                PendingIntent load_intent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                try {
                    if (load_intent != null)
                        load_intent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else
                play(index);
        } else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous())
                load();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                load();
        }
        return START_NOT_STICKY;
    }

    /**
     * The paused current track resumes; any other track is loaded. An invalid index plays the
     * first track in play order.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null && state == State.Paused && AudioItem.same(item, currentItem)) {
            if (trackLoaded) {
                player.start();
                setState(State.Playing);
            } else
                setState(State.Preparing);
            return;
        }
        playlist.setCurrentIndex(index);
        if (item != null || playlist.next(Playlist.AdvanceReason.MANUAL))
            load();
    }

    private void pause()
    {
        if (state == State.Playing)
            player.pause();
        if (state == State.Playing || state == State.Preparing)
            setState(State.Paused);
    }

    private void stop()
    {
        release();
        setState(State.Stopped);
        sendNowPlayingText();
    }

    /**
     * Prepares the playlist's current track: an asset under the playlist's folder, a downloaded
     * file from the cache, or a remote file or live stream from its URL. A track that can't be opened stops with an ERROR.
     */
    private void load()
    {
        release();
        currentItem = playlist.getCurrentItem();
        File downloaded = AudioCacheService.getDownloadedFile(currentItem.uri);
        streaming = !currentItem.isAsset() && downloaded == null;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        Intent changed = broadcastIntent("TRACK_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(changed);
        setState(State.Preparing);
        sendNowPlayingText();
        try {
            if (downloaded != null)
                player.setDataSource(downloaded.getPath());
            else if (streaming)
                player.setDataSource(currentItem.uri);
            else {
                String folder = playlist.folder;
                String path = (folder != null && folder.length() > 0) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        trackLoaded = true;
        if (startPosition > 0)
            mp.seekTo(startPosition);
        // A pause while preparing leaves the track loaded and paused.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * The next track by the playlist's repeat mode and play order, else playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            load();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        return true;
    }

    private void fail()
    {
        String title = getNowPlayingTitle();
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void release()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        trackLoaded = false;
        streaming = false;
        currentItem = null;
    }

    private void setState(State new_state)
    {
        state = new_state;
        if (playlist != null)
            playlist.playerState = new_state;
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", new_state.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText()
    {
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
