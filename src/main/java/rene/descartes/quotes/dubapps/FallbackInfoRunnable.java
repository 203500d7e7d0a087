/*
 * Runs on the owner to close the track-info progress dialog, clear the pending fetch task and
 * item, and show the track info dialog filled only from the item's title and description. Artist,
 * album, year and shoutcast are blank, and analytics records this as the error path.
 */
package rene.descartes.quotes.dubapps;

final class FallbackInfoRunnable implements Runnable {
    final Podcast_1587056680_2ce6f5c689 owner;
    final AudioItem item;

    FallbackInfoRunnable(Podcast_1587056680_2ce6f5c689 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast_1587056680_2ce6f5c689.TRACK_INFO_PROGRESS_DIALOG_ID);
        owner.pendingInfoTask = null;
        owner.pendingInfoItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast_1587056680_2ce6f5c689.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
