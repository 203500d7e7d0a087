/*
 * Runs an Android service that owns the active AudioCacheMap of audio items and hands downloading,
 * saving, loading and per-file updates to separate worker services, reporting outcomes as local
 * broadcasts. Callers use the public methods through the binder or AudioCacheApi, or send intents
 * handled by onStartCommand. The four inner receivers take the workers' results and update cache,
 * the pending-download set and the foreground notification. Maps for other cache file names are
 * parked in the static caches table, and switchTo, switchCache and mergeCache swap them in or fold
 * them into cache, the map that currentFile names. Saves and loads run one at a time per name
 * through savingFile and loadingFile, and comparing lastChangeTime with lastSaveTime decides
 * whether a save is needed.
 */
package rene.descartes.quotes.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one active map at a time. Every public accessor and setter forwards to that map. The
 * static table of parked maps is shared by all instances and outlives any one of them.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate. Every broadcast and receiver registration goes through it, so no method
     * here may send before onCreate has run.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Static, so parked maps survive the end of a service instance. registerCache creates it
     * lazily as a ConcurrentHashMap, which accepts no null values, so registering a null map
     * removes the entry instead.
     */
    private static Map<String, AudioCacheMap> caches; // Map of filename -> AudioCacheMap objects

    /**
     * Dirty means lastChangeTime > lastSaveTime. Both start at 0, so a fresh instance is clean
     * until its first change. Example: change at 1000, save at 900 → dirty; SAVED of a save
     * started at 1100 → clean again, while a change at 1150 during that save keeps it dirty.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    /**
     * currentFile names the file whose map is cache. Its empty value means no file has been
     * chosen, and switchTo then merges instead of parking. savingFile and loadingFile hold the
     * name a saver or loader is working on, so a repeat request for that name is dropped and
     * results for other names are ignored. pendingLoad is started by the saver receiver once the
     * running save ends, whatever its outcome.
     */
    private String currentFile = "", savingFile, loadingFile,
            pendingLoad = "";

    /**
     * Each receiver is registered in onCreate only while its field is null, and is unregistered
     * and nulled in onDestroy, so at most one of each listens per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Passed to every AudioCacheMap built here and re-attached to parked maps when they become
     * active. It turns the result of deleting an evicted item's file into DELETED, or into ERROR
     * carrying the unable_to_delete_file text with the path.
     */
    private AudioCacheMap.EvictionListener cacheCallback = new AudioCacheMap.EvictionListener() {

        @Override
        public final void onDelete(String fileName, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(fileName, filePath);
            } else {
                String message = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(fileName, message);
            }
        }
    };

    /**
     * The active map. 1024 is the same value defaultCacheSize returns. onDestroy sets this field
     * to null, which is why every accessor below checks it.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, cacheCallback);

    /**
     * Becomes statusListener of whichever map is made active. Each item status change marks the
     * service dirty, so the next saveIfChanged writes the file. The change is re-sent as
     * STATUS_CHANGE, with the key under FILE and the enum name under STATUS, and then passed on to
     * listener when one is set.
     */
    private StatusListener cacheListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            markChanged();
            Intent intent;

            intent = new Intent();
            intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("rene.descartes.quotes.dubapps.extra.STATUS", status.name());
            intent.putExtra("rene.descartes.quotes.dubapps.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Starts AudioCacheSaver as a foreground service. The map is put into the static table first
     * because the saver intent carries only the file name. A null or empty name or a null map does
     * nothing. A name equal to savingFile is skipped, so the same file is never saved twice at
     * once. saveStartTime is recorded here, before the saver runs.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        Intent intent;

        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            intent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, map);
            intent.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Asks AudioCacheUpdater to record key as downloaded at path in the cache file named filename.
     * It is used for downloads whose cache file is no longer the active one. All three strings
     * must be non-empty, or nothing is sent. The downloader broadcast's extras are copied first,
     * so its AUTOPLAY and AUTOPLAY_INTENT values travel with the request. The explicit extras are
     * put afterwards and override any copied extra of the same name.
     */
    private void requestSetDownloaded(String filename, String key, String path, Intent autoplay) {
        Intent intent;

        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()) {
            intent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (autoplay != null) {
                intent.putExtras(autoplay.getExtras());
            }
            intent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, filename);
            intent.putExtra(AudioCacheUpdater.EXTRA_KEY, key);
            intent.putExtra("rene.descartes.quotes.dubapps.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the active map under filename, whichever file that map was loaded for.
     */
    private void startSave(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Starts AudioCacheLoader with a plain startService, not as a foreground service. It is
     * skipped for a null or empty name or for the file already loading; the loader receiver clears
     * loadingFile again.
     */
    final void startLoad(String filename) {
        Intent intent;

        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);

            // Clearing pendingLoad here stops the saver receiver from starting this same load a
            // second time.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Public and static, so code without a service instance can park or drop a map by file name. A
     * null or empty name does nothing. Example: registerCache("a", m) followed by
     * registerCache("a", null) leaves no entry, and findCache("a") then returns null.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Sets "notfound_<filename>" in the private "AudioCacheService" preferences, which
     * ensureLoaded reads. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        String key;

        if (filename != null && filename.length() > 0) {
            preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    // Only true is ever written by this class, so once a name is flagged,
                    // ensureLoaded never loads it for merging again.
                    key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With no parked map, a new map (holding the active one's items when merging) is registered
     * under filename and a load is started; LOADED for this file later calls back here with merge.
     * currentFile is set in both branches, so that LOADED passes the currentFile check.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache;

        newCache = findCache(filename);
        // A parked map is reused as it is, so switching back to a file that switchTo parked needs
        // no load from disk.
        if (newCache == null) {
            // A fresh map starts empty. With merge, the replaced map's items are copied in, so
            // items set before the file finished loading are kept.
            newCache = new AudioCacheMap(1024, cacheCallback);
            if (merge && cache != null) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
            cache.statusListener = cacheListener;
            AudioCacheService.registerCache(filename, cache);
            startLoad(filename);
        } else {
            // Both listeners are attached again because onDestroy detaches them from the active
            // map, and a map taken from the static table may have been registered without them.
            newCache.evictionListener = cacheCallback;
            newCache.statusListener = cacheListener;
            if (merge) {
                // The identity check keeps a map from merging into itself when the parked map is
                // already the active one.
                if (cache != null && newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Folds a map loaded with EXTRA_MERGE_AND_DELETE into the active file. It acts only for a
     * non-empty name other than currentFile whose map is registered. The found map absorbs the
     * active map's items, becomes active and is registered under currentFile, so the next save of
     * currentFile writes the merged result. Returns true only when such a map was found.
     */
    private boolean mergeCache(String filename) {
        String path;
        File file;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {

            AudioCacheMap newCache = AudioCacheService.findCache(filename);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.evictionListener = cacheCallback;
                    newCache.statusListener = cacheListener;
                    if (newCache != cache && cache != null) {
                        newCache.mergeFrom(cache);
                    }
                    cache = newCache;
                    AudioCacheService.registerCache(currentFile, cache);
                }
                // getFileStreamPath resolves the name in the app's private files directory. An
                // existing file is deleted in the background and the result is discarded through
                // NoOpDeleteCallback.
                file = getFileStreamPath(filename);
                path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleter(new NoOpDeleteCallback(this, path)).execute(path);
                }
                // The name is flagged even when no file existed, so a later ensureLoaded for it
                // does nothing. Dropping the table entry keeps the merged-away map from being
                // found again.
                AudioCacheService.markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before the first registerCache, or for a name that
     * was never registered.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0 && caches != null) {
            result = caches.get(filename);
        }
        return result;
    }

    /**
     * Called when the last download finishes, from onDestroy and from requestSaveCache. While
     * currentFile is empty, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            // The save's start time (startSaver) is recorded once the saver reports success
            startSaver(currentFile, cache);
        }
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as DOWNLOADED, pointing at the existing file.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", fromUri);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", fromUri);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reuses FROM_URI for the item key or file name and TO_PATH for the deleted file's path.
     */
    final void broadcastDeleted(String fileName, String filePath) {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", fileName);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The message-less form sets FILE to an empty string, so receivers reading that extra get an
     * empty string, not null.
     */
    final void broadcastError() {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads. The name goes under FILENAME, unlike the download
     * broadcasts, which use FROM_URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Puts the text under ERROR_MESSAGE and the name under both FILE and FROM_URI.
     */
    final void broadcastErrorMessage(String fileName, String msg) {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.ERROR_MESSAGE", msg);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FILE", fileName);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of currentFile and after a successful merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Called by every item status change and after each load or merge. Wall-clock milliseconds are
     * compared with the save start time in isDirty.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = saveStartTime;
    }

    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    // Foreground notification state
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate. Progress posts use the foreground notification's id, so each post replaces
     * the notification shown.
     */
    private NotificationManager notificationManager;
    /**
     * Keys started by startDownload, or reported as DOWNLOADING, whose result has not yet been
     * handled; null when empty. startDownload uses it to avoid starting the same key twice, and
     * the result handlers use it to decide whether to call finishDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startDownload calls that raised the foreground notification and have not yet been
     * finished. The notification is removed only when this reaches zero.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so later setContentText and setProgress calls change the shared
     * builder. "audio_cache" is the channel onCreate creates on Android 8 and later.
     * setOnlyAlertOnce keeps repeated progress posts from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        String tickerText;

        if (notificationBuilder == null) {
            tickerText = "";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker(tickerText)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one to the count, although startForeground with the same id only refreshes
     * the single notification. Each call must therefore be matched by one finishDownload.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An ArraySet ignores a repeated add, so a DOWNLOADING report for a key that startDownload
     * already tracks leaves one entry.
     */
    private void trackDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * The set is dropped once empty, which keeps the rule isPendingDownload relies on: null means
     * nothing is pending.
     */
    private void removePendingDownload(String fromUri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with two downloads the count is 2. The first finish leaves 1 and does nothing more.
     * The second reaches 0, runs saveIfChanged and removes the notification through
     * stopForeground(true). An unmatched finish at zero is clamped back to 0, so later starts
     * count from zero.
     */
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Matches the 1024 passed to every AudioCacheMap constructor in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * These setters forward to the active map, whose status changes return through cacheListener.
     * They do nothing once onDestroy has nulled cache.
     */
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    public final void setItemPinned(String key, boolean newValue) {
        if (cache != null) {
            cache.setItemPinned(key, newValue);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState newStatus) {
        if (cache != null) {
            cache.setItemStatus(key, newStatus);
        }
    }

    public final void updateItem(String key, int size, CacheItem.CacheState newStatus) {
        if (cache != null) {
            cache.updateItem(key, size, newStatus);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\' when the path has no '/'. Example:
     * "a/b/c.mp3" gives "c.mp3", "d\e.ogg" gives "e.ogg", "f.mp3" is returned unchanged, and null
     * gives "".
     */
    static String getFileName(String filePath) {
        String result;
        int i;

        if (filePath == null) {
            result = "";
        } else {
            i = filePath.lastIndexOf('/');
            if (i < 0) {
                i = filePath.lastIndexOf('\\');
            }
            if (i >= 0) {
                result = filePath.substring(i + 1);
            } else {
                result = filePath;
            }
        }
        return result;
    }

    /**
     * False for a null key or while nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * When set, it receives the same status changes that cacheListener broadcasts as
     * STATUS_CHANGE.
     */
    private StatusListener listener;

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * The getters from here down answer from the active map. Once cache is null they return -1,
     * "", CacheItem.empty(), false or NONE instead of throwing.
     */
    @Override
    public final int getItemSize(String key) {
        if (cache != null) {
            return cache.getItemSize(key);
        } else {
            return -1;
        }
    }

    public final String getItemName(String key) {
        if (cache != null) {
            return cache.getItemName(key);
        } else {
            return "";
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        } else {
            return "";
        }
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String key) {
        if (cache != null) {
            return cache.getItemStatus(key);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * fileName must not be null, because length() is called on it at once. For a name other than
     * currentFile that has not been flagged, a load with EXTRA_MERGE_AND_DELETE starts. Its LOADED
     * result goes to mergeCache, and its FILE_NOT_FOUND result sets the flag. Unlike startLoad,
     * this path neither checks nor sets loadingFile.
     */
    public final void ensureLoaded(String fileName) {
        Intent intent;
        boolean notFound;

        if (fileName.length() > 0) {
            notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound && !fileName.equals(currentFile)) {
                intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
                intent.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * filename must not be null. Example: with currentFile "", the unnamed active map is merged
     * into the map for filename. With currentFile "a", switchTo("b") parks and saves the map of
     * "a", then makes "b" active, reusing its parked map or starting a load. Switching to the
     * current file returns at once.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Park the current cache and save it
                AudioCacheService.registerCache(currentFile, cache);
                startSave(currentFile);
            }
            // Also reached when cache is null, which skips the park and save.
            switchCache(filename, false);
        }
    }

    /**
     * Returns true at once for a key that is already pending, without touching the notification or
     * the count. Otherwise it raises the foreground notification and counts one download. Every
     * path that does not hand the work to FileDownloader calls finishDownload to undo that count.
     * Returns false when cache is null, the key is empty or the network is down.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean play, PendingIntent autoPlayIntent) {
        Notification notification;
        String filePath;

        if (isPendingDownload(fromUri)) {
            return true;
        }

        notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a downloaded item whose file still exists is only reported. If
            // the file is gone, the download goes ahead.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                filePath = cache.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    finishDownload();
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                String toPath;
                cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The directory is created before the temp path is made and stored. getFilePath is
                // read only after setTempPath, to fill EXTRA_TO_PATH.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                toPath = cache.createTempPath(fromUri);
                cache.setTempPath(fromUri, toPath);
                Intent downloading = new Intent(this, FileDownloader.class);
                downloading.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                downloading.putExtra(FileDownloader.EXTRA_TO_PATH, cache.getFilePath(fromUri));
                downloading.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
                downloading.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", play);
                // currentFile travels with the request, so the receiver can later tell whether the
                // result belongs to the map that is active at that time.
                downloading.putExtra("rene.descartes.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloading.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloading.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloading.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloading.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloading);
                // The key is tracked once the downloader has been started, so the guard at the top
                // catches repeat calls for it until a result arrives.
                trackDownload(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Downloads without overwrite and without an autoplay intent.
     */
    public final boolean download(String fromUri, boolean play) {
        return startDownload(fromUri, false, play, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's reply comes back as
     * BROADCAST_CANCELLED to FileDownloaderReceiver, which sets CANCELLED and settles the download
     * count.
     */
    public final void cancelDownload(String fromUri) {
        Intent intent;
        CacheItem.CacheState status;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            status = cache.getItemStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                intent = new Intent(FileDownloader.ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra("rene.descartes.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever NetworkState reports a network and the key is downloaded, even when
     * the path is empty; otherwise false. An existing file is deleted in the background, and the
     * item is unpinned and set READY only if that succeeds. A file that is already gone is
     * unpinned and set READY at once, with no broadcast.
     */
    public final boolean deleteItem(final String targetFile) {
        final String filePath;

        if (cache != null && targetFile != null && targetFile.length() > 0 && NetworkState.isAvailable()
                && cache.isDownloaded(targetFile)) {
            filePath = cache.getFilePath(targetFile);

            if (filePath != null && filePath.length() > 0) {
                if ((new File(filePath)).exists()) {
                    // The callback may run after onDestroy has dropped cache.
                    final AudioCacheMap map = cache;
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                map.setItemPinned(targetFile, false);
                                map.setItemStatus(targetFile, CacheItem.CacheState.READY);
                                broadcastDeleted(targetFile, filePath);
                            } else {
                                broadcastErrorMessage(targetFile, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    cache.setItemPinned(targetFile, false);
                    cache.setItemStatus(targetFile, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * With a live instance, the dirty check runs directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED starts the service. A freshly created instance has both times at 0 and an
     * empty currentFile, so that path saves nothing.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        Intent intent;

        if (service != null) {
            service.saveIfChanged();
        } else {
            intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("rene.descartes.quotes.dubapps.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        IntentFilter filter;

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Initialised here because startDownload and deleteItem query NetworkState.
        NetworkState.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 on; on older versions the builder's
        // channel id goes unused. This channel has low importance, no lights, vibration or badge,
        // and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when null or AudioCacheMap.EMPTY, and then gets cacheListener, so
        // status changes reach broadcasts from the start.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(1024, cacheCallback);
        }
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
            filter.addAction(FileDownloader.BROADCAST_PROGRESS);
            filter.addAction(FileDownloader.BROADCAST_CANCELLED);
            filter.addAction(FileDownloader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
            filter.addAction("rene.descartes.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(AudioCacheSaver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Emptying the name lets the first save of any file go ahead. The loader block
                // below does the same for loadingFile.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
            filter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
            filter.addAction("rene.descartes.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter(AudioCacheUpdater.BROADCAST_SAVED);
            filter.addAction("rene.descartes.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(AudioCacheUpdater.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before cache is nulled, so none of them runs against a null map.
     * This instance no longer hears the result of the save started here. startSaver has already
     * put the map in the static table, so it stays reachable after cache is dropped. Detaching the
     * listeners stops the map from calling back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Needs a non-null intent with an action, since both are read without checks. START and
     * SET_ITEM only bring the service up. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
     * FILENAME is missing or empty. SAVE_CACHE with ONLY_IF_CHANGED saves only when dirty.
     * START_NOT_STICKY means Android does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        boolean overwrite, autoPlay;
        String fromUri, filename;
        PendingIntent autoPlayIntent;

        action = intent.getAction();

        if (action.equals("rene.descartes.quotes.dubapps.AudioCache.action.START")) {
        } else if (action.equals("rene.descartes.quotes.dubapps.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            if (!intent.getBooleanExtra("rene.descartes.quotes.dubapps.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                startSave(filename);
            }
        } else if (action.equals("rene.descartes.quotes.dubapps.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoad(filename);
        } else if (action.equals("rene.descartes.quotes.dubapps.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD")) {
            fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("rene.descartes.quotes.dubapps.extra.OVERWRITE", false);
            autoPlay = intent.getBooleanExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
            autoPlayIntent = intent.getParcelableExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("rene.descartes.quotes.dubapps.AudioCache.action.DELETE")) {
            fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Acts only on results for savingFile, so a late result for another name is ignored. Every
     * outcome clears savingFile and then starts pendingLoad, if any. Only SAVED calls markSaved,
     * so after CANCELLED or ERROR the map stays dirty and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String filename;

            action = intent.getAction();
            if (AudioCacheSaver.BROADCAST_SAVED.equals(action)) {
                filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    markSaved();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if (AudioCacheSaver.BROADCAST_ERROR.equals(action)) {
                filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * A merge-and-delete LOADED goes to mergeCache and is announced only if a map was merged;
     * loadingFile is left alone because ensureLoaded never set it. A plain LOADED counts only for
     * currentFile. For merge-and-delete loads, FILE_NOT_FOUND sets the not-found flag instead of
     * broadcasting, and ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String filename;

            action = intent.getAction();
            if (AudioCacheLoader.BROADCAST_LOADED.equals(action)) {
                filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With merge, items set on the placeholder map while loading ran are
                        // copied into the loaded map.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if (AudioCacheLoader.BROADCAST_FILE_NOT_FOUND.equals(action)) {
                filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
                if (intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if (AudioCacheLoader.BROADCAST_ERROR.equals(action)) {
                filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
                if (!intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A result is primary when its AUDIO_CACHE_FILENAME, copied from currentFile when the download
     * started, still equals currentFile. Example: a download started on "a" that finishes after
     * switchTo("b") is not primary. It is acted on here only if the active map already holds the
     * key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean primary, tracked, autoplay;
            Notification notification;
            String action;
            String filename, fromUri, errorMessage, downloadName, toPath;
            long totalBytes, progressBytes;

            action = intent.getAction();
            primary = false;
            filename = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                primary = true;
            }

            if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
                fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    // Adds the key to the pending set if it is missing, so the matching result
                    // removes it. activeDownloads is not raised here.
                    if (primary || cache.isCached(fromUri)) {
                        toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        trackDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
                fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (primary || cache.isCached(fromUri)) {
                        toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                        cache.setItemPinned(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // A non-primary result is announced (autoplay, DOWNLOADED) by the updater's
                        // SAVED result below, so it is not announced here as well.
                        autoplay = primary && intent.getBooleanExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    /* do nothing */
                                }
                            }
                        }

                        // tracked is read before the key is removed, so this handler calls
                        // finishDownload at most once for a primary or pending download.
                        tracked = primary || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        if (primary) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        if (tracked) {
                            finishDownload();
                        }
                    }
                    if (!primary) {
                        // Downloads for another cache file are recorded through the updater
                        toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                        requestSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            }
            // Posted under the foreground notification's id, with the target file's name as text.
            // The byte counts are narrowed to int for setProgress.
            if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
                fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (primary || cache.isCached(fromUri)) {
                        progressBytes = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                        totalBytes = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
                        toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
                        downloadName = toPath != null ? AudioCacheService.getFileName(toPath) : "";
                        notification = getNotificationBuilder()
                                .setContentText(downloadName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (primary || cache.isCached(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Only a primary or pending download settles the count. For a primary
                        // download that is no longer pending, the clamp in finishDownload keeps
                        // the count at zero or above.
                        tracked = primary || isPendingDownload(fromUri);
                        if (tracked) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (primary || cache.isCached(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        errorMessage = intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
                        // A non-empty message is sent with the key. Otherwise the message-less
                        // ERROR is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        tracked = primary || isPendingDownload(fromUri);
                        if (tracked) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded in another cache file. With a non-empty
     * key, SAVED fires the copied autoplay intent and sends DOWNLOADED in both branches.
     * finishDownload runs only if the key is still pending, because FileDownloaderReceiver has
     * already finished it when the active map held the key. CANCELLED and ERROR only release a
     * pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean autoplay;
            String action;
            String key, path;

            action = intent.getAction();
            if (AudioCacheUpdater.BROADCAST_SAVED.equals(action)) {
                key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.PATH");
                    autoplay = intent.getBooleanExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                /* do nothing */
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("rene.descartes.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }

            } else if (AudioCacheUpdater.BROADCAST_ERROR.equals(action)) {
                key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports it has started, with the same two extras as DOWNLOADED.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", fromUri);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Puts the text under FILE rather than ERROR_MESSAGE, unlike the two-argument form.
     */
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent;

        intent = new Intent();
        intent.setAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("rene.descartes.quotes.dubapps.extra.FILE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }
}
