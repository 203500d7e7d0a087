package rene.descartes.quotes.dubapps;

final class InfoFetchListener implements InfoFetchTask.PlayerListener {
    final Podcast_1587056680_2ce6f5c689 owner;
    final AudioItem item;

    InfoFetchListener(Podcast_1587056680_2ce6f5c689 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String badHtml, int line) {
        // Only codes -3 and -1 keep the failing HTML on the owner; any other code is ignored.
        if (line == -3 || line == -1) {
            owner.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }
}
