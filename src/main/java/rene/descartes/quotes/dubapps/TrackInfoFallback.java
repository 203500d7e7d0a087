/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast blanked. It writes the same fields as the null-metadata path of
 * MetadataFetchCallback and also clears trackInfoItem before the dialog opens.
 */
package rene.descartes.quotes.dubapps;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Podcast_1585843490_2524644097 podcast;

    TrackInfoFallback(Podcast_1585843490_2524644097 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast_1585843490_2524644097.DIALOG_GETTING_TRACK_INFO);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast_1585843490_2524644097.DIALOG_TRACK_INFO);
        // The label marks this as the error path, unlike MetadataFetchCallback's.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
