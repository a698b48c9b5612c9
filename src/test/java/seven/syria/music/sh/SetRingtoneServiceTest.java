/*
 * Checks SetRingtoneService by starting it with the intent the screen builds and recording its
 * local BROADCAST_RINGTONE_SET and BROADCAST_ERROR broadcasts. Success is confirmed by reading the
 * type's default sound uri from RingtoneManager and querying the media store row behind it for the
 * file path and the is-notification or is-ringtone flag. The cases cover a bundled asset, a file
 * already in AudioCacheService's cache, and an asset that doesn't exist.
 */
package seven.syria.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private AppHost host;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp()
    {
        host = new AppHost();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent);
            }
        }, filter);
    }

    /**
     * The intent that Audio45250.setAsSound builds.
     */
    private void setAsSound(AudioItem item, String folder, int type)
    {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        // Keys are written out in full and must match the service's own keys, or the service sees
        // no item, folder or type.
        intent.putExtra("seven.syria.music.sh.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("seven.syria.music.sh.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("seven.syria.music.sh.SetRingtoneService.RINGTONE_TYPE", type);
        host.app.startService(intent);
        host.idle();
    }

    @Test
    public void bundledTrackBecomesTheDefaultNotificationSound()
    {
        host.startActivity();
        Playlist playlist = Audio45250_PlaylistManager.getCurrentPlaylist();

        // Item 1 of the playlist the screen loaded, with that playlist's folder as the asset
        // folder.
        setAsSound(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_NOTIFICATION);

        // The message extra is passed as the failure text, so an error broadcast shows its reason.
        assertEquals(results.get(0).getStringExtra(SetRingtoneService.EXTRA_MESSAGE), SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
        File file = defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, file.getParentFile().getName());
        // The copy must be placed in the notifications folder and have the bundled asset's full
        // byte length.
        assertEquals(4623, file.length());
    }

    /**
     * The file of the type's default sound, which the media store marks as that kind of sound.
     */
    private File defaultSoundFile(int type)
    {
        // Assumes the type now has a default; a null uri would fail the query.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        String column = (type == RingtoneManager.TYPE_NOTIFICATION) ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_RINGTONE;
        try (Cursor c = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, column},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 1 is the type's flag column; 1 means the row is marked as that kind of sound.
            assertEquals(1, c.getInt(1));
            return new File(c.getString(0));
        }
    }

    @Test
    public void downloadedTrackIsCopiedFromTheCache() throws IOException
    {
        host.startActivity();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String key = "http://127.0.0.1/tone.mp3";
        // Writes a 123-byte file at the cache's own path for the key and marks the key with the
        // cache flag, so the service can copy it from the cache; the new default must have the
        // same 123 bytes.
        File download = new File(cache.currentMap.createPath(key));
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), new byte[123]);
        cache.currentMap.setPath(key, download.getPath());
        cache.setFlag(key, true);

        setAsSound(new AudioItem(key, "Tone", "", AudioItem.Type.REMOTE), "", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
        assertEquals(123, defaultSoundFile(RingtoneManager.TYPE_RINGTONE).length());
    }

    @Test
    public void missingAssetGivesError()
    {
        setAsSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET), "Audio45250", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0).getAction());
        // The error must name the missing file, and the alarm default must stay unset.
        assertTrue(results.get(0).getStringExtra(SetRingtoneService.EXTRA_MESSAGE).contains("missing.mp3"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
