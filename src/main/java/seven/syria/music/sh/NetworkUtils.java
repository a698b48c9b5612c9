package seven.syria.music.sh;

// SKELETON (issue 5): compiles only.
final class NetworkUtils
{
    static boolean isOnline() { return true; }
}
