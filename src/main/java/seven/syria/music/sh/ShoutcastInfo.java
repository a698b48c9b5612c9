package seven.syria.music.sh;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a SHOUTcast server's status line tells of its stream. A status of 1 means a source is
 * connected; the bitrate is in kbps.
 */
final class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * Stands for a stream whose status could not be had.
     */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Parses a 7.html page, whose body is one line: current listeners, status, peak, maximum and
     * unique listeners, bitrate and song title, comma-separated (the title may hold commas).
     * Null when the page holds no such line.
     */
    static ShoutcastInfo parse(String html)
    {
        Matcher body = BODY.matcher(html);
        String[] fields = (body.find() ? body.group(1) : html).trim().split(",", 7);
        if (fields.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    String getSongTitle()
    {
        return songTitle;
    }
}
