package seven.syria.music.sh;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import seven.syria.music.sh.CacheItem.CacheStatus;

/**
 * The cache entries of one cache file, keyed by track URI. The downloaded files lie in the app's
 * external music directory; an entry keeps only its file's name. save and load write and read the
 * map as a file in the app's files directory.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * The map of a service that has closed its cache file and not yet opened another.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Concurrent because the saver writes the map out while the service changes it.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key)
    {
        return (key != null ? items.get(key) : null);
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean contains(String key)
    {
        return find(key) != null;
    }

    boolean isCached(String key)
    {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the entry, so later changes to the map don't show in it; an empty item for an
     * unknown key.
     */
    CacheItem getItem(String key)
    {
        CacheItem item = find(key);
        return (item != null ? item.copy() : CacheItem.empty());
    }

    CacheStatus getStatus(String key)
    {
        CacheItem item = find(key);
        return (item != null ? item.status : CacheStatus.NONE);
    }

    /**
     * The full path of the entry's file, or "" when it names none.
     */
    String getPath(String key)
    {
        CacheItem item = find(key);
        if (item == null || item.fileName.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Points the entry at the file of path in the cache directory. An existing file that it named
     * before is deleted, and the result goes to deleteListener.
     */
    void setPath(final String key, String path)
    {
        final String oldPath = getPath(key);
        obtain(key).fileName = new File(path).getName();
        if (oldPath.length() > 0 && !oldPath.equals(getPath(key)) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * A path for a new download of key: the URI's last segment in the cache directory, with a
     * number before the extension while a file of that name exists. So a download never
     * overwrites a file.
     */
    String createPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            dot = name.length();
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); ++i) {
            file = new File(getDirectory(), name.substring(0, dot) + "-" + i + name.substring(dot));
        }
        return file.getPath();
    }

    /**
     * The app's music directory on external storage, or "" while there is none.
     */
    String getDirectory()
    {
        File dir = CacheSettings.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (dir != null ? dir.getPath() : "");
    }

    void setFlag(String key, boolean flag)
    {
        obtain(key).downloaded = flag;
    }

    /**
     * statusListener hears only of a status that changed.
     */
    void setStatus(String key, CacheStatus status)
    {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    /**
     * Folds other's entries into this map. For a key in both, other's entry wins, unless only
     * this map's entry has its file downloaded.
     */
    void mergeFrom(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item == null || !item.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    /**
     * Writes the entry count, then key, status, downloaded flag, file name and position of each.
     */
    void save(Context context, String filename) throws IOException
    {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads what save wrote into a new map without listeners. Throws FileNotFoundException when
     * there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int i = in.readInt(); i > 0; --i) {
                CacheItem item = map.obtain(in.readUTF());
                item.status = CacheStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }
}
