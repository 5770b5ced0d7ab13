package com.daltalix.bestcoverjfla;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so a call with no paths reports success.
        boolean result = true;
        for (String path : paths) {
            // Not short-circuited: one failure must not keep the other files.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // False if any one delete failed, including a file that was already gone.
        callback.onDeleted(result);
    }
}
