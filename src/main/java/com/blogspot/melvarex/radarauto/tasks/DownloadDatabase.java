/*
 * Downloads the radar database archive on a background thread, saves it as update.zip in the app's
 * files directory and unzips it into that same directory. onPostExecute then reports back to the
 * MainActivity passed as the first parameter: updateDatabase after success, errorDuringDownload
 * after any failure.
 */
package com.blogspot.melvarex.radarauto.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.blogspot.melvarex.radarauto.MainActivity;
import com.blogspot.melvarex.radarauto.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadDatabase extends AsyncTask<MainActivity, Void, Boolean> {

    private String TAG = getClass().getName();
    private MainActivity mActivity;

    @Override
    protected Boolean doInBackground(MainActivity... params) {
        boolean result = false;
        // Kept in a field because onPostExecute needs the same activity for its callback.
        mActivity = params[0];
        String root = mActivity.getFilesDir().getPath();

        Log.d(TAG, "root: " + root);
        String updateFilePath = root + "/update.zip";
        String unzipPath = root;
        File file = new File(updateFilePath);
        // Removes an update.zip left by an earlier run; the return value is ignored, so an absent
        // file is fine.
        file.delete();
        InputStream input = null;
        OutputStream output = null;
        try {
            Log.d(TAG, "Downloading");
            URL url = new URL("http://radar-db.example/downloads/garminvelocidad.zip");
            URLConnection conection = url.openConnection();
            conection.connect();

            // might be -1: server did not report the length
            conection.getContentLength();

            // input path
            input = new BufferedInputStream(url.openStream(), 8192);

            // output stream
            output = new FileOutputStream(root + "/update.zip");

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            Log.d(TAG, "Unziping");
            // Extracts into root, the same directory that holds update.zip.
            Utils.unzip(updateFilePath, unzipPath);

            // Set only after both the download and the unzip complete; any exception on the way,
            // caught below, leaves it false.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After a failed copy the streams are still open; closing a closed one does nothing.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "File downloaded!");
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        Log.d(TAG, "Database has to be updated: " + result);

        if (result) {
            mActivity.updateDatabase();
        } else {
            mActivity.errorDuringDownload();
        }
    }
}
