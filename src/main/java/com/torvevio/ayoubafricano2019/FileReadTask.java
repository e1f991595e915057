/*
 * Runs File.delete on the first path passed to execute on a background thread, then passes the
 * result to FileReadCallback.onComplete on the main thread; a path that does not exist yields
 * false.
 */
package com.torvevio.ayoubafricano2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Efface le fichier donne a execute() hors du thread principal et rend le resultat a son callback
 * sur le thread principal.
 */
public class FileReadTask extends AsyncTask<String, Void, Boolean> {

    final FileReadCallback callback;

    public FileReadTask(FileReadCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
