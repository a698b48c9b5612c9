package seven.syria.music.sh;

// SKELETON (issue 5): compiles only.
final class CacheSettings
{
    static boolean isCachingEnabled() { return true; }
}
