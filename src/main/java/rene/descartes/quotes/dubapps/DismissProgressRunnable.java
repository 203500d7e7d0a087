package rene.descartes.quotes.dubapps;

import android.widget.Toast;

/**
 * The owner serves as the Context for the Toast as well as the holder of the dialog.
 */
final class DismissProgressRunnable implements Runnable {
    final Podcast_1587056680_2ce6f5c689 owner;

    DismissProgressRunnable(Podcast_1587056680_2ce6f5c689 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismiss the progress dialog and tell the user the track info is unavailable.
        owner.removeDialog(Podcast_1587056680_2ce6f5c689.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast
                .LENGTH_LONG).show();
    }
}
