package seven.syria.music.sh;

// SKELETON (issue 4): compiles only.
final class ShoutcastInfoFetcher
{
    interface ResultListener
    {
        void onStatus(String message, int code);

        void onInfo(ShoutcastInfo info);
    }
}
