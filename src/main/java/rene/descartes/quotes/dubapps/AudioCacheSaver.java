/*
 * Saves a registered AudioCacheMap on a worker thread, running as a foreground service with the
 * shared audio-cache notification. onStartCommand goes foreground for each request before
 * IntentService queues it. write serializes through toJson into a temporary file beside the target
 * and renames it into place. onDestroy removes the notification once the queue is empty. An
 * unregistered name or a failed write is answered with ERROR.
 */
package rene.descartes.quotes.dubapps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground IntentService that writes the AudioCacheMap registered under FILENAME
 * (AudioCacheService.findCache) to that file in the app's files folder, and answers each request
 * with one local broadcast: AudioCacheSaver.broadcast.SAVED or ERROR, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "rene.descartes.quotes.dubapps.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "rene.descartes.quotes.dubapps.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "rene.descartes.quotes.dubapps.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache services started in the foreground, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map to the private file filename, through a temporary file so that a reader never
     * sees half of it.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The temporary file is created in the target's own folder so the rename stays within one
        // file system.
        File temp = File.createTempFile(filename, ".tmp", file.getParentFile());

        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(map.toJson().getBytes("UTF-8"));
            }
            // When the rename fails, any earlier file is left unchanged.
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // After a successful rename, temp no longer names a file, so this only removes what a
            // failed write or rename left behind.
            temp.delete();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, before the intent is queued; AudioCacheUpdater uses the same
        // notification id, so the two services share one notification.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = BROADCAST_ERROR;

        if (map != null) {
            try {
                write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent bcIntent = new Intent(result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }

    @Override
    public void onDestroy() {
        // true removes the notification as well as the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
