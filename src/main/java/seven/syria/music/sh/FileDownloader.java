/*
 * Runs one HTTP download per intent on the IntentService worker thread, writing the response body
 * to a file and reporting each stage by local broadcast. onStartCommand marks a URI as cancelled
 * on the main thread before its CANCEL request is queued. onHandleIntent checks that mark once
 * before connecting and again before each buffer read. A cancel therefore takes effect whether the
 * download is still waiting or already running. result builds each broadcast from the request's
 * extras, and send posts it through LocalBroadcastManager.
 */
package seven.syria.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static seven.syria.music.sh.AudioCacheService.*;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR in local broadcasts that carry the
 * request's extras. CANCEL stops a queued or running download of its URI.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "seven.syria.music.sh.FileDownloader.action.CANCEL";

    /**
     * URIs whose download is to stop: added on the main thread, read by the worker.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would reach it only after
     * the running download. It still goes on to onHandleIntent, which then forgets it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String key = (intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null);
        if (key != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(key);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Requests without a source URI are dropped without any broadcast.
        String key = (intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null);
        if (key == null) {
            return;
        }
        // By the time a CANCEL reaches the worker, the download it named has already finished or
        // stopped. Removing the mark here keeps a stale entry from cancelling a later request for
        // the same URI.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(key);
            return;
        }
        // A cancel that came in while this request was still queued ends it here, before any
        // connection is made. remove tests the mark and clears it in one step.
        if (cancelled.remove(key)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));

        // The target file is built before connecting so that every failure path below can delete
        // it.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(key).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            // Any status other than 200 is thrown as an IOException, so the catch below reports it
            // as ERROR with the code and reason phrase.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The type is compared without its parameters and in lower case, so "Text/HTML;
            // charset=utf-8" is matched as "text/html". The list must therefore hold lower-case
            // types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable type " + type);
            }

            // getContentLength is -1 when the server gives no length, and that -1 is passed on as
            // the total unchanged.
            long total = connection.getContentLength();
            long done = 0;
            long nextProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check comes before each read, so a cancel stops the loop after at
                // most the one buffer already being read is written.
                while (!cancelled.contains(key) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress goes out at most twice a second, as each one updates a notification.
                    long now = System.currentTimeMillis();
                    // nextProgressTime starts at 0, so the first chunk always sends a PROGRESS
                    // broadcast.
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + 500;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that lands after the last read still counts. The complete file is deleted
            // and CANCELLED is sent instead of DOWNLOADED.
            if (cancelled.remove(key)) {
                file.delete();
                send(result("CANCELLED", intent));
            } else {
                send(result("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // The partial or empty file is removed so that nothing is left at the target path
            // after an error.
            file.delete();
            Intent error = result("ERROR", intent);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action is the prefix plus the stage name. All request extras are copied in, so receivers
     * can tell which URI and path a broadcast is about.
     */
    private static Intent result(String name, Intent request)
    {
        Intent intent = new Intent("seven.syria.music.sh.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
