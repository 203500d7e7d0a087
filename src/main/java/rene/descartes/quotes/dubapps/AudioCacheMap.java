/*
 * Keeps per-address download state in an access-ordered LinkedHashMap, guarded by the map's own
 * lock. Each setter goes through obtain, which creates missing entries and trims the least
 * recently used ones into a list. After the lock is released, dropEvicted deletes their files and
 * calls the eviction listener, and update calls the status listener, so listener code never runs
 * while the map is locked. toJson and fromJson move the entries to and from the cache file in
 * recency order.
 */
package rene.descartes.quotes.dubapps;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * In-memory cache of CacheItems keyed by item address, least recently used first. Setting
 * anything on an unknown key creates its entry. Past maxEntries the least recently used entry
 * that is not downloaded is dropped, its file deleted and reported to the eviction listener.
 * Every status change is reported to the status listener. The listeners are called outside the
 * lock; all methods may be called from any thread.
 */
public class AudioCacheMap {

    /**
     * Told when an evicted entry's file was deleted (result true) or could not be (false).
     * fileName is the entry's key.
     */
    public interface EvictionListener {
        void onDelete(String fileName, String filePath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    EvictionListener evictionListener;

    private final int maxEntries;
    /**
     * Access order (the true argument) moves a key to the end on every get and put, so iteration
     * starts at the least recently used entry; because lookups change the map too, the read
     * methods are synchronized.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, EvictionListener listener) {
        this.maxEntries = maxEntries;
        this.evictionListener = listener;
    }

    /**
     * The download directory, Podcasts/DescartesQuotes on the external storage.
     */
    public String getDirectory() {
        File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        return new File(podcasts, "DescartesQuotes").getAbsolutePath();
    }

    /**
     * The file name an address is downloaded to: its last path segment, made safe for a file
     * name, after a hash of the whole address so that equal names on different addresses differ.
     */
    private static String fileNameFor(String key) {
        String segment = Uri.parse(key).getLastPathSegment();

        if (segment == null || segment.isEmpty()) {
            segment = "audio";
        }
        // E.g. a last segment "ep(1).mp3" becomes "ep_1_.mp3" after the hex hash and an
        // underscore; an address with no last segment uses "audio".
        return Integer.toHexString(key.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Must hold the lock; returns the entry for key, created if absent. */
    private CacheItem obtain(String key, List<CacheItem> evicted) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem(key, fileNameFor(key));
            items.put(key, item);
            // The new entry sits at the end, so the walk goes forward from the least recently used
            // entry; downloaded entries and the new one are skipped, so the map stays above
            // maxEntries when too few others can be removed.
            Iterator<CacheItem> eldest = items.values().iterator();
            while (items.size() > maxEntries && eldest.hasNext()) {
                CacheItem candidate = eldest.next();
                if (!candidate.downloaded && candidate != item) {
                    // Removing through the iterator lets entries be dropped during the walk
                    // without a ConcurrentModificationException.
                    eldest.remove();
                    evicted.add(candidate);
                }
            }
        }
        return item;
    }

    /** Deletes the files of evicted entries and reports them; called without the lock. */
    private void dropEvicted(List<CacheItem> evicted) {
        for (CacheItem item : evicted) {
            File file = new File(getDirectory(), item.fileName);
            // Only entries that had a file on disk are reported; an entry that was never
            // downloaded is dropped without a call.
            if (file.exists()) {
                boolean deleted = file.delete();
                // The field is read once so that a concurrent change cannot replace the listener
                // between the null check and the call.
                EvictionListener listener = evictionListener;
                if (listener != null) {
                    listener.onDelete(item.key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Saved playback position in ms. */
    public void setItemSize(String key, int size) {
        // A null key is ignored rather than stored.
        if (key == null) {
            return;
        }
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(key, evicted).size = size;
        }
        dropEvicted(evicted);
    }

    public void setItemPinned(String key, boolean pinned) {
        if (key == null) {
            return;
        }
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            obtain(key, evicted).downloaded = pinned;
        }
        dropEvicted(evicted);
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        update(key, null, state);
    }

    public void updateItem(String key, int size, CacheItem.CacheState state) {
        update(key, size, state);
    }

    private void update(String key, Integer size, CacheItem.CacheState state) {
        if (key == null) {
            return;
        }
        List<CacheItem> evicted = new ArrayList<>();
        boolean changed;
        synchronized (this) {
            // A new key counts as a change even when its state equals the stored one, so the first
            // status of any address is always reported.
            changed = !items.containsKey(key);
            CacheItem item = obtain(key, evicted);
            if (size != null) {
                item.size = size;
            }
            // Setting the state the entry already holds is not reported.
            changed |= item.state != state;
            item.state = state;
        }
        dropEvicted(evicted);
        if (changed) {
            // Reported only after the lock is released and the evicted files are deleted.
            notifyStatus(key, state);
        }
    }

    public synchronized void setTempPath(String key, String path) {
        // Unlike the setters, this never creates an entry: an unknown key is ignored.
        CacheItem item = items.get(key);
        if (item != null) {
            item.tempPath = path;
        }
    }

    /** The path the download of key is written to until it is complete. */
    public String createTempPath(String key) {
        // E.g. an entry whose file path ends in "a.mp3" downloads to "a.mp3.part" in the same
        // directory.
        return getFilePath(key) + ".part";
    }

    /** -1 for an unknown key. */
    public synchronized int getItemSize(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.size : -1;
    }

    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The download path of an entry; any other argument (e.g. an entry's fileName) is taken as
     * a file name inside the download directory.
     */
    public String getFilePath(String key) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(key);
            name = item != null ? item.fileName : AudioCacheService.getFileName(key);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Takes over every entry of other; where both hold a key, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> taken = new ArrayList<>();
        // Entries are copied under other's lock and inserted under this one, never both at once,
        // so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                taken.add(item.copy());
            }
        }
        synchronized (this) {
            for (CacheItem item : taken) {
                // put moves an existing key to the end; merged entries are not trimmed to
                // maxEntries and no listener is called.
                items.put(item.key, item);
            }
        }
    }

    /** The entries as JSON, least recently used first. */
    synchronized String toJson() throws JSONException {
        // Iterating does not reorder an access-ordered map, so the text keeps the least recently
        // used entry first and fromJson rebuilds the same order.
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject entry = new JSONObject();
            entry.put("key", item.key);
            entry.put("fileName", item.fileName);
            // org.json drops a key put with a null value, so an entry without tempPath has no such
            // field, and fromJson's optString default gives null back.
            entry.put("tempPath", item.tempPath);
            entry.put("size", item.size);
            entry.put("state", item.state.name());
            entry.put("downloaded", item.downloaded);
            array.put(entry);
        }
        return array.toString();
    }

    /** A map of the default capacity, without listeners, holding the entries of toJson's text. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem(entry.getString("key"), entry.getString("fileName"));
            item.tempPath = entry.optString("tempPath", null);
            item.size = entry.getInt("size");
            // valueOf throws IllegalArgumentException for a state name this enum lacks, which
            // AudioCacheLoader and AudioCacheUpdater catch.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            // Entries are put straight into items, not through obtain, so loading evicts nothing
            // and calls no listener.
            map.items.put(item.key, item);
        }
        return map;
    }
}
