package seven.syria.music.sh;

// SKELETON (issue 4): compiles only.
class ShoutcastInfoTask extends TrackInfoTask<String>
{
    ShoutcastInfoTask(TrackInfoListener listener) { super(listener); }
    @Override protected Object doInBackground(String... uris) { return null; }
}
