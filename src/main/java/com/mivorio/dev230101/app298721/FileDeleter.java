package com.mivorio.dev230101.app298721;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
