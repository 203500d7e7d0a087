package rene.descartes.quotes.dubapps;

/**
 * Shows track info with only the item's title and description and every metadata field blanked.
 * The analytics label marks this as the error path.
 */
final class FallbackInfoRunnable implements Runnable {
    final Podcast_1587056680_2ce6f5c689 owner;
    final AudioItem item;

    FallbackInfoRunnable(Podcast_1587056680_2ce6f5c689 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast_1587056680_2ce6f5c689.clearPendingTrack(owner);
        Podcast_1587056680_2ce6f5c689.refreshTrackInfoView(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast_1587056680_2ce6f5c689.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        String actionLabel = "Error (AssetFileDescriptor)";
        Analytics.sendEvent("Podcast", "Show Track Info", actionLabel);
    }
}
