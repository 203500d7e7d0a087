/*
 * Downloads one HTTP file per queued request on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock, opens the connection through
 * HttpUtils and streams into the file with a ProgressReporter. onHandleIntent then sends
 * DOWNLOADED or CANCELLED, or nothing after an ERROR. Cancellation goes the other way:
 * onStartCommand runs on the main thread before the intent is queued and sets the volatile
 * cancelled flag and the reporter's flag. The fields fromUri, timestamp, cancelled and
 * progressListener describe the request currently being handled.
 */
package rene.descartes.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService for downloading single files via HTTP.
 * <p/>
 * Accepts a download URL and copies file to the specified path.
 */
public class FileDownloader extends IntentService {

    // Action constants
    public static final String ACTION_CANCEL =
            "rene.descartes.quotes.dubapps.FileDownloader.action.CANCEL";

    // Broadcast constants
    public static final String BROADCAST_CANCELLED =
            "rene.descartes.quotes.dubapps.FileDownloader.broadcast.CANCELLED";
    /**
     * Sent before the transfer starts, with the request extras plus FROM_URI and the resolved
     * TO_PATH; it is not sent when an existing file is kept.
     */
    public static final String BROADCAST_DOWNLOADING =
            "rene.descartes.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Sent by onHandleIntent when downloadFile returned a file and no cancel was flagged,
     * including when an existing file was kept unchanged.
     */
    public static final String BROADCAST_DOWNLOADED =
            "rene.descartes.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Carries EXTRA_ERROR_MESSAGE and is sent for a missing URI or path and for any IOException,
     * including a rejected content type.
     */
    public static final String BROADCAST_ERROR =
            "rene.descartes.quotes.dubapps.FileDownloader.broadcast.ERROR";
    /**
     * Sent on each progress callback; TOTAL_BYTES stays 0 until setTotalBytes has been called.
     */
    public static final String BROADCAST_PROGRESS =
            "rene.descartes.quotes.dubapps.FileDownloader.broadcast.PROGRESS";

    // Extras constants
    public static final String EXTRA_ACCEPT_HEADER =
            "rene.descartes.quotes.dubapps.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE =
            "rene.descartes.quotes.dubapps.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI =
            "rene.descartes.quotes.dubapps.extra.FROM_URI";
    /**
     * Defaults to true in onHandleIntent; when false, an existing target file is returned without
     * any network access.
     */
    public static final String EXTRA_OVERWRITE =
            "rene.descartes.quotes.dubapps.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES =
            "rene.descartes.quotes.dubapps.extra.PROGRESS_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "rene.descartes.quotes.dubapps.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * A value of 0 means no timestamp and turns off the ordering check in onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP =
            "rene.descartes.quotes.dubapps.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH =
            "rene.descartes.quotes.dubapps.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES =
            "rene.descartes.quotes.dubapps.extra.TOTAL_BYTES";

    /**
     * Kept as a field so onStartCommand and onDestroy, which run off the worker thread, can set
     * its cancelled flag; it is replaced on each download and not cleared afterwards.
     */
    ProgressReporter progressListener;

    /**
     * Set in onCreate; every status broadcast goes through it, so broadcasts stay inside this
     * app's process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Whether cancellation was requested
     */
    private volatile boolean cancelled;

    /**
     * URL of file being downloaded
     */
    private volatile String fromUri;

    /**
     * Timestamp of the request being handled
     */
    private volatile long timestamp;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null when an
     * argument is null or an IOException occurred after ERROR was broadcast; the
     * IllegalArgumentException for an undeterminable filename is not caught here.
     */
    private File downloadFile(final String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);

