/*
 * Android activity that lists one audio playlist and drives its playback through AudioService,
 * with play, pause, previous, next, shuffle and repeat controls and a seek bar. In onStart it
 * binds AudioService and AudioCacheService and registers local broadcast receivers. Player state,
 * position, title and playlist-manager events then flow back through those receivers into the
 * controls and the RecyclerView adapter, and onStop undoes the bindings and registrations. The
 * playlist is built from resource arrays or obtained from Audio45250_PlaylistManager, which loads
 * a saved file or expands the playlist, answers by broadcast and passes playlists through its
 * static current playlist. Context menu items start track-info lookups shown in managed dialogs,
 * set sounds after permission checks, share, or download, delete and restart cached tracks, while
 * CacheSyncTask reconciles cache records with stored files and with the player.
 */
package seven.syria.music.sh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio45250
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Name of the playlist file that Audio45250_PlaylistManager is told to load, save and write
     * after expanding; the same name goes into the pending load intent used by download-and-play.
     */
    private static final String _PLAYLIST_FILENAME = "Audio45250_playlist.json";
    /**
     * Set as the url of the resource-built playlist in onCreate and of the starter playlist in
     * expandPlaylist, so both playlists built here carry the same url.
     */
    private static final String _PLAYLIST_URL       = "Audio45250/playlist_378876_271569_45250";
    /**
     * A cache record file of this activity; when the cache service connects and the file exists
     * but is not the service's current file, AudioCacheLoader is started to merge it into the
     * current map and delete it.
     */
    private static final String _CACHE_FILENAME   = "Audio45250_cache.dat";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the pending sound request once writing settings is allowed.
     */
    private static final int _RESULT_PLAYER_SETTINGS  = 50;
    /**
     * Intent extra holding a track index to start playing; onCreate reads it into _autoPlayTrack,
     * with -1 when the extra is missing.
     */
    static final String _EXTRA_GO_TO_CURRENT = "AutoPlayTrack";

    /**
     * Managed dialog id of the dialog that displays gathered track info; onCreateDialog builds it
     * once and onPrepareDialog refills it each time it is shown.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed dialog id of the indeterminate progress dialog; preparing it is what starts the
     * lookup task for _getting_track_info_item.
     */
    static final int ONLINE_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The group id of a context menu item selects the action in onContextItemSelected, while the
     * item id carries the playlist position the menu was opened on.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Static, so the ads decision in shouldShowAds is computed once per process and reused by
     * later instances of this activity.
     */
    private static AndromoActivity.AdsState sharedState = new AndromoActivity.AdsState();
    private static boolean _first_run = true;
    
    /**
     * Index of this class in the activity_000_classes array, found in onCreate; stays -1 when no
     * entry matches and is passed to ActivityTitles for the fallback share text.
     */
    int _activity_index = -1;

    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide whether a
     * title may be replaced or cleared, and saved across recreation.
     */
    private String _status_text;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode _player_type = PlaybackMode.STREAM;
    private Toast _status_toast = null;
    /**
     * Colors for the player controls; applyThemeColors replaces both, the inactive one tinting the
     * shuffle and repeat indicators when those modes are off.
     */
    private int _active_color = 0xdfffffff, _inactive_color = 0xdfffffff;

    /**
     * These three values are both permission request codes and the values of
     * _pending_permission_request, so a request code maps straight back to the sound type to set.
     */
    private static final int _PERMISSION_REQUEST_RINGTONE = 1;
    private static final int _PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int _PERMISSION_REQUEST_ALARM = 3;

    /**
     * Sound request and track waiting for a permission answer; -1 in either means nothing is
     * pending, and both survive the trip through the write-settings screen.
     */
    private int _pending_permission_request = -1;
    private int _pending_track_index = -1;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean _serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind twice and onStop can unbind a bind
     * that has not connected yet.
     */
    private boolean _bindRequested = false;
    /**
     * While false, onCreateItemContextMenu adds no ringtone entry and onContextItemSelected
     * ignores the ringtone group; the notification and alarm flags below act the same way.
     */
    private boolean _ringtone_allowed = false;
    private boolean _notification_allowed = false;
    private boolean _alarm_allowed = false;
    /**
     * Gates the per-track share entry in the context menu and its handling.
     */
    private boolean _share_allowed = true;
    /**
     * When true the options-menu share item is shown as an action with an icon; when false it is
     * removed from the menu.
     */
    private boolean _share_menu_allowed = true;

    /**
     * Visibility the next blink tick applies to the current-time text; flipped on each tick.
     */
    private boolean _blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and may touch dialogs and views.
     */
    private final Handler _handler = new Handler();

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; null until then, which
     * most methods check before use.
     */
    private AudioService audioService;
    private int _lastRotation = -1;

    /**
     * The activity's playlist; replaced by the service's object when both are the same playlist,
     * and by a loaded or expanded playlist from the manager.
     */
    private Playlist playlist;
    /**
     * Track index to play once the service and playlist are ready; -1 means none, and it is reset
     * after use in onServiceConnected or refreshList.
     */
    private int _autoPlayTrack = -1;
    /**
     * Request to play the first track once ready; cleared in onCreate and after it is acted on.
     */
    private boolean _autoPlayPending;
    private AudioCacheService audioCacheService;

    /**
     * Background pass that makes cache records agree with the files on storage and, when the audio
     * service is bound, with what it is playing. doInBackground returns a Boolean saying whether
     * any record changed, and onPostExecute then redraws the list. The activity field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object... params)
        {
            Playlist current_playlist = activity.playlist;
            boolean changed = false;

            if (current_playlist != null && activity.audioCacheService != null) {
                // A read-only mount still counts as available here, because the task only checks
                // whether cached files exist.
                String es = Environment.getExternalStorageState();
                boolean external_available = (Environment.MEDIA_MOUNTED.equals(es) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(es));
                boolean using_cache = CacheSettings.isCachingEnabled();

                if (activity.audioService != null) {
                    // Play-state marks are applied only when the service holds this playlist;
                    // otherwise check_item is the empty item and the current-track branch below is
                    // skipped because activity_has_current is false.
                    boolean activity_has_current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem check_item = (activity_has_current ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int item_count = activity.playlist.size();

                    for (int i = 0; i < item_count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = false;
                            // Track URIs are normalized and compared without case, so the same
                            // track written differently still matches the service's current item.
                            if (check_item != null && item.uri != null && check_item.uri != null)
                                same = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(check_item.uri));
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(uri);
                                // A record flagged as downloaded whose file is gone, or whose
                                // storage is unmounted, loses the flag; with the file present
                                // nothing changes here.
                                if (cache_item.downloaded) {
                                    if (!(external_available && activity.isCachedFileAvailable(cache_item.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cache_item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (external_available && activity.isCachedFileAvailable(cache_item.fileName))
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cache_item.status;
                                // Queued tracks start downloading only while caching is enabled
                                // and the item is downloadable and not a live stream.
                                if (using_cache && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!activity_has_current || !same)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player; a stopped player leaves its record as it is.
                            if (activity_has_current && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and play-state marks
                    // are left untouched.
                    int item_count = activity.playlist.size();

                    for (int i = 0; i < item_count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(uri);
                                if (cache_item.downloaded) {
                                    // Skipping with continue leaves changed unset when the record
                                    // already agrees with storage.
                                    if (external_available && activity.isCachedFileAvailable(cache_item.fileName))
                                        continue;
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cache_item.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (external_available && activity.isCachedFileAvailable(cache_item.fileName))
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean b_changed = (Boolean)result;
            // A cancelled task does not touch the UI; otherwise the adapter is refreshed only when
            // a record changed.
            if (!isCancelled() && b_changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                    if (ra != null)
                        ra.notifyDataSetChanged();
                }
            }
        }

        /**
         * Must be assigned before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio45250 activity;
        CacheSyncTask()
        {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Receives the audio service's local broadcasts and mirrors them in the controls. Every
     * broadcast is ignored while the service holds a different playlist than this activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("seven.syria.music.sh.broadcast.STATE_CHANGED".equals(action)) {
                String s_state = intent.getStringExtra("seven.syria.music.sh.extra.STATE");
                intent.getIntExtra("seven.syria.music.sh.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.State name, because Enum.valueOf
                // throws on any other value and on null.
                AudioService.State playerState = AudioService.State.valueOf(s_state);
                switch (playerState) {
                    case Preparing:
                        // Preparing shows the pause button and resets the seek bar and time to
                        // zero before playback begins.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingTitle());
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // When stopped a real title is cleared, but the no_track placeholder is
                        // kept.
                        if (_status_text != null && !_status_text.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar sets max and position and starts the once-per-second
                        // progress updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current-time text blink.
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                // Redrawn after each state change so the rows show the new play state.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null)
                    ra.notifyDataSetChanged();
            } else if ("seven.syria.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar's max and
                    // TimeFormat, with 0 when missing.
                    int position = intent.getIntExtra("seven.syria.music.sh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("seven.syria.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("seven.syria.music.sh.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty text is replaced by ""
                // while the player is stopped and a real title is showing, so the title stays
                // blank after a stop.
                if (s == null || s.length() == 0)
                    s = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        _status_text != null && !_status_text.equals(getString(R.string.no_track)))
                    s = "";
                setTrackTitle(s);
            } else if ("seven.syria.music.sh.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("seven.syria.music.sh.broadcast.ERROR".equals(action)) {
                // Error messages reuse the title line, and a missing message changes nothing.
                String e = intent.getStringExtra("seven.syria.music.sh.extra.ERROR_MESSAGE");
                if (e != null)
                    setTrackTitle(e);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("seven.syria.music.sh.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("seven.syria.music.sh.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts: loaded and expanded playlists replace the
     * activity's playlist, a failed load starts an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the new playlist is handed to the
                // service only if the service had none or had the one this activity was showing.
                boolean is_current = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The saved shuffle and repeat choices override the modes stored with the loaded
                // playlist, so the user's last choice stays in force.
                Playlist.RepeatMode old_repeat = getSavedRepeatMode();
                Playlist.ShuffleMode old_shuffle = getSavedShuffleMode();
                Playlist loaded_playlist = Audio45250_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = old_repeat;
                    playlist.shuffleMode = old_shuffle;

                    // Done before refreshList, so the adapter shows the service's current track
                    // selected in the new playlist.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the playlist back with the restored modes.
                    savePlaylist();

                    if (is_current) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // After a reload the paused state has to be shown again by blinking.
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused))
                        startProgressBlink();
                }
            } else if ("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion, which answers
                // with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that no save is started here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean is_current = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode old_repeat = getSavedRepeatMode();
                Playlist.ShuffleMode old_shuffle = getSavedShuffleMode();
                Playlist loaded_playlist = Audio45250_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = old_repeat;
                    playlist.shuffleMode = old_shuffle;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (is_current) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name for valueOf; only an expansion
                // error changes the UI.
                String error_status = intent.getStringExtra("seven.syria.music.sh.PlaylistManager.extra.STATUS");
                if (error_status != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error_status);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Vertical scroll of the track info text, restored after recreation and reset to 0 when new
     * contents arrive.
     */
    int _track_info_scroll_y;

    /**
     * Track info strings shown by onPrepareDialog; an empty or null string hides that section, and
     * all are saved in onSaveInstanceState.
     */
    String _track_info_title;
    String _track_info_album;
    String _track_info_artist;
    String _track_info_year;
    String _track_info_shoutcast;
    String _track_info_description;

    /**
     * Item whose info is being fetched; non-null means a lookup is pending, and it is saved and
     * restored across recreation.
     */
    AudioItem _getting_track_info_item;
    /**
     * Running lookup task, cancelled when its progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask _get_track_info_html_task;
    /**
     * Written by the lookup listeners and read by hasNewHtml; volatile makes a write visible to
     * other threads.
     */
    volatile String _last_bad7_html;
    /**
     * True when the playlist is expandable; gates the reload in onRestart and the save in onStop.
     */
    private boolean _autorefresh_allowed;
    private boolean _autoPlayPendingUnused;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean _retaining_instance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the progress once the item is found.
     */
    private boolean _start_progress_when_action_ready;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean _need_refresh_action;

    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only then, and the two dialog buttons clear it.
     */
    boolean _is_showing_track_info;

    /**
     * Why a stream's lookup failed, kept by ShoutcastResultListener and shown by
     * prepareTrackInfoDialog.
     */
    String trackInfoErrorMessage;

    /**
     * Clears both fields so no lookup counts as pending and nothing is restored after recreation.
     */
    void finishTrackInfoLookup()
    {
        _get_track_info_html_task = null;
        _getting_track_info_item = null;
    }

    /**
     * New contents open at the top of the dialog.
     */
    void updateTrackInfoViews()
    {
        _track_info_scroll_y = 0;
    }

    /**
     * A stream's failed lookup is told before the dialog shows what the item itself holds.
     */
    void prepareTrackInfoDialog()
    {
        // The message is cleared after being shown, so it appears once.
        if (trackInfoErrorMessage != null) {
            Toast.makeText(this, getString(R.string.unable_to_get_track_info) + ": " + trackInfoErrorMessage, Toast.LENGTH_LONG).show();
            trackInfoErrorMessage = null;
        }
    }

    /**
     * Views looked up lazily; seekBar and titleView are cleared in onStop, and titleView in
     * playTrack, so they are found again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheSyncTask cacheTask;

    @Override
    public final void onItemClick(int position)
    {
        // A negative position means no row, so nothing plays.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getString(R.string.Audio45250_activity_title);
    }

    /**
     * True when html is non-null and differs from the last recorded value.
     */
    private boolean hasNewHtml(String html)
    {
        return (html != null) && !html.equals(_last_bad7_html);
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved cached file exists.
     */
    private boolean isCachedFileAvailable(String file_name)
    {
        return audioCacheService != null && file_name != null && file_name.length() > 0
                && new File(audioCacheService.getCachedFilePath(file_name)).exists();
    }

    private static String getAnalyticsEventName()
    {
        // Lowercases the category, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A single Toast is reused, so a new message replaces the previous text; null or empty
     * messages are ignored.
     */
    private void showStatusToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (_status_toast == null)
                _status_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (_status_toast != null) {
                _status_toast.setText(message);
                _status_toast.show();
            }
        }
    }

    private void applyThemeColors(int toolbar_text_color)
    {
        // -1 means derive the color from the toolbar theme; if the theme attribute is missing,
        // _active_color keeps its previous value.
        if (toolbar_text_color == -1) {
            int theme_res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme_res != 0) {
                toolbar_text_color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme_res));
                _active_color = toolbar_text_color;
            }
        } else
            _active_color = toolbar_text_color;
        _inactive_color = _active_color;
        // The inactive color equals the active one unless the toolbar theme supplies one derived
        // from the active color.
        int theme_res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme_res != 0)
            _inactive_color = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme_res), _active_color);

        ImageView iv = findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(_active_color, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(_active_color, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(_active_color);
        tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(_active_color);

        iv = findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(_active_color, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(_active_color, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(_inactive_color, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(_inactive_color, PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(_active_color);
    }

    private int _controls_background_color;

    private Blinker progressBlinker;
    private Runnable progressUpdater;

    @Override
    protected final void onColorsChanged(int color_control_normal, int toolbar_text_color)
    { 
        // -1 means no control color was given, so the controls background is left unchanged.
        if (color_control_normal != -1) {
            _controls_background_color = color_control_normal;
            LinearLayout controls_layout = findViewById(R.id.music_controls);
            if (controls_layout != null)
                controls_layout.setBackgroundColor(_controls_background_color);
        }
        applyThemeColors(toolbar_text_color);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: onCreateDialog runs the first time an id is shown, or again after
        // removeDialog, and onPrepareDialog runs every time it is shown.
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's children.
                _track_info_view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(_track_info_view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                _is_showing_track_info = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di)
                            {
                                _is_showing_track_info = false;
                            }
                        })
                        .create();
            case ONLINE_TRACK_INFO_DIALOG_ID:
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog builds a fresh one.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di)
                    {
                        if (_get_track_info_html_task != null) {
                            _get_track_info_html_task.cancel(true);
                            _get_track_info_html_task = null;
                            _getting_track_info_item = null;
                            removeDialog(ONLINE_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog each field fills its heading, divider line and text, hiding all
        // three when empty; for the progress dialog this starts the lookup that ends in
        // showTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled when the dialog is not meant to be shown or the view was never
                // inflated.
                if (!_is_showing_track_info || _track_info_view == null)
                    break;

                TextView tv = _track_info_view.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to the track_has_no_title string, so the title
                    // line is never blank.
                    String s = (_track_info_title != null && _track_info_title.length() > 0) ? _track_info_title : getString(R.string.track_has_no_title);
                    tv.setText(s);
                }

                // Artist section; album, year, stream status and description below follow the same
                // show-or-hide pattern.
                View view_heading = _track_info_view.findViewById(R.id.artist_heading);
                View view_line = _track_info_view.findViewById(R.id.artist_line);
                tv = _track_info_view.findViewById(R.id.artist_text);
                if (_track_info_artist != null && _track_info_artist.length() > 0) {
                    if (view_heading != null)
                        view_heading.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(_track_info_artist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_heading != null)
                        view_heading.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view_heading = _track_info_view.findViewById(R.id.album_heading);
                view_line = _track_info_view.findViewById(R.id.album_line);
                tv = _track_info_view.findViewById(R.id.album_text);
                if (_track_info_album != null && _track_info_album.length() > 0) {
                    if (view_heading != null)
                        view_heading.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(_track_info_album);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_heading != null)
                        view_heading.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view_heading = _track_info_view.findViewById(R.id.year_heading);
                view_line = _track_info_view.findViewById(R.id.year_line);
                tv = _track_info_view.findViewById(R.id.year_text);
                if (_track_info_year != null && _track_info_year.length() > 0) {
                    if (view_heading != null)
                        view_heading.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(_track_info_year);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_heading != null)
                        view_heading.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view_heading = _track_info_view.findViewById(R.id.shoutcast_heading);
                view_line = _track_info_view.findViewById(R.id.shoutcast_line);
                tv = _track_info_view.findViewById(R.id.shoutcast_text);
                if (_track_info_shoutcast != null && _track_info_shoutcast.length() > 0) {
                    if (view_heading != null)
                        view_heading.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(_track_info_shoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_heading != null)
                        view_heading.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view_heading = _track_info_view.findViewById(R.id.description_heading);
                view_line = _track_info_view.findViewById(R.id.description_line);
                tv = _track_info_view.findViewById(R.id.description_text);
                if (_track_info_description != null && _track_info_description.length() > 0) {
                    if (view_heading != null)
                        view_heading.setVisibility(View.VISIBLE);
                    if (view_line != null)
                        view_line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(_track_info_description);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would find no content to scroll.
                        final ScrollView scrollview = _track_info_view.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post( new Runnable() {
                                public void run()
                                {
                                    scrollview.scrollTo(0, _track_info_scroll_y);
                                }
                            });
                        }
                    }
                } else {
                    if (view_heading != null)
                        view_heading.setVisibility(View.GONE);
                    if (view_line != null)
                        view_line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                break;
            case ONLINE_TRACK_INFO_DIALOG_ID:
                // The item was set by the context menu or restored from saved state; without one
                // the dialog is removed.
                final AudioItem item = _getting_track_info_item;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                         // A live stream is looked up through ShoutcastInfoTask; otherwise the
                         // info dialog opens with empty stream info.
                         if (hasNewHtml(item.uri)) {
                             _getting_track_info_item = item;
                             final TrackInfoListener tasks_parent = new TrackInfoListener() {

                                 @Override
                                 public void onTrackInfo(String html, ShoutcastInfo info)
                                 {
                                     _last_bad7_html = html;
                                     showTrackInfo(item, info);
                                 }

                                 @Override
                                 public void onCancelled()
                                 {
                                     _get_track_info_html_task = null;
                                     _getting_track_info_item = null;
                                     removeDialog(ONLINE_TRACK_INFO_DIALOG_ID);
                                 }
                             };
                             // The task reports to tasks_parent, which records the html and calls
                             // showTrackInfo, while resultListener and failure receive the
                             // lookup's result and failure.
                             ShoutcastInfoTask task = new ShoutcastInfoTask(tasks_parent);
                             task.resultListener = new ShoutcastResultListener(this, item);
                             task.failure = new ShoutcastLookupFailure(this, item);
                             _get_track_info_html_task = task;
                             task.execute(new String[] {item.uri});
                         } else
                             showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        _getting_track_info_item = item;
                        final TrackInfoListener tasks_parent = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(String html, ShoutcastInfo info)
                            {
                                _last_bad7_html = html;
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onCancelled()
                            {
                                _get_track_info_html_task = null;
                                _getting_track_info_item = null;
                                removeDialog(ONLINE_TRACK_INFO_DIALOG_ID);
                            }
                        };
                        // Bundled assets are read through an asset file descriptor, others by URI;
                        // both use TagInfoListener and TagLookupFailure.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(tasks_parent);
                            task.infoListener = new TagInfoListener(this, item);
                            task.failure = new TagLookupFailure(this);
                            _get_track_info_html_task = task;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder; for example
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                _get_track_info_html_task = null;
                                _getting_track_info_item = null;
                                // On failure the dialog is removed through a post rather than from
                                // inside this preparing callback.
                                if (_handler != null) {
                                    _handler.post(new Runnable() {
                                        public void run()
                                        {
                                            removeDialog(ONLINE_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(tasks_parent);
                            task.infoListener = new TagInfoListener(this, item);
                            task.failure = new TagLookupFailure(this);
                            _get_track_info_html_task = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else
                    if (_handler != null) {
                        // The removal is posted so it happens after onPrepareDialog returns.
                        _handler.post(new Runnable() {
                            public void run()
                            {
                                removeDialog(ONLINE_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }

                break;
            default:
        }
    }

    /**
     * This file is shared by name, while getPreferences is private to this activity and holds
     * the list position, player state and current track.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("seven.syria.music.sh.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, with OFF when the key is absent; the
     * stored string must be a RepeatMode name for valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
            repeat_mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // Reached only when no preferences object was returned; then the playlist, the service, or
        // OFF supplies the mode.
        if (repeat_mode == null) {
            if (playlist != null)
                repeat_mode = playlist.repeatMode;
            else if (audioService != null)
                repeat_mode = audioService.getRepeatMode();
            else
                repeat_mode = Playlist.RepeatMode.OFF;
        }

        return repeat_mode;
    }

    /**
     * Same as getSavedRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
            shuffle_mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffle_mode == null) {
            if (playlist != null)
                shuffle_mode = playlist.shuffleMode;
            else if (audioService != null)
                shuffle_mode = audioService.getShuffleMode();
            else
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle_mode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // Saves the first fully visible row, which refreshList scrolls back to; -1 means no
            // row is fully visible and is stored as 0.
            int current_position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (current_position == -1)
                current_position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", current_position);
                    if (playlist != null) {
                        // Player state and current track are stored with the row, in this
                        // activity's own preferences.
                        String playerState_name = playlist.playerState.name();
                        editor.putString("playerState", playerState_name);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("seven.syria.music.sh.Audio45250.PlaylistManager.action.SAVE", null, this,
                Audio45250_PlaylistManager.class);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME", _PLAYLIST_FILENAME);
        // The manager reads the playlist from its static current playlist, so this must be set
        // before the SAVE intent starts the service.
        Audio45250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings()
    {
        // Only Android M and later require the write-settings permission; earlier versions report
        // true.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(this)) {
            return false;
        }

        return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener handles both buttons and tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int request_type, int track_index)
    {
        // Recorded first, because the answer returns in onActivityResult with
        // _RESULT_PLAYER_SETTINGS after the user leaves the settings screen.
        _pending_permission_request = request_type;
        _pending_track_index = track_index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    switch (i) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            _pending_permission_request = -1;
                            _pending_track_index = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the write-settings page for this app's package.
                            intent.setData(Uri.parse("package:seven.syria.music.sh"));
                            startActivityForResult(intent, _RESULT_PLAYER_SETTINGS);
                            break;
                        default:
                            _pending_permission_request = -1;
                            _pending_track_index = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog)
                {
                    _pending_permission_request = -1;
                    _pending_track_index = -1;
                }
            }
        );
    }

    private void saveWithStoragePermission(int request_type, int track_index)
    {
        _pending_permission_request = request_type;
        _pending_track_index = track_index;

        // Without storage permission the user either sees an explanation first or gets the system
        // request directly; with it the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            switch (i) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    _pending_permission_request = -1;
                                    _pending_track_index = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type is the request code, so
                                    // onRequestPermissionsResult knows which sound type to set.
                                    ActivityCompat.requestPermissions(Audio45250.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, _pending_permission_request);
                                    break;
                                default:
                                    _pending_permission_request = -1;
                                    _pending_track_index = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            _pending_permission_request = -1;
                            _pending_track_index = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_type);
            }
        } else {
            // Permission already granted, so the sound is set right away and the pending request
            // cleared.
            switch (request_type) {
                case _PERMISSION_REQUEST_RINGTONE:
                    setAsSound(track_index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case _PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(track_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case _PERMISSION_REQUEST_ALARM:
                    setAsSound(track_index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            _pending_permission_request = -1;
            _pending_track_index = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A granted result sets the sound for the track recorded before asking; any other request
        // code goes to the superclass.
        switch (requestCode) {
            case _PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(_pending_track_index, RingtoneManager.TYPE_RINGTONE);
                break;
            case _PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(_pending_track_index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case _PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(_pending_track_index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every answer, granted or not.
        _pending_permission_request = -1;
        _pending_track_index = -1;
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Activity class names used to build the app's navigation; onCreate searches the same
        // array for this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private String getNowPlayingText(AudioItem audio_item)
    {
        String playing_text = "";

        if (audio_item != null) {
            String title = audio_item.title;

            if (title != null && title.length() > 0) {
                String artist = audio_item.artist;
                String album = audio_item.album;
                String year = audio_item.year;
                boolean have_artist = (artist != null && artist.length() > 0);
                boolean have_album = (album != null && album.length() > 0);
                boolean have_year = (year != null && year.length() > 0);

                if (have_artist || have_album || have_year) {
                    title = title + " (";
                    if (have_artist) {
                        title = title + artist;
                        if (have_album)
                            title = title + ", " + album;
                        if (have_year)
                            title = title + ", " + year;
                    } else if (have_album) {
                        title = title + album;
                        if (have_year)
                            title = title + ", " + year;
                    } else if (have_year)
                        title = title + year;
                    title = title + ")";
                }

                // Web items get their URI after the title, so a shared text includes the link.
                if (audio_item.isWebUri())
                    title = ((title.length() > 0) ? title + " " : title) + audio_item.uri;
                playing_text = title;
            } else {
                // With no title the URI alone is used, and with neither the listening_to string
                // gets an empty argument.
                String uri = audio_item.uri;
                if (uri != null && uri.length() > 0)
                    playing_text = audio_item.uri;
            }
        }
        playing_text = getString(R.string.listening_to, playing_text);

        return playing_text;
    }

    private void expandPlaylist()
    {
        // Expansion builds the playlist from the track resource arrays; the starter playlist
        // carries url, type, saved modes and this class name to the manager through its static
        // field.
        Intent intent = new Intent("seven.syria.music.sh.Audio45250.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio45250_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.url = _PLAYLIST_URL;
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist playlist_starter = builder.build();
        Audio45250_PlaylistManager.setCurrentPlaylist(playlist_starter);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45250_track_files);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45250_track_titles);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45250_track_descriptions);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45250_track_types);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME", _PLAYLIST_FILENAME);
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows on the refresh item now, or later through
        // _start_progress_when_action_ready if the menu is not built yet.
        showRefreshProgress();
    }

    private void playTrack(int track_index)
    {
        // The local cursor moves even when no service is bound, so the list shows the chosen
        // track.
        if (playlist != null)
            playlist.setCurrentIndex(track_index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter's playlist; nothing plays when the adapter, its playlist
        // or the item is missing.
        AudioItem audioItem = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(track_index) : null) : null;
        if ((audioItem != null) && (audioService != null)) {
            // The service gets this playlist from the start with auto-resume off, then a play
            // intent carrying the track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("seven.syria.music.sh.extra.TRACK_INDEX", track_index);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            titleView = null;

            // The play intent is also used to bind when no connection exists, and
            // onServiceConnected then refreshes the controls.
            if (!_serviceBound) {
                _bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int string_res_id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                string_res_id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                string_res_id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                string_res_id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names here; any other type throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(string_res_id);
    }

    private void setAsSound(int track_index, int soundType)
    {
        // Checks run in order: storage must be mounted writable, a playlist must exist, the index
        // must be valid, the track must not be a live stream, and a ringtone needs a phone radio;
        // each failure shows a toast.
        String es = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(es)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audio_item = playlist.isValidIndex(track_index) ? playlist.getItem(track_index) : null;

            if (audio_item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (audio_item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean phone_radio = hasPhoneRadio();
                    if (!phone_radio && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // SetRingtoneService does the work, given the item, the playlist folder
                        // for resolving its file, and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("seven.syria.music.sh.SetRingtoneService.AUDIO_ITEM", audio_item);
                        intent.putExtra("seven.syria.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("seven.syria.music.sh.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {

        // Positions outside the playlist get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires a phone radio, which setAsSound checks again.
            if (_ringtone_allowed && hasPhoneRadio())
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (_notification_allowed)
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (_alarm_allowed)
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (_share_allowed)
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final String getCategory()
    {
        return "Audio";
    }

    @Override
    protected final String getTitleText()
    {
        return getString(R.string.Audio45250_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        _retaining_instance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            // Control clicks are dispatched by view id.
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("seven.syria.music.sh.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("seven.syria.music.sh.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getString(R.string.Audio45250_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track; otherwise
                // only the local cursor moves and the list is redrawn.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Counted as a manual advance, as in the previous-track case.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle_mode = getSavedShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
                if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (repeat_mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void updateSeekBar()
    {
        // Looked up each time because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service holds this playlist; otherwise every
            // control shows the no-track state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when there is no title view yet, no
                    // text, or only the placeholder.
                    if (titleView == null || _status_text == null || _status_text.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingTitle());
                    int playerPosition = audioService.getCurrentPosition();
                    String current_time_str;
                    // -1 means the position is unknown, shown as 0:00.
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        current_time_str = TimeFormat.format(playerPosition);
                    } else {
                        seekBar.setProgress(0);
                        current_time_str = "0:00";
                    }
                    setCurrentTimeText(current_time_str);
                    int duration = audioService.getDuration();
                    String total_time_str = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(total_time_str);
                    // While playing, progressUpdater refreshes the bar once a second and reposts
                    // itself until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                // Only user drags seek, and only when the service holds this playlist; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isTouch)
                    {
                        if (isTouch && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                // The list is redrawn so no row still appears to be playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void startProgressBlink()
    {
        if (progressBlinker != null) {
            Blinker blinker = progressBlinker;
            // The running flag keeps repeated calls from posting the blink task more than once.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delay);
                blinker.running = true;
            }
        }
    }

    private void stopProgressBlink()
    {
        // Stopping needs the current-time view, which is left visible so blinking cannot end with
        // it hidden.
        if (progressBlinker != null && currentTimeView != null) {
            Blinker blinker = progressBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color = -1;

            // SEQUENTIAL shows the shuffle icon in the inactive color, SHUFFLE keeps the current
            // icon in the active color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = _inactive_color;
                    break;
                case SHUFFLE:
                    color = _active_color;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(_inactive_color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = -1;

            // OFF uses the inactive color, ONE_TRACK the repeat-one icon in the active color;
            // ALL_TRACKS also ends in the active color because the final setColorFilter replaces
            // the colorPrimary filter, differing from OFF by color and from ONE_TRACK by icon.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = _inactive_color;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = _active_color;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = _active_color;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(_inactive_color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message)
    {
        // Switching to SHUFFLE makes a new shuffle order on the local playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist reuses the local shuffle order when it has no items or the
                // same number, so both agree on the next track; for example 12 items on both sides
                // copies the order, 10 against 12 makes the service shuffle itself.
                boolean use_current_shuffle = (playlist != null &&
                        playlist.shuffleOrder != null &&
                        (audioServicePlaylist.items == null ||
                                audioServicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == audioServicePlaylist.items.size()));
                if (use_current_shuffle)
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                else
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffle_mode);
        // The mode is saved as PLAYLIST_MODE, read back by getSavedShuffleMode and applied to
        // later loaded playlists.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showStatusToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message)
    {
        // Repeat goes to the service, the local playlist and the saved REPEAT_MODE key, so all
        // three agree.
        if (audioService != null)
            audioService.setRepeatMode(repeat_mode);
        if (playlist != null)
            playlist.repeatMode = repeat_mode;
        updateRepeatIndicator(repeat_mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showStatusToast(message);
    }

    private void updatePlayPauseButtons(boolean is_playing)
    {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // the play button shows, so exactly one of them is visible.
        boolean button_state = (is_playing && isCurrentPlaylistPlaying());

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (button_state)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (button_state)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even when the view is not found, so later checks and saved state
        // still see it.
        _status_text = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String current_time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(current_time);
    }

    private void setTotalTimeText(String total_time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total_time);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        AndromoActivity.AdsState state = sharedState;
        if (!state.initialized) {
            // Decided once per process: ads are enabled when AdProvider returns a provider for
            // this context.
            state.enabled = (!"none".equals("none") ||
                    AdProvider.get(this) != null);
            state.initialized = true;
        }
        return state.enabled;
    }

    // Keeps the service's current track selected when a reloaded playlist replaces the service's one.
    private void syncPlaylistWithService(Playlist new_playlist)
    {
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.beginCompare();
                // Compares the activity's playlist with the service's, by identity or else field
                // by field; a null activity playlist counts as different.
                Playlist current = playlist;
                boolean same = true;
                if (current != service_playlist) {
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!EqualsUtil.equal(service_playlist.name, other.name) || !EqualsUtil.equal(service_playlist.id, other.id)
                                || !EqualsUtil.equal(service_playlist.url, other.url) || !EqualsUtil.equal(service_playlist.folder, other.folder)
                                || !EqualsUtil.equal(service_playlist.shuffleMode, other.shuffleMode) || !EqualsUtil.equal(service_playlist.type, other.type)
                                || !EqualsUtil.equal(service_playlist.repeatMode, other.repeatMode) || !EqualsUtil.equal(service_playlist.source, other.source)
                                || !EqualsUtil.equal(service_playlist.items, other.items) || !EqualsUtil.equal(service_playlist.shuffleOrder, other.shuffleOrder))
                            same = false;
                    } else
                        same = false;
                }
                // When they differ, the new playlist is synced only if it is the same playlist as
                // the service's; otherwise the method returns and the service keeps its own.
                if (!same) {
                    if (!service_playlist.isSameAs(new_playlist))
                        return;
                    // If the service's index no longer points at its current item, that item is
                    // searched in the new playlist, first by equals and then by URI ignoring case;
                    // for example a current item with URI "A.mp3" matches a new entry with
                    // "a.mp3".
                    int index = service_playlist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        index = -1;
                        if (current_item != null) {
                            if (new_playlist.items != null) {
                                int size = new_playlist.items.size();
                                for (int i = 0; i < size; ++i) {
                                    if (current_item.equals(new_playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = current_item.uri;
                                if (new_playlist.items != null && uri != null) {
                                    int size = new_playlist.items.size();
                                    for (int i = 0; i < size; ++i) {
                                        if (uri.equalsIgnoreCase(new_playlist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1, or out of range, leaves the new playlist's current index
                    // as it was.
                    if (new_playlist.isValidIndex(index))
                        new_playlist.setCurrentIndex(index);
                }
                // The new playlist takes the player's state, so the list shows it as playing,
                // paused or stopped.
                new_playlist.playerState = audioService.getState();
            }
            // The service always receives the new playlist here, and starts from position 0.
            audioService.setPlaylist(new_playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position; -1 means no track and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist == null)
                        break;
                    AudioItem audio_item = playlist.getItem(index);
                    if (audio_item != null) {
                        audio_item.type.isLiveStream();
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // lookup for this item.
                        _getting_track_info_item = audio_item;
                        showDialog(ONLINE_TRACK_INFO_DIALOG_ID);
                    }
                    break;
                case CONTEXT_GROUP_RINGTONE:
                    if (_ringtone_allowed) {
                        // Setting a sound needs write-settings first, then storage permission;
                        // each path ends in setAsSound.
                        if (canWriteSettings())
                            saveWithStoragePermission(_PERMISSION_REQUEST_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(_PERMISSION_REQUEST_RINGTONE, index);
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (_notification_allowed) {
                        if (canWriteSettings())
                            saveWithStoragePermission(_PERMISSION_REQUEST_NOTIFICATION, index);
                        else
                            requestWriteSettingsPermission(_PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (_alarm_allowed) {
                        if (canWriteSettings())
                            saveWithStoragePermission(_PERMISSION_REQUEST_ALARM, index);
                        else
                            requestWriteSettingsPermission(_PERMISSION_REQUEST_ALARM, index);
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (_share_allowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String message = getNowPlayingText(item1);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ActivityTitles.get(this, _activity_index));
                                // The track is shared as plain text through the system chooser
                                // flow of ACTION_SEND.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist == null)
                        break;
                    AudioItem item1 = playlist.getItem(index);
                    // Only downloadable, non-live items can be downloaded.
                    if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream())
                        break;
                    // A fresh request code for each PendingIntent keeps an earlier one from being
                    // reused with stale extras, since intents that differ only in extras match.
                    int request_code = RequestCodes.next();
                    Playlist current_playlist = playlist;
                    String title = item1.title;
                    Intent play_intent = new Intent("seven.syria.music.sh.audio.action.PLAY", null, this, AudioService.class);
                    play_intent.putExtra("seven.syria.music.sh.extra.TRACK_INDEX", index);
                    play_intent.putExtra("seven.syria.music.sh.extra.PLAYER_TYPE", 0);
                    if (current_playlist != null)
                        play_intent.putExtra("seven.syria.music.sh.extra.PLAYLIST_ID", current_playlist.id);
                    play_intent.putExtra("seven.syria.music.sh.extra.PLAYLIST_MANAGER_PREFIX", Audio45250_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        play_intent.putExtra("seven.syria.music.sh.extra.TITLE", title);
                    Intent load_intent = Audio45250_PlaylistManager.createLoadIntent(this, _PLAYLIST_FILENAME);
                    // The pending load intent lets the service reload this playlist from its file
                    // when it acts on the download.
                    play_intent.putExtra("seven.syria.music.sh.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
                    PendingIntent play_pending_intent = PendingIntent.getService(this, request_code, play_intent, 0);
                    // A null pending intent means the service cannot be started, so the user is
                    // told and the event consumed.
                    if (play_pending_intent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With a bound cache service the download is queued with autoplay directly;
                    // otherwise a DOWNLOAD intent starts the cache service with the same autoplay
                    // request.
                    if (audioCacheService != null)
                        audioCacheService.enqueueDownload(item1.uri, false, true, play_pending_intent);
                    else {
                        Intent intent = new Intent("seven.syria.music.sh.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("seven.syria.music.sh.extra.FROM_URI", item1.uri);
                        intent.putExtra("seven.syria.music.sh.extra.AUTOPLAY", true);
                        intent.putExtra("seven.syria.music.sh.extra.AUTOPLAY_INTENT", play_pending_intent);
                        startService(intent);
                    }
                    getAnalyticsEventName();
                    getString(R.string.Audio45250_activity_title);
                    break;
                }
                case CONTEXT_GROUP_DOWNLOAD: {
                    if (playlist == null)
                        break;
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream())
                        break;
                    // A plain download without autoplay, by direct call or by intent, as above.
                    if (audioCacheService != null) {
                        audioCacheService.download(item1.uri);
                    } else {
                        Intent intent = new Intent("seven.syria.music.sh.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("seven.syria.music.sh.extra.FROM_URI", item1.uri);
                        intent.putExtra("seven.syria.music.sh.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist == null || audioCacheService == null)
                        break;
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 == null)
                        break;
                    AudioCacheService service = audioCacheService;
                    String uri = item1.uri;
                    // Only queued or downloading tracks are cancelled; the cancel intent names the
                    // URI, a timestamp and the cache file in use.
                    if (service.currentMap != null && uri != null && uri.length() > 0) {
                        CacheItem.CacheStatus status = service.currentMap.getStatus(uri);
                        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                            Intent intent = new Intent("seven.syria.music.sh.FileDownloader.action.CANCEL", null,
                                    service.getApplicationContext(), FileDownloader.class);
                            intent.putExtra("seven.syria.music.sh.extra.FROM_URI", uri);
                            intent.putExtra("seven.syria.music.sh.extra.TIMESTAMP", System.currentTimeMillis());
                            intent.putExtra("seven.syria.music.sh.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                            service.startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_NOW:
                    // Both play groups restart the chosen track from its start.
                    playTrack(index);
                    getAnalyticsEventName();
                    getString(R.string.Audio45250_activity_title);
                    break;
                case CONTEXT_GROUP_PAUSE: {
                    // Pause and stop apply only when this row is the service's current track of
                    // this playlist.
                    if ((audioService == null) || (playlist == null) || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                        break;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                case CONTEXT_GROUP_STOP: {
                    if ((audioService == null) || (playlist == null) || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                        break;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                case CONTEXT_GROUP_RESTART: {
                    boolean refresh_list = false;

                    if ((audioService == null) || (playlist == null))
                        break;
                    // For the playing track the player seeks to 0 and the cached progress resets;
                    // for another track only its stored progress resets.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        refresh_list = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        refresh_list = true;
                    }
                    if (refresh_list) {
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null)
                            ra.notifyDataSetChanged();
                    }
                    break;
                }
                case CONTEXT_GROUP_DELETE: {
                    if (playlist == null)
                        break;
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 == null)
                        break;
                    if (audioCacheService != null) {
                        audioCacheService.delete(item1.uri);
                    } else {
                        Intent intent = new Intent("seven.syria.music.sh.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("seven.syria.music.sh.extra.FROM_URI", item1.uri);
                        startService(intent);
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Handled groups consume the event.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone radio; only PHONE_TYPE_NONE counts
        // as none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.show();
            actionbar.setTitle(R.string.Audio45250_activity_title);
        }

        // The controls stub is inflated in place; NO_ID leaves the inflated root with the id from
        // its own layout.
        ViewStub controls_stub = findViewById(R.id.music_controls);
        if (controls_stub != null) {
            controls_stub.setLayoutResource(R.layout.music_controls);
            controls_stub.setInflatedId(View.NO_ID);
            View v = controls_stub.inflate();
            if (v == null)
                controls_stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ib = findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);

        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);

        ib = findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        // The recycler view must exist in audio_main, since it is used here and later without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (_activity_index == -1) {
            // Matches the full class name against the package name plus each array entry; for
            // example entry "Audio45250" matches "seven.syria.music.sh.Audio45250".
            int idx = -1;
            String[] activity_classes = getResources().getStringArray(R.array.activity_000_classes);
            String this_class_name = getClass().getName();
            String app_class_prefix = getPackageName() + ".";
            int array_limit = activity_classes.length;
            for (int i = 0; i < array_limit; ++i) {
                if (this_class_name.equals(app_class_prefix + activity_classes[i])) {
                    idx = i;
                    break;
                }
            }
            _activity_index = idx;
        }

        boolean track_info_pending = false;
        // A track info dialog is pending after recreation if it was showing or a lookup was in
        // progress.
        if (savedInstanceState != null) {
            track_info_pending = savedInstanceState.getBoolean("ShowingTrackInfo");
            _is_showing_track_info = track_info_pending;
            _last_bad7_html = savedInstanceState.getString("LastBad7Html");
            _getting_track_info_item = savedInstanceState.getParcelable("GettingTrackInfo");
            if (_getting_track_info_item != null)
                track_info_pending = true;

            _track_info_title = savedInstanceState.getString("TrackInfoTitle");
            _track_info_album = savedInstanceState.getString("TrackInfoAlbum");
            _track_info_artist = savedInstanceState.getString("TrackInfoArtist");
            _track_info_year = savedInstanceState.getString("TrackInfoYear");
            _track_info_shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            _track_info_description = savedInstanceState.getString("TrackInfoDescription");
            _track_info_scroll_y = savedInstanceState.getInt("TrackInfoScrollY", 0);
            _status_text = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away.
            if (_status_text != null)
                setTrackTitle(_status_text);

            _start_progress_when_action_ready = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            _need_refresh_action = savedInstanceState.getBoolean("NeedRefreshAction");
            _autorefresh_allowed = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            _autoPlayTrack = intent.getIntExtra(_EXTRA_GO_TO_CURRENT, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        _autoPlayPending = false;

        // While the manager is busy no new load starts; the refresh action is decided here only on
        // a fresh start, and progress shows when an expansion is running.
        if (Audio45250_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                _need_refresh_action = _autorefresh_allowed = Playlist.isExpandable(this);
            if (Audio45250_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        } else {
            // An expandable playlist is loaded from its saved file and reported by broadcast.
            _autorefresh_allowed = Playlist.isExpandable(this);
            if (_autorefresh_allowed) {
                _need_refresh_action = true;
                // A day is the maximum accepted age of the saved playlist file. 0 is passed while
                // track info is showing or being fetched.
                startPlaylistLoad((!_is_showing_track_info && !track_info_pending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built directly from the resource arrays with the
                // saved modes, and the list is filled at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.url = _PLAYLIST_URL;
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                String[] fileArray = res.getStringArray(R.array.Audio45250_track_files);
                String[] titleArray = res.getStringArray(R.array.Audio45250_track_titles);
                String[] artistArray = res.getStringArray(R.array.Audio45250_track_descriptions);
                String[] typeArray = res.getStringArray(R.array.Audio45250_track_types);

                builder.setTracks(fileArray, titleArray, artistArray, typeArray);
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Rotation at creation, stored in _lastRotation.
        if (display != null)
            _lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private void startPlaylistLoad(long max_age_millisecs)
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
        // missing or older than max_age_millisecs.
        Intent intent = new Intent("seven.syria.music.sh.Audio45250.PlaylistManager.action.LOAD", null, this,
                Audio45250_PlaylistManager.class);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME", _PLAYLIST_FILENAME);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object comes from the binder's serviceRef and can be null, which the
            // checks below tolerate.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            _serviceBound = true;
            updateSeekBar();

            // A paused player is shown by blinking once the connection exists.
            if (audioService != null && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused))
                startProgressBlink();

            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();

                // If the service has a non-empty playlist equal to this one, the activity adopts
                // the service's object so both share one index and order; if the service has none,
                // it gets this playlist; a different non-empty one is left alone.
                if (service_playlist != null && service_playlist.size() != 0) {
                    if (playlist.isSameAs(service_playlist)) {
                        playlist = service_playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(service_playlist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the intent wins over the play-first-track request.
                if (_autoPlayTrack >= 0) {
                    playTrack(_autoPlayTrack);
                    _autoPlayTrack = -1;
                    _autoPlayPending = false;
                } else if (_autoPlayPending) {
                    playTrack(0);
                    _autoPlayPending = false;
                }
            }

            // Indicators are set from the saved modes after the service connects.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            _serviceBound = false;
       }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            _cacheServiceBound = true;

            AudioCacheService cache_service = audioCacheService;
            // The service is switched to the shared "audio_cache.dat" map: loaded fresh when no
            // file is current, or loaded after saving and closing a different current file.
            if ("audio_cache.dat".length() > 0) {
                if (cache_service.currentMap != null) {
                    if (!"audio_cache.dat".equals(cache_service.currentFile)) {
                        if (cache_service.currentFile == null || cache_service.currentFile.length() <= 0) {
                            cache_service.loadMap("audio_cache.dat", true);
                        } else {
                            cache_service.saveFile(cache_service.currentFile);
                            cache_service.closeCache(cache_service.currentFile);
                            cache_service.loadMap("audio_cache.dat", false);
                        }
                    }
                } else
                    cache_service.loadMap("audio_cache.dat", false);
            }

            AudioCacheService merge_service = audioCacheService;
            // This activity's own cache file is merged into the current map and deleted, when it
            // exists and is not the file in use.
            if (_CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(merge_service, _CACHE_FILENAME)
                    && !_CACHE_FILENAME.equals(merge_service.currentFile)) {
                Intent intent = new Intent(merge_service, AudioCacheLoader.class);
                intent.putExtra("seven.syria.music.sh.extra.FILENAME", _CACHE_FILENAME);
                intent.putExtra("seven.syria.music.sh.extra.MERGE_AND_DELETE", true);
                merge_service.startService(intent);
            }
            // The sync task runs after the map is chosen, so it checks the right records.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio45250.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            _cacheServiceBound = false;
            cacheTask = null;
       }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem share_main = null;
        // The share item is pinned as an action with an icon, or removed when sharing from the
        // menu is off.
        if (_share_menu_allowed) {
            share_main = menu.findItem(R.id.share);
            if (share_main != null) {
                share_main.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share_main.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needed, and pending progress is shown now that it
        // exists.
        if (_need_refresh_action) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (_start_progress_when_action_ready)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createCommonOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub_menu = item.getSubMenu();
            if (sub_menu != null) {
                // The radio items reflect the saved modes each time the menu opens.
                Playlist.ShuffleMode shuffle_mode = getSavedShuffleMode();
                int radio_id = (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub_menu.findItem(radio_id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu sub_menu = item.getSubMenu();
            if (sub_menu != null) {
                Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
                // OFF is preset so an unmatched mode still checks the off item.
                int radio_id = R.id.repeat_mode_off;
                switch (repeat_mode) {
                    case OFF:
                        radio_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        radio_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radio_id = R.id.repeat_mode_all;
                        break;
                }
                item = sub_menu.findItem(radio_id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean dispatched = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the list position, then expands the playlist again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio45250_activity_title);
                break;
            case R.id.share:
                String playing_text = "";
                // Sharing prefers the service's title and web URI; without a loaded track it uses
                // the local current item, and with nothing it names the activity.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        playing_text = getString(R.string.listening_to, title);
                    AudioItem current_item = audioService.getCurrentItem();
                    if (current_item != null && current_item.isWebUri())
                        playing_text = ((playing_text.length() > 0) ? playing_text + " " : playing_text) + current_item.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audio_item = playlist.getCurrentItem();
                    playing_text = getNowPlayingText(audio_item);
                }
                if (playing_text.length() == 0)
                    playing_text = getString(R.string.listening_to, ActivityTitles.get(this, _activity_index));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playing_text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent sintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(sintent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items return false after handling, so the superclass also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                dispatched = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                dispatched = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist; otherwise they go to the
                // superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    dispatched = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    dispatched = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    dispatched = false;
                break;
            default:
                dispatched = false;
                break;
        }

        return dispatched ? true : super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds this playlist, whether or not it is actually playing.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
     
        // After a return, an expandable playlist is refreshed from the manager's last status:
        // expanded playlists are expanded again, saved ones reloaded if younger than a day.
        if (_autorefresh_allowed) {
            AdManager.onRestart();
            PlaylistStatus status = Audio45250_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled so it does not report to a destroyed activity.
        if (_get_track_info_html_task != null) {
            _get_track_info_html_task.cancel(true);
            _get_track_info_html_task = null;
        }
        _getting_track_info_item = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (_getting_track_info_item != null)
            outState.putParcelable("GettingTrackInfo", _getting_track_info_item);
        outState.putString("LastBad7Html", _last_bad7_html);
        outState.putBoolean("ShowingTrackInfo", _is_showing_track_info);

        // The dialog's scroll is captured only while it is shown and its view exists.
        if (_is_showing_track_info && _track_info_view != null) {
            View scrollview = _track_info_view.findViewById(R.id.scrollview);
            if (scrollview != null) {
                _track_info_scroll_y = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", _track_info_scroll_y);
            }
        }

        outState.putString("TrackInfoTitle", _track_info_title);
        outState.putString("TrackInfoAlbum", _track_info_album);
        outState.putString("TrackInfoArtist", _track_info_artist);
        outState.putString("TrackInfoYear", _track_info_year);
        outState.putString("TrackInfoShoutcast", _track_info_shoutcast);
        outState.putString("TrackInfoDescription", _track_info_description);
        outState.putBoolean("StartProgressWhenActionReady", _start_progress_when_action_ready);
        outState.putBoolean("NeedRefreshAction", _need_refresh_action);
        outState.putBoolean("PlaylistIsExpandable", _autorefresh_allowed);
        outState.putString("StatusText", _status_text);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo sci)
    {
        // Callable from lookup callbacks; the dialog work is posted so it runs on the main thread.
        _get_track_info_html_task = null;
        _getting_track_info_item = null;
        if (_handler != null) {
            _handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(ONLINE_TRACK_INFO_DIALOG_ID);
                    String title_text;
                    String shoutcast_text = "";
                    String line_separator = System.getProperty("line.separator");

                    // Stream info exists only when sci is a real result, not the empty instance;
                    // the song title then goes under the item title, separated by a blank line.
                    if (sci != null && sci != ShoutcastInfo.empty()) {
                        if (sci.getSongTitle().length() > 0)
                            title_text = item.title + line_separator + line_separator + sci.getSongTitle();
                        else
                            title_text = item.title;

                        // A non-zero status reads as online, followed by listener counts and
                        // bitrate, one per line.
                        shoutcast_text = getString((sci.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator +
                                getString(R.string.metadata_current_listeners, sci.currentListeners, sci.uniqueListeners) + line_separator +
                                getString(R.string.metadata_peak_listeners, sci.peakListeners) + line_separator +
                                getString(R.string.metadata_max_listeners, sci.maxListeners) + line_separator +
                                getString(R.string.metadata_bitrate, sci.bitrate);
                    } else
                        title_text = item.title;

                    _track_info_title = title_text;
                    _track_info_shoutcast = shoutcast_text;
                    // Artist, album and year are emptied so their sections hide; the description
                    // comes from the item.
                    _track_info_artist = "";
                    _track_info_album = "";
                    _track_info_year = "";
                    _track_info_description = item.description;
                    _track_info_scroll_y = 0;
                    _is_showing_track_info = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        _player_type = PodcastPreferences.getPlaybackMode(this);

        IntentFilter filter;
        // Binds only when neither bound nor already requested, so repeated onStart calls do not
        // bind twice.
        if (!_serviceBound && !_bindRequested) {
            _bindRequested = true;
            Intent intent = new Intent("seven.syria.music.sh.audio.action.START", null, this, AudioService.class);
            intent.putExtra("seven.syria.music.sh.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a live connection; onStop unbinds it.
        if (!_cacheServiceBound) {
            _cacheBindRequested = true;
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when absent; onStop unregisters and clears them, so each
        // start registers once.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("seven.syria.music.sh.broadcast.STATE_CHANGED");
            filter.addAction("seven.syria.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("seven.syria.music.sh.broadcast.POSITION_CHANGED");
            filter.addAction("seven.syria.music.sh.broadcast.TRACK_CHANGED");
            filter.addAction("seven.syria.music.sh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("seven.syria.music.sh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("seven.syria.music.sh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The controls show the current state as soon as the activity is visible.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which writes
        // the file itself.
        if (_autorefresh_allowed && !Audio45250_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task is cancelled so it does not update a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for onServiceConnected is released too.
        if (_serviceBound || _bindRequested) {
            unbindService(audioConnection);
            _serviceBound = false;
            _bindRequested = false;
        }
        if (_cacheServiceBound || _cacheBindRequested) {
            unbindService(cacheConnection);
            _cacheServiceBound = false;
            _cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start looks the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public final void initAds()
    {
        super.initAds();
        AdManager.setupContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause.
        savePlaybackState();
        _retaining_instance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case _RESULT_PLAYER_SETTINGS:
                // After the settings screen, a granted permission resumes the pending request
                // through the storage-permission step; a denied one drops it.
                if (canWriteSettings()) {
                    if (_pending_permission_request != -1 && _pending_track_index != -1)
                        saveWithStoragePermission(_pending_permission_request, _pending_track_index);
                } else {
                    _pending_permission_request = -1;
                    _pending_track_index = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once and later given new playlists.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The list scrolls to the row saved by savePlaybackState, or to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }

        if (playlist != null && audioService != null) {
            if (_autoPlayTrack >= 0) {
                boolean playlist_restored = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so a track already playing or paused here is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlist_restored))
                    playTrack(_autoPlayTrack);
                _autoPlayTrack = -1;
            } else if (_autoPlayPending) {
                boolean playlist_restored = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlist_restored))
                    playTrack(0);
            } else
                return;
            _autoPlayPending = false;
        }
    }

    private void showRefreshProgress()
    {
        // Without the menu item yet, the request is recorded and onCreateOptionsMenu shows the
        // progress later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            _start_progress_when_action_ready = false;
        } else
            _start_progress_when_action_ready = true;
    }

    private void hideRefreshProgress()
    {
        // The pending request is cleared too, so a later menu build shows no progress.
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        _start_progress_when_action_ready = false;
   }

    private boolean _cacheServiceBound;
    private boolean _cacheBindRequested;
    private View _track_info_view;

    {
        // Each blink tick flips the current-time view between visible and invisible.
        progressBlinker = new Blinker(new Runnable() {
            @Override
            public void run()
            {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(_blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    _blinkVisible = !_blinkVisible;
                }
            }
        });

        // Refreshes the bar and time once a second and reposts itself only while the service is
        // playing; a missing service or seek bar ends the loop.
        progressUpdater = new Runnable() {
            @Override
            public void run()
            {
                if (audioService == null || seekBar == null)
                    return;

                int pos = audioService.getCurrentPosition();
                seekBar.setProgress(pos);
                // -1 is an unknown position, shown as 0:00.
                if (pos != -1)
                    setCurrentTimeText(TimeFormat.format(pos));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

}
