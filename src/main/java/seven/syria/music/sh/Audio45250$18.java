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
        outer._track_info_title = item.title;
        outer._track_info_artist = "";
        outer._track_info_album = "";
        outer._track_info_year = "";
        outer._track_info_shoutcast = "";
        outer._track_info_description = item.description;
        outer.updateTrackInfoViews();
        outer._is_showing_track_info = true;
        outer.showDialog(2);
    }

    final Audio45250 outer;
    final AudioItem item;
}
