package rene.descartes.quotes.dubapps;

/**
 * Read access to the audio cache that the episode lists need: an item's status and its saved
 * playback position. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /** The saved playback position of the item in ms (the "size" of its entry), or -1 if none. */
    int getItemSize(String key);

    /** The item's cache status, NONE when the cache does not know it. */
    CacheItem.CacheState getItemStatus(String key);
}
