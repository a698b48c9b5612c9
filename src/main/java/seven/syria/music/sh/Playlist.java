package seven.syria.music.sh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle order and the shuffle and repeat
 * modes that decide which track comes next.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a user's previous/next; COMPLETED is the end of a track, where ONE_TRACK repeats.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum Type { AUTOMATIC }

    String id;
    String name;
    String title;
    String url;
    String folder;
    String genre;
    String author;
    String coverArt;
    String activityClassName;
    Type type;
    Builder.Source source;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder = new ArrayList<>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * Rebuilds a playlist from a loaded file.
     */
    Playlist(PlaylistFile file, Context context) throws IOException
    {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            title = json.optString("title", null);
            url = json.optString("url", null);
            folder = json.optString("folder", "");
            genre = json.optString("genre", null);
            author = json.optString("author", null);
            coverArt = json.optString("coverArt", null);
            activityClassName = json.optString("activityClassName", null);
            type = json.has("type") ? Type.valueOf(json.getString("type")) : null;
            source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray a = json.getJSONArray("items");
            for (int i = 0; i < a.length(); ++i) {
                JSONObject o = a.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", ""),
                        o.optString("description", ""), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", "");
                item.album = o.optString("album", "");
                item.year = o.optString("year", "");
                items.add(item);
            }
            a = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < a.length(); ++i)
                shuffleOrder.add(a.getInt(i));
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file: " + e.getMessage());
        }
    }

    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("url", url).put("folder", folder)
                .put("genre", genre).put("author", author).put("coverArt", coverArt)
                .put("activityClassName", activityClassName)
                .put("type", (type != null) ? type.name() : null)
                .put("source", (source != null) ? source.name() : null)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("shuffleOrder", new JSONArray(shuffleOrder));
        JSONArray a = new JSONArray();
        for (AudioItem item : items)
            a.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        return json.put("items", a);
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Two playlists are the same playlist when their ids match, whatever their tracks.
     */
    boolean isSameAs(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The field-by-field comparison that follows keeps no state, so there is nothing to reset.
     */
    static void beginCompare()
    {
    }

    /**
     * The bundled playlist goes through the playlist manager (loaded, expanded, saved) when any
     * of its tracks is of type "auto", whose kind is only worked out by expanding.
     */
    static boolean isExpandable(Context context)
    {
        for (String type : context.getResources().getStringArray(R.array.Audio45250_track_types))
            if (AudioItem.Type.fromName(type) == AudioItem.Type.AUTO)
                return true;
        return false;
    }

    void shuffle()
    {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The order tracks are played in: the shuffle order while shuffling, else the list order.
     */
    private List<Integer> order()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size())
            return shuffleOrder;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order; false, with the index unchanged, past the last track
     * unless ALL_TRACKS wraps. A completed track stays current under ONE_TRACK.
     */
    boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; at the first track only ALL_TRACKS wraps to the
     * last. With no current track the first one is taken.
     */
    boolean previous()
    {
        if (items.isEmpty())
            return false;
        List<Integer> order = order();
        int position = order.indexOf(currentIndex);
        if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = order.size();
        }
        currentIndex = order.get(Math.max(position - 1, 0));
        return true;
    }

    public static class Builder
    {
        public enum Source { RESOURCES }

        String url;
        String title;
        String genre;
        String author;
        String coverArt;
        String activityClassName;
        Type type;
        Source source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context)
        {
        }

        /**
         * One track per file; a missing title, description or type reads as empty.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            for (int i = 0; i < files.length; ++i)
                items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "",
                        AudioItem.Type.fromName((i < types.length) ? types[i] : "")));
            return this;
        }

        /**
         * The URL is the playlist's id; its last segment is the name and what comes before it
         * the folder that asset tracks are read from.
         */
        Playlist build()
        {
            Playlist p = new Playlist();
            String u = (url != null) ? url : "";
            int slash = u.lastIndexOf('/');
            p.id = url;
            p.url = url;
            p.folder = (slash >= 0) ? u.substring(0, slash) : "";
            p.name = u.substring(slash + 1);
            p.title = (title != null) ? title : p.name;
            p.genre = genre;
            p.author = author;
            p.coverArt = coverArt;
            p.activityClassName = activityClassName;
            p.type = type;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            p.shuffle();
            return p;
        }
    }

    /**
     * A playlist as saved in the app's files: JSON text with the time it was saved.
     */
    public static class PlaylistFile
    {
        public enum FileState { LOADING, SAVING, DONE, ERROR, CANCELLED }

        volatile FileState state;
        long timestamp;
        JSONObject json;

        PlaylistFile()
        {
        }

        PlaylistFile(Playlist playlist)
        {
            timestamp = System.currentTimeMillis();
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                state = FileState.ERROR;
            }
        }

        boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, bad content an
         * IOException. A cancel while reading leaves the state CANCELLED and nothing loaded.
         */
        void load(Context context, String filename) throws IOException
        {
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled())
                    bytes.write(buffer, 0, n);
            }
            if (isCancelled())
                return;
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException("Bad playlist file: " + e.getMessage());
            }
        }

        void write(DataOutputStream out) throws IOException
        {
            if (json == null)
                throw new IOException("Nothing to write");
            try {
                out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Rebuilds a playlist from the track arrays, working out the kind of each "auto" track from
     * its URI. cancel() stops it between tracks.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        final String id;
        final String title;
        Builder.Source source;
        String genre;
        String author;
        String coverArt;

        PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = ExpanderState.RUNNING;
            String[] kinds = new String[files.length];
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                kinds[i] = (i < types.length) ? types[i] : "";
                if (AudioItem.Type.fromName(kinds[i]) == AudioItem.Type.AUTO)
                    kinds[i] = new AudioItem(files[i], "", "", null).isWebUri() ? "remote" : "asset";
            }
            Builder builder = new Builder(null);
            builder.url = id;
            builder.title = title;
            builder.type = Type.AUTOMATIC;
            builder.source = source;
            builder.genre = genre;
            builder.author = author;
            builder.coverArt = coverArt;
            if (!isCancelled()) {
                builder.setTracks(files, titles, descriptions, kinds);
                state = ExpanderState.DONE;
            }
            return builder;
        }

        void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }
    }
}
