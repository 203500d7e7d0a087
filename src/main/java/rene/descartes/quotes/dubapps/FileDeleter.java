/*
 * Runs File.delete on each path in doInBackground and passes a single success flag to the callback
 * in onPostExecute.
 */
package rene.descartes.quotes.dubapps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome to its callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives true when every given file was deleted.
     */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all reports false. The &= evaluates its right side for every path, so all
        // paths are tried even after a failure: for a, null, b it deletes a and b but reports
        // false.
        boolean deleted = paths.length > 0;

        for (String path : paths) {
            deleted &= path != null && new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
