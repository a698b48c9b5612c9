package seven.syria.music.sh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it can be kept in instance state and sent in intents.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of track, written in the track type arrays as "asset", "remote", "stream" and
     * "auto"; an AUTO track becomes ASSET or REMOTE by its URI when the playlist is expanded.
     */
    public enum Type
    {
        ASSET, REMOTE, LIVE_STREAM, AUTO;

        boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        static Type fromName(String name)
        {
            if ("remote".equals(name))
                return REMOTE;
            if ("stream".equals(name))
                return LIVE_STREAM;
            if ("auto".equals(name))
                return AUTO;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String uri;
    String title;
    String description;
    String artist = "";
    String album = "";
    String year = "";
    Type type;

    AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty()
    {
        return EMPTY;
    }

    boolean isAsset()
    {
        return type == Type.ASSET;
    }

    boolean isWebUri()
    {
        String u = (uri != null) ? uri.toLowerCase(java.util.Locale.US) : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * A file that can be fetched over HTTP into the cache.
     */
    boolean isDownloadable()
    {
        return isWebUri();
    }

    /**
     * The URI trimmed and without a trailing slash; null gives "".
     */
    static String normalizeUri(String uri)
    {
        String u = (uri != null) ? uri.trim() : "";
        while (u.endsWith("/"))
            u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * Two items name the same track when their normalized URIs match, ignoring case.
     */
    static boolean same(AudioItem a, AudioItem b)
    {
        if (a == null || b == null)
            return a == b;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem)o;
        return EqualsUtil.equal(uri, other.uri) && EqualsUtil.equal(title, other.title)
                && EqualsUtil.equal(description, other.description) && EqualsUtil.equal(artist, other.artist)
                && EqualsUtil.equal(album, other.album) && EqualsUtil.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode()
    {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
