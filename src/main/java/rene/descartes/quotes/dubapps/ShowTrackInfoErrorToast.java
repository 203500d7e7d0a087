/*
 * Closes the getting-track-info progress dialog and shows a long toast saying track info could not
 * be fetched, leaving every track-info field unchanged.
 */
package rene.descartes.quotes.dubapps;

import android.widget.Toast;

final class ShowTrackInfoErrorToast implements Runnable {
    final Podcast_1585843490_2524644097 podcast;

    ShowTrackInfoErrorToast(Podcast_1585843490_2524644097 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast_1585843490_2524644097.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
