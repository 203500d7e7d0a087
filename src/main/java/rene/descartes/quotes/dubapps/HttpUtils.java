/*
 * Wraps HttpURLConnection for downloading. openConnection sets timeouts and headers and checks the
 * status, hasUnacceptableContentType lets a caller refuse a body by its MIME type, and downloadTo
 * streams the body to disk. A connection goes through them in that order. Each method disconnects
 * the connection when it ends the exchange, so the connection is not used after a bad status, a
 * refusal or a download.
 */
package rene.descartes.quotes.dubapps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for downloads: open a checked connection, test its content type, and copy its
 * body into a file with progress reports and cancellation.
 */
public final class HttpUtils {

    /**
     * Progress of downloadTo. Progress is reported each time getBufferSize() bytes have been
     * read, and at the end; onProgress returns true to stop the transfer.
     */
    public interface ProgressCallback {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * Connects to url (following redirects) and returns the connection once a 2xx answer has
     * arrived. Any other answer throws an IOException naming the status. acceptHeader and
     * userAgent may be null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request and waits for the answer, so the connect and read
        // timeouts above must be set before it.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            // For example, a 404 gives "HTTP 404 Not Found: " followed by the address; the message
            // comes from the server's status line.
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * True when the answer's MIME type (without parameters) is one of mimeTypes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();

        if (type == null) {
            return false;
        }
        // Parameters are cut off, and the rest is trimmed and lower-cased: "Text/HTML;
        // charset=UTF-8" becomes "text/html" before the comparison.
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes) {
            if (type.equalsIgnoreCase(unacceptable)) {
                // The connection of a refused answer is closed here, so the caller must not read
                // the body after a true result.
                connection.disconnect();
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body into toFile. The bytes go to toFile + ".part", which is renamed to toFile
     * once complete; when the callback stops the transfer or an error occurs, the part file is
     * deleted, so toFile never holds a partial download.
     */
    public static void downloadTo(HttpURLConnection connection, File toFile, ProgressCallback callback)
            throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;

        try {
            if (callback != null) {
                callback.setTotalBytes(connection.getContentLength());
            }
            // The buffer size sets how often progress is reported. Without a callback, 64 KiB is
            // used.
            byte[] buffer = new byte[callback != null ? callback.getBufferSize() : 64 * 1024];
            long total = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int read = 0;
                // The inner loop fills the whole buffer unless the stream ends, so reports fall on
                // buffer boundaries. With a 65536-byte buffer and a 100000-byte body, the first
                // pass reports 65536. The second pass reads 34464 bytes, hits the end, reports
                // 100000 and leaves the outer loop.
                while (read >= 0) {
                    int filled = 0;
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    total += filled;
                    if (callback != null && callback.onProgress(total)) {
                        // Stopping leaves complete false, so the finally block deletes the part
                        // file and toFile is left as it was.
                        return;
                    }
                }
            }
            // This reads as "(the old file exists and cannot be deleted) or the rename failed". An
            // old file is removed first, and either failure throws, so the part file is dropped.
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
