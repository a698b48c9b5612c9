package seven.syria.music.sh;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode
{
    STREAM
}