            // if toPath is a directory, make up filename from the URL
            if (toFile.isDirectory()) {
                // A URL ending in /files/report.pdf gives report.pdf inside the directory; with a
                // null content disposition and MIME type, the guess rests on the URL alone.
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null) {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                } else {
                    toFile = new File(toFile, filename);
                }
            }

            // keep an existing file unless asked to overwrite it
            if (!overwrite && toFile.exists()) {
                // No DOWNLOADING broadcast is sent on this path, yet onHandleIntent still reports
                // DOWNLOADED for the existing file.
                return toFile;
            }

            // Get WifiManager, WifiLock and then lock it so that Wi-Fi isn't turned off while
            // we're transferring files
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // A null lock leaves the transfer running without one.
            WifiManager.WifiLock wifiLock = wifiManager
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // don't allow reference counting on lock
                    wifiLock.setReferenceCounted(false);

                    // An unsupported acquire is only logged, and the download continues without
                    // the lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Resolved once, so the broadcasts carry an absolute path even when toPath was
                // relative or a directory.
                String toPathResolved = toFile.getAbsolutePath();

                // Notify we are downloading
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_DOWNLOADING);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // pass through all the extras we received
                if (intent != null) {
                    // Copied first, so the FROM_URI and TO_PATH added next overwrite any extras of
                    // the same name from the request.
                    bcIntent.putExtras(intent.getExtras());
                }

                bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
                bcIntent.putExtra(EXTRA_TO_PATH, toPathResolved);

                broadcaster.sendBroadcast(bcIntent);

                // progress reporter is a member variable so it can be
                // cancelled
                progressListener =
                        new ProgressReporter(fromUri, new Intent(intent));
                ProgressReporter reporter = progressListener;

                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }

                HttpURLConnection connection =
                        HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);

                if (connection != null) {
                    if (unacceptableMimeTypes != null
                            && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so a rejected content type
                        // lands in the catch below and is reported as ERROR with this message.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }

                    // HttpUtils gets the reporter as its ProgressCallback; from this class,
                    // cancellation reaches the transfer only through the value that onProgress
                    // returns.
                    HttpUtils.downloadTo(connection, toFile, reporter);
                }

                // Also returned after a cancelled transfer; onHandleIntent checks cancelled before
                // treating the file as downloaded.
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // After ERROR the method returns null, so onHandleIntent sends no DOWNLOADED,
                // though it still sends CANCELLED if a cancel was flagged.
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // With reference counting off, one release frees the lock; isHeld skips the
                // release when acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Called only from onHandleIntent after downloadFile returns, so CANCELLED goes out once per
     * request.
     */
    private void broadcastCancelled(final String fromUri, Intent intent) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_CANCELLED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // pass through all the extras we received
        if (intent != null) {
            bcIntent.putExtras(intent.getExtras());
        }

        bcIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcaster.sendBroadcast(bcIntent);
    }

    /**
     * Used both for invalid parameters and for I/O failures; the message can be null when the
     * exception carries none.
     */
    private void broadcastError(final String fromUri, String message, Intent intent) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // pass through all the extras we received
        if (intent != null) {
            bcIntent.putExtras(intent.getExtras());
        }

        bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
        bcIntent.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcaster.sendBroadcast(bcIntent);
    }

    @Override
    public void onCreate() {
        // broadcaster must be set before any intent is handled, because every broadcast in this
        // class uses it.
        super.onCreate();

        // Get local broadcast manager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active reporter, so a transfer still running sees true
        // from its next onProgress call.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are also queued, but onStartCommand has already acted on them, so there
        // is nothing to download here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset for each request so a flag left from an earlier one does not carry over; fromUri
        // and timestamp are what onStartCommand compares later cancels against.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File resultFile =
                    downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                            intent);

            // Checked before resultFile, so a cancelled transfer is reported as CANCELLED even
            // when a file came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (resultFile != null) {
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_DOWNLOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // pass through all the extras we received
                if (intent != null) {
                    bcIntent.putExtras(intent.getExtras());
                }

                bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
                bcIntent.putExtra(EXTRA_TO_PATH, resultFile.getAbsolutePath());

                broadcaster.sendBroadcast(bcIntent);
            }
        } else {
            // Both URI and path are required; this ERROR broadcast may carry a null fromUri.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters),
                    intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // handle cancellation
                    final String cancelForUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long cancelForTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // Defaults to true, so a cancel without timestamps matches on the URI alone.
                    boolean afterCurrentTimestamp = true;

                    // if we have valid timestamps then make sure the timestamp
                    // of the cancellation request is not earlier than the
                    // timestamp of the most recent request
                    if (cancelForTimestamp != 0 && timestamp != 0) {
                        // Example: the current request has timestamp 2000 and a cancel carries
                        // 1500, so it targets an older request for the same URL and is ignored; a
                        // cancel carrying 2000 or 2500 still applies.
                        if (cancelForTimestamp < timestamp) {
                            afterCurrentTimestamp = false;
                        }
                    }

                    // if the URI matches and timestamp is later, then cancel
                    if (cancelForUri == null ||
                            cancelForUri.length() > 0 &&
                                    cancelForUri.equals(fromUri) &&
                                    afterCurrentTimestamp) {
                        // In the condition above, && binds before ||, so a cancel with no URI
                        // extra always cancels and an empty URI never matches; otherwise both the
                        // URI and the timestamp must match.
                        cancelled = true;

                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        // CANCELLED is broadcast once, by onHandleIntent when the transfer has
                        // stopped; the queued requests go on.
                    }
                }
            }
        }

        // Every intent, cancel requests included, is still passed to super and queued;
        // onHandleIntent skips the cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpUtils progress callbacks into PROGRESS broadcasts and holds the per-transfer
     * cancel flag that other threads set.
     */
    final class ProgressReporter implements HttpUtils.ProgressCallback {

        private String fromUri;
        private Intent sourceIntent;

        /**
         * Volatile because it is written on the main thread and read on the worker thread inside
         * onProgress.
         */
        volatile boolean cancelled;

        /**
         * Zero until setTotalBytes is called, which affects both getBufferSize and the TOTAL_BYTES
         * extra.
         */
        private long totalBytes;

        ProgressReporter(final String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Example: a 100 MiB total gives 5,242,880 bytes, while 10 MiB gives 524,288, so the
         * 2,097,152-byte floor applies; an unknown total of 0 also gets 2 MiB.
         */
        @Override
        public final int getBufferSize() {
            // Use buffer of 5% of file size with 2 MB minimum
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop, but the flag is still returned on every
            // call.
            if (!cancelled) {
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PROGRESS);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // pass through all the extras we received
                if (sourceIntent != null) {
                    // sourceIntent is the copy made in downloadFile, so these extras match the
                    // original request.
                    bcIntent.putExtras(sourceIntent.getExtras());
                }

                bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
                bcIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                bcIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcaster.sendBroadcast(bcIntent);
            }

            // report whether the download was cancelled
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
