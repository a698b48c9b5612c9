package seven.syria.music.sh;

// SKELETON (issue 4): compiles only.
class RemoteTrackInfoTask extends TrackInfoTask<String>
{
    RemoteTrackInfoTask(TrackInfoListener listener) { super(listener); }
    @Override protected Object doInBackground(String... uris) { return null; }
}
