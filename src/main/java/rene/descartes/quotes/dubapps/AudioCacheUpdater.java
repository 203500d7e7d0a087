/*
 * Marks one key as pinned and DOWNLOADED in a named cache and writes the cache back with
 * AudioCacheSaver.write. The registered map is preferred, so a status listener on it is told.
 * Otherwise the file is read, or a fresh empty map is made when no file exists yet. It runs in the
 * foreground under AudioCacheSaver's notification id, and the reply broadcast copies every extra
 * of the request so the receiver gets back what it sent.
 */
package rene.descartes.quotes.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Foreground IntentService that records a finished download in a cache file other than the
 * current one (action SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH). It marks KEY downloaded
 * in the map registered under that name, or else in the map read from the file, and saves it.
 * It answers with one local broadcast, AudioCacheUpdater.broadcast.SAVED or ERROR, carrying the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED =
            "rene.descartes.quotes.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "rene.descartes.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "rene.descartes.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "rene.descartes.quotes.dubapps.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "rene.descartes.quotes.dubapps.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_ERROR;

        // A different action or a missing or empty file name or key skips all file work and
        // answers ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && !filename.isEmpty()
                && key != null && !key.isEmpty()) {
            try {
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    // A map that was read from the file or newly made has no listeners, so only
                    // the file records the change.
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // A pinned entry counts as downloaded, which eviction in this map skips.
                map.setItemPinned(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent bcIntent = new Intent(result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            // All extras go back unchanged, including those this service ignores; a request
            // without extras gets a broadcast without any.
            bcIntent.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
