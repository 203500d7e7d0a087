/*
 * Runs a MediaMetadataRetriever over the first asset descriptor passed in and turns it into
 * MediaMetadata, or null on failure; onPostExecute passes that result to the callback. The
 * retriever and the descriptor are freed on every path.
 */
package rene.descartes.quotes.dubapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the app's assets, through an open
 * {@link AssetFileDescriptor} (which it closes), and hands them to a {@link MetadataCallback}.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {

    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers a slice of a larger file, so the start offset and length
            // limit the read to this track.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return MediaMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // The tags are read; a failed close changes nothing for the caller.
            }
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Declared to throw IOException from API 29 on; nothing is left to free.
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
