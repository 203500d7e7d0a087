/*
 * Runs an HTTP GET for the stream server's 7.html page in the background, reads at most about 64
 * KiB of it, and hands the text to ListenerStats.parse. doInBackground stores the stream address
 * and an error code in fields. onPostExecute uses them to call onError before onStatsLoaded when
 * no statistics came back.
 */
package rene.descartes.quotes.dubapps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener statistics of a live stream: the "7.html" page at the root of the stream's
 * server, read over HTTP and parsed into {@link ListenerStats}. The result reaches the
 * {@link PlayerListener} on the main thread.
 */
public class InfoFetchTask extends TrackInfoTask<String, ListenerStats> {

    /** The server answered, but not with a 7.html page. */
    public static final int ERROR_INVALID_PAGE = -1;
    /** The server could not be reached or the transfer broke off. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP status other than 200. */
    public static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    /**
     * Receives the statistics. On failure {@link #onError} comes first, with the stream address and
     * an ERROR_* code, and is followed by {@code onStatsLoaded(ListenerStats.empty())}, so that the
     * one place that shows the result also ends the request.
     */
    public interface PlayerListener {
        void onStatsLoaded(ListenerStats stats);

        void onError(String streamUri, int errorCode);
    }

    private final PlayerListener listener;
    private String streamUri;
    private int errorCode;

    public InfoFetchTask(PlayerListener listener) {
        this.listener = listener;
    }

    /** The 7.html address of the server that serves the stream. */
    static URL statsPageUrl(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statsPageUrl(streamUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer other clients with the stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200, including other 2xx codes, counts as ERROR_HTTP_STATUS, and the
            // body is then not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            ListenerStats stats = ListenerStats.parse(readPage(connection.getInputStream()));
            // A 200 answer whose body lacks the seven readable fields gives ERROR_INVALID_PAGE.
            if (stats == null) {
                errorCode = ERROR_INVALID_PAGE;
            }
            return stats;
        } catch (IOException e) {
            // Covers a malformed address (MalformedURLException is an IOException), an unreachable
            // host, a timeout and a broken transfer alike.
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The size is checked before each read, so the page can exceed the limit by less than
            // one buffer. At most 65536 + 4095 bytes are kept, and the rest of the body is never
            // read.
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onError(streamUri, errorCode);
            stats = ListenerStats.empty();
        }
        listener.onStatsLoaded(stats);
    }
}
