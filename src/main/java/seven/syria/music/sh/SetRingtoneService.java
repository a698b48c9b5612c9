/*
 * Handles one request per intent on the IntentService worker. It reads the item, folder and sound
 * type from the extras, opens the source through open, and registers a new audio entry with the
 * media store. It then copies the bytes into that entry and points the system default for the type
 * at it. On Android 10 and later the media store places the file from a relative path. Earlier
 * releases write the file into the public directory themselves and record its path. IOExceptions
 * and runtime exceptions inside the work are reported as the ERROR broadcast.
 */
package seven.syria.music.sh;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default sound of a RingtoneManager type: copies it (an asset under the
 * playlist's folder, or a downloaded file from the cache) to the public folder of that sound type, registered with the MediaStore as
 * that kind of sound, and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "seven.syria.music.sh.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "seven.syria.music.sh.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "seven.syria.music.sh.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_MESSAGE = "seven.syria.music.sh.SetRingtoneService.MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "seven.syria.music.sh.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "seven.syria.music.sh.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        // Any type other than notification or alarm is filed under the ringtones folder.
        String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // open runs as the try's resource, so a track that is neither an asset nor downloaded ends
        // in an ERROR broadcast.
        try (InputStream in = open(item, folder)) {
            // The copy is named after the last segment of the track's URI, so "songs/a.mp3"
            // becomes "a.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mime != null) ? mime : "audio/*");
            // At most one of the three flags is true, the one matching the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            File file = null;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the public folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The directory must already exist or be created. Otherwise the request fails
                // before anything is registered.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Unable to create " + dir);
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Android 10 the DATA column names the file, and the content URI is chosen
                // from that path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null)
                throw new IOException("The media store did not take " + name);
            // file is set only on the pre-Android 10 path, so there the bytes go straight to disk.
            // From Android 10 on they are written through the inserted URI.
            try (OutputStream out = (file != null) ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                // The loop stops at the first read that returns zero or less; -1 marks the end of
                // the stream.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            // Setting the default needs the write-settings permission. A refusal is thrown as a
            // runtime exception and reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result.setAction(BROADCAST_ERROR);
            // toString is used, so the message includes the exception's class name.
            result.putExtra(EXTRA_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // A track that is not an asset must already be in the audio cache, because nothing is
        // fetched here.
        if (!item.isAsset()) {
            File downloaded = AudioCacheService.getDownloadedFile(item.uri);
            if (downloaded == null)
                throw new FileNotFoundException("Not downloaded: " + item.uri);
            return new FileInputStream(downloaded);
        }
        // Assets are read relative to the playlist's folder when one is given: folder "music" and
        // uri "a.mp3" open "music/a.mp3".
        return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
    }
}
