package seven.syria.music.sh;

final class Audio45250$17 implements InfoListener
{

    Audio45250$17(Audio45250 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 and ends the lookup before the fields are filled, so dialog 2, shown
        // last, reads the new values.
        outer.removeDialog(3);
        outer.finishTrackInfoLookup();
        outer._track_info_title = item.title;
        if(trackinfo != null)
        {
            outer._track_info_artist = trackinfo.artist;
            outer._track_info_album = trackinfo.album;
            outer._track_info_year = trackinfo.year;
        } else
        {
            // A null result still opens the dialog, with empty strings rather than nulls.
            outer._track_info_artist = "";
            outer._track_info_album = "";
            outer._track_info_year = "";
        }
        outer._track_info_shoutcast = "";
        outer._track_info_description = item.description;
        outer.updateTrackInfoViews();
        outer._is_showing_track_info = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio45250 outer;
    final AudioItem item;
}
