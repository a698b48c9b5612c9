package seven.syria.music.sh;

/**
 * Looks up a live stream's SHOUTcast status. resultListener hears the fetch's statuses as they
 * come and the info once it is read. A stream whose page holds no status line is named to
 * listener.onTrackInfo with empty info, so that it is not asked again; a page that could not be
 * read runs failure.
 */
class ShoutcastInfoTask extends TrackInfoTask<String>
{
    ShoutcastInfoFetcher.ResultListener resultListener;
    private String uri;

    ShoutcastInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris)
    {
        uri = uris[0];
        return new ShoutcastInfoFetcher(resultListener).fetch(uri);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (result == ShoutcastInfo.empty())
            listener.onTrackInfo(uri, ShoutcastInfo.empty());
        else if (result != null)
            resultListener.onInfo((ShoutcastInfo)result);
        else
            failure.run();
    }
}
