package seven.syria.music.sh;

/**
 * Receives a Shoutcast lookup result for one item; other status codes return without touching an
 * earlier message.
 */
final class Audio45250$16 implements ShoutcastInfoFetcher.ResultListener
{

    Audio45250$16(Audio45250 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep the message
        if(i != -3 && i != -1)
            return;
        else
            outer.trackInfoErrorMessage = s;
    }

    @Override
    public final void onInfo(ShoutcastInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    final Audio45250 outer;
    final AudioItem item;
}
