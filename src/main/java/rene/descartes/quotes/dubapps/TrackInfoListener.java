/*
 * Relays the outcome of an InfoFetchTask for one audio item to the podcast screen: loaded listener
 * stats go to showTrackInfo together with the item, while errors only update lastInvalidHtml.
 */
package rene.descartes.quotes.dubapps;

final class TrackInfoListener implements InfoFetchTask.PlayerListener {
    final AudioItem item;
    final Podcast_1585843490_2524644097 podcast;

    TrackInfoListener(Podcast_1585843490_2524644097 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        this.podcast.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only these two errors record the stream in lastInvalidHtml; a connection error is
        // dropped.
        if (errorCode == InfoFetchTask.ERROR_HTTP_STATUS || errorCode == InfoFetchTask.ERROR_INVALID_PAGE) {
            this.podcast.lastInvalidHtml = streamUri;
        }
    }
}
