/*
 * When a tag lookup reads nothing, closes the online progress dialog and shows a long toast in its
 * place, with no track info dialog.
 */
package seven.syria.music.sh;

import android.widget.Toast;

final class TagLookupFailure implements Runnable
{

    TagLookupFailure(Audio45250 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio45250.ONLINE_TRACK_INFO_DIALOG_ID);
        // Closes the progress dialog first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio45250 outer;
}
