/*
 * Callback carrying an item's key and its new cache state.
 */
package rene.descartes.quotes.dubapps;

/**
 * Told by an AudioCacheMap whenever the status of one of its items changes.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
