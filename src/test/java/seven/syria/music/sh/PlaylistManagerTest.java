/*
 * Exercises Audio45250_PlaylistManager through its intents and the local broadcasts it sends.
 * setUp registers a receiver for the five broadcast actions under PREFIX; actions() turns the
 * recorded intents into "NAME:STATUS" strings and clears them, so each check sees only broadcasts
 * since the last call or clear. Tests either start the launcher screen, which loads or expands and
 * saves the playlist file, or deliver LOAD, SAVE, EXPAND and CANCEL intents directly. They then
 * check the broadcasts, getStatus and the JSON file in app storage.
 */
package seven.syria.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts share this prefix, while extras use EXTRA, which lacks the Audio45250
     * segment; both must match the manager's strings exactly.
     */
    private static final String PREFIX = "seven.syria.music.sh.Audio45250.PlaylistManager.";
    private static final String EXTRA = "seven.syria.music.sh.PlaylistManager.extra.";
    private static final String FILE = "Audio45250_playlist.json";

    private AppHost host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + b);
        // An intent matches only if every category it carries is in the filter, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<String> rows(Audio45250 activity)
    {
        // Reads only the children currently laid out, which here holds all three tracks.
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); ++i)
            titles.add(((TextView)recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return titles;
    }

    private List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + ":"
                    + intent.getStringExtra(EXTRA + "STATUS"));
        broadcasts.clear();
        return actions;
    }

    private Intent intent(String action, String filename)
    {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio45250_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private PlaylistStatus status()
    {
        return Audio45250_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void startExpandsBundledTracksAndSavesThem() throws Exception
    {
        Audio45250 activity = host.startActivity().get();

        assertEquals(List.of("Morning Tone", "Evening Tone", "Night Tone"), rows(activity));
        assertEquals("no track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.repeat_mode_all));
        // No file exists on first start, so loading reports NOT_FOUND, then the bundled tracks are
        // expanded and written out.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), actions());
        assertEquals(PlaylistStatus.SAVED, status());
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"uri\":\"morning_tone.mp3\",\"title\":\"Morning Tone\""));
        // Track types are written in resolved form, so no AUTO type reaches the file.
        assertFalse("auto tracks are resolved", saved.contains("\"type\":\"AUTO\""));
    }

    @Test
    public void secondStartLoadsTheSavedFile() throws Exception
    {
        // The first start writes the file; renaming a title in it shows the second start reads the
        // file rather than expanding again, and that start still saves.
        host.startActivity().pause().stop().destroy();
        host.idle();
        File file = host.app.getFileStreamPath(FILE);
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), saved.replace("Night Tone", "Saved Night").getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();

        Audio45250 activity = host.startActivity().get();

        assertEquals(List.of("Morning Tone", "Evening Tone", "Saved Night"), rows(activity));
        assertEquals(List.of("PLAYLIST_LOADED:null", "PLAYLIST_SAVED:null"), actions());
    }

    @Test
    public void refreshRebuildsThePlaylistWithProgressShown() throws Exception
    {
        ActivityController<Audio45250> controller = host.startActivity();
        Audio45250 activity = controller.get();
        File file = host.app.getFileStreamPath(FILE);
        // Overwriting the file with "{}" shows refresh rebuilds from the bundled tracks and writes
        // them back, whatever the file held.
        Files.write(file.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        Menu menu = shadowOf(activity).getOptionsMenu();

        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs its menu item carries a progress action view, which is cleared
        // once idle.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.idle();

        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(List.of("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), actions());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Night Tone"));

        // With no screen to hear the result, the player still gets the expanded tracks.
        controller.pause().stop();
        host.idle();
        Playlist.Builder starter = new Playlist.Builder(host.app);
        // The starter list carries the id of the service's playlist, so the service takes the
        // expanded result even with the screen stopped; the four resource arrays yield three
        // tracks.
        starter.url = host.service(AudioService.class).getPlaylist().id;
        Audio45250_PlaylistManager.setCurrentPlaylist(starter.build());
        host.deliver(intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio45250_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio45250_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio45250_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio45250_track_types));
        host.idle();
        assertEquals(3, host.service(AudioService.class).getPlaylist().size());
    }

    @Test
    public void loadReportsFreshStaleNotFoundAndBadFiles() throws Exception
    {
        File file = host.app.getFileStreamPath(FILE);
        // Trace: LOAD with no file gives NOT_FOUND, SAVE of the one-track list gives SAVED, and
        // the timestamp is then set 7200000 ms (two hours) back.
        host.deliver(intent("LOAD", FILE));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), actions());

        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.url = "Audio45250/list";
        builder.setTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        Audio45250_PlaylistManager.setCurrentPlaylist(builder.build());
        host.deliver(intent("SAVE", FILE));
        assertEquals(PlaylistStatus.SAVED, status());
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        long twoHoursAgo = System.currentTimeMillis() - 7200000L;
        Files.write(file.toPath(), saved.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoHoursAgo)
                .getBytes(StandardCharsets.UTF_8));

        // A 3600000 ms (one hour) limit makes the two-hour-old file STALE, while the plain load
        // intent accepts it as FRESH and loads track "A".
        Intent load = intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L);
        host.deliver(load);
        assertEquals(PlaylistStatus.STALE, status());
        host.deliver(Audio45250_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("A", Audio45250_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // A file that isn't JSON gives NOT_LOADED with ERROR_LOADING.
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        host.deliver(load);
        assertEquals(List.of("PLAYLIST_SAVED:null", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED:null",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING"), actions());
    }

    @Test
    public void missingFilenameOrPlaylistIsAnError()
    {
        // A LOAD with no filename, and a SAVE or EXPAND with no current playlist, each send ERROR
        // with their own status.
        host.deliver(intent("LOAD", null));
        Audio45250_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(intent("SAVE", FILE));
        host.deliver(intent("EXPAND", FILE));
        assertEquals(List.of("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING"), actions());
    }

    @Test
    public void cancelStopsLoadingAndExpanding()
    {
        // A directly created instance lets onStartCommand and onHandleIntent run in order on the
        // same object; the CANCEL seen first marks both the following LOAD and EXPAND as
        // cancelled.
        Audio45250_PlaylistManager manager = Robolectric.buildService(Audio45250_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("LOAD", FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        Audio45250_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
        manager.onHandleIntent(intent("EXPAND", FILE));
        host.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(List.of("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), actions());
    }
}
