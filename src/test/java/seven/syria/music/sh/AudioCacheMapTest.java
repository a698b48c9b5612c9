/*
 * Checks AudioCacheMap on its own under Robolectric. Both listeners append to one list, heard, so
 * each test compares a single ordered log of status changes and file deletions. The cases cover
 * notifying only on change, copies from getItem, merging, and choosing and replacing paths.
 */
package seven.syria.music.sh;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import seven.syria.music.sh.CacheItem.CacheStatus;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private final List<String> heard = new ArrayList<>();
    private AppHost host;
    private AudioCacheMap map;

    @Before
    public void setUp()
    {
        // AppHost resets shared statics, and its host.idle() later runs work the map queues, such
        // as the deletion the last test waits for.
        host = new AppHost();
        // Each deletion is logged as "deleted <path> <success>".
        map = new AudioCacheMap((key, path, success) -> heard.add("deleted " + path + " " + success));
        map.statusListener = (key, status) -> heard.add(key + " " + status);
    }

    @Test
    public void onlyChangedStatusIsHeardAndItemsAreCopies()
    {
        map.setStatus("a", CacheStatus.QUEUED);
        // Setting the same status again adds nothing to heard.
        map.setStatus("a", CacheStatus.QUEUED);
        CacheItem item = map.getItem("a");
        map.setStatus("a", CacheStatus.DOWNLOADED);

        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADED"), heard);
        // The item was taken while QUEUED and keeps that status after the map moves on, so getItem
        // returns a copy, not the live entry.
        assertEquals(CacheStatus.QUEUED, item.status);
        assertTrue(map.contains("a"));
        // An entry exists once it has a status, but it counts as cached only after its flag is
        // set.
        assertFalse(map.isCached("a"));
        map.setFlag("a", true);
        assertTrue(map.isCached("a"));
    }

    @Test
    public void mergeTakesOtherEntriesButKeepsDownloadedOnes()
    {
        map.setFlag("kept", true);
        map.setStatus("kept", CacheStatus.DOWNLOADED);
        map.setStatus("replaced", CacheStatus.ERROR);
        // A null deletion listener: this map only supplies entries to merge.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("kept", CacheStatus.QUEUED);
        other.setStatus("replaced", CacheStatus.DOWNLOADING);
        other.setStatus("new", CacheStatus.STOPPED);
        map.mergeFrom(other);

        // Merging keeps a local DOWNLOADED entry, takes the other map's status for any other
        // existing key, and adds keys that are missing.
        assertEquals(CacheStatus.DOWNLOADED, map.getStatus("kept"));
        assertEquals(CacheStatus.DOWNLOADING, map.getStatus("replaced"));
        assertEquals(CacheStatus.STOPPED, map.getStatus("new"));
    }

    @Test
    public void newPathTakesNoExistingFileAndReplacedFileIsDeleted() throws IOException
    {
        String key = "http://host/dir/song.mp3";
        File first = new File(map.createPath(key));
        first.getParentFile().mkdirs();
        assertTrue(first.createNewFile());
        map.setPath(key, first.getPath());
        String second = map.createPath(key);
        map.setPath(key, second);
        host.idle();

        // The first path's file exists, so createPath inserts -1 before the extension for the
        // second.
        assertEquals("song-1.mp3", new File(second).getName());
        assertEquals(second, map.getPath(key));
        assertFalse(first.exists());
        assertEquals(Arrays.asList("deleted " + first.getPath() + " true"), heard);
    }
}
