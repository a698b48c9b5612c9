package seven.syria.music.sh;

final class TimeFormat
{
    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on; a negative time reads as 0:00.
     */
    static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
