/*
 * Loads a saved audio cache from private storage on the service's worker thread. read collects the
 * whole file, AudioCacheMap.fromJson builds the map, and AudioCacheService.registerCache registers
 * it. The result goes back as a local broadcast that repeats the file name and the merge flag, so
 * a receiver knows which request and which flag the answer belongs to.
 */
package rene.descartes.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the cache file FILENAME from the app's files folder into a new
 * AudioCacheMap and registers it with AudioCacheService.registerCache. It answers each request
 * with one local broadcast, AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR, carrying
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "rene.descartes.quotes.dubapps.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND =
            "rene.descartes.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "rene.descartes.quotes.dubapps.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "rene.descartes.quotes.dubapps.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "rene.descartes.quotes.dubapps.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the private cache file filename, as AudioCacheSaver.write wrote it. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;

        // Reads until read returns -1; the bytes are decoded only after the whole file is in, so a
        // multi-byte UTF-8 character split between two buffers stays whole.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            while ((read = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, read);
            }
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        // A null, empty or nonexistent file name is reported as not found, and nothing is read.
        if (filename == null || filename.isEmpty() || !getFileStreamPath(filename).exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
                result = BROADCAST_LOADED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent bcIntent = new Intent(result);
        // LocalBroadcastManager matches categories like any IntentFilter, so a receiver's filter
        // must list CATEGORY_DEFAULT to get these broadcasts.
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        // The flag is sent back as the request gave it, or false when the request had none.
        bcIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }
}
