/*
 * Replaces the online lookup's progress dialog with the track info dialog, filled from the item
 * alone, for a Shoutcast lookup that failed.
 */
package seven.syria.music.sh;

final class ShoutcastLookupFailure implements Runnable
{

    ShoutcastLookupFailure(Audio45250 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows only the item's own title and description; artist, album, year and Shoutcast are
        // always blanked here.
        outer.removeDialog(Audio45250.ONLINE_TRACK_INFO_DIALOG_ID);
        // The lookup is ended before any field is written, the same order TagInfoListener keeps.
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
        outer.showDialog(Audio45250.TRACK_INFO_DIALOG_ID);
    }

    final Audio45250 outer;
    final AudioItem item;
}
