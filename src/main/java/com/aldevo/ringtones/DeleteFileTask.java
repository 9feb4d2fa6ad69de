package com.aldevo.ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background, then tells its callback on the
 * main thread whether the file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // only the first path is used; delete gives false for a missing file or a folder that
        // holds files
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // runs on the main thread after doInBackground
        callback.onDeleteFinished(deleted);
    }
}
