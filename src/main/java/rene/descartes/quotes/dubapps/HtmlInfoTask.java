/*
 * Opens a MediaMetadataRetriever on the given address in the background and copies its tags
 * through MediaMetadata.from. The result, or null when reading failed, goes to the callback on the
 * main thread.
 */
package rene.descartes.quotes.dubapps;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its address (over HTTP, by the media framework) and
 * hands them to a {@link MetadataCallback}.
 */
public class HtmlInfoTask extends TrackInfoTask<String, MediaMetadata> {

    private final MetadataCallback callback;

    public HtmlInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return MediaMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
