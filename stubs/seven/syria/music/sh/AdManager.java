/*
 * Stand-in for the ad service, which is outside code that can't be had here: it places no ad, so
 * the content ad area stays empty and hidden.
 */
package seven.syria.music.sh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager
{
    static void setupContentAd(Activity activity, LinearLayout layout)
    {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    static void onRestart()
    {
    }
}
