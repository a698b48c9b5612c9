package seven.syria.music.sh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a SHOUTcast server, 7.html beside the stream. A failure is told to the
 * listener's onStatus with one of the codes below and the reason.
 */
final class ShoutcastInfoFetcher
{
    interface ResultListener
    {
        void onStatus(String message, int code);

        void onInfo(ShoutcastInfo info);
    }

    /** The server could not be reached. */
    static final int CONNECT_FAILED = -1;
    /** The page holds no status line: the stream has no SHOUTcast status to show. */
    static final int NO_STATUS_LINE = -2;
    /** The server answered with an HTTP error. */
    static final int HTTP_ERROR = -3;

    private final ResultListener listener;

    ShoutcastInfoFetcher(ResultListener listener)
    {
        this.listener = listener;
    }

    /**
     * The stream's status; ShoutcastInfo.empty() for a page without a status line, and null
     * when the page could not be read.
     */
    ShoutcastInfo fetch(String streamUri)
    {
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUri), "/7.html").openConnection();
            // Old servers send the stream itself to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onStatus(connection.getResponseCode() + " " + connection.getResponseMessage(), HTTP_ERROR);
                    return null;
                }
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onStatus(e.toString(), CONNECT_FAILED);
            return null;
        }
        ShoutcastInfo info = ShoutcastInfo.parse(html);
        if (info != null)
            return info;
        listener.onStatus(html, NO_STATUS_LINE);
        return ShoutcastInfo.empty();
    }

    private static String read(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
