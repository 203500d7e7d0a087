/*
 * Receives media metadata for one audio item and writes it into the owner's track fields before
 * showing the track info dialog. Title and description always come from the item, while artist,
 * album and year come from the result. The pending task and item are cleared and the scroll
 * position is reset to the top.
 */
package rene.descartes.quotes.dubapps;

final class MetadataListener implements MetadataCallback {
    final Podcast_1587056680_2ce6f5c689 owner;
    final AudioItem item;

    MetadataListener(Podcast_1587056680_2ce6f5c689 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata result) {
        owner.removeDialog(Podcast_1587056680_2ce6f5c689.TRACK_INFO_PROGRESS_DIALOG_ID);
        owner.pendingInfoTask = null;
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (null != result) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingInfoItem = null;
        owner.showDialog(Podcast_1587056680_2ce6f5c689.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
