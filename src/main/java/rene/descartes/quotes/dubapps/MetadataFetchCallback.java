/*
 * Turns a finished metadata lookup for one audio item into the fields the podcast screen reads
 * when it builds its track-info dialog. Every field it sets is written before showDialog is
 * called, so the dialog is built from this item's values.
 */
package rene.descartes.quotes.dubapps;

/**
 * Fills the track-info fields from the item and its metadata, then shows the track-info dialog in
 * place of the progress dialog.
 */
final class MetadataFetchCallback implements MetadataCallback {
    final AudioItem item;
    final Podcast_1585843490_2524644097 podcast;

    MetadataFetchCallback(Podcast_1585843490_2524644097 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        this.podcast.removeDialog(Podcast_1585843490_2524644097.DIALOG_GETTING_TRACK_INFO);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving values from an earlier
        // track; title and description come from the item either way.
        if (metadata != null) {
            this.podcast.trackInfoArtist = metadata.artist;
            this.podcast.trackInfoAlbum = metadata.album;
            this.podcast.trackInfoYear = metadata.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.trackInfoItem = null;
        this.podcast.showDialog(Podcast_1585843490_2524644097.DIALOG_TRACK_INFO);
        // The MediaMetadata label separates this path from TrackInfoFallback's error label.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
