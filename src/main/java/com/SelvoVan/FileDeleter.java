/*
 * Deletes the paths on an AsyncTask worker thread, then hands one boolean to the optional listener
 * on the main thread. A null or empty path counts as a failure but does not stop the remaining
 * deletions.
 */
package com.SelvoVan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The result is true when none of the given files is left.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        for (String path : paths) {
            if (path == null || path.length() == 0) {
                success = false;
                continue;
            }

            File file = new File(path);
            // delete() also returns false for a file that was already absent, so exists() keeps
            // that case from counting as a failure.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
