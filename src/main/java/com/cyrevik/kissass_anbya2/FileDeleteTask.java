/*
 * Runs File.delete on the AsyncTask worker thread and passes its boolean to the callback on the
 * main thread.
 */
package com.cyrevik.kissass_anbya2;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; delete returns false when the file is absent or could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback must be non-null. AsyncTask skips this method for a cancelled task, so a
        // cancelled delete reports nothing.
        callback.onResult(deleted);
    }
}
