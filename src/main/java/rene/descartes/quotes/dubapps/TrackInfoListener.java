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
    public final void onError(String response, int errorCode) {
        // Only codes -3 and -1 keep the raw response in lastInvalidHtml; every other error is
        // dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.podcast.lastInvalidHtml = response;
        }
    }
}
