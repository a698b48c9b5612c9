/*
 * Drives playback both through the launcher screen and through intents sent straight to
 * AudioService, then checks the service's state, its playlist's current index and item, and the
 * screen's views. Each test builds a fresh AppHost, starts the activity and only then looks up the
 * service that every assertion reads. The helpers tap list rows, click views, pick options-menu
 * items, start play intents or move the main looper's clock, and each ends with host.idle(), so
 * assertions run after that step rather than straight after the action. The timings assume each
 * bundled track ends within a 1000 ms advance.
 */
package seven.syria.music.sh;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the screen's controls and the service's intents, on the shadowed MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and nothing carries
     * over in these fields.
     */
    private final AppHost host = new AppHost();
    private Audio45250 activity;
    private AudioService service;

    @Before
    public void start()
    {
        activity = host.startActivity().get();
        // Looked up after the activity has started; all later checks read this same service
        // object.
        service = host.service(AudioService.class);
    }

    private void tap(int row)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so the row
        // must be on screen; the tests only use rows 0 to 2.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.idle();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private void menu(int id)
    {
        // A throwaway Menu from a PopupMenu anchored on the list stands in for the action bar
        // menu, so the activity's handler runs without opening any menu. The id must be in
        // audio_list_options_menu, or findItem gives null.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        host.idle();
    }

    private void advance(int ms)
    {
        // Runs the main-looper posts that fall due within ms, such as the seek bar refresh and the
        // paused-time blink checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    private void play(int index)
    {
        // Uses the service's own play action and the track index extra, so the screen's click
        // handling is skipped.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("seven.syria.music.sh.extra.TRACK_INDEX", index));
        host.idle();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    private void assertPlaying(int index)
    {
        // The three checks agree: the state, the playlist's index, and that the current item is
        // the very object at that index, since assertSame compares identity, not equality.
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertSame(service.getPlaylist().getItem(index), service.getCurrentItem());
    }

    @Test
    public void tapPlaysTrack()
    {
        tap(1);
        assertPlaying(1);
        assertEquals(false, service.isStreaming());
        assertEquals("Evening Tone", text(R.id.track_title));
        // "0:01" means the second bundled track's length shows as one second.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void pauseBlinksTimeAndPlayResumes()
    {
        tap(0);
        // Letting 300 ms play first gives a nonzero position to compare after resuming.
        advance(300);
        click(R.id.pause);
        int position = service.getCurrentPosition();
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // After 500 ms paused the current time is hidden, part of its blinking while paused;
        // resuming must show it again.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() >= position);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void playButtonStartsFirstTrack()
    {
        // With no track chosen yet, the play button starts index 0.
        click(R.id.play);
        assertPlaying(0);
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours()
    {
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void stopFromMenuShowsNoTrack()
    {
        tap(0);
        menu(R.id.stop);
        // Stop from the menu must set the state on both the service and its playlist, and the
        // title falls back to "no track".
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
        assertEquals("no track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void seekBarFollowsPositionAndDragSeeks()
    {
        tap(0);
        advance(500);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, seeking to 100 ms;
        // after 500 ms more of playing the progress must pass 500 (about 100 + 500), so the bar
        // keeps tracking after a seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        host.idle();
        assertEquals(100, service.getCurrentPosition());
        advance(500);
        assertTrue(bar.getProgress() > 500);
    }

    @Test
    public void repeatButtonCyclesAndShuffleButtonToggles()
    {
        // Starting from OFF, each click moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the
        // icon is checked by the resource it was made from.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void menuModesAreSavedAcrossStarts()
    {
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        // A new activity on the same host must restore both modes into the menu's checked items,
        // and the service keeps ALL_TRACKS.
        activity = host.startActivity().get();
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(true, menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(true, menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void completionAdvancesByRepeatAndShuffle()
    {
        // Track 2 is the last one. With repeat OFF its end stops playback; with ALL_TRACKS it
        // wraps to 0 and prev from 0 wraps back to 2; with ONE_TRACK it replays 2.
        tap(2);
        advance(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("no track", text(R.id.track_title));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        tap(2);
        advance(1000);
        assertPlaying(0);
        click(R.id.prev);
        assertPlaying(2);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        advance(1000);
        assertPlaying(2);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle order 2, 0, 1: the end of 2 plays 0, next goes to 1, and 1 is last in that
        // order, so with repeat OFF its end stops playback.
        service.getPlaylist().shuffleOrder = Arrays.asList(2, 0, 1);
        advance(1000);
        assertPlaying(0);
        click(R.id.next);
        assertPlaying(1);
        advance(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void unplayableTrackShowsError()
    {
        // Pointing the item at a file that isn't bundled makes the start fail; the title then
        // names the track in the error text.
        service.getPlaylist().getItem(0).uri = "missing.mp3";
        tap(0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
    }

    @Test
    public void remoteTrackStreamsFromItsUrlAndPausesWhilePreparing()
    {
        String url = "http://localhost/tone.mp3";
        // MediaInfo(1000, 500) gives this URL a 1000 ms duration and a 500 ms preparation delay.
        // The first play therefore sits in Preparing, a pause sent meanwhile leaves it Paused once
        // prepared with the duration known, and a second play resumes it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 500));
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.url = "Remote/list";
        service.setPlaylist(builder.setTracks(new String[] {url}, new String[] {"Tone"}, new String[0],
                new String[] {"remote"}).build());
        play(0);
        assertEquals(AudioService.State.Preparing, service.getState());
        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        advance(1000);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(1000, service.getDuration());
        play(0);
        assertPlaying(0);
        assertEquals(true, service.isStreaming());
    }

    @Test
    public void playIntentLoadsItsPlaylistFirst()
    {
        String id = service.getPlaylist().id;
        // With no playlist in the service, the play intent carries the playlist id and a
        // PendingIntent wrapping the manager's load intent; the service must load the list first
        // and then play index 2.
        service.setPlaylist(null);
        Intent load = Audio45250_PlaylistManager.createLoadIntent(host.app, "Audio45250_playlist.json");
        host.app.startService(new Intent("seven.syria.music.sh.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("seven.syria.music.sh.extra.TRACK_INDEX", 2)
                .putExtra("seven.syria.music.sh.extra.PLAYLIST_ID", id)
                .putExtra("seven.syria.music.sh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.idle();
        assertPlaying(2);
        assertEquals("Night Tone", text(R.id.track_title));
    }

    @Test
    public void reloadOfSamePlaylistIsHandedOver()
    {
        tap(1);
        Playlist played = service.getPlaylist();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.url = "Audio45250/other";
        // A list with another url is delivered first; the later expanded list with the played url
        // takes over and inherits index 1 and the Playing state.
        AudioService.onPlaylistLoaded(builder.build());
        builder.url = played.url;
        Playlist reloaded = builder.setTracks(new String[] {"night_tone.mp3", "evening_tone.mp3"},
                new String[] {"Night Tone", "Evening Tone"}, new String[0], new String[0]).build();
        AudioService.onPlaylistExpanded(reloaded);
        host.idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, reloaded.playerState);
        assertNotSame(played, reloaded);
    }

    @Test
    public void broadcastsForAnotherPlaylistAreDropped()
    {
        // The service plays a list whose url differs from the screen's list, so the screen drops
        // its updates: the service plays while the screen still shows no track and the play
        // button.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.url = "Audio45250/other";
        service.setPlaylist(builder.setTracks(new String[] {"night_tone.mp3"}, new String[] {"Night Tone"},
                new String[0], new String[0]).build());
        play(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("no track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
