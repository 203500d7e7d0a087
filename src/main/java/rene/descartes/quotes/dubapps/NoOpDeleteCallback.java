package rene.descartes.quotes.dubapps;

/**
 * FileDeleter callback used by mergeCache; the outcome of deleting the merged file is ignored.
 */
final class NoOpDeleteCallback implements FileDeleter.DeleteCallback {
    final AudioCacheService service;
    final String absolutePath;

    NoOpDeleteCallback(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onResult(boolean deleted) {
        // Nothing to do once the merged cache file has been deleted
    }
}
