package com.instabug.library.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;

public class AsyncTasks {

    /**
     * Decodes the screenshot file in the background; callers show it in onPostExecute.
     */
    public static class LoadScreenshotTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... paths) {
            // Only the first path is read. An undecodable file yields null, which onPostExecute
            // receives.
            return BitmapFactory.decodeFile(paths[0]);
        }
    }

    /**
     * Deletes the screenshot file; a null path leaves nothing to delete.
     */
    public static class DeleteScreenshotTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... paths) {
            if (paths[0] != null) {
                // The result of delete is not checked, so a file that is already gone raises
                // nothing.
                new File(paths[0]).delete();
            }
            return null;
        }
    }
}
