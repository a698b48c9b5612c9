/*
 * Stand-in for the ad service, which is outside code that can't be had here: no ad provider is
 * configured, so get() answers null and the app shows no ads.
 */
package seven.syria.music.sh;

import android.app.Activity;

final class AdProvider
{
    static Object get(Activity activity)
    {
        return null;
    }
}
