/*
 * Holds the state of one audio cache entry and the status values the entry moves through. Each
 * status carries the string resource of its label, and copy() gives a separate item with every
 * field duplicated, so one holder can change its item without touching the other.
 */
package rene.descartes.quotes.dubapps;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the episode's address. size holds the saved playback
 * position in ms; downloaded means the file was downloaded and is kept; fileName is the name of
 * the file inside the download directory (AudioCacheMap.getFilePath resolves it).
 */
public class CacheItem {

    /**
     * Status of an entry. The names travel in the STATUS extra of STATUS_CHANGE broadcasts.
     */
    public enum CacheState {
        /**
         * The 0 here marks "no label resource". getLabel turns it into an empty string instead of
         * calling getString.
         */
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** The status text shown to the user; "" for NONE. */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    public final String key;
    public String fileName;
    public String tempPath;
    public int size;
    public CacheState state = CacheState.NONE;
    public boolean downloaded;

    CacheItem(String key, String fileName) {
        this.key = key;
        this.fileName = fileName;
    }

    /** A fresh item that stands for no entry. */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }

    /**
     * The key is final, so the copy takes it through the constructor; the other fields are set one
     * by one afterwards.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem(key, fileName);
        item.tempPath = tempPath;
        item.size = size;
        item.state = state;
        item.downloaded = downloaded;
        return item;
    }
}
