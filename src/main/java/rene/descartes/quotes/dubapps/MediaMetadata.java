/*
 * Copies four tags out of a MediaMetadataRetriever into plain fields, so the result outlives the
 * retriever, which HtmlInfoTask releases right after from() returns.
 */
package rene.descartes.quotes.dubapps;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as {@link AssetInfoTask} and {@link HtmlInfoTask} read them. A field is
 * null when the file does not carry that tag.
 */
public final class MediaMetadata {

    public String title;
    public String artist;
    public String album;
    public String year;

    /** Takes the tags from a retriever that already has its data source. */
    static MediaMetadata from(MediaMetadataRetriever retriever) {
        MediaMetadata metadata = new MediaMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
