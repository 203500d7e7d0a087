package rene.descartes.quotes.dubapps;

/**
 * Receives the tags read by {@link AssetInfoTask} or {@link HtmlInfoTask}, on the main thread.
 */
public interface MetadataCallback {

    /** The tags, or null when the file could not be read. */
    void onMetadataLoaded(MediaMetadata metadata);
}
