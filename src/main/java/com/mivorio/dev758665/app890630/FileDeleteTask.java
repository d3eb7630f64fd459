/*
 * Runs File.delete off the main thread for the first path given, then passes its true or false to
 * the callback once the task is done.
 */
package com.mivorio.dev758665.app890630;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and hands the result to the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. False covers both a missing file and one that could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
