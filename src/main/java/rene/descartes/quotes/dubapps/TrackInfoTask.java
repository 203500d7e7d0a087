package rene.descartes.quotes.dubapps;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks (stream statistics, asset and remote metadata), so a screen
 * keeps whichever one is running in one field and can cancel it. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
