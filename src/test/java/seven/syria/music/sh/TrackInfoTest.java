/*
 * Before each test, sets up a local HTTP server whose /7.html gives a status page only to a
 * Mozilla user agent, and a port that was opened then closed so connections to it fail. It also
 * writes a saved playlist of four tracks, then starts the screen: an asset, a stream on the live
 * server, and a stream and a remote file on the dead port. Tests pick context menu items by title
 * through choose, then read the latest dialog's views, toasts, the activity's _track_info_ fields
 * or the share intent. pageRequests counts status page hits to show when a lookup reaches the
 * server.
 */
package seven.syria.music.sh;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info and sharing from the track's context menu and the options menu, on a saved playlist
 * of a bundled track, a stream served by a local SHOUTcast-like server, and a stream and a remote
 * file whose server is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private HttpServer server;
    /**
     * volatile because the server thread writes it and the test thread reads it; page is volatile
     * for the same reason the other way.
     */
    private volatile int pageRequests;
    private String file;
    /**
     * Fields by position, as statusLineParsing checks: current listeners, status, peak, maximum,
     * unique, bitrate, then the song title, which may contain commas.
     */
    private volatile String page = "<html><body>12,1,30,100,9,128,Band, Song</body></html>";
    private AppHost host;
    private ActivityController<Audio45250> controller;

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the system pick a free port, read back later from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            ++pageRequests;
            // Like an old server, only a browser gets the status page.
            String ua = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = ((ua != null && ua.startsWith("Mozilla")) ? page : "ICY").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int gone;
        // The socket is closed before use, so this port has no listener and connections to it are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            gone = socket.getLocalPort();
        }
        file = "http://127.0.0.1:" + gone + "/a.mp3";

        host = new AppHost();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.url = "Audio45250/test";
        builder.setTracks(new String[] {"night_tone.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "http://127.0.0.1:" + gone + "/", file},
                new String[] {"Night Tone", "Radio", "Gone", "File"}, new String[] {"A tone", "", "", ""}, new String[] {"asset", "stream", "stream", "remote"});
        Playlist playlist = builder.build();
        // The item's own artist and year feed the share text "(Ann, 2020)", while the info dialog
        // shows the year read from the file's tags.
        playlist.items.get(0).artist = "Ann";
        playlist.items.get(0).year = "2020";
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio45250_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        controller = host.startActivity();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private void choose(int position, String title)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        controller.get().onCreateItemContextMenu(menu, position);
        // Selects every item whose title matches; a title not in the menu selects nothing and
        // raises no error.
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle()))
                controller.get().onContextItemSelected(item);
        }
    }

    private static View view(int id)
    {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String text(int id)
    {
        return ((TextView)view(id)).getText().toString();
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndHidesEmptyOnes()
    {
        // Maps every file descriptor to the data source "asset", so tags registered for it apply
        // to the bundled track opened from its asset; the tag year 1999 then wins over the
        // playlist's 2020.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(0, "Track info");
        host.idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Night Tone", text(R.id.title_text));
        assertEquals("Ann", text(R.id.artist_text));
        assertEquals("1999", text(R.id.year_text));
        assertEquals("A tone", text(R.id.description_text));
        for (int id : new int[] {R.id.album_heading, R.id.album_line, R.id.album_text, R.id.shoutcast_heading, R.id.shoutcast_text})
            assertEquals(View.GONE, view(id).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.year_heading).getVisibility());

        // The recreated screen keeps what the dialog shows; Android shows it again, here the test.
        controller.recreate();
        host.idle();
        controller.get().showDialog(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Ann", text(R.id.artist_text));
        assertEquals(View.GONE, view(R.id.album_text).getVisibility());
    }

    @Test
    public void streamTrackInfoShowsListenersAndBitrate()
    {
        // Cancelling the progress dialog cancels the lookup before it asks the server.
        choose(1, "Track info");
        // Cancelled before idling, so no request is made and no info dialog replaces the progress
        // one.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.idle();
        assertEquals(0, pageRequests);
        assertTrue(progress == ShadowDialog.getLatestDialog());

        choose(1, "Track info");
        host.idle();
        assertEquals(1, pageRequests);
        // The dialog title joins the track title and the status line's song with a blank line; "12
        // (9 unique)" comes from the first and fifth fields.
        assertEquals("Radio\n\nBand, Song", text(R.id.title_text));
        String stream = text(R.id.shoutcast_text);
        assertTrue(stream, stream.contains("Stream is online") && stream.contains("Listeners: 12 (9 unique)")
                && stream.contains("Peak listeners: 30") && stream.contains("Maximum listeners: 100") && stream.contains("Bitrate: 128 kbps"));

        // A page without a status line gives the stream's own title, and is not asked for again
        // (Robolectric fills a managed dialog only once, so the fields are read).
        page = "<html><body>Not here</body></html>";
        for (int i = 0; i < 2; ++i) {
            choose(1, "Track info");
            host.idle();
            // Both passes stay at 2 requests, so only the first lookup after the change reaches
            // the server.
            assertEquals(2, pageRequests);
            assertEquals("Radio", controller.get()._track_info_title);
            assertEquals("", controller.get()._track_info_shoutcast);
        }
    }

    @Test
    public void unreachableStreamTellsTheFailure()
    {
        choose(2, "Track info");
        host.idle();
        // The dead port refuses the connection, and the toast carries the exception.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to get track info: java.net.ConnectException"));
        assertEquals("Gone", text(R.id.title_text));
        assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());

        // A remote file whose tags can't be read gives the toast alone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
        choose(3, "Track info");
        host.idle();
        // The title field still holds "Gone" from the earlier lookup, since this failure sets no
        // new info.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("Gone", controller.get()._track_info_title);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheScreenTitle()
    {
        choose(0, "Share");
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is built from the row's title, artist and year.
        assertEquals("Listening to Night Tone (Ann, 2020)", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing is playing and the playlist has no current track.
        shadowOf(controller.get()).clickMenuItem(R.id.share);
        sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Music", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statusLineParsing()
    {
        // Only the body text is parsed: the six numbers come by position, and everything after the
        // sixth comma is the song, commas included.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><head></head><BODY>3,0,5,50,2,64,A, B, C</BODY></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("A, B, C", info.getSongTitle());
        // A trailing sixth comma yields an empty song title.
        assertEquals("", ShoutcastInfo.parse("1,1,1,1,1,1,").getSongTitle());
        // Without a sixth comma, with a non-numeric field, or with no commas at all, parse returns
        // null.
        assertNull(ShoutcastInfo.parse("<html><body>1,1,1,1,1,128</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>1,1,1,1,1,high,Song</body></html>"));
        assertNull(ShoutcastInfo.parse("ICY"));
    }
}
