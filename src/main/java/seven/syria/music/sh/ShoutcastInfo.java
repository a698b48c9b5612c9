package seven.syria.music.sh;

// SKELETON (issue 4): compiles only.
final class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";
    static ShoutcastInfo empty() { return EMPTY; }
    String getSongTitle() { return songTitle; }
}
