package com.garvivo.radio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background when it exists, then tells the callback on
 * the main thread whether the file is gone.
 */
public class ExistenceCheckTask extends AsyncTask<String, Void, Boolean> {
    private final CacheDeleteCallback callback;

    public ExistenceCheckTask(CacheDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File f = new File(paths[0]);
        return !f.exists() || f.delete();
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        callback.onChecked(gone);
    }
}
