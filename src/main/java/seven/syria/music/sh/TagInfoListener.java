package seven.syria.music.sh;

final class TagInfoListener implements InfoListener
{

    TagInfoListener(Audio45250 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes the progress dialog and ends the lookup before the fields are filled, so the
        // track info dialog, shown last, reads the new values.
        outer.removeDialog(Audio45250.ONLINE_TRACK_INFO_DIALOG_ID);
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
        outer.showDialog(Audio45250.TRACK_INFO_DIALOG_ID);
    }

    final Audio45250 outer;
    final AudioItem item;
}
