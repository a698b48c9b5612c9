package seven.syria.music.sh;

// SKELETON (issue 4): compiles only.
final class TrackInfo
{
    String artist;
    String album;
    String year;
}
