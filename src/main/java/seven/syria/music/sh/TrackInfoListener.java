/*
 * ShoutcastInfoTask passes the stream URI here; cancellation arrives separately.
 */
package seven.syria.music.sh;

interface TrackInfoListener
{
    void onTrackInfo(String html, ShoutcastInfo info);

    void onCancelled();
}
