package seven.syria.music.sh;

import android.widget.Toast;

final class Audio45250$19 implements Runnable
{

    Audio45250$19(Audio45250 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Closes dialog 3 first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio45250 outer;
}
