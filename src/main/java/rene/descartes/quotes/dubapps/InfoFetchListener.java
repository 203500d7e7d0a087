package rene.descartes.quotes.dubapps;

final class InfoFetchListener implements InfoFetchTask.PlayerListener {
    final Podcast_1587056680_2ce6f5c689 owner;
    final AudioItem item;

    InfoFetchListener(Podcast_1587056680_2ce6f5c689 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only these two codes keep the failing stream on the owner; any other code is ignored.
        if (errorCode == InfoFetchTask.ERROR_HTTP_STATUS || errorCode == InfoFetchTask.ERROR_INVALID_PAGE) {
            owner.lastBadHtml = streamUri;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }
}
