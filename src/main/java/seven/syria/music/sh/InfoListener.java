/*
 * A single-method callback through which a TrackInfo is delivered.
 */
package seven.syria.music.sh;

interface InfoListener
{
    void onTrackInfo(TrackInfo info);
}
