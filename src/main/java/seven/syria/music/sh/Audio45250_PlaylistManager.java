/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread. Each step's
 * PlaylistStatus is recorded in private SharedPreferences, so other components can poll it through
 * the static getStatus helpers. onHandleIntent dispatches on the action string. LOAD reads a
 * PlaylistFile and checks its age, EXPAND builds a larger playlist from four string-array
 * resources, and SAVE writes currentPlaylist to app-private storage. Results go out as local
 * broadcasts carrying a filename, playlist id or status name. CANCEL is caught early in
 * onStartCommand, which sets volatile flags and states that the worker checks after each long
 * step.
 */
package seven.syria.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one after another on the single worker thread, so LOAD, EXPAND and SAVE
 * never overlap within an instance; only CANCEL acts out of turn, through onStartCommand.
 */
public class Audio45250_PlaylistManager extends IntentService
{

    public Audio45250_PlaylistManager()
    {
        super("Audio45250_PlaylistManager");
        // UNKNOWN is only the in-memory value; the preferences keep whatever was stored last until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no limit, whereas a LOAD intent
     * without that extra gets one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("seven.syria.music.sh.Audio45250.PlaylistManager.action.LOAD", null, context, Audio45250_PlaylistManager.class);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Both the action names and the broadcast names start with this prefix, for example the LOAD
     * action and the ERROR broadcast.
     */
    public static String getActionPrefix()
    {
        return "seven.syria.music.sh.Audio45250.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the file was read, not cancelled, not in ERROR state and young
     * enough; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING stored. The file
     * goes into the field first so a CANCEL can mark it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(playlistFile != null)
        {
            PlaylistStatus failure;
            try
            {
                // The clock is read before the load, so time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.ERROR)
                {
                    // Example: timestamp 1000 and now 90,000,000 give an age of 89,999,000, which
                    // is above DAY_IN_MILLIS (86,400,000), so the result is STALE; a timestamp in
                    // the future gives a negative age and is also STALE.
                    long age = now - playlistFile.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent makes it current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load returns null without setting a status; an ERROR-state one ends
                // in ERROR_LOADING.
                if(!playlistFile.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the last persisted status, or UNKNOWN if none was ever stored; a stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("seven.syria.music.sh.Audio45250.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * Callers set the failing status first, because the broadcast carries the current status name;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the playlist that SAVE writes and that EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * With a null playlist or a null or empty filename, it goes straight to ERROR_SAVING and an
     * error broadcast. A successful write stores SAVED and sends PLAYLIST_SAVED, and an
     * IOException also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null)
                return;
            try
            {
                Playlist.PlaylistFile file = playlistFile;
                file.state = Playlist.PlaylistFile.FileState.SAVING;
                DataOutputStream dataoutputstream = null;
                try
                {
                    // MODE_PRIVATE replaces any existing file of that name.
                    dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    file.write(dataoutputstream);
                    file.state = Playlist.PlaylistFile.FileState.DONE;
                }
                catch(IOException ioexception)
                {
                    // Rethrowing lets the outer catch reach ERROR_SAVING, while the finally block
                    // still flushes and closes the stream.
                    file.state = Playlist.PlaylistFile.FileState.ERROR;
                    throw ioexception;
                }
                finally
                {
                    // The stream is null when openFileOutput itself threw, so there is nothing to
                    // close.
                    if(dataoutputstream != null)
                    {
                        try
                        {
                            dataoutputstream.flush();
                        }
                        finally
                        {
                            // The inner finally makes sure the file is closed even when flush
                            // throws.
                            dataoutputstream.close();
                        }
                    }
                }
                // Reached only when the write, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is visible to getStatus callers as soon as
     * this returns; the field copy is what broadcasts report.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("seven.syria.music.sh.Audio45250.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The stored value stays until the next setStatus, so these checks give the last recorded
     * step, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast has a manager to send
        // through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks unfinished file work as CANCELLED unless the status is SAVING, and cancels an
        // expander that is still pending or running.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("seven.syria.music.sh.Audio45250.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored before the filename is checked, so pollers see that work began
            // even if it fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 24 hours.
            long maxAge = intent.getLongExtra("seven.syria.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel overrides the load result, even a loaded playlist, and reports
            // CANCELLED_LOADING.
            if(cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is made current before the broadcast, so receivers calling
                // getCurrentPlaylist see it.
                currentPlaylist = playlist;
                loadedIntent.putExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("seven.syria.music.sh.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("seven.syria.music.sh.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if("seven.syria.music.sh.Audio45250.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Taking a local copy keeps the starting playlist fixed even if the static field is
            // replaced during expansion.
            Playlist starter = currentPlaylist;
            if(starter == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = starter.id;
            boolean saveAfterExpanding = false;
            // The four arrays are looked up by the resource IDs passed in the intent, and each ID
            // defaults to 0.
            int filesResId = intent.getIntExtra("seven.syria.music.sh.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("seven.syria.music.sh.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("seven.syria.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("seven.syria.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME");
            // A save follows only when the flag is true and the filename is not empty; a null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            if(!"".equals(filename) && intent.getBooleanExtra("seven.syria.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            Playlist expanded = null;
            // Checking early avoids reading resources when a CANCEL has already arrived.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, starter.id);
                return;
            } else
            if(starter != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The expander is stored in the field before expand runs so that
                    // onStartCommand or onDestroy can cancel it; it takes the id, title, source,
                    // genre, author and cover art from the starting playlist.
                    playlistExpander = new Playlist.PlaylistExpander(starter.id, starter.title);
                    if(playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.source = starter.source;
                        playlistExpander.genre = starter.genre;
                        playlistExpander.author = starter.author;
                        playlistExpander.coverArt = starter.coverArt;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the null test, so a cancelled run reports
            // CANCELLED_EXPANDING even if expand returned a playlist.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist; currentPlaylist switches to it just before
            // the broadcast.
            AudioService.onPlaylistExpanded(expanded);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("seven.syria.music.sh.Audio45250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expandedIntent.putExtra("seven.syria.music.sh.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(expandedIntent);
            // The save runs on the same worker thread, so the status goes EXPANDED, then SAVING,
            // then SAVED or ERROR_SAVING.
            if(saveAfterExpanding)
                savePlaylist(expanded, filename);
            return;
        }
        if("seven.syria.music.sh.Audio45250.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist stores SAVING again only when its arguments are valid; otherwise this
            // SAVING turns into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("seven.syria.music.sh.PlaylistManager.extra.FILENAME"));
        } else
        if("seven.syria.music.sh.Audio45250.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent waits in a queue, so CANCEL can reach work that is already running. The
        // intent is still passed to super, and onHandleIntent then ignores it.
        if(intent != null && "seven.syria.music.sh.Audio45250.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service triggers onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared with the static accessors and outlives any one service instance
     * while the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * It is only ever set, never cleared, so after a CANCEL every later LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in memory alongside the persisted copy, and used for the STATUS extra in broadcasts.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

}
