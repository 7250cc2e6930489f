package velvomex.dubstep.music.ru;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads the listener stats of a live stream: fetches the status page {@code /7.html} of the
 * stream's Shoutcast server and parses it. Its listener gets the stats; when that fails, it first
 * gets the stream's address and an error code, then {@link ListenerStats#empty()}.
 */
public class RemoteInfoTask2 extends TrackInfoTask<String, ListenerStats> {
    /** The page could not be read: no server there, or it answered with an error. */
    public static final int NO_PAGE = -1;
    /** The server did not answer in time. */
    public static final int TIMED_OUT = -2;
    /** The page is not a Shoutcast status page. */
    public static final int NOT_STATS = -3;

    private static final int TIMEOUT = 15000;
    /** A status page is one short line; a server that sends its stream is read no further. */
    private static final int MAX_PAGE = 8192;

    public interface DownloadListener {
        void onStatsLoaded(ListenerStats stats);

        /** @param html the stream's address, which the stations keep as lastBadHtml */
        void onError(String html, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    public RemoteInfoTask2(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection
                = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A Shoutcast server hands its status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] page = new char[MAX_PAGE];
                int length = 0;
                int read;
                while (length < page.length
                    && (read = reader.read(page, length, page.length - length)) > 0) {
                    length += read;
                }
                ListenerStats stats = ListenerStats.parse(new String(page, 0, length));
                if (stats == null) {
                    error = NOT_STATS;
                }
                return stats;
            } finally {
                connection.disconnect();
            }
        } catch (SocketTimeoutException e) {
            error = TIMED_OUT;
        } catch (IOException e) {
            error = NO_PAGE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onError(url, error);
            stats = ListenerStats.empty();
        }
        listener.onStatsLoaded(stats);
    }
}
