package seven.syria.music.sh;

final class Audio45250$18 implements Runnable
{

    Audio45250$18(Audio45250 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows only the item's own title and description; artist, album, year and Shoutcast are
        // always blanked here.
        outer.removeDialog(3);
        outer.finishTrackInfoLookup();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio45250 outer;
    final AudioItem item;
}
