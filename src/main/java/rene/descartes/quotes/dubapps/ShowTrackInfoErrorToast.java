package rene.descartes.quotes.dubapps;

import android.widget.Toast;

final class ShowTrackInfoErrorToast implements Runnable {
    final Podcast_1585843490_2524644097 podcast;

    ShowTrackInfoErrorToast(Podcast_1585843490_2524644097 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
