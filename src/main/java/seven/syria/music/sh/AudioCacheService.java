/*
 * Runs a background Android service that keeps a map of cached audio tracks, starts track
 * downloads and file deletions, and loads and saves that map through separate helper services.
 * Requests arrive as start intents or as direct calls through the binder. The helper services
 * report back through local broadcasts caught by four inner receivers, which update the current
 * map and rebroadcast results to the rest of the app. Maps are shared through a static registry
 * keyed by cache file name, which saveMap fills before starting the saver. Status changes stamp
 * lastChangeTime and completed saves stamp lastSaveTime, while a count of active downloads keeps
 * the foreground notification up until the last download ends, at which point the map is saved if
 * it changed.
 */
package seven.syria.music.sh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import seven.syria.music.sh.CacheItem.CacheStatus;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM reach empty branches, so
     * sending them only starts the service.
     */
    public static final String ACTION_START = "seven.syria.music.sh.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "seven.syria.music.sh.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "seven.syria.music.sh.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "seven.syria.music.sh.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "seven.syria.music.sh.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "seven.syria.music.sh.AudioCache.action.DELETE";

    /**
     * Local broadcasts sent to the app. Track results carry the key in EXTRA_FROM_URI or
     * EXTRA_FILE and the file path in EXTRA_TO_PATH, while LOADED, SAVED and CANCELLED carry a
     * cache file name in EXTRA_FILENAME.
     */
    public static final String BROADCAST_STATUS_CHANGE = "seven.syria.music.sh.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "seven.syria.music.sh.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "seven.syria.music.sh.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "seven.syria.music.sh.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "seven.syria.music.sh.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "seven.syria.music.sh.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "seven.syria.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "seven.syria.music.sh.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "seven.syria.music.sh.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared by this service, the downloader, loader, saver and updater services, and
     * the receivers of this service's broadcasts.
     */
    public static final String EXTRA_FILENAME = "seven.syria.music.sh.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "seven.syria.music.sh.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_FROM_URI = "seven.syria.music.sh.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "seven.syria.music.sh.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "seven.syria.music.sh.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "seven.syria.music.sh.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "seven.syria.music.sh.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "seven.syria.music.sh.extra.ACCEPT_HEADER";
    public static final String EXTRA_STATUS = "seven.syria.music.sh.extra.STATUS";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "seven.syria.music.sh.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "seven.syria.music.sh.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "seven.syria.music.sh.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY = "seven.syria.music.sh.extra.AUTOPLAY";
    public static final String EXTRA_MERGE_AND_DELETE = "seven.syria.music.sh.extra.MERGE_AND_DELETE";
    public static final String EXTRA_KEY = "seven.syria.music.sh.extra.KEY";
    public static final String EXTRA_PATH = "seven.syria.music.sh.extra.PATH";
    public static final String EXTRA_ONLY_IF_CHANGED = "seven.syria.music.sh.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY_INTENT = "seven.syria.music.sh.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILE = "seven.syria.music.sh.extra.FILE";

    /**
     * Private preferences file that holds the not-found markers; each marker key is
     * NOTFOUND_PREFIX followed by a cache file name.
     */
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Static registry of maps by cache file name, created on the first put and shared by every
     * instance of the service in the process; a ConcurrentHashMap, so it can be read from threads
     * other than the main one.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers or replaces the map for a cache file name; passing a null map removes the entry
     * instead, and a null or empty name is ignored so the registry never holds an empty key.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename)
                : null);
    }

    /**
     * The file of a track downloaded into the app's cache ("audio_cache.dat", the file that
     * Audio45250 opens), or null when the track has none.
     */
    static File getDownloadedFile(String key) {
        // Only a map already registered under this fixed name is consulted; if none is registered,
        // the result is null even when the file exists on disk.
        AudioCacheMap map = getCacheMap("audio_cache.dat");
        // A file is returned only when the key is marked cached and its recorded path exists, so a
        // stale entry whose file was removed yields null.
        File file = (map != null && map.isCached(key) ? new File(map.getPath(key)) : null);
        return (file != null && file.exists() ? file : null);
    }

    /**
     * Records that a cache file is gone, for example after the merge-and-delete load removes it.
     * The key for "b.dat" becomes "notfound_b.dat", and apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putBoolean(NOTFOUND_PREFIX + filename, true);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Reads the marker written by markNotFound; an empty name always gives false, and the name
     * must not be null because its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean r = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                r = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
        }

        return r;
    }

    /**
     * The four receivers are created and registered on the local broadcast manager in onCreate and
     * unregistered and cleared in onDestroy; a null field means the receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * In-process broadcast manager, set in onCreate; every broadcast method and listener below
     * depends on it being set first.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys of downloads this service is waiting on. It is null when empty: each handler that
     * empties it resets it to null, and addPending recreates it.
     */
    private Set<String> pendingFiles;

    /**
     * Converts delete results reported by the map into a DELETED broadcast or an ERROR broadcast
     * with a formatted message.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        path));
            }
        }
    };

    /**
     * Attached to the current map. Every status change moves lastChangeTime past lastSaveTime,
     * which makes hasChanges true until the next completed save.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers must parse the name back with
            // CacheStatus.valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);

            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Map of the open cache file. It is null only after onDestroy and EMPTY after closeCache,
     * which is why the public accessors check for null. currentFile is empty when no cache file is
     * open.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapDeleteListener);
    String currentFile = "";
    /**
     * Name of the cache file the loader is working on, or empty; startLoad uses it to ignore a
     * second load of the same file, and loader results for other names are dropped.
     */
    private String loadingFile;
    /**
     * Name of a cache file waiting to be loaded. The saver receiver starts its load when the
     * running save ends, and startLoad clears it once the load starts.
     */
    private String queuedFile = "";
    /**
     * Name of the cache file being saved, or empty; saveMap refuses a second save of the same name
     * until the saver reports SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * Wall-clock times in milliseconds; only their order matters, as compared in hasChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private StatusListener listener;
    /**
     * Number of downloads started or adopted and not yet finished; it is clamped at zero, and
     * reaching zero saves the map and drops the foreground notification.
     */
    private int activeDownloads;

    // True when the map changed after the last completed save.
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFile; when no file is open the name is empty and saveMap returns without
     * doing anything.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();
            saveFile(currentFile);
        }
    }

    /**
     * Built once and reused, so the progress updates in FileDownloaderReceiver change the same
     * ongoing notification instead of posting new ones. The channel id matches the channel created
     * in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache").setContentTitle(
                            getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
                                    android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(
                                    true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set semantics make repeated adds harmless; the DOWNLOADING handler adds keys again for
     * downloads that this service did not enqueue.
     */
    private void addPending(String key) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(key);
    }

    /**
     * Both broadcasts put the key in EXTRA_FROM_URI and the file path in EXTRA_TO_PATH, the same
     * layout as ALREADY_IN_CACHE and DOWNLOADING.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message and with an empty EXTRA_FILE, used when a load or save fails or a
     * download error has no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a track key, carrying a message that receivers can show.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load or save of the cache file named here was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when there is no map, the key is empty, the device is offline or the key is
     * not cached. Otherwise it returns true at once, even though the file deletion is
     * asynchronous; the outcome arrives later as DELETED or ERROR.
     */
    public final boolean delete(final String key) {
        if (currentMap == null) {
            return false;
        }
        if (key == null || key.length() <= 0 || !NetworkUtils.isOnline()) {
            return false;
        }

        if (!currentMap.isCached(key)) {
            return false;
        }

        // With an empty path the method returns true without touching the entry.
        final String path = currentMap.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // On success the entry returns to not cached and READY, so a later download of the
                // key starts afresh.
                FileDeleteTask task =
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    currentMap.setFlag(key, false);
                                    currentMap.setStatus(key, CacheItem.CacheStatus.READY);

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(
                                            R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                task.execute(path);
            } else {
                // The file is already gone, so the entry is reset right away and no DELETED
                // broadcast is sent.
                currentMap.setFlag(key, false);
                currentMap.setStatus(key, CacheStatus.READY);
            }
        }

        return true;
    }

    /**
     * Plain download: it does not overwrite, does not autoplay and has no follow-up intent.
     */
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * False whenever no download is pending, since pendingFiles is then null.
     */
    final boolean isPending(String key) {
        return (pendingFiles != null && key != null && pendingFiles.contains(key));
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or newly
     * queued; returns false for an empty key, no map, or no network. The pending check runs first,
     * so a repeated request for a pending key skips every other test.
     */
    public final boolean enqueueDownload(final String key, boolean overwrite,
                                   boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }

        if (currentMap == null || key == null || key.length() <= 0) {
            return false;
        }

        // A cached entry whose file has vanished falls through and is downloaded again, as it
        // would be with overwrite set.
        if (!overwrite && currentMap.isCached(key)) {
            String path = currentMap.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                this.currentMap.setStatus(key, CacheItem.CacheStatus.READY);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, path);

                broadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        // When offline nothing changes in the map and the caller gets false.
        if (NetworkUtils.isOnline()) {
            currentMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

            // The cache directory is created before the path is chosen so the downloader can write
            // into it.
            File dir = new File(this.currentMap.getDirectory());
            dir.mkdirs();
            String path = currentMap.createPath(key);
            currentMap.setPath(key, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra(EXTRA_TO_PATH, currentMap.getPath(key));
            // The downloader is asked for audio and told to refuse HTML responses.
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The cache file open when the request was made travels with the download;
            // FileDownloaderReceiver compares it with currentFile to decide which map the result
            // belongs to.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Every download started here raises activeDownloads and starts the foreground
            // notification again. The result handlers lower the count.
            activeDownloads++;
            // The foreground notification is started before the downloader service, so the service
            // is in the foreground while downloads run.
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            addPending(key);

            return true;
        }

        return false;
    }

    /**
     * After onDestroy these accessors fall back to an empty item, an empty path or false.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    /**
     * Detaches the map of filename from this service. The map stays in cacheMaps, so a save of it
     * still in flight finds it. When it is the current file, the shared empty map stands in until
     * the next loadMap.
     */
    final void closeCache(String filename) {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.statusListener = null;
            map.deleteListener = null;
        }
        if (filename.equals(currentFile)) {
            currentMap = AudioCacheMap.EMPTY;
            currentFile = "";
        }
    }

    /**
     * The full path of a cache entry's file name in the cache directory.
     */
    final String getCachedFilePath(String fileName) {
        if (currentMap != null) {
            return new File(currentMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * True for any entry in the map, cached or not, whereas isCached also needs the entry to be
     * marked cached.
     */
    public final boolean isTracked(String key) {
        if (currentMap != null) {
            return currentMap.contains(key);
        }
        return false;
    }

    /**
     * Makes filename the current file. Without a registered map, a fresh map is registered and a
     * load is started, and its result comes back through AudioCacheLoaderReceiver. With a
     * registered map, the listeners are attached again and it becomes current.
     */
    final void loadMap(String filename, boolean fromLoader) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.currentMap = new AudioCacheMap(this.mapDeleteListener);
            currentMap.statusListener = statusListener;

            putCacheMap(filename, currentMap);

            startLoad(filename);
        } else {
            map.deleteListener = this.mapDeleteListener;
            map.statusListener = statusListener;
            // Only a call from the loader receiver passes the previous current map to mergeFrom on
            // the registered one, so entries set while the load was running are handed over.
            if (fromLoader && this.currentMap != null && map != this.currentMap) {
                map.mergeFrom(this.currentMap);
            }
            this.currentMap = map;
        }
        this.currentFile = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get the service object through ServiceBinder and call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before any listener or receiver below can fire.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low-importance channel stays
        // silent, hides from the lock screen and shows no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a missing one or the shared EMPTY map, so listeners are never
        // attached to EMPTY.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(this.mapDeleteListener);
        }
        currentMap.statusListener = this.statusListener;

        if (downloaderReceiver == null) {
            // Each filter pairs one receiver with the actions its helper service broadcasts, with
            // the default category that the helpers add.
            IntentFilter intentFilter =
                    new IntentFilter("seven.syria.music.sh.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("seven.syria.music.sh.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("seven.syria.music.sh.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("seven.syria.music.sh.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("seven.syria.music.sh.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("seven.syria.music.sh.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("seven.syria.music.sh.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("seven.syria.music.sh.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new receiver starts with no save or load in progress.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("seven.syria.music.sh.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("seven.syria.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("seven.syria.music.sh.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("seven.syria.music.sh.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("seven.syria.music.sh.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("seven.syria.music.sh.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("seven.syria.music.sh.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver started here reports after the saver receiver is gone, so lastSaveTime is not
        // updated for this save.
        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // The public accessors see null from here on and return their fallback values.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; the chain of string comparisons picks the
        // handler.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save without a file name falls back to the open cache file; if none is open,
            // saveMap ignores the empty name.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless a status change happened
            // after the last completed save.
            boolean onlyIfChanged =
                    intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanged || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // A load without a file name reloads the open cache file; startLoad ignores a file
            // that is already loading.
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Download requests carry the same extras as enqueueDownload's parameters, with the
            // key in EXTRA_FROM_URI.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);

            delete(key);
        }

        // The system does not recreate the service after killing it, so pending work depends on
        // the next explicit start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Ignores an empty name, a null map or a file already being saved. The map is registered under
     * the name before the saver starts, and only the name is sent in the intent.
     */
    private void saveMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null
                || filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        // startForegroundService is needed on Android O and later to start a service while the app
        // is in the background.
        ContextCompat.startForegroundService(this, intent);
    }

    final void saveFile(String filename) {
        saveMap(filename, currentMap);
    }

    public final void setFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(key, flag);
        }
    }

    public final void setStatus(String key, CacheStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    /**
     * Ignores an empty name and a file that is already loading. The loader reports on the actions
     * the loader receiver listens for.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Handles loader results. A merge-and-delete load folds another cache file into the current
     * map and removes that file. A normal load applies only to the open file, and results for
     * other files only clear loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("seven.syria.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                      // Becomes true only when a map for the other file was registered, so LOADED
                      // is broadcast only after a real merge.
                      boolean delete = false;

                      // Merge the loaded map into the current one, then remove its file.
                      if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                          if (map != null) {
                            map.deleteListener = mapDeleteListener;
                            map.statusListener = statusListener;
                            // The loaded map gets the current map's entries through mergeFrom and
                            // then becomes current under the current file's name. For example,
                            // with currentFile "a.dat" and loaded "b.dat", b's map is registered
                            // as "a.dat".
                            if (map != currentMap && currentMap != null) {
                              map.mergeFrom(currentMap);
                            }
                            currentMap = map;

                            putCacheMap(currentFile, currentMap);
                          }

                          // The merged file lives in the app's private files directory; it is
                          // deleted in the background and the result is ignored.
                          File file = getFileStreamPath(filename);
                          final String path = file.getAbsolutePath();
                          if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                              @Override
                              public final void onDeleteResult(boolean success) {
                              }
                            });
                            task.execute(path);
                          }
                          // The marker keeps later checks through isNotFound from treating the
                          // merged file as present.
                          markNotFound(AudioCacheService.this, filename);
                          if (filename != null && filename.length() > 0 && cacheMaps != null) {
                            cacheMaps.remove(filename);
                          }
                          delete = true;
                        }
                      }

                      if (delete) {
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                      }
                    } else if (filename.equals(currentFile)) {
                        // Only a load of the open file is applied; loadMap with fromLoader true
                        // merges in entries set during the load.
                        loadMap(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("seven.syria.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Results are acted on only for the file this service is loading.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("seven.syria.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In a merge-and-delete load a missing file is only marked not found, and no error
                // is broadcast.
                if (mergeAndDelete) {
                  markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("seven.syria.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from a merge-and-delete load are dropped silently.
                if (!mergeAndDelete) {
                  if (filename != null && filename.equals(loadingFile)) {
                      broadcastError();
                      loadingFile = "";
                  }
                }
            }
        }
    }

    /**
     * Handles saver results for the file being saved. Each outcome clears savingFile and then
     * starts any queued load, so a load never runs during a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("seven.syria.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save stamps lastSaveTime; after CANCELLED or ERROR,
                    // hasChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("seven.syria.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("seven.syria.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. Each event is applied to the current map when it came from
     * the open cache file or when the key is in the current map. A download whose result is not
     * for the open file is also handed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // The cache file name is the one current when enqueueDownload ran, so a change of file
            // while downloading makes this false.
            boolean fromCurrentFile = filename != null && filename.equals(currentFile);

            if ("seven.syria.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 &&
                    (fromCurrentFile || currentMap.contains(key))) {
                  String path = intent.getStringExtra(EXTRA_TO_PATH);

                  currentMap.setStatus(key, CacheStatus.DOWNLOADING);
                  // Downloads started elsewhere become pending here, so their later result lowers
                  // activeDownloads through isPending.
                  addPending(key);

                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_FROM_URI, key);
                  broadcastIntent.putExtra(EXTRA_TO_PATH, path);

                  broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("seven.syria.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                  if (fromCurrentFile || currentMap.contains(key)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // The flag marks the entry as cached, which lets isCached and
                    // getDownloadedFile report it.
                    currentMap.setFlag(key, true);
                    currentMap.setStatus(key, CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                          try {
                            // A cancelled autoplay intent is ignored; the download still counts as
                            // done.
                            autoplayIntent.send();
                          } catch (PendingIntent.CanceledException e) {
                          }
                        }
                    }

                    // Computed before the key leaves pendingFiles, because isPending is false once
                    // it is removed.
                    boolean decrementDownloads = fromCurrentFile || isPending(key);

                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    broadcastDownloaded(key, path);

                    // The count is clamped at zero; at zero the map is saved if changed and the
                    // notification is removed.
                    if (decrementDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                          activeDownloads = 0;

                          saveIfChanged();
                          stopForeground(true);
                        }
                    }
                  }
                }

                // Downloads for another cache file are recorded by the updater service.
                if (!fromCurrentFile) {
                  String path = intent.getStringExtra(EXTRA_TO_PATH);
                  if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() &&
                      path != null && !path.isEmpty()) {
                    Intent updaterIntent =
                      new Intent("seven.syria.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED",
                                 null,
                                 getApplicationContext(),
                                 AudioCacheUpdater.class);
                    if (intent != null) {
                      // The original downloader extras are copied, so autoplay flags and the
                      // autoplay intent reach the updater and come back in its SAVED broadcast.
                      updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                    updaterIntent.putExtra(EXTRA_KEY, key);
                    updaterIntent.putExtra(EXTRA_PATH, path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                  }
                }
            } else if ("seven.syria.music.sh.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 &&
                    (fromCurrentFile || currentMap.contains(key))) {
                  // Progress and total are byte counts and are cast to int for the notification
                  // bar.
                  long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                  long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                  String path = intent.getStringExtra(EXTRA_TO_PATH);
                  String text = "";
                  // The notification shows only the file name: "/x/cache/abc.mp3" gives "abc.mp3",
                  // a path with only backslashes is split on the last one, and a path with no
                  // separator is shown whole.
                  if (path != null) {
                    int i = path.lastIndexOf('/');
                    if (i < 0) {
                      i = path.lastIndexOf('\\');
                    }
                    if (i >= 0) {
                      i++;
                      text = path.substring(i);
                    } else {
                      text = path;
                    }
                  }

                  Notification notification =
                      getNotificationBuilder().setContentText(text)
                                              .setProgress((int)total, (int)progress, false).build();
                  // The same id as startForeground, so this updates the foreground notification in
                  // place.
                  notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("seven.syria.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 &&
                    (fromCurrentFile || currentMap.contains(key))) {
                  currentMap.setStatus(key, CacheStatus.CANCELLED);

                  // Only downloads this service counts lower activeDownloads, as in the DOWNLOADED
                  // branch.
                  if (fromCurrentFile || isPending(key)) {
                      if (pendingFiles != null) {
                          pendingFiles.remove(key);
                          if (pendingFiles.isEmpty()) {
                              pendingFiles = null;
                          }
                      }

                      activeDownloads--;
                      if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                      }
                  }
                }
            } else if ("seven.syria.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 &&
                    (fromCurrentFile || currentMap.contains(key))) {
                  currentMap.setStatus(key, CacheStatus.ERROR);

                  String errorMessage =
                      intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);

                  // A non-empty message goes with the key; otherwise the generic error without a
                  // file is sent.
                  if (errorMessage != null && errorMessage.length() > 0) {
                      Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(BROADCAST_ERROR);
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                      broadcastIntent.putExtra(EXTRA_FILE, key);

                      broadcastManager.sendBroadcast(broadcastIntent);
                  } else {
                      broadcastError();
                  }

                  if (fromCurrentFile || isPending(key)) {
                      if (pendingFiles != null) {
                          pendingFiles.remove(key);
                          if (pendingFiles.isEmpty()) {
                              pendingFiles = null;
                          }
                      }

                      activeDownloads--;
                      if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                      }
                  }
                }
            }
        }
    }

    /**
     * Handles results of the updater service, which records downloads for cache files other than
     * the open one. A pending key finishes its count here, as in FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("seven.syria.music.sh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
          String key = intent.getStringExtra(EXTRA_KEY);
          if (key != null && key.length() > 0) {
            String path = intent.getStringExtra(EXTRA_PATH);

            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Autoplay runs here for downloads recorded by the updater, since the downloader
            // receiver only autoplays keys it applied to the current map.
            if (autoplay) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            if (isPending(key)) {
              if (pendingFiles != null) {
                pendingFiles.remove(key);
                if (pendingFiles.isEmpty()) {
                  pendingFiles = null;
                }
              }
              broadcastDownloaded(key, path);

              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveIfChanged();
                stopForeground(true);
              }
            } else {
              // A key this service was not waiting on is still announced, without changing the
              // count.
              broadcastDownloaded(key, path);
            }
          }
        } else if ("seven.syria.music.sh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
          String key = intent.getStringExtra(EXTRA_KEY);
          // Cancelled or failed updates are not rebroadcast; only a pending key's count is
          // released.
          if (key != null && key.length() > 0 && isPending(key)) {
            if (pendingFiles != null) {
              pendingFiles.remove(key);
              if (pendingFiles.isEmpty()) {
                pendingFiles = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfChanged();
              stopForeground(true);
            }
          }
        } else if ("seven.syria.music.sh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
          String key = intent.getStringExtra(EXTRA_KEY);
          if (key != null && key.length() > 0 && isPending(key)) {
            if (pendingFiles != null) {
              pendingFiles.remove(key);
              if (pendingFiles.isEmpty()) {
                pendingFiles = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
}
