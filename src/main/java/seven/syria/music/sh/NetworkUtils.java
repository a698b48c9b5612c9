/*
 * Answers whether the device is online through the system connectivity service, reached via
 * CacheSettings.context. That context must be set before the first call.
 */
package seven.syria.music.sh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils
{
    /**
     * True when the ConnectivityManager reports a connected active network.
     */
    static boolean isOnline()
    {
        ConnectivityManager manager =
                (ConnectivityManager)CacheSettings.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as offline.
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return info != null && info.isConnected();
    }
}
