/*
 * Runs AudioCacheService end to end under Robolectric, downloading from a loopback HTTP server.
 * The cases cover a full download, cancellation, HTTP and content-type errors, deletion, merging
 * of an older cache file, a download that ends after its cache file was closed, resync on bind,
 * and playback from a downloaded file. AppHost drives the main looper, started services and
 * AsyncTasks, so most tests act, call host.idle(), then check the map, the files and the
 * broadcasts.
 */
package seven.syria.music.sh;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import seven.syria.music.sh.CacheItem.CacheStatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache service's jobs, with downloads from a local HTTP server: /slow* holds the rest of its
 * body until the test lets it go, /missing* answers 404 and *.html is text/html.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Twenty thousand zero bytes, served as every body and compared byte for byte with the saved
     * file.
     */
    private static final byte[] TRACK = new byte[20000];
    /**
     * Opens once /slow has sent its first 1000 bytes.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Lets /slow send its remaining 19000 bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Even a 404 declares and sends the full body, so an error can come only from the
            // status code or the content type.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, TRACK.length);
            OutputStream out = exchange.getResponseBody();
            if (path.startsWith("/slow")) {
                out.write(TRACK, 0, 1000);
                out.flush();
                started.countDown();
                // The handler may throw only IOException, so an interrupt is passed on wrapped in
                // one.
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(TRACK, 1000, TRACK.length - 1000);
            } else
                out.write(TRACK);
            exchange.close();
        });
        server.start();
        // Statics outlive a test: the services of earlier tests would still hear the broadcasts.
        host = new AppHost();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadLandsInCacheAndMapIsSavedAndReloaded() throws Exception
    {
        host.startActivity();
        String url = url("/track.mp3");
        // The test later looks for this broadcast, which shows that the finished download fired
        // the PendingIntent.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0);
        assertTrue(service.enqueueDownload(url, false, true, play));
        // A pending key is neither requested nor counted again.
        assertTrue(service.download(url));
        // Runs the queued download and the service's follow-up work until nothing is left.
        host.idle();

        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheStatus.DOWNLOADED, service.currentMap.getStatus(url));
        File file = new File(service.getFilePath(url));
        assertEquals(service.currentMap.getDirectory(), file.getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        // A cached track is answered at once and leaves no download notification behind.
        assertTrue(service.download(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheMap saved = service.currentMap;
        // With no map held in memory for audio_cache.dat, loadMap must read the saved file, so a
        // new object holding the same entry shows that the save worked.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service.loadMap("audio_cache.dat", false);
        host.idle();
        assertNotSame(saved, service.currentMap);
        assertTrue(service.isCached(url));
        assertEquals(file.getPath(), service.getFilePath(url));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception
    {
        host.startActivity();
        String url = url("/slow.mp3");
        service.download(url);
        // The downloader is driven by hand, so the test can send the cancel while the download is
        // still running.
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Blocks until the server has sent its first 1000 bytes, so the cancel arrives
        // mid-transfer.
        started.await();
        // A second start, with its own start id, asks to cancel the same URL.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
        // The body is released only after the cancel, and idling the downloader's looper lets its
        // work finish before the checks.
        release.countDown();
        shadowOf((Looper)ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        host.idle();

        assertEquals(CacheStatus.CANCELLED, service.currentMap.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isPending(url));
    }

    @Test
    public void notFoundAndUnacceptableTypeEndInError()
    {
        host.startActivity();
        // A 404 and a text/html answer must each end in ERROR and leave no file behind.
        for (String url : new String[] {url("/missing.mp3"), url("/page.html")}) {
            service.download(url);
            host.idle();
            // The URL is the assertion message, naming the case that failed.
            assertEquals(url, CacheStatus.ERROR, service.currentMap.getStatus(url));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException
    {
        host.startActivity();
        String key = url("/track.mp3");
        // A file is made by hand and registered with setPath and the flag, so the entry counts as
        // cached without any download.
        File file = new File(service.currentMap.createPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.currentMap.setPath(key, file.getPath());
        service.setFlag(key, true);
        // The delete goes through a started intent, which host.idle() delivers to the service.
        host.app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, key));
        host.idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // After the delete, the entry stays in the map as READY rather than being removed.
        assertEquals(CacheStatus.READY, service.currentMap.getStatus(key));
    }

    @Test
    public void oldCacheFileIsMergedDeletedAndMarked() throws IOException
    {
        // An older map is saved under Audio45250_cache.dat before the activity starts, so startup
        // finds it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://old/a.mp3", CacheStatus.STOPPED);
        old.save(host.app, "Audio45250_cache.dat");
        host.startActivity();

        // Startup merges the older map into the map for audio_cache.dat, drops the old name,
        // deletes its file and records it as not found.
        assertEquals(CacheStatus.STOPPED, service.currentMap.getStatus("http://old/a.mp3"));
        assertSame(service.currentMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Audio45250_cache.dat"));
        assertFalse(host.app.getFileStreamPath("Audio45250_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio45250_cache.dat"));
    }

    @Test
    public void downloadForClosedCacheFileIsRecordedInThatFile() throws IOException
    {
        host.startActivity();
        String url = url("/track.mp3");
        service.download(url);
        // The cache file is closed and another one loaded while the download is still queued, and
        // host.idle() then runs the download.
        service.closeCache("audio_cache.dat");
        service.loadMap("other.dat", false);
        host.idle();

        // The current map for other.dat never sees the URL, yet the file on disk for
        // audio_cache.dat records it as cached.
        assertFalse(service.isTracked(url));
        assertFalse(service.isPending(url));
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(url));
    }

    @Test
    public void syncOnBindDropsFlagOfMissingFile()
    {
        ActivityController<Audio45250> controller = host.startActivity();
        // The first track of the activity's playlist, flagged below with no file behind it.
        String uri = ((Playlist)ReflectionHelpers.getField(controller.get(), "playlist")).getTrackUri(0);
        service.setFlag(uri, true);
        // Stopping and starting rebinds the activity, and the sync on bind clears a flag whose
        // file is missing.
        controller.stop();
        controller.start();
        host.idle();

        assertFalse(service.isCached(uri));
    }

    @Test
    public void downloadedTrackPlaysFromItsFile()
    {
        host.startActivity();
        String url = url("/track.mp3");
        service.download(url);
        host.idle();
        // Only the file is playable: the shadowed player refuses the URL, which it holds no media info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A playlist of one remote track, whose URL is the one just downloaded.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.url = "test/remote";
        builder.setTracks(new String[] {url}, new String[] {"Remote"}, new String[] {""}, new String[] {"remote"});
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(builder.build());
        // Starts playback of track 0 through the service's play action.
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("seven.syria.music.sh.extra.TRACK_INDEX", 0));
        host.idle();

        // The player is playing but not streaming, so it took the cached file rather than the URL.
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
    }
}
