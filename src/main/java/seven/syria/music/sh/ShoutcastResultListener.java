/*
 * Receives ShoutcastInfoFetcher callbacks for one audio item and passes them on to the given
 * Audio45250. Fetched info goes to showTrackInfo together with that item, and the status message
 * of a failed fetch is stored in trackInfoErrorMessage.
 */
package seven.syria.music.sh;

final class ShoutcastResultListener implements ShoutcastInfoFetcher.ResultListener
{

    ShoutcastResultListener(Audio45250 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only an HTTP error or a failed connection keeps the message
        if(code != ShoutcastInfoFetcher.HTTP_ERROR && code != ShoutcastInfoFetcher.CONNECT_FAILED)
            return;
        else
            outer.trackInfoErrorMessage = message;
    }

    @Override
    public final void onInfo(ShoutcastInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    final Audio45250 outer;
    final AudioItem item;
}
